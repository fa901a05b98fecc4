/*
 * Authentication-error alert that keeps the inherited title and message plus a numeric error code,
 * and opens GoAuthErrorDialogActivity with all three instead of the plain alert dialog.
 */
package app.db;

import android.app.Activity;

import im.twogo.godroid.activities.GoAuthErrorDialogActivity;

public class AuthErrorAction extends AlertAction {
    private int errorCode;
    public AuthErrorAction(String title, String message, int errorcode) {
        super(title, message);
        errorCode = errorcode;
    }
    @Override
    public boolean perform(Activity activity) {
        GoAuthErrorDialogActivity.startGoAuthErrorDialogActivity(activity, title, message, errorCode);
        return true;
    }
}
