/*
 * Action that opens a redirect dialog for one URL. Equality and hashing depend only on the URL, so
 * two actions with the same URL act as the same set entry or map key.
 */
package app.db;

import android.app.Activity;

import im.twogo.godroid.activities.dialogs.GoCreditsRedirectDialogActivity;

public final class GoCreditsRedirectAction extends ChatAction {
    private final String url;

    public GoCreditsRedirectAction(String url) {
        this.url = url;
    }

    public boolean perform(Activity activity) {
        GoCreditsRedirectDialogActivity.startActivity(activity, this.url);
        // Returning true tells the caller the action was handled.
        return true;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj != null && getClass() == obj.getClass()) {
            return url.equals(((GoCreditsRedirectAction)obj).url);
        }
        return false;
    }

    public int hashCode() {
        return url.hashCode();
    }
}
