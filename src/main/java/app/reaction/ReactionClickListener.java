/*
 * Click handler that forwards every click on its view to the popup's static dismiss handler,
 * passing the stored panel, a null second argument and the clicked view.
 */
package app.reaction;

import android.view.View;

public final class ReactionClickListener implements View.OnClickListener {
    public final ReactionPickerPopup panel;

    public ReactionClickListener(ReactionPickerPopup panel, ReactionPickerPopup.DismissListener onDismiss) {
        this.panel = panel;
    }

    @Override
    public final void onClick(View view) {
        ReactionPickerPopup.onDismissClicked(this.panel, null, view);
    }

}
