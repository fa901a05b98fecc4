/*
 * Chat action that opens the time-sync dialog and reports success; it has no fields, so every
 * instance equals every other and all share the class's hash code.
 */
package app.db;

import android.app.Activity;

import im.twogo.godroid.activities.TimeSyncDialogActivity;

public class TimeSyncAction extends ChatAction {

    @Override
    public boolean perform(final Activity activity) {
        TimeSyncDialogActivity.startTimeSyncDialogActivity(activity);
        return true;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof TimeSyncAction) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return TimeSyncAction.class.hashCode();
    }
}
