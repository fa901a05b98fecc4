/*
 * Rewrites a picker's tip label when a new tip is chosen. It holds the popup, context, label and
 * reaction listener captured at click time. When notified, it rebinds the label with the new
 * default or current amount through the popup's static helpers.
 */
package app.reaction;

import android.content.Context;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.room.join.TipInformation;

import kotlin.jvm.internal.Intrinsics;

public final class TipUpdateListener implements ReactionPickerPopup.TipInformationListener {
    public final Context context;
    public final ReactionPickerPopup.ReactionListener listener;
    public final ReactionPickerPopup reactionPickerPopup;
    public final TextView tipAmountLabel;

    public TipUpdateListener(ReactionPickerPopup reactionPickerPopup, Context context, TextView textView, ReactionPickerPopup.ReactionListener reactionListener) {
        this.reactionPickerPopup = reactionPickerPopup;
        this.context = context;
        this.tipAmountLabel = textView;
        this.listener = reactionListener;
    }

    @Override
    public void onTipInformationChanged(TipInformation newTipAmount) {
        Intrinsics.checkNotNullParameter(newTipAmount, "newTipAmount");
        PopupWindow popupWindowPtr = ReactionPickerPopup.getPopupWindow(this.reactionPickerPopup);
        // If the picker was closed or replaced in the meantime, popupWindow is null or not
        // showing, and the update is dropped rather than written to a label that is no longer
        // visible.
        if (popupWindowPtr != null && popupWindowPtr.isShowing()) {
            ReactionPickerPopup.refreshTipAmount(this.reactionPickerPopup, this.context, this.tipAmountLabel, newTipAmount.getDefaultOrCurrent(), this.listener);
        }
    }
}
