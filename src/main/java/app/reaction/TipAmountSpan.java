/*
 * Makes tip text clickable. A click asks the listener to change the tip amount, but passes a
 * NoOpTipListener, so the chosen amount is never written back through this path.
 */
package app.reaction;

import android.text.style.ClickableSpan;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public final class TipAmountSpan extends ClickableSpan {
    public final ReactionPickerPopup.ReactionListener listener;

    public TipAmountSpan(ReactionPickerPopup.ReactionListener reactionListener) {
        this.listener = reactionListener;
    }

    @Override
    public void onClick(View widget) {
        Intrinsics.checkNotNullParameter(widget, "widget");
        this.listener.onChangeTipAmount(new NoOpTipListener());
    }
}
