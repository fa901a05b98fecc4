package app.contacts;

import android.graphics.Bitmap;

/**
 * One emoticon as the picker shows it: its pack, its index in the pack and its picker image.
 */
public final class EmoticonBitmap {
    private final int emoticonId;
    private final int variationIndex;
    private final Bitmap bitmap;

    public EmoticonBitmap(int packId, int index, Bitmap bitmap) {
        this.emoticonId = packId;
        this.variationIndex = index;
        this.bitmap = bitmap;
    }

    /** The pack the emoticon belongs to. */
    public int getEmoticonId() {
        return emoticonId;
    }

    /** The emoticon's index in its pack. */
    public int getVariationIndex() {
        return variationIndex;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
