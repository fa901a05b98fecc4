/*
 * Keeps private-room ids and jids in a private SharedPreferences file, keyed by the RoomPath
 * string. Room ids are stored under the path itself and jids under "jid_" plus the path. Loads
 * turn blank values into null, and every write is applied asynchronously through a fresh editor.
 */
package app.chat.room;

import android.content.Context;
import android.content.SharedPreferences;

import im.twogo.godroid.GoApp;

import app.db.ViewUtils;
import app.db.Jid;

/*
 * Utility room storage for the private roomId ids
 */
public abstract class PrivateRoomStore {

    /**
     * Opened once when the class loads and shared by all the static methods.
     */
    private static final SharedPreferences prefs;

    static {
        prefs = openPrefs(GoApp.getInstance());
    }

    private static SharedPreferences.Editor edit() {
        return prefs.edit();
    }

    public static VersionedRoomId loadRoomId(RoomPath roomPath) {
        String roomId = getString(roomPath.toString(), null);
        if (ViewUtils.isBlank(roomId)) return null;
        else return new VersionedRoomId(roomId);
    }

    public static Jid loadJid(RoomPath roomPath) {
        String rawRoom = getString("jid_" + roomPath, null);
        if (ViewUtils.isBlank(rawRoom)) {
            return null;
        } else {
            return Jid.parse(rawRoom);
        }
    }

    private static SharedPreferences openPrefs(Context ctx) {
        return ctx.getSharedPreferences(ctx.getPackageName() + "_private_room_ids",
                Context.MODE_PRIVATE);
    }

    private static String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    /**
     * Writes the link both ways, so loadRoomId on either path returns the other path's string
     * wrapped in a VersionedRoomId.
     */
    public static void linkRooms(RoomPath display, RoomPath entry) {
        putKey(display.toString(), entry.toString());
        putKey(entry.toString(), display.toString());
    }

    public static void saveJid(RoomPath roomPath, Jid displayId) {
        String user = "jid_" + roomPath;
        if (displayId == null) {
            removeKey(user);
        } else {
            putKey(user, displayId.toString());
        }
    }

    /**
     * Removes this path's entry, then the key named by the string form of the id it held; the jid_
     * entry stays until saveJid is called with a null jid.
     */
    public static void forgetRoom(RoomPath roomPath) {
        VersionedRoomId privateRoom = loadRoomId(roomPath);
        removeKey(roomPath.toString());
        if (privateRoom != null) {
            removeKey(privateRoom.toString());
        }

    }

    private static void removeKey(String key) {
        edit().remove(key).apply();
    }

    private static void putKey(String key, String value) {
        edit().putString(key, value).apply();
    }
}
