package im.twogo.godroid.rooms.invitations;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.cardstack.CardListAdapter;
import app.cardstack.CardViewHolder;
import app.image.ProfileAlbumImageState;

import chat.invitations.RoomMemberInvitation;

import rooms.invitations.RoomMemberInvitationItem;

/**
 * Shows the friend invitations of a room's members as swipeable cards, one
 * RoomMemberInvitationView each; what the user does on a card goes to the listener.
 */
public final class RoomMemberInvitationAdapter extends CardListAdapter {

    /**
     * What the user can do on a room member's invitation card.
     */
    public interface ProfileTappedListener {
        void onProfileImageTapped(RoomMemberInvitation invitation);

        void onAlbumImageTapped(RoomMemberInvitation invitation, ProfileAlbumImageState image);

        void onReportTapped(RoomMemberInvitation invitation);

        void onMuteTapped(RoomMemberInvitation invitation, int position);

        void onUnmuteTapped(RoomMemberInvitation invitation, int position);

        void onLeftActionTapped(RoomMemberInvitation invitation);

        void onRightActionTapped(RoomMemberInvitation invitation);
    }

    private final ProfileTappedListener listener;

    public RoomMemberInvitationAdapter(ProfileTappedListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CardViewHolder(new RoomMemberInvitationView(parent.getContext(), null, 0));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((RoomMemberInvitationView) holder.itemView).bind((RoomMemberInvitationItem) getItem(position), listener,
                holder.getBindingAdapterPosition());
    }
}
