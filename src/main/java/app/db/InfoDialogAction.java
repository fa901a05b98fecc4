/*
 * Action that launches a custom info dialog with a title, a message, two button labels and an
 * extra string. Equality and hashing use only the title, message and positive label, so actions
 * that differ only in the negative label or the extra compare equal.
 */
package app.db;

import android.app.Activity;

import java.util.Arrays;

import im.twogo.godroid.activities.InfoCustomDialogActivity;

public class InfoDialogAction extends ChatAction {
    private final String message;
    private final String negativeButton;
    private final String positiveButton;
    private final String title;
    private final String extra;

    public InfoDialogAction(String title, String message, String positiveButton, String negativeButton, String extra) {
        this.title = title;
        this.message = message;
        this.positiveButton = positiveButton;
        this.negativeButton = negativeButton;
        this.extra = extra;
    }

    /**
     * Returning true tells the caller the action was handled.
     */
    public boolean perform(Activity activity) {
        InfoCustomDialogActivity.startInfoCustomDialogActivity(activity, this.title, this.message, this.positiveButton, this.negativeButton, this.extra);
        return true;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // instanceof also accepts subclasses. The three fields compared are exactly those hashCode
        // hashes, which keeps equals and hashCode consistent.
        if (other instanceof InfoDialogAction) {
            InfoDialogAction rhs = (InfoDialogAction) other;
            return rhs.title.equals(this.title) && rhs.message.equals(this.message) && rhs.positiveButton.equals(this.positiveButton);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{title, message, positiveButton});
    }
}
