package im.twogo.godroid.friends.invitations;

import android.view.ViewGroup;

import app.cardstack.CardPagingAdapter;
import app.cardstack.CardViewHolder;
import app.image.ProfileAlbumImageState;
import app.invitations.FriendProfile;

import friendrequest.FriendRequestItem;

/**
 * Shows friend requests as swipeable cards, one InvitationProfileView each; what the user does on
 * a card goes to the action listener.
 */
public final class FriendRequestsAdapter extends CardPagingAdapter {

    /**
     * What the user can do on a friend request card.
     */
    public interface FriendProfileActionListener {
        void onAcceptClicked(FriendProfile profile);

        void onDeclineClicked(FriendProfile profile);

        void onProfileClicked(FriendProfile profile);

        void onAlbumImageClicked(FriendProfile profile, ProfileAlbumImageState image);

        void onReportClicked(FriendProfile profile);

        void onClose();
    }

    private final FriendProfileActionListener listener;

    public FriendRequestsAdapter(FriendProfileActionListener listener) {
        this.listener = listener;
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CardViewHolder(new InvitationProfileView(parent.getContext(), null, 0));
    }

    /** A null item (a placeholder while paging) clears the card. */
    @Override
    public void onBindViewHolder(androidx.recyclerview.widget.RecyclerView.ViewHolder holder, int position) {
        ((InvitationProfileView) holder.itemView).bind((FriendRequestItem) getItem(position), listener,
                holder.getBindingAdapterPosition());
    }
}
