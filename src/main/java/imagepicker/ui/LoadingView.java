/*
 * Centred, full-width view holding one large platform ProgressBar, built in code without
 * inflation. The mask constructor fills in null attrs and a zero style the same way
 * ImagePickerView's does.
 */
package imagepicker.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ProgressBar;

import app.resources.Dimens;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class LoadingView extends BaseFrameView {

  public LoadingView(Context context, AttributeSet attrs, int defStyleAttr, int mask, DefaultConstructorMarker marker) {
    this(context, (mask & 2) != 0 ? null : attrs, (mask & 4) != 0 ? 0 : defStyleAttr);
  }

  public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    Intrinsics.checkNotNullParameter(context, "context");
    // Fills the width, wraps the height and is centred.
    LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    lp.gravity = Gravity.CENTER;
    setLayoutParams(lp);
    // The standard_16 dimension in pixels, used as the spinner's margin on all four sides so it
    // keeps that gap from the view's edges.
    int padding = context.getResources().getDimensionPixelSize(Dimens.standard_16);
    // Null attrs with progressBarStyleLarge as the default style attribute give the large spinner.
    ProgressBar spinner = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
    LayoutParams spinnerLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    spinnerLp.gravity = Gravity.CENTER;
    spinnerLp.setMargins(padding, padding, padding, padding);
    spinner.setLayoutParams(spinnerLp);
    this.addView(spinner);
  }
}
