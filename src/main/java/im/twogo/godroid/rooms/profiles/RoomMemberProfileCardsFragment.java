package im.twogo.godroid.rooms.profiles;

import android.os.Bundle;
import android.view.View;

import androidx.lifecycle.ViewModelProvider;
import androidx.paging.PagingData;
import androidx.recyclerview.widget.RecyclerView;

import app.cardstack.CardStackFragment;
import app.cardstack.SwipeHint;
import app.cardstack.TooltipsConfiguration;
import app.chat.room.ControlNick;
import app.chat.room.DisplayNick;
import app.chat.room.RoomManager;
import app.chat.room.RoomUserKey;
import app.contacts.InfoMessageQueue;
import app.db.AlertAction;
import app.db.ThreadUtils;
import app.db.ViewUtils;
import app.image.ProfileAlbumImageState;
import app.resources.StringResources;

import im.twogo.godroid.activities.RenneFenReportUserActivity;
import im.twogo.godroid.activities.RoomsProfileEditActivity;
import im.twogo.godroid.activities.TextInputActivity;
import im.twogo.godroid.images.album.views.full.ProfileAlbumImagesPagerActivity;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;

import room.profile.RoomMemberProfile;
import room.profile.RoomMemberProfileAndAlbum;

import rooms.profiles.RoomMemberProfileItem;
import rooms.profiles.RoomMemberProfilesViewModel;

import text.Strings;

/**
 * The card stack of a room's member profiles, filled page by page from the activity's
 * RoomMemberProfilesViewModel; what the user does on a card comes back here.
 */
public final class RoomMemberProfileCardsFragment extends CardStackFragment<RoomMemberProfileItem>
        implements RoomMemberProfileAdapter.ProfileTappedListener {

    /** RoomMemberProfilesActivity takes the invitation message written on TextInputActivity under this request. */
    private static final int REQUEST_MESSAGE = 151;
    private static final int REQUEST_REPORT = 124;

    /** The member whose card's invitation message is being written, and the card's position. */
    private ControlNick messageMember;
    private int messagePosition = RecyclerView.NO_POSITION;

    private RoomMemberProfilesViewModel getViewModel() {
        return new ViewModelProvider(requireActivity()).get(RoomMemberProfilesViewModel.class);
    }

    @Override
    public RecyclerView.Adapter buildAdapter() {
        return new RoomMemberProfileAdapter(this);
    }

    @Override
    public Single getCardSource() {
        return Single.just(new TooltipsConfiguration(
                new SwipeHint(StringResources.rooms_profile_swiping_left_hint_title, StringResources.rooms_profile_swiping_left_hint_body, false),
                new SwipeHint(StringResources.rooms_profile_swiping_right_hint_title, StringResources.rooms_profile_swiping_right_hint_body, false)));
    }

    @Override
    public void onHintsDismissed() {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        disposeOnDestroy(getViewModel().getProfiles()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> ((RoomMemberProfileAdapter) getAdapter()).submitData(getLifecycle(), (PagingData) data)));
    }

    @Override
    public void onProfileSettingsRequested(RoomMemberProfileAndAlbum profileAndAlbum) {
        RoomsProfileEditActivity.startActivity(requireActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The message written for a card comes back as the view model's chosen nick (null when cancelled).
        String message = getViewModel().getSelectedNick();
        if (messageMember != null && message != null) {
            getProfileAdapter().updateMessage(messageMember, message, messagePosition);
        }
        messageMember = null;
    }

    private RoomMemberProfileAdapter getProfileAdapter() {
        return (RoomMemberProfileAdapter) getAdapter();
    }

    @Override
    public void onMuteRequested(RoomMemberProfileAndAlbum profileAndAlbum, int position) {
        RoomManager.getInstance().ignoreMember(getViewModel().getRoomPath(), profileAndAlbum.profile.getControlNickname(),
                profileAndAlbum.profile.getDisplayNickname(), new RoomManager.IgnoreUserListener() {
                    @Override
                    public void onRoomUserIgnored(ControlNick member, DisplayNick nick, String ignoreId) {
                        ThreadUtils.postToMain(() -> getProfileAdapter().ignoreUser(member, ignoreId, position));
                    }

                    @Override
                    public void onRoomUserNotIgnored(ControlNick member, String error) {
                        InfoMessageQueue.getInstance().enqueue(new AlertAction(error));
                    }
                });
    }

    @Override
    public void onUnmuteRequested(RoomMemberProfileAndAlbum profileAndAlbum, int position) {
        RoomManager.getInstance().unignoreMember(profileAndAlbum.profile.getControlNickname(),
                profileAndAlbum.profile.getDisplayNickname(), profileAndAlbum.profile.getIgnoreId(), new RoomManager.UnignoreUserListener() {
                    @Override
                    public void onRoomUserUnIgnored(ControlNick member, DisplayNick nick) {
                        ThreadUtils.postToMain(() -> getProfileAdapter().unignoreUser(member, position));
                    }

                    @Override
                    public void onRoomUserNotUnIgnored(ControlNick member, String error) {
                        InfoMessageQueue.getInstance().enqueue(new AlertAction(error));
                    }
                });
    }

    /** The member's photos: its profile picture first (index 0), then its album. */
    private void showPhotos(RoomMemberProfile profile, int index) {
        ProfileAlbumImagesPagerActivity.companion.startForRoom(requireActivity(),
                new RoomUserKey(getViewModel().getRoomPath(), profile.getControlNickname()), null, profile.getDisplayNickname(),
                profile.getProfileImageId(), index, false);
    }

    @Override
    public void onAvatarTapped(RoomMemberProfileAndAlbum profileAndAlbum) {
        showPhotos(profileAndAlbum.profile, 0);
    }

    /** Adds the member (with the message written for its card, if any) and goes on to the next card. */
    @Override
    public void onFollowTapped(RoomMemberProfileAndAlbum profileAndAlbum) {
        RoomMemberProfile profile = profileAndAlbum.profile;
        int top = getLayoutManager().getTopPosition();
        RoomMemberProfileItem item = top < getAdapter().getItemCount() ? (RoomMemberProfileItem) getProfileAdapter().peek(top) : null;
        String message = item != null ? item.getNickname() : null;
        if (ViewUtils.hasText(message)) {
            disposeOnDestroy(RoomManager.getInstance().inviteFriend(getViewModel().getRoomPath(), profile.getControlNickname(),
                    profile.getDisplayNickname(), message).subscribe(sent -> { }, error -> { }));
        } else {
            String failed = Strings.format(StringResources.room_friend_invitation_failed_message, profile.getDisplayNickname().toString());
            disposeOnDestroy(RoomManager.getInstance().addMemberContact(getViewModel().getRoomPath(), profile.getControlNickname(),
                    profile.getDisplayNickname()).subscribe(() -> { }, error -> InfoMessageQueue.getInstance().enqueue(new AlertAction(null, failed))));
        }
        swipeRight();
    }

    /** The invitation message (a VIP's): written on TextInputActivity, it shows on the card once back. */
    @Override
    public void onMessageTapped(RoomMemberProfileAndAlbum profileAndAlbum) {
        onIgnoreRequested(profileAndAlbum.profile.getControlNickname(), null, getLayoutManager().getTopPosition());
    }

    @Override
    public void onIgnoreRequested(ControlNick controlNickname, String ignoreId, int position) {
        messageMember = controlNickname;
        messagePosition = position;
        TextInputActivity.startActivityForResult(requireActivity(), REQUEST_MESSAGE, ignoreId);
    }

    @Override
    public void onProfileTapped(RoomMemberProfileAndAlbum profileAndAlbum, int position) {
        showPhotos(profileAndAlbum.profile, 0);
    }

    @Override
    public void onMenuItemTapped(RoomMemberProfileAndAlbum profileAndAlbum, int id) {
    }

    @Override
    public void onStatusSelected(RoomMemberProfileAndAlbum profileAndAlbum, ProfileAlbumImageState state) {
        showPhotos(profileAndAlbum.profile, state.imageIndex + 1);
    }

    @Override
    public void onReportTapped(RoomMemberProfileAndAlbum profileAndAlbum) {
        onReportRequested(profileAndAlbum);
    }

    /** The other action button: on to the next card. */
    @Override
    public void onBlockTapped(RoomMemberProfileAndAlbum profileAndAlbum) {
        swipeLeft();
    }

    @Override
    public void onReportRequested(RoomMemberProfileAndAlbum profileAndAlbum) {
        RoomMemberProfile profile = profileAndAlbum.profile;
        RenneFenReportUserActivity.startActivityForResult(requireActivity(), profile.getControlNickname(), profile.getDisplayNickname(),
                profile.getProfileImageId(), getViewModel().getRoomPath(), REQUEST_REPORT);
    }
}
