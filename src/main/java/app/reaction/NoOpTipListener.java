/*
 * Implements the tip listener by doing nothing with each update beyond checking that it is not
 * null.
 */
package app.reaction;

import app.room.join.TipInformation;

import kotlin.jvm.internal.Intrinsics;

public final class NoOpTipListener implements ReactionPickerPopup.TipInformationListener {
    @Override
    public void onTipInformationChanged(TipInformation newTipAmount) {
        Intrinsics.checkNotNullParameter(newTipAmount, "newTipAmount");
    }
}
