package adapters;

import app.chat.list.ChatItem;
import app.chat.list.PrivateChatEntry;
import app.chat.list.PrivateRoomChatEntry;
import app.chat.list.RoomChatEntry;
import app.contacts.EmptyChatState;

import app.list.ListEntry;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListUpdateCallback;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for chat rows. Each row is a FrameLayout whose single child view is supplied by the
 * entry itself at bind time. The backing list is always the same instance.
 */
public class ItemListAdapter extends RecyclerView.Adapter<ItemListAdapter.ItemViewHolder> {
    
    private int viewHolderCount = 0;
    private int bindCount = 0;
    private int boundChildCount = 0;
    private int setDataCount = 0;
    private long lastSetDataTime = 0;
    private int unchangedDataCount = 0;
    private long lastDataHash = 0;
    
    private final List<ChatItem> items = new ArrayList<>();
    private final LayoutInflater inflater;

    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;

    public ItemListAdapter(final Context context) {
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Ids are not stable, so rows are matched by position and by the diff that setData
        // dispatches.
        setHasStableIds(false);
    }
    
    /**
     * Order-sensitive hash over the fields that change how a row looks. Null and empty input both
     * give 0. For one item the hash starts at 1 and index 0 makes it 1*31+0 = 31; each later field
     * multiplies by 31 and adds. Long arithmetic wraps silently on overflow.
     */
    private static long computeDataHash(List<ChatItem> data) {
        if (data == null || data.isEmpty()) return 0;
        long hash = data.size();
        for (int i = 0; i < data.size(); i++) {
            ChatItem item = data.get(i);
            hash = hash * 31 + i;
            hash = hash * 31 + item.getChatId().hashCode();
            hash = hash * 31 + item.getTimestamp();
            hash = hash * 31 + (item.isPinned() ? 1 : 0);
            if (item instanceof PrivateChatEntry) {
                // Depends on the order of the enum constants, so reordering them changes every
                // hash.
                hash = hash * 31 + ((PrivateChatEntry) item).getStatus().ordinal();
                hash = hash * 31 + ((PrivateChatEntry) item).getUnreadCount();
            }
            if (item instanceof RoomChatEntry) {
                hash = hash * 31 + (((RoomChatEntry) item).isTyping() ? 1 : 0);
            }
            if (item instanceof PrivateRoomChatEntry) {
                hash = hash * 31 + (((PrivateRoomChatEntry) item).hasUnread() ? 1 : 0);
            }
            // Include subtitle and extra for content-specific changes
            final String subTitle = item.getSubtitle();
            if (subTitle != null) {
                hash = hash * 31 + subTitle.hashCode();
            }
            final EmptyChatState emptyState = item.getExtra();
            if (emptyState != null) {
                hash = hash * 31 + (emptyState.hasLowFlag() ? 1 : 0);
                hash = hash * 31 + (emptyState.hasMiddleFlag() ? 2 : 0);
                hash = hash * 31 + (emptyState.hasHighFlag() ? 4 : 0);
            }
        }
        return hash;
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public ItemViewHolder(View root) {
            super(root);
        }
    }

    private void dispatchItemClick(final ItemViewHolder vh, final View v) {
        if (itemClickListener != null) {
            // The position is read at click time, so a row moved by a later diff reports its
            // current index. While the row is removed or waiting for layout it is NO_POSITION, and
            // the click is dropped.
            final int pos = vh.getBindingAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) {
                return;
            }
            itemClickListener.onItemClick(v, pos);
        }
    }

    private boolean dispatchItemLongClick(final ItemViewHolder vh, final View v) {
        if (itemLongClickListener != null) {
            final int pos = vh.getBindingAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) {
                return false;
            }
            return itemLongClickListener.onItemLongClick(v, pos);
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public ChatItem getItem(int pos) {
        return items.get(pos);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Types come from the items, but onCreateViewHolder builds the same empty container for
        // every type.
        return items.get(position).getViewType();
    }

    public void bindItem(final ItemViewHolder vh, final int position) {
        System.nanoTime();
        bindCount++;
        
        final ListEntry item = items.get(position);
        final FrameLayout contentFrame = (FrameLayout)vh.itemView;
        
        // Reuse existing child view if available
        View previousView = null;
        // Only the first child is looked at, because the frame is kept to one child.
        if (contentFrame.getChildCount() > 0) {
            previousView = contentFrame.getChildAt(0);
        }
        
        if (previousView != null) {
            boundChildCount++;
        }
        
        // The entry may hand back the reused view or a new one. A new one replaces every child of
        // the frame. It is first removed from any other parent, because a View can have only one
        // parent and addView throws otherwise.
        final View childView = item.getView(previousView, inflater, contentFrame);
        
        // Only replace view hierarchy if view changed
        if (childView != previousView) {
            // Clear the frame's current children
            contentFrame.removeAllViews();
            
            // Detach from any previous parent
            if (childView.getParent() != null) {
                ((ViewGroup)childView.getParent()).removeView(childView);
            }
            
            // Attach to frame layout
            contentFrame.addView(childView);
        }
        
        // Listeners read the adapter position when clicked
        vh.itemView.setOnClickListener(v -> dispatchItemClick(vh, v));
        // Both listeners are set again on every bind, so they always refer to this holder.
        vh.itemView.setOnLongClickListener(v -> dispatchItemLongClick(vh, v));
        
        System.nanoTime();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        viewHolderCount++;
        
        // Create a FrameLayout container for the content
        final FrameLayout container = new FrameLayout(parent.getContext());
        
        // Fixed row height of 72dp
        final int minHeight = (int)(72 * parent.getContext().getResources().getDisplayMetrics().density);
        // The height is 72dp in pixels, truncated: density 2.0 gives 144 and 2.625 gives 189.
        container.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            minHeight
        ));
        
        final ItemViewHolder vh = new ItemViewHolder(container);

        return vh;
    }
    
    public void setOnItemClickListener(final OnItemClickListener clickListener) {
        itemClickListener = clickListener;
    }

    public void setOnItemLongClickListener(final OnItemLongClickListener clickListener) {
        itemLongClickListener = clickListener;
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder vh, int position) {
        bindItem(vh, position);
    }

    /**
     * Replaces the items, skipping the update when the content hash is unchanged
     */
    @SuppressLint("NotifyDataSetChanged")
    public void setData(List<ChatItem> newData) {
        setDataCount++;
        lastSetDataTime = System.currentTimeMillis();
        
        // Compute hash once for comparison
        final long newHash = computeDataHash(newData);
        
        // Quick check: if hash matches last hash, data is unchanged
        if (newHash == lastDataHash && lastDataHash != 0) {
            // A stored hash of 0 never counts as a match, so null or empty input always takes the
            // full path. Different lists that hash alike are treated as unchanged.
            unchangedDataCount++;
            return; // Skip entirely - data hasn't changed
        }
        
        // Update last hash for next comparison
        lastDataHash = newHash;
        
        // Store old data for DiffUtil comparison
        final List<ChatItem> oldList = new ArrayList<>(items);
        oldList.size();
        
        // Update items (reuse the same list instance)
        items.clear();
        // Null input leaves the list empty. items is cleared in place, so the copy taken above is
        // the only record of the old rows for the diff.
        if (newData != null) {
            items.addAll(newData);
        }
        
        System.nanoTime();
        // The false argument turns off move detection, so a reorder shows up as removals and
        // inserts.
        @SuppressLint("NotifyDataSetChanged") DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ItemDiffCallback(oldList, items), false);
        System.nanoTime();
        
        // Check if there are actual changes - if so, dispatch the diff
        final int[] changeCount = {0};
        // This first pass only counts changes; updates reach this adapter once, below. onMoved adds 1
        // per call, and onInserted, onRemoved and onChanged add their count. Only whether the total is above zero
        // matters.
        diffResult.dispatchUpdatesTo(new ListUpdateCallback() {
            @Override
            public void onMoved(int position, int count) {
                changeCount[0]++;
            }

            @Override
            public void onInserted(int position, int count) {
                changeCount[0] += count;
            }

            @Override
            public void onRemoved(int position, int count) {
                changeCount[0] += count;
            }

            @Override
            public void onChanged(int position, int count, Object payload) {
                changeCount[0] += count;
            }
        });
        
        // The hash can differ while the diff finds nothing, when a field feeds the hash but is
        // not compared in areContentsTheSame(). The full refresh still rebinds those rows.
        if (changeCount[0] > 0) {
            // Apply diff changes
            diffResult.dispatchUpdatesTo(this);
        } else {
            // No changes detected by DiffUtil, fall back to a full refresh
            notifyDataSetChanged();
        }
    }
    
    /** Custom DiffUtil callback for efficient list updates */
    public static class ItemDiffCallback extends DiffUtil.Callback {
        /**
         * These are references, not copies; newItems is the adapter's live list.
         */
        private final List<ChatItem> oldItems;
        private final List<ChatItem> newItems;
        
        public ItemDiffCallback(List<ChatItem> oldItems, List<ChatItem> newItems) {
            this.oldItems = oldItems;
            this.newItems = newItems;
        }
        
        @Override
        public int getOldListSize() {
            return oldItems.size();
        }
        
        @Override
        public int getNewListSize() {
            return newItems.size();
        }
        
        /**
         * Returns true only when timestamp, pin state, subtitle and extra all match, plus status
         * and unread count when both entries are private chats, typing state when both are room
         * chats and unread state when both are private room chats. Two null subtitles or two null
         * extras count as equal.
         */
        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            // Check if the two items have the same content
            final ChatItem oldItem = oldItems.get(oldItemPosition);
            final ChatItem newItem = newItems.get(newItemPosition);
            // Compare timestamp and basic properties
            if (oldItem.getTimestamp() != newItem.getTimestamp()) return false;
            if (oldItem.isPinned() != newItem.isPinned()) return false;
            // For private chats, also check status
            if (oldItem instanceof PrivateChatEntry && newItem instanceof PrivateChatEntry) {
                if (((PrivateChatEntry) oldItem).getStatus() != ((PrivateChatEntry) newItem).getStatus()) {
                    return false;
                }
                if (((PrivateChatEntry) oldItem).getUnreadCount() != ((PrivateChatEntry) newItem).getUnreadCount()) {
                    return false;
                }
            }
            if (oldItem instanceof RoomChatEntry && newItem instanceof RoomChatEntry
                    && ((RoomChatEntry) oldItem).isTyping() != ((RoomChatEntry) newItem).isTyping()) {
                return false;
            }
            if (oldItem instanceof PrivateRoomChatEntry && newItem instanceof PrivateRoomChatEntry
                    && ((PrivateRoomChatEntry) oldItem).hasUnread() != ((PrivateRoomChatEntry) newItem).hasUnread()) {
                return false;
            }
            // Compare subtitle
            final String oldSubTitle = oldItem.getSubtitle();
            final String newSubTitle = newItem.getSubtitle();
            if (oldSubTitle != null ? !oldSubTitle.equals(newSubTitle) : newSubTitle != null) {
                return false;
            }
            // Compare extra (EmptyChatState)
            final EmptyChatState oldExtra = oldItem.getExtra();
            final EmptyChatState newExtra = newItem.getExtra();
            if ((oldExtra == null) != (newExtra == null)) {
                return false;
            }
            return oldExtra == null || oldExtra.equals(newExtra);
        }
        
        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            // Check if items are the same (by chat ID)
            final ChatItem oldItem = oldItems.get(oldItemPosition);
            final ChatItem newItem = newItems.get(newItemPosition);
            // Identity is the chat id alone, so getChatId must not return null for old rows.
            return oldItem.getChatId().equals(newItem.getChatId());
        }
    }
    
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(View view, int position);
    }
}
