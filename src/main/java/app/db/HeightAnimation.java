/*
 * Animates a view's layout height from startHeight to targetHeight. On each frame it writes the
 * interpolated value into the view's layout params and requests a new layout.
 */
package app.db;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class HeightAnimation extends Animation {
    View view;
    final int targetHeight;
    int startHeight;

    public HeightAnimation(final View view, final int targetHeight, final int startHeight) {
        super();
        this.view = view;
        this.targetHeight = targetHeight;
        this.startHeight = startHeight;
    }

    @Override
    public void applyTransformation(
            final float interpolatedTime, final Transformation transformation) {
        // Blends linearly by interpolatedTime and truncates toward zero. For example, start 100
        // and target 300 at 0.25 give 100 + 200*0.25 = 150.
        final int newHeight = (int) (startHeight + (targetHeight - startHeight) * interpolatedTime);
        // The view must already have layout params, or this throws NullPointerException.
        view.getLayoutParams().height = newHeight;
        view.requestLayout();
    }

    @Override
    public void initialize(
            final int width, final int height, final int parentWidth, final int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
