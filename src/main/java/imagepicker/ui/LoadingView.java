package imagepicker.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import app.resources.Dimens;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class LoadingView extends BaseFrameView {

  public LoadingView(Context context, AttributeSet attrs, int defStyleAttr, int mask, DefaultConstructorMarker marker) {
    // Mask bit 2 sets attrs to null and bit 4 sets defStyleAttr to 0, e.g. mask 6 gives (context,
    // null, 0).
    this(context, (mask & 2) != 0 ? null : attrs, (mask & 4) != 0 ? 0 : defStyleAttr);
  }

  public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    Intrinsics.checkNotNullParameter(context, "context");
    // Fills the width, wraps the height and is centred, since gravity 17 is CENTER.
    LayoutParams lp = new LayoutParams(-1, -2);
    lp.gravity = 17;
    setLayoutParams(lp);
    int padding = context.getResources().getDimensionPixelSize(Dimens.standard_16);
    ProgressBar spinner = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
    LayoutParams spinnerLp = new LayoutParams(-2, -2);
    spinnerLp.gravity = 17;
    // The same dimension pads all four sides of the spinner.
    spinnerLp.setMargins(padding, padding, padding, padding);
    spinner.setLayoutParams(spinnerLp);
    this.addView(spinner);
  }
}
