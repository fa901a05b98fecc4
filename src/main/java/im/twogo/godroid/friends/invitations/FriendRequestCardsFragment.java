package im.twogo.godroid.friends.invitations;

import android.os.Bundle;
import android.view.View;

import androidx.lifecycle.ViewModelProvider;
import androidx.paging.CombinedLoadStates;
import androidx.paging.LoadState;
import androidx.paging.PagingData;
import androidx.recyclerview.widget.RecyclerView;

import app.cardstack.CardStackFragment;
import app.contacts.ContactManager;
import app.content.ContentChangeEvent;
import app.content.ContentChangeListener;
import app.db.Jid;
import app.image.ProfileAlbumImageState;
import app.invitations.FriendProfile;
import app.invitations.ProfileDetails;
import app.resources.DrawableIds;
import app.resources.StringResources;
import app.swipe.SwipeDirection;

import friendrequest.FriendRequestItem;
import friendrequest.FriendRequestViewModel;

import im.twogo.godroid.activities.InviteReportUserActivity;
import im.twogo.godroid.images.album.views.full.ProfileAlbumImagesPagerActivity;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;

/**
 * The card stack of the friend requests, filled page by page from the activity's
 * FriendRequestViewModel. A swipe or tap to the right accepts the top request, to the left
 * declines it; report opens the report screen, which declines it too.
 */
public final class FriendRequestCardsFragment extends CardStackFragment<FriendRequestItem>
        implements FriendRequestsAdapter.FriendProfileActionListener, ContentChangeListener {

    private static final int REQUEST_REPORT = 131;

    /** The request reported last: once the report has declined it, its card is taken off. */
    private volatile Jid reported;
    /** The request whose card is taken off after its report: nothing more is sent for it. */
    private Jid declined;

    private FriendRequestViewModel getViewModel() {
        return new ViewModelProvider(requireActivity()).get(FriendRequestViewModel.class);
    }

    private FriendRequestsAdapter getCards() {
        return (FriendRequestsAdapter) getAdapter();
    }

    @Override
    public RecyclerView.Adapter buildAdapter() {
        return new FriendRequestsAdapter(this);
    }

    @Override
    public Single getCardSource() {
        return getViewModel().getHints();
    }

    @Override
    public void onHintsDismissed() {
        getViewModel().disableSwipeTooltips();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getCards().addLoadStateListener(states -> {
            LoadState refresh = ((CombinedLoadStates) states).getRefresh();
            if (!(refresh instanceof LoadState.Loading)) {
                hideLoading();
            }
            if (refresh instanceof LoadState.Error) {
                showError(DrawableIds.ic_error_48px, StringResources.friend_request_paging_unknown_error_could_not_load_more);
            }
            return kotlin.Unit.INSTANCE;
        });
        disposeOnDestroy(getViewModel().getPagingData()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> getCards().submitData(getLifecycle(), (PagingData) data)));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ContactManager.getInstance().addListener(this);
    }

    @Override
    public void onDestroy() {
        ContactManager.getInstance().removeListener(this);
        super.onDestroy();
    }

    /** The reported request is gone from the contacts (the report declined it): its card goes too. */
    @Override
    public void onContentChanged(ContentChangeEvent<?> event) {
        Jid jid = reported;
        if (jid != null && event.getType() == ContentChangeEvent.Type.CONTACT && jid.toString().equals(event.getValue())
                && ContactManager.getInstance().getContact(jid) == null) {
            reported = null;
            android.app.Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    declined = jid;
                    swipeLeft();
                });
            }
        }
    }

    /** The top card goes off to the right (accept) or any other way (decline). */
    @Override
    public void onStartOpen(SwipeDirection direction) {
        super.onStartOpen(direction);
        int top = getLayoutManager().getTopPosition();
        if (top < 0 || top >= getCards().getItemCount()) {
            return;
        }
        FriendRequestItem item = (FriendRequestItem) getCards().peek(top);
        if (item != null && !item.getProfile().getDetails().getJid().equals(declined)) {
            ProfileDetails details = item.getProfile().getDetails();
            if (direction == SwipeDirection.Right) {
                getViewModel().inviteFriend(details.getJid(), details.getName());
            } else {
                getViewModel().acceptFriendRequest(details.getJid());
            }
        }
        if (top == getCards().getItemCount() - 1) {
            requireActivity().finish();
        }
    }

    @Override
    public void onAcceptClicked(FriendProfile profile) {
        swipeRight();
    }

    @Override
    public void onDeclineClicked(FriendProfile profile) {
        swipeLeft();
    }

    @Override
    public void onProfileClicked(FriendProfile profile) {
        ProfileDetails details = profile.getDetails();
        ProfileAlbumImagesPagerActivity.companion.startForJid(requireActivity(), details.getJid(), details.getPhotoUrl(), -1);
    }

    @Override
    public void onAlbumImageClicked(FriendProfile profile, ProfileAlbumImageState image) {
        ProfileDetails details = profile.getDetails();
        ProfileAlbumImagesPagerActivity.companion.startForJid(requireActivity(), details.getJid(), details.getPhotoUrl(), image.imageIndex);
    }

    @Override
    public void onReportClicked(FriendProfile profile) {
        ProfileDetails details = profile.getDetails();
        reported = details.getJid();
        InviteReportUserActivity.startActivity(requireActivity(), details.getJid(), details.getName(), REQUEST_REPORT);
    }

    @Override
    public void onClose() {
        requireActivity().finish();
    }
}
