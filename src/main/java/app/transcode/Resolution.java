package app.transcode;

/**
 * Target size of an edited video: 720p, 480p, or the source's own size. ORIGINAL's bounds never
 * limit, so fitting to it keeps the source size.
 */
public enum Resolution {
   ORIGINAL(Integer.MAX_VALUE, Integer.MAX_VALUE),
   HD_720(1280, 720),
   SD_480(854, 480);

   private final int width;
   private final int height;

   Resolution(int width, int height) {
      this.width = width;
      this.height = height;
   }

   public final int getWidth() {
      return this.width;
   }

   public final int getHeight() {
      return this.height;
   }
}
