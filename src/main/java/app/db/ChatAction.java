/*
 * Base type for actions tied to chat content; every hook returns false by default, meaning "not
 * handled", and subclasses override the hooks they support.
 */
package app.db;

import android.app.Activity;

import app.chat.room.RoomPath;

public abstract class ChatAction {
    public boolean perform(Activity activity) {
        return false;
    }

    public boolean performWithData(Activity activity, RoomPath roomPath) {
        return false;
    }

    public boolean performInBackground(Activity activity) {
        return false;
    }

    public boolean isEnabled() {
        return false;
    }
}
