/*
 * Wraps a bitmap as the drawable that the centring base span draws in place of text, and builds a
 * placeholder string from the file id and hash.
 */
package app.db;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public final class BitmapSpan extends CentredDrawableSpan2 {

    private final Drawable drawable;
    public final String placeholderText;

    public BitmapSpan(final Context context, final Bitmap bitmap, final String fileId, final String hash) {
        super();
        this.drawable = new BitmapDrawable(context.getResources(), bitmap);
        // For file id "a1" and hash "f9" this gives '\005' followed by "a1.f9.", with a trailing
        // dot.
        this.placeholderText = new StringBuilder(String.valueOf('\005')).append(fileId).append(".").append(hash).append(".").toString();
        final int width = this.drawable.getIntrinsicWidth();
        final int height = this.drawable.getIntrinsicHeight();
        // Negative intrinsic sizes are clamped to zero, and the base span takes bounds.right as
        // the span's width.
        this.drawable.setBounds(0, 0, (width > 0) ? width : 0, (height > 0) ? height : 0);
    }

    @Override
    public Drawable loadDrawable() {
        return this.drawable;
    }
}
