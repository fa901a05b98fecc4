/*
 * Online member presenter bound to a roster presenter, which supplies the room ids it needs.
 */
package app.roster;

import app.command.CommandRegistry;

import app.chat.room.RoomPath;
import app.chat.room.VersionedRoomId;

import app.members.MembersPresenter;

import kotlin.jvm.internal.Intrinsics;

/**
 * The source for online members
 */
public final class OnlineMemberSource extends MembersPresenter {

    public final BaseRosterPresenter presenter;

    public OnlineMemberSource(CommandRegistry cr, BaseRosterPresenter basePresenter, RoomPath roomPath) {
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
