package app.contacts;

import android.graphics.Bitmap;

/**
 * One emoticon image: the emoticon (pack) id, the index of the variation within it, and its
 * bitmap, which is null while the image is still loading.
 */
public final class EmoticonBitmap {
    private final int emoticonId;
    private final int variationIndex;
    private final Bitmap bitmap;

    public EmoticonBitmap(int emoticonId, int variationIndex, Bitmap bitmap) {
        this.emoticonId = emoticonId;
        this.variationIndex = variationIndex;
        this.bitmap = bitmap;
    }

    public int getEmoticonId() {
        return emoticonId;
    }

    public int getVariationIndex() {
        return variationIndex;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
