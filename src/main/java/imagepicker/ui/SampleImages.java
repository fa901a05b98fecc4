/*
 * Holds a fixed list of four ImagePickerOption samples, built once in the static initializer from
 * parsed URIs. ImagePickerView.revealOptions reads them by index 0 to 3 when more options are
 * loaded.
 */
package imagepicker.ui;

import android.net.Uri;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public abstract class SampleImages {
    public static final List samples;

    static {
        // Each URI is parsed from a constant and null-checked before it is wrapped; the list order
        // decides which samples appear first, since revealOptions takes them from index 0 upward.
        Uri uri = Uri.parse("https://sample-images.example/wp-content/uploads/2022/07/DALL%C2%B7E-2022-07-26-16.21.06-a-photograph-of-a-cyborg-exploring-Tokyo-at-night-50mm-1024x1024.png");
        Intrinsics.checkNotNullExpressionValue(uri, "parse(...)");
        ImagePickerOption first = new ImagePickerOption(uri);
        Uri uri1 = Uri.parse("https://sample-images.example/wp-content/uploads/2022/07/DALL%C2%B7E-2022-07-26-21.18.52-a-rhino-surfing-in-the-sea-claymation-1024x1024.png");
        Intrinsics.checkNotNullExpressionValue(uri1, "parse(...)");
        ImagePickerOption second = new ImagePickerOption(uri1);
        Uri uri2 = Uri.parse("https://sample-images.example/wp-content/uploads/2022/07/DALL%C2%B7E-2022-07-22-13.34.38-a-raccoon-eating-a-smoked-meat-sandwich-claymation-1024x1024.png");
        Intrinsics.checkNotNullExpressionValue(uri2, "parse(...)");
        ImagePickerOption third = new ImagePickerOption(uri2);
        Uri uri3 = Uri.parse("https://sample-images.example/wp-content/uploads/2022/07/DALL%C2%B7E-2022-07-26-21.24.25-A-samurai-riding-a-horse-on-Mars-anime-1024x1024.png");
        Intrinsics.checkNotNullExpressionValue(uri3, "parse(...)");
        samples = CollectionsKt.listOf(new ImagePickerOption[]{first, second, third, new ImagePickerOption(uri3)});
    }

    /**
     * Returns the same list on every call.
     */
    public static final List getSamples() {
        return samples;
    }
}
