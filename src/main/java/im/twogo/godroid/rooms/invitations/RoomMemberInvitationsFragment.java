package im.twogo.godroid.rooms.invitations;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.cardstack.CardStackFragment;
import app.cardstack.SwipeHint;
import app.cardstack.TooltipsConfiguration;
import app.chat.room.RoomManager;
import app.chat.room.RoomPath;
import app.chat.room.RoomUserKey;
import app.command.ServerRequests;
import app.contacts.ContactManager;
import app.contacts.RoomInvite;
import app.db.AppPrefs;
import app.image.ProfileAlbumImageState;
import app.resources.StringResources;
import app.swipe.SwipeDirection;

import chat.invitations.RoomMemberInvitation;

import im.twogo.godroid.activities.ReceivedRoomInviteReportUserActivity;
import im.twogo.godroid.images.album.views.full.ProfileAlbumImagesPagerActivity;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;

import rooms.invitations.RoomMemberInvitationItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The card stack of a room's member invitations (friend requests from members of the room). A
 * swipe or tap to the right accepts the request (the member is added as a friend), to the left
 * declines it.
 */
public final class RoomMemberInvitationsFragment extends CardStackFragment<RoomMemberInvitationItem>
        implements RoomMemberInvitationAdapter.ProfileTappedListener {

    private static final String ARG_ROOM_PATH = "room_path";
    private static final String PREF_SHOW_TOOLTIPS = "show_room_invitation_swiping_tooltips";
    private static final int REQUEST_REPORT = 121;

    private final List<RoomMemberInvitationItem> shown = new ArrayList<>();

    public static RoomMemberInvitationsFragment newInstance(RoomPath roomPath) {
        RoomMemberInvitationsFragment fragment = new RoomMemberInvitationsFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_ROOM_PATH, roomPath);
        fragment.setArguments(args);
        return fragment;
    }

    private RoomPath getRoomPath() {
        return requireArguments().getParcelable(ARG_ROOM_PATH);
    }

    @Override
    public RecyclerView.Adapter buildAdapter() {
        return new RoomMemberInvitationAdapter(this);
    }

    @Override
    public Single getCardSource() {
        boolean show = AppPrefs.getBooleanPref(PREF_SHOW_TOOLTIPS, true);
        return Single.just(new TooltipsConfiguration(
                new SwipeHint(StringResources.rooms_invitation_swiping_left_hint_title, StringResources.rooms_invitation_swiping_left_hint_body, show),
                new SwipeHint(StringResources.rooms_invitation_swiping_right_hint_title, StringResources.rooms_invitation_swiping_right_hint_body, show)));
    }

    @Override
    public void onHintsDismissed() {
        AppPrefs.setBooleanPref(PREF_SHOW_TOOLTIPS, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showLoading();
        disposeOnDestroy(RoomManager.getInstance().observeMemberList(getRoomPath())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(invitations -> showInvitations((List<RoomMemberInvitation>) invitations), error -> {
                    hideLoading();
                    requireActivity().finish();
                }));
    }

    private void showInvitations(List<RoomMemberInvitation> invitations) {
        hideLoading();
        shown.clear();
        for (RoomMemberInvitation invitation : invitations) {
            shown.add(new RoomMemberInvitationItem(invitation));
        }
        ((RoomMemberInvitationAdapter) getAdapter()).submitList(new ArrayList<>(shown));
        if (shown.isEmpty()) {
            requireActivity().finish();
        }
    }

    /**
     * The card on top of the stack goes off to the right (accept) or any other way (decline).
     */
    @Override
    public void onStartOpen(SwipeDirection direction) {
        super.onStartOpen(direction);
        int top = getLayoutManager().getTopPosition();
        if (top < 0 || top >= shown.size()) {
            return;
        }
        RoomInvite invite = shown.get(top).getProfile().getProfile();
        if (direction == SwipeDirection.Right) {
            accept(invite);
        } else {
            decline(invite);
        }
        if (top == shown.size() - 1) {
            requireActivity().finish();
        }
    }

    private static void accept(RoomInvite invite) {
        ServerRequests.sendRoomAdd(invite.jid, ContactManager.defaultGroupName, null, null);
    }

    private static void decline(RoomInvite invite) {
        ContactManager.getInstance().rejectContact(invite.jid);
    }

    @Override
    public void onProfileImageTapped(RoomMemberInvitation invitation) {
        RoomInvite invite = invitation.getProfile();
        ProfileAlbumImagesPagerActivity.companion.startForRoom(requireActivity(),
                new RoomUserKey(invite.roomCategory, invite.roomType), invite.jid, invite.nick,
                invite.profileImageId, 0, true);
    }

    @Override
    public void onAlbumImageTapped(RoomMemberInvitation invitation, ProfileAlbumImageState image) {
        RoomInvite invite = invitation.getProfile();
        ProfileAlbumImagesPagerActivity.companion.startForRoom(requireActivity(),
                new RoomUserKey(invite.roomCategory, invite.roomType), invite.jid, invite.nick,
                invite.profileImageId, image.imageIndex + 1, true);
    }

    @Override
    public void onReportTapped(RoomMemberInvitation invitation) {
        RoomInvite invite = invitation.getProfile();
        ReceivedRoomInviteReportUserActivity.startActivity(requireActivity(), invite.jid, invite.roomType, invite.nick,
                invite.profileImageId, invite.roomCategory, REQUEST_REPORT);
    }

    @Override
    public void onMuteTapped(RoomMemberInvitation invitation, int position) {
        RoomInvite invite = invitation.getProfile();
        RoomManager.getInstance().ignoreMember(invite.roomCategory, invite.roomType, invite.nick, null);
    }

    @Override
    public void onUnmuteTapped(RoomMemberInvitation invitation, int position) {
        RoomInvite invite = invitation.getProfile();
        RoomManager.getInstance().unignoreMember(invite.roomType, invite.nick, invite.ignoreId, null);
    }

    @Override
    public void onLeftActionTapped(RoomMemberInvitation invitation) {
        swipeLeft();
    }

    @Override
    public void onRightActionTapped(RoomMemberInvitation invitation) {
        swipeRight();
    }
}
