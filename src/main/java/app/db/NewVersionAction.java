/*
 * Carries update-alert data and, when performed, opens the new version dialog with the message,
 * title and download URL.
 */
package app.db;

import android.app.Activity;

import java.util.Arrays;

import im.twogo.godroid.activities.NewVersionDialogActivity;

/**
 * Holds all the info needed to display a new version / update alert (title, body, button
 * title/link)
 */
public class NewVersionAction extends ChatAction {
    protected String title;
    protected String message;
    protected String downloadUrl;
    protected String versionName;

    public NewVersionAction(
            final String versionName,
            final String title,
            final String downloadUrl,
            final String message) {
        this.versionName = versionName;
        this.title = title;
        this.message = message;
        this.downloadUrl = downloadUrl;
    }

    @Override
    public boolean perform(final Activity hostActivity) {
        // versionName is not passed to the dialog; it is used only for equality.
        NewVersionDialogActivity.startNewVersionDialogActivity(
                hostActivity, message, title, downloadUrl);
        return true;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) return true;

        if (!(obj instanceof NewVersionAction)) return false;

        final NewVersionAction other = (NewVersionAction) obj;

        // message is left out of equality, so two alerts with the same version, title and URL but
        // different text count as equal. The other object's three compared fields must be
        // non-null.
        return other.versionName.equals(this.versionName)
                && other.title.equals(this.title)
                && other.downloadUrl.equals(this.downloadUrl);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares; Arrays.hashCode accepts null
        // elements.
        return Arrays.hashCode(new Object[]{versionName, title, downloadUrl});
    }
}
