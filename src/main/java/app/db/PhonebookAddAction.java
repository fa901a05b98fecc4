/*
 * A stateless chat action that opens the phonebook add dialog. It is always enabled, and every
 * instance equals every other.
 */
package app.db;

import android.app.Activity;

import im.twogo.godroid.activities.PhonebookAddDialogActivity;

public class PhonebookAddAction extends ChatAction {
    @Override
    public boolean perform(final Activity hostActivity) {
        PhonebookAddDialogActivity.startPhonebookAddDialogActivity(hostActivity);
        return true;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) return true;

        if (!(obj instanceof PhonebookAddAction)) return false;

        return true;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the class hash, so all instances, being equal, share one hash code.
        return PhonebookAddAction.class.hashCode();
    }
}
