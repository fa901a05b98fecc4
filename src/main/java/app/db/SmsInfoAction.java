/*
 * Chat action that opens SmsCustomDialogActivity's info dialog with a title, a message, three
 * button labels, extra info and a footer, all fixed at construction. Equality and hashing use only
 * the title and the negative and neutral button labels.
 */
package app.db;

import android.app.Activity;

import im.twogo.godroid.activities.SmsCustomDialogActivity;

public class SmsInfoAction extends ChatAction {
    private final String title;
    private final String message;
    private final String positiveButton;
    private final String negativeButton;
    private final String neutralButton;
    private final String extraInfo;
    private final String footer;

    public SmsInfoAction(String title,
                         String message,
                         String positiveButton,
                         String negativeButton,
                         String neutralButton,
                         String extraInfo,
                         String footer) {

        this.title = title;
        this.message = message;
        this.positiveButton = positiveButton;
        this.negativeButton = negativeButton;
        this.neutralButton = neutralButton;
        this.extraInfo = extraInfo;
        this.footer = footer;
    }

    @Override
    public boolean perform(Activity activity) {
        SmsCustomDialogActivity.startInfoCustomDialogActivity(activity,
                title, message,
                positiveButton, negativeButton, neutralButton,
                extraInfo, footer);
        return true;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SmsInfoAction)) {
            return false;
        }
        final SmsInfoAction action = (SmsInfoAction)obj;
        // message, positiveButton, extraInfo and footer are not compared, so actions that differ
        // only there are equal. The instanceof check lets subclass instances compare equal too.
        return action.title.equals(title) &&
                action.negativeButton.equals(negativeButton) &&
                action.neutralButton.equals(neutralButton);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields as equals, counting null as 0. For example, title "a" (97)
        // with both buttons null gives 31 * (31 * 97) = 93217.
        int result = title != null ? title.hashCode() : 0;
        result = 31 * result + (negativeButton != null ? negativeButton.hashCode() : 0);
        result = 31 * result + (neutralButton != null ? neutralButton.hashCode() : 0);
        return result;
    }
}
