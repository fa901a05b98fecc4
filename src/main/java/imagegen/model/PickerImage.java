/*
 * Abstract image entry that exposes a drawable, URI, width, height and scale for subclasses to
 * supply.
 */
package imagegen.model;

import android.graphics.drawable.Drawable;
import android.net.Uri;

public abstract class PickerImage {
    public abstract Drawable getDrawable();

    public abstract Uri getUri();

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract double getScale();
}
