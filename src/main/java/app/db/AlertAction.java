/*
 * Shows an alert-style chat action. perform starts GoAlertDialogActivity with the stored title and
 * message and then reports success. equals and hashCode compare all three text fields. The fields
 * are protected so that subclasses such as AuthErrorAction can pass them to their own dialogs.
 */
package app.db;

import android.app.Activity;

import androidx.annotation.Nullable;

import app.resources.StringResources;

import im.twogo.godroid.activities.GoAlertDialogActivity;

import java.util.Objects;

public class AlertAction extends ChatAction {

    protected String title;
    protected String message;
    protected String buttonText;

    /**
     * Leaves the title null, so a null title is passed to the dialog.
     */
    public AlertAction(String message) {
        this.title = null;
        this.message = message;
        this.buttonText = null;
    }

    /**
     * Create a new {@link AlertAction} which will open an alert dialog with a
     * title and a message.
     * @param title Title of the dialog.
     * @param message Message of the dialog.
     */
    public AlertAction(String title, String message) {
        this.title = title;
        this.message = message;
        this.buttonText = null;
    }

    @Override
    public boolean perform(Activity activity) {
        // Both constructors leave buttonText null. Unless a subclass assigns it, this branch is
        // skipped and the else branch supplies the localized general_ok label.
        if (ViewUtils.hasLength(buttonText)) {
            GoAlertDialogActivity.startGoAlertDialogActivity(activity, title, message,
                    null, null, null, true);
        }
        else {
            GoAlertDialogActivity.startGoAlertDialogActivity(activity, title, message,
                    null, null, activity.getResources().getString(
                            StringResources.general_ok), true);
        }
        return true;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) return true;
        // Uses getClass rather than instanceof, so an AuthErrorAction never equals a plain
        // AlertAction with the same text.
        if (obj == null || this.getClass() != obj.getClass()) return false;
        AlertAction that = (AlertAction) obj;
        if (!Objects.equals(this.title, that.title)) return false;
        if (!this.message.equals(that.message)) return false;
        return Objects.equals(this.buttonText, that.buttonText);
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals with multiplier 31, counting null as 0. For example,
        // title null, message "a" (hash 97) and buttonText null give 31 * (31 * 0 + 97) + 0 =
        // 3007.
        return (31 * (31 * (this.title != null ? this.title.hashCode() : 0) + this.message.hashCode()) + (this.buttonText != null ? this.buttonText.hashCode() : 0));
    }

}
