/*
 * Chat action that opens the first-time display-name editor with the stored name, account name,
 * source tag and user id, but only while the connection manager reports a login. Equality and hash
 * code cover all four fields, so two actions built from the same values count as the same action.
 */
package app.db;

import android.app.Activity;

import java.util.Arrays;

import app.auth.ConnectionManager;
import im.twogo.godroid.activities.FirstTimeDisplayNameEditActivity;

public class DisplayNameEditAction extends ChatAction {

    protected String displayName;
    protected String userId;
    protected String accountName;
    protected String sourceTag;

    public DisplayNameEditAction(final String displayName, final String accountName, final String sourceTag, final String
            userId) {
        this.displayName = displayName;
        this.userId = userId;
        this.accountName = accountName;
        this.sourceTag = sourceTag;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean perform(final Activity activity) {
        if (ConnectionManager.getInstance().isLoggedIn()) {
            FirstTimeDisplayNameEditActivity.startActivity(activity, displayName, accountName, sourceTag, userId);
        }
        // Returns true even when the user is not logged in and nothing was opened.
        return true;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof DisplayNameEditAction) {
            final DisplayNameEditAction action = (DisplayNameEditAction) o;
            // Two actions are equal only when all four strings match.
            return (action.accountName.equals(accountName) &&
                    action.sourceTag.equals(sourceTag) &&
                    action.userId.equals(userId) &&
                    action.displayName.equals(displayName));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal actions get equal hash codes.
        return Arrays.hashCode(new Object[]{accountName, sourceTag, userId, displayName});
    }
}
