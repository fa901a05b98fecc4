package presence;

import app.contacts.ContactItem.Presence;
import app.db.AppPrefs;
import app.db.ViewUtils;

/**
 * Keeps the user's own presence. A change, or any forced resend, is confirmed to the listener. The
 * away or invisible presence the user last chose is saved, so a forced online (after login, or from
 * the server) is confirmed as that choice instead.
 */
public final class PresenceController {

    private static final String PREF_CHOSEN_PRESENCE = "own_presence";

    private static Presence confirmed;
    private static Presence chosen = Presence.ONLINE;

    private PresenceController() {
    }

    public static synchronized void init() {
        confirmed = null;
        chosen = Presence.ONLINE;
    }

    /**
     * Reads the choice saved in an earlier run.
     */
    public static synchronized void attach(android.content.Context context) {
        chosen = Presence.fromCode(AppPrefs.getStringPref(PREF_CHOSEN_PRESENCE, Presence.ONLINE.getCode()));
    }

    public static void setPresence(Presence newPresence, ViewUtils.PresenceListener listener, boolean forceResend) {
        Presence presence;
        synchronized (PresenceController.class) {
            presence = newPresence;
            if (forceResend && presence == Presence.ONLINE
                && (chosen == Presence.AWAY || chosen == Presence.INVISIBLE)) {
                presence = chosen;
            }
            if (!forceResend && presence == confirmed) {
                return;
            }
            confirmed = presence;
            if (presence == Presence.ONLINE || presence == Presence.AWAY || presence == Presence.INVISIBLE) {
                if (presence != chosen) {
                    chosen = presence;
                    AppPrefs.setStringPref(PREF_CHOSEN_PRESENCE, presence.getCode());
                }
            }
        }
        listener.onPresenceSet(presence);
    }
}
