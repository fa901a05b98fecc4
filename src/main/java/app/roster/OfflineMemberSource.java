/*
 * Offline member manager bound to a roster presenter, which supplies the room ids it needs.
 */
package app.roster;

import app.command.CommandRegistry;

import app.chat.room.RoomPath;
import app.chat.room.VersionedRoomId;

import app.members2.OfflineMembersManager;

import kotlin.jvm.internal.Intrinsics;

/**
 * The source for offline members
 */
public final class OfflineMemberSource extends OfflineMembersManager {
    public final BaseRosterPresenter presenter;

    public OfflineMemberSource(CommandRegistry cr, BaseRosterPresenter basePresenter, RoomPath roomPath) {
        super(cr, roomPath);
        this.presenter = basePresenter;
    }

    @Override
    public VersionedRoomId resolveRoomId(RoomPath roomPath) {
        Intrinsics.checkNotNullParameter(roomPath, "roomPath");
        // Delegates to the presenter's roomIdProvider, so the presenter decides which
        // VersionedRoomId this source queries.
        return (VersionedRoomId) this.presenter.getRoomIdProvider().invoke(roomPath);
    }
}
