package imagepicker.ui;

import android.net.Uri;

import kotlin.jvm.internal.Intrinsics;

/**
 * One image the picker offers: the address of the picture shown in the grid and in the preview.
 * Two options are equal when their addresses are.
 */
public final class ImagePickerOption {
    private final Uri uri;

    public ImagePickerOption(Uri uri) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        this.uri = uri;
    }

    public final Uri getUri() {
        return uri;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || (other instanceof ImagePickerOption && uri.equals(((ImagePickerOption) other).uri));
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    @Override
    public String toString() {
        return "ImagePickerOption(uri=" + uri + ")";
    }
}
