/*
 * Callbacks that RoomJoinBase fires on join state changes, and three of them carry whether the
 * joiner was already disposed.
 */
package app.room.join;

import app.chat.room.VersionedRoomId;

public interface RoomJoinListener {
    void onError(boolean disposed, FailurePayload info);

    void onFailure(boolean disposed, String reason);

    void onJoinCancelled();

    void onJoined(boolean disposed, VersionedRoomId roomId, JoinSuccessPayload successPayload);

    void onJoinRequested();
}
