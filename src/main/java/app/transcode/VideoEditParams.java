/*
 * Carries the choices for one edit as an immutable value: a trim window, whether to drop audio and
 * a target resolution. Only the resolution is checked for null; the trim bounds are stored as
 * given, with no check on their order, and equality and hashing cover all four fields.
 */
package app.transcode;

import kotlin.jvm.internal.Intrinsics;

public final class VideoEditParams {
   public final long trimStartUs;
   public final long trimEndUs;
   public final boolean muteAudio;
   public final Resolution targetResolution;

   public VideoEditParams(long trimStart, long trimEnd, boolean muteAudio, Resolution targetResolution) {
      Intrinsics.checkNotNullParameter(targetResolution, "targetResolution");
      this.trimStartUs = trimStart;
      this.trimEndUs = trimEnd;
      this.muteAudio = muteAudio;
      this.targetResolution = targetResolution;
   }

   public final boolean getMuteAudio() {
      return this.muteAudio;
   }

   public final Resolution getTargetResolution() {
      return this.targetResolution;
   }

   public final long getTrimEndUs() {
      return this.trimEndUs;
   }

   public final long getTrimStartUs() {
      return this.trimStartUs;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      } else if (!(o instanceof VideoEditParams)) {
         return false;
      } else {
         VideoEditParams other = (VideoEditParams)o;
         if (this.trimStartUs != other.trimStartUs) {
            return false;
         } else if (this.trimEndUs != other.trimEndUs) {
            return false;
         } else if (this.muteAudio != other.muteAudio) {
            return false;
         } else {
            // targetResolution is compared by equals(), consistent with hashCode. Two distinct instances
            // that are equal make the params equal.
            return Intrinsics.areEqual(this.targetResolution, other.targetResolution);
         }
      }
   }

   @Override
   public int hashCode() {
      // Example: start 0, end 0 and mute false give ((0*31 + 0)*31 + 1237)*31 + r, where 1237 is
      // Boolean.hashCode(false) (true gives 1231) and r is the resolution's hash.
      return (
                  ((Long.hashCode(this.trimStartUs) * 31 + Long.hashCode(this.trimEndUs)) * 31 + Boolean.hashCode(this.muteAudio))
               * 31
            + this.targetResolution.hashCode());
   }

   @Override
   public String toString() {
      return "VideoEditParams(trimStartUs="
         + this.trimStartUs
         + ", trimEndUs="
         + this.trimEndUs
         + ", muteAudio="
         + this.muteAudio
         + ", targetResolution="
         + this.targetResolution
         + ")";
   }
}
