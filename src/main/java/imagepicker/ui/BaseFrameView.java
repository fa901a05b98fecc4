/*
 * FrameLayout base that lets subclasses declare child-view lookups early. lazyView wraps
 * findViewById in a Kotlin Lazy, so the search runs on the first getValue, after the layout has
 * been inflated.
 */
package imagepicker.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Base {@link FrameLayout} whose child views are looked up lazily.
 */
public abstract class BaseFrameView extends FrameLayout {
    public BaseFrameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    public final Lazy lazyView(final int id) {
        // Lazy keeps the first result, so a child swapped in later is not looked up again.
        return LazyKt.lazy(() -> findView(BaseFrameView.this, id));
    }

    public static final View findView(BaseFrameView picker, int id) {
        return picker.findViewById(id);
    }
}
