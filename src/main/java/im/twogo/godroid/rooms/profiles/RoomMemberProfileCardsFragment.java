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
import app.chat.room.RoomManager;
import app.image.ProfileAlbumImageState;
import app.resources.StringResources;

import im.twogo.godroid.activities.RoomsProfileEditActivity;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;

import room.profile.RoomMemberProfileAndAlbum;

import rooms.profiles.RoomMemberProfileItem;
import rooms.profiles.RoomMemberProfilesViewModel;

/**
 * The card stack of a room's member profiles, filled page by page from the activity's
 * RoomMemberProfilesViewModel; what the user does on a card comes back here.
 */
public final class RoomMemberProfileCardsFragment extends CardStackFragment<RoomMemberProfileItem>
        implements RoomMemberProfileAdapter.ProfileTappedListener {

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
    public void onMuteRequested(RoomMemberProfileAndAlbum profileAndAlbum, int position) {
        RoomManager.getInstance().ignoreMember(getViewModel().getRoomPath(), profileAndAlbum.profile.getControlNickname(),
                profileAndAlbum.profile.getDisplayNickname(), null);
    }

    @Override
    public void onUnmuteRequested(RoomMemberProfileAndAlbum profileAndAlbum, int position) {
        RoomManager.getInstance().unignoreMember(profileAndAlbum.profile.getControlNickname(),
                profileAndAlbum.profile.getDisplayNickname(), profileAndAlbum.profile.getIgnoreId(), null);
    }

    @Override
    public void onAvatarTapped(RoomMemberProfileAndAlbum profileAndAlbum) {
    }

    @Override
    public void onFollowTapped(RoomMemberProfileAndAlbum profileAndAlbum) {
    }

    @Override
    public void onMessageTapped(RoomMemberProfileAndAlbum profileAndAlbum) {
    }

    @Override
    public void onIgnoreRequested(ControlNick controlNickname, String ignoreId, int position) {
    }

    @Override
    public void onProfileTapped(RoomMemberProfileAndAlbum profileAndAlbum, int position) {
    }

    @Override
    public void onMenuItemTapped(RoomMemberProfileAndAlbum profileAndAlbum, int id) {
    }

    @Override
    public void onStatusSelected(RoomMemberProfileAndAlbum profileAndAlbum, ProfileAlbumImageState state) {
    }

    @Override
    public void onReportTapped(RoomMemberProfileAndAlbum profileAndAlbum) {
    }

    @Override
    public void onBlockTapped(RoomMemberProfileAndAlbum profileAndAlbum) {
    }

    @Override
    public void onReportRequested(RoomMemberProfileAndAlbum profileAndAlbum) {
    }
}
