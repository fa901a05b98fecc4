/*
 * Accumulates a multi-part server response and publishes it as RoomManager's ignored-member set.
 * The terminating command replaces the shared set under RoomManager's lock, then notifies the
 * listener outside that lock.
 */
package app.chat.room;

import java.util.LinkedHashSet;
import java.util.Set;

import app.command.Request;

class RoomListResponseHandler extends Request.DefaultCallback {
    final RoomManager roomManager;
    final Set<RoomEntry> rooms;

    public RoomListResponseHandler(RoomManager manager) {
        rooms = new LinkedHashSet();
        roomManager = manager;
    }

    @Override
    public boolean onResponse(String command, String... data) {
        if ("CRIULS".equals(command)) {
            return false;
        } else if ("CRIULE".equals(command)) {
            // Needs at least three fields; data[2] becomes the control nick and data[1] the
            // display nick, and the LinkedHashSet keeps arrival order and drops duplicates.
            rooms.add(new RoomEntry(data[0], new ControlNick(data[2]), new DisplayNick(data[1])));
            return false;
        } else if (!"CRIULT".equals(command)) {
            // An unrecognised command returns true like the terminator but leaves the shared set
            // untouched.
            return true;
        } else {
            synchronized (RoomManager.getLock(roomManager)) {
                RoomManager.getIgnoredMembers(roomManager).clear();
                RoomManager.getIgnoredMembers(roomManager).addAll(rooms);
            }
            RoomManager.notifyIgnoredMembersListener(roomManager);
            return true;
        }
    }
}
