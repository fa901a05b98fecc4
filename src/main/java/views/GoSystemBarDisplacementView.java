/*
 * Sizes an empty view's height from the root window insets through goSystemWindowInsetTop, and
 * takes its width from the normal measure spec. A placeholder in a layout can use it to push
 * content clear of the top inset. Each of the shorter constructors passes a mask to a mask-taking
 * constructor, which resets the unset arguments to defaults and then calls the four-argument View
 * constructor.
 */
package views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowInsets;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class GoSystemBarDisplacementView extends View {

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getRootWindowInsets exists only from API 23, so on earlier platforms the height is
        // always zero.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            WindowInsets rootWinsets = this.getRootWindowInsets();
            // The insets are null while the view is not attached to a window, so measuring before
            // attachment gives zero height.
            if (rootWinsets != null) {
                int height = SystemViewsKt.goSystemWindowInsetTop(rootWinsets);
                setMeasuredDimension(getDefaultSize(this.getSuggestedMinimumWidth(), widthMeasureSpec), height);
            } else {
                setMeasuredDimension(getDefaultSize(this.getSuggestedMinimumWidth(), widthMeasureSpec), 0);
            }
        } else {
            setMeasuredDimension(getDefaultSize(this.getSuggestedMinimumWidth(), widthMeasureSpec), 0);
        }
    }

    public GoSystemBarDisplacementView(Context context) {
        this(context, null, 0, 0, 14, null);
    }

    public GoSystemBarDisplacementView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0, 0, 12, null);
    }

    public GoSystemBarDisplacementView(Context context, AttributeSet attributeSet, int defStyle) {
        this(context, attributeSet, defStyle, 0, 8, null);
    }

    // Bits of defaultsMask select which of the arguments fall back to their default value
    public GoSystemBarDisplacementView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int defaultsMask, DefaultConstructorMarker defaultConstructorMarker) {
        // For example, the one-argument constructor passes 14 (2, 4 and 8 together), so attrs
        // becomes null and both styles become 0. A mask of 12 keeps attrs, and a mask of 8 keeps
        // attrs and defStyleAttr.
        this(context, (defaultsMask & 2) != 0 ? (AttributeSet) null : attrs, (defaultsMask & 4) != 0 ? 0 : defStyleAttr, (defaultsMask & 8) != 0 ? 0 : defStyleRes);
    }

    public GoSystemBarDisplacementView(Context context, AttributeSet attributeSet, int defStyle, int defStyleRes) {
        super(context, attributeSet, defStyle, defStyleRes);
    }
}
