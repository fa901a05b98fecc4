/*
 * Drives a chat RecyclerView from a list of MessageState items that build their own views. Every
 * row is a bare FrameLayout made in onCreateViewHolder. bindItemView asks the item for a view,
 * passing any child already in the container for reuse, swaps it in and paints the selection
 * background. setData rebuilds the list, sets each item's day-separator flag, places the typing
 * indicator through updateFooter and appends a FooterItem last, while updateFooterState changes
 * only the indicator and reports the change through MessageDiffCallback. Selection is a
 * SparseBooleanArray keyed by adapter position, and share offers get click handlers that run
 * through the ShareDispatcher given to the constructor.
 */
package adapters;

import app.contacts.ChatModel;
import app.contacts.InfoMessageQueue;
import app.contacts.ChatShareItem;
import app.contacts.TypingIndicatorItem;
import app.contacts.VoiceNoteMessage;

import app.resources.AttrIds;
import app.resources.LayoutIds;
import app.resources.StringResources;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import app.auth.ConnectionManager;
import app.db.AlertAction;
import app.db.AppPrefs;
import app.db.ViewUtils;
import app.db.StoragePermissions;
import app.db.ThemeUtils;
import app.db.TimeFormatter;

import com.bumptech.glide.Glide;

import fragments.ShareConfirmationDialogFragment;

import app.chat.MessageState;

import im.twogo.godroid.GoApp;

import java.util.Objects;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {
    /**
     * Compares two snapshots of the item list for DiffUtil, as updateFooterState does when the
     * typing indicator appears or goes.
     */
    public static class MessageDiffCallback extends DiffUtil.Callback {
        private final List<MessageState> oldItems;
        private final List<MessageState> newItems;

        public MessageDiffCallback(List<MessageState> oldList, List<MessageState> newList) {
            this.oldItems = oldList;
            this.newItems = newList;
        }

        /**
         * Gives the row id for private chat messages, the message id for image, video, GIF and
         * voice note items, and 0 for every other type, which areItemsTheSame treats as having no
         * key.
         */
        private long getItemKey(MessageState item) {
            if (item instanceof app.contacts.PrivateChatMessage) return ((app.contacts.PrivateChatMessage) item).getRowId();
            if (item instanceof app.contacts.ChatImageItem) return ((app.contacts.ChatImageItem) item).getMessageId();
            if (item instanceof app.contacts.ChatVideoItem) return ((app.contacts.ChatVideoItem) item).getMessageId();
            if (item instanceof app.contacts.GifMessageItem) return ((app.contacts.GifMessageItem) item).getMessageId();
            if (item instanceof app.contacts.VoiceNoteMessage) return ((app.contacts.VoiceNoteMessage) item).getMessageId();
            return 0;
        }

        @Override
        public int getOldListSize() {
            return oldItems.size();
        }

        @Override
        public int getNewListSize() {
            return newItems.size();
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            MessageState oldItem = oldItems.get(oldItemPosition);
            MessageState newItem = newItems.get(newItemPosition);

            // Two footers always count as unchanged, which skips the checks below, since a
            // footer's state, timestamp and title are fixed.
            if ((oldItem instanceof FooterItem) && (newItem instanceof FooterItem)) return true;
            
            // States are compared by reference, so a new but equal state object still counts as a
            // change and rebinds the row.
            if (oldItem.getState() != newItem.getState()) return false;
            if (oldItem.getTimestamp() != newItem.getTimestamp()) return false;
            if (!Objects.equals(oldItem.getTitle(), newItem.getTitle())) return false;

            return true;
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            MessageState oldItem = oldItems.get(oldItemPosition);
            MessageState newItem = newItems.get(newItemPosition);

            // At most one footer and one typing indicator are ever in the list, so any old one
            // matches any new one. This must come before the chat id check because both return a
            // null chat id.
            if ((oldItem instanceof FooterItem) && (newItem instanceof FooterItem)) return true;
            if ((oldItem instanceof TypingIndicatorItem) && (newItem instanceof TypingIndicatorItem)) return true;
            // Items of different classes are never the same, even when they share a key.
            if (oldItem.getClass() != newItem.getClass()) return false;
            
            String oldSubtitle = oldItem.getChatId();
            String newSubtitle = newItem.getChatId();
            
            // An item with no chat id never matches anything, so DiffUtil treats it as removed
            // and inserted.
            if (oldSubtitle == null || newSubtitle == null) return false;
            if (!oldSubtitle.equals(newSubtitle)) return false;

            // When both items have a key, match by key; otherwise by timestamp.
            long oldKey = getItemKey(oldItem);
            long newKey = getItemKey(newItem);
            
            // Example: in chat "a", two voice notes with message id 7 match. Two items of a type
            // without a key, both keyed 0, match only if their timestamps are equal.
            if (oldKey > 0 && newKey > 0) {
                return oldKey == newKey;
            }

            return oldItem.getTimestamp() == newItem.getTimestamp();
        }
    }

    /**
     * Static and weakly held, so one selection listener is shared by every adapter and this
     * reference does not keep it alive; getSelectionListener returns null once the listener is
     * collected or if none was set.
     */
    private static WeakReference<OnIdSelectedListener> listenerRef = new WeakReference<>(null);
    
    /**
     * Decides when a share action runs; for media offers the adapter hands over the item and the
     * work and never runs that work itself.
     */
    public interface ShareDispatcher {
        void runShare(ChatShareItem item, Runnable action);
    }
    
    public static class MessageViewHolder extends RecyclerView.ViewHolder {
        public MessageViewHolder(View view) {
            super(view);
        }
    }
    
    /**
     * Inner class so getView can reach this adapter's footer layout id. It has no timestamp,
     * title, state or message type, and its view type 100 matches what getItemViewType returns for
     * it.
     */
    public final class FooterItem implements MessageState {
        @Override
        public void setSeparatorVisible(boolean visible) {
            // Footer has no separator
        }

        @Override public long getTimestamp() { return 0; }
        @Override public String getTitle() { return null; }
        @Override public ChatModel.MessageType getMessageType() { return null; }
        @Override public int getViewType() { return 100; }
        @Override public MessageState.ChatItemListener getState() { return null; }

        @Override
        public View getView(View convertView, LayoutInflater inflater, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // Inflates only when no view is passed in; a view that is passed in is returned as
                // it is.
                view = inflater.inflate(getFooterLayoutId(MessageAdapter.this), parent, false);
            }
            return view;
        }
    }
    
    public interface OnIdSelectedListener {
        void onIdSelected(long id);
    }
    
    /**
     * The inflater's context also serves bindItemView as the Context for theme lookups and share
     * dialogs.
     */
    private final LayoutInflater inflater;
    private final SparseBooleanArray selectedItems;
    private final ShareDispatcher shareListener;
    /**
     * Layout that FooterItem inflates; hasFooter treats -1 as no footer.
     */
    private final int footerLayoutId;
    
    // Counters
    private int createCount = 0;
    private int bindCount = 0;
    private int reuseCount = 0;
    private int dataSetCount = 0;
    private long lastSetDataTime = 0;
    private int pendingCount = 0;
    private long lastUpdateTime = 0;
    private int scrollCount = 0;
    private int refreshCount = 0;
    private int clickCount = 0;
    private int selectCount = 0;
    
    /**
     * Holds the messages in display order, then the typing indicator if there is one, then the
     * footer if hasFooter is true; every position-based method reads this list.
     */
    private final List<MessageState> items = new ArrayList<>();
    
    /**
     * Set together with footerText by updateFooterState; the typing indicator is shown only while
     * this is true and the text is not null.
     */
    private boolean footerVisible = false;
    private String footerText = null;

    public MessageAdapter(Context context, ShareDispatcher listener) {
        this(context, listener, LayoutIds.footer_view);
    }

    private MessageAdapter(Context context, ShareDispatcher listener, int footerResId) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.selectedItems = new SparseBooleanArray();
        this.shareListener = listener;
        this.footerLayoutId = footerResId;
        // Without stable ids the RecyclerView tracks rows by position alone, which matches the
        // position-keyed selection.
        setHasStableIds(false);
    }

    public static int getFooterLayoutId(MessageAdapter adapter) {
        return adapter.footerLayoutId;
    }

    /**
     * Walks the whole view tree depth-first and clears any Glide request on each ImageView, so a
     * recycled row does not receive an image loaded for its previous item. A failure on one view
     * is ignored and the walk goes on.
     */
    private void clearGlideImages(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof android.widget.ImageView) {
                try {
                    Glide.with(child).clear(child);
                } catch (Exception e) {
                    // Ignore
                }
            } else if (child instanceof ViewGroup) {
                clearGlideImages((ViewGroup) child);
            }
        }
    }

    public static OnIdSelectedListener getSelectionListener() {
        return listenerRef.get();
    }

    public static void setSelectionListener(OnIdSelectedListener listener) {
        listenerRef = new WeakReference<>(listener);
    }

    /**
     * Hands the storage and network checks to the ShareDispatcher instead of running them
     * directly.
     */
    private void shareMedia(VoiceNoteMessage item, MessageViewHolder holder, Context context, View v) {
        shareListener.runShare(item, () -> {
            try {
                // Above API level Q both external-storage checks are skipped.
                boolean isScoped = Build.VERSION.SDK_INT > Build.VERSION_CODES.Q;
                if (!isScoped && !ViewUtils.isExternalStorageMounted()) {
                    String title = GoApp.getInstance().getString(StringResources.error_title);
                    String message = GoApp.getInstance().getString(StringResources.error_share_no_sd_message);
                    InfoMessageQueue.getInstance().enqueue(new AlertAction(title, message));
                } else if (!isScoped && ViewUtils.getExternalAvailableMb() * 1024 <= Integer.parseInt(item.getDetail())) {
                    // Reached when free space is too low: available megabytes times 1024 is
                    // compared with the item's detail parsed as an integer. For example, 3 MB free
                    // gives 3072, so a detail of 3072 or more lands here.
                    String title = GoApp.getInstance().getString(StringResources.error_title);
                    String message = GoApp.getInstance().getString(StringResources.error_share_storage_low);
                    InfoMessageQueue.getInstance().enqueue(new AlertAction(title, message));
                } else {
                    // On a mobile network a confirmation dialog is shown unless the
                    // "show_share_warning_dialog" preference is off; the dialog gets the holder's
                    // current adapter position, and the context must be a FragmentActivity for the
                    // cast to hold. On any other network the item's action is scheduled at once.
                    if (ConnectionManager.isMobileNetwork()) {
                        if (AppPrefs.getBooleanPref("show_share_warning_dialog", true)) {
                            ShareConfirmationDialogFragment.newInstance("confirmation_dialog_id", holder.getBindingAdapterPosition())
                                    .show(((FragmentActivity) context).getSupportFragmentManager(), "AlertDialogFragment");
                        } else {
                            item.scheduleAutoAction();
                        }
                    } else {
                        item.scheduleAutoAction();
                    }
                }
            } catch (StoragePermissions.PermissionDeniedException | StoragePermissions.PermissionCheckException | IOException e) {
                // Permission and IO failures from the checks above all show the same no-storage
                // alert.
                InfoMessageQueue.getInstance().enqueue(new AlertAction(GoApp.getInstance().getString(StringResources.error_title), GoApp.getInstance().getString(StringResources.error_share_no_sd_message)));
            }
        });
    }

    /**
     * Runs the same checks as shareMedia, for ChatShareItem offers.
     */
    private void shareMessage(final ChatShareItem item, MessageViewHolder holder, Context context, View v) {
        // Contact, credit and group-chat shares skip the dispatcher and the storage checks and
        // schedule their action directly.
        if (item.getShareType() == ChatShareItem.ShareType.CONTACT || item.getShareType() == ChatShareItem.ShareType.CREDIT || item.getShareType() == ChatShareItem.ShareType.GROUP_CHAT) {
            item.scheduleAutoAction();
        } else {
            shareListener.runShare(item, () -> {
                try {
                    boolean isScoped = Build.VERSION.SDK_INT > Build.VERSION_CODES.Q;
                    if (!isScoped && !ViewUtils.isExternalStorageMounted()) {
                        String title = GoApp.getInstance().getString(StringResources.error_title);
                        String message = GoApp.getInstance().getString(StringResources.error_share_no_sd_message);
                        InfoMessageQueue.getInstance().enqueue(new AlertAction(title, message));
                    } else if (!isScoped && ViewUtils.getExternalAvailableMb() * 1024 <= Integer.parseInt(item.getDetail())) {
                        String title = GoApp.getInstance().getString(StringResources.error_title);
                        String message = GoApp.getInstance().getString(StringResources.error_share_storage_low);
                        InfoMessageQueue.getInstance().enqueue(new AlertAction(title, message));
                    } else {
                        if (ConnectionManager.isMobileNetwork()) {
                            if (AppPrefs.getBooleanPref("show_share_warning_dialog", true)) {
                                ShareConfirmationDialogFragment.newInstance("confirmation_dialog_id", holder.getBindingAdapterPosition())
                                        .show(((FragmentActivity) context).getSupportFragmentManager(), "AlertDialogFragment");
                            } else {
                                item.scheduleAutoAction();
                            }
                        } else {
                            item.scheduleAutoAction();
                        }
                    }
                } catch (StoragePermissions.PermissionDeniedException | StoragePermissions.PermissionCheckException | IOException e) {
                    InfoMessageQueue.getInstance().enqueue(new AlertAction(GoApp.getInstance().getString(StringResources.error_title), GoApp.getInstance().getString(StringResources.error_share_no_sd_message)));
                }
            });
        }
    }

    /**
     * Only new or failed offers get a click listener; other states leave the item's listener as it
     * was. VoiceNoteMessage is tested first because it is also a ChatShareItem and would otherwise
     * take the shareMessage path.
     */
    private void bindShareAction(MessageState v, Context context, MessageViewHolder holder) {
        if (v instanceof VoiceNoteMessage) {
            VoiceNoteMessage item = (VoiceNoteMessage) v;
            switch (item.getShareState()) {
                case NEW_OFFER:
                case DOWNLOAD_FAILED:
                    // The lambda keeps the holder, so the dialog reads the position the holder is
                    // bound to at tap time, not at bind time.
                    item.setClickListener((view) -> {
                        shareMedia(item, holder, context, view);
                    });
                    break;
            }
        } else if (v instanceof ChatShareItem) {
            ChatShareItem item = (ChatShareItem) v;
            switch (item.getShareState()) {
                case NEW_OFFER:
                case DOWNLOAD_FAILED:
                    item.setClickListener((view) -> {
                        shareMessage(item, holder, context, view);
                    });
                    break;
            }
        }
    }

    /**
     * Linear scan using the same per-type ids as getItemKey. Ids of 0 or below return -1, so items
     * without a key, whose id is 0, are never found; otherwise the first match is returned.
     */
    public int findPositionById(long id) {
        if (id <= 0) return -1;
        for (int i = 0; i < items.size(); i++) {
            MessageState item = items.get(i);
            long itemId = 0;
            if (item instanceof app.contacts.PrivateChatMessage) itemId = ((app.contacts.PrivateChatMessage) item).getRowId();
            else if (item instanceof app.contacts.ChatImageItem) itemId = ((app.contacts.ChatImageItem) item).getMessageId();
            else if (item instanceof app.contacts.ChatVideoItem) itemId = ((app.contacts.ChatVideoItem) item).getMessageId();
            else if (item instanceof app.contacts.GifMessageItem) itemId = ((app.contacts.GifMessageItem) item).getMessageId();
            else if (item instanceof app.contacts.VoiceNoteMessage) itemId = ((app.contacts.VoiceNoteMessage) item).getMessageId();

            if (itemId == id) return i;
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int index) {
        // The footer and typing indicator get the fixed types 100 and 101. All types share the
        // same FrameLayout holder, so the type only separates rows in the recycled-view pool.
        MessageState item = items.get(index);
        if (item instanceof FooterItem) {
            return 100;
        }
        if (item instanceof app.contacts.TypingIndicatorItem) {
            return 101;
        }
        return item.getViewType();
    }

    public int getMessageCount() {
        return items.size();
    }

    public Object getItemAt(int index) {
        // An out-of-range index gives null instead of throwing.
        if (index < 0 || index >= items.size()) return null;
        return items.get(index);
    }

    public int getSelectedCount() {
        return this.selectedItems.size();
    }

    /**
     * Returns the live array, so a caller's changes affect what bindItemView paints.
     */
    public SparseBooleanArray getSelectedItems() {
        return this.selectedItems;
    }

    public boolean hasFooter() {
        return footerLayoutId != -1;
    }

    /**
     * Positions that cannot hold a message: negative ones, any position in an empty list, an
     * unread divider, and, with a footer, the last index and anything after it. Example: 5 items
     * with a footer make index 4 blank and index 3 not; without a footer, 5 is the first blank
     * index.
     */
    public boolean isBlankPosition(int index) {
        if (index < 0) return true;
        if (items.size() == 0) return true;
        if (index < items.size() && items.get(index) instanceof app.contacts.UnreadDividerItem) return true;
        if (hasFooter()) return index >= items.size() - 1;
        return index > items.size() - 1;
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int index) {
        bindItemView(holder, index);
    }

    @Override
    public void onViewRecycled(MessageViewHolder holder) {
        recycleViewHolder(holder);
    }

    public void bindItemView(MessageViewHolder holder, int position) {
        long startTime = System.nanoTime();
        bindCount++;
        MessageState item = this.items.get(position);
        Context context = this.inflater.getContext();
        // Runs on every bind, so an item whose share state is again a new or failed offer gets a
        // fresh handler tied to this holder.
        bindShareAction(item, context, holder);

        FrameLayout container = (FrameLayout) holder.itemView;
        // The container holds at most one child, the item view from the previous bind, which is
        // offered back to the item for reuse.
        View recycledView = (container.getChildCount() > 0) ? container.getChildAt(0) : null;
        
        if (recycledView != null) reuseCount++;
        
        View freshView = item.getView(recycledView, this.inflater, container);
        // When the item returns a different view, the old one is dropped and the new one is
        // detached from any other parent first, since Android refuses to add a view that already
        // has a parent.
        if (freshView != recycledView) {
            container.removeAllViews();
            if (freshView.getParent() != null) {
                ((ViewGroup) freshView.getParent()).removeView(freshView);
            }
            container.addView(freshView);
        }

        long endTime = System.nanoTime();
        
        // The typing indicator keeps its own background; every other row is coloured by whether
        // its position is selected, and is transparent otherwise.
        if (!(item instanceof app.contacts.TypingIndicatorItem)) {
            int selectedColor = ThemeUtils.resolveAttr(context, AttrIds.itemSelectedBackgroundColour);
            freshView.setBackgroundColor(this.selectedItems.get(position) ? selectedColor : Color.TRANSPARENT);
        }
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        createCount++;
        long startTime = System.nanoTime();
        
        // Each row starts as an empty full-width container, whatever the view type; its content is
        // added in bindItemView.
        FrameLayout container = new FrameLayout(parent.getContext());
        container.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        
        return new MessageViewHolder(container);
    }

    public void recycleViewHolder(MessageViewHolder holder) {
        // Glide cleanup runs after the base handling, so image loads into this row are stopped
        // before it is reused.
        super.onViewRecycled(holder);
        if (holder.itemView instanceof ViewGroup) {
            ViewGroup container = (ViewGroup) holder.itemView;
            clearGlideImages(container);
        }
    }

    public void setData(List<MessageState> data) {
        dataSetCount++;
        lastSetDataTime = System.currentTimeMillis();
        
        // Copy of the old list, used only to compare sizes for the change notification below.
        List<MessageState> oldItems = new ArrayList<>(this.items);
        this.items.clear();

        if (data != null && data.size() > 0)
            this.items.addAll(data);
        
        for (int i = 0; i < this.items.size(); i++) {
            MessageState item = this.items.get(i);
            // The first item always shows a day separator. A later item shows one only when it and
            // the previous item both have nonzero timestamps on different days, so a message at
            // 23:59 followed by one at 00:01 the next day gets a separator, while an item with
            // timestamp 0 never does unless it is first.
            if (i == 0) {
                item.setSeparatorVisible(true);
            } else {
                long prevTimestamp = this.items.get(i - 1).getTimestamp();
                long currentTimestamp = item.getTimestamp();
                
                if (prevTimestamp != 0 && currentTimestamp != 0 && !TimeFormatter.isSameDay(prevTimestamp, currentTimestamp)) {
                    item.setSeparatorVisible(true);
                } else {
                    item.setSeparatorVisible(false);
                }
            }
        }

        // Adds the typing indicator at the end before the footer is appended, so the final order
        // is messages, then the indicator, then the footer.
        updateFooter();
        // The footer always goes last
        if (hasFooter()) {
            this.items.add(new FooterItem());
        }

        // When the size is unchanged and not zero, every row rebinds in place without insert or
        // remove animations; any size change, or an empty old list, redraws the whole set.
        if (oldItems.size() == items.size() && oldItems.size() > 0) {
            notifyItemRangeChanged(0, items.size());
        } else {
            notifyDataSetChanged();
        }
    }

    public void clearSelection() {
        this.selectedItems.clear();
        notifyDataSetChanged();
    }
    
    public void updateFooterState(boolean visible, String text) {
        // Returns early when the visibility is unchanged, so a new text alone is not applied.
        if (this.footerVisible == visible) return;
        this.footerVisible = visible;
        this.footerText = text;
        
        List<MessageState> oldItems = new ArrayList<>(items);
        updateFooter();
        
        // The diff runs with move detection off; the footer and indicator matching rules in
        // MessageDiffCallback let DiffUtil see this as one inserted or removed indicator.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new MessageDiffCallback(oldItems, items), false);
        diffResult.dispatchUpdatesTo(this);
    }
    
    private void updateFooter() {
        // Remove existing typing indicator
        for (int i = items.size() - 1; i >= 0; i--) {
            // Removes at most one indicator, scanning from the end, where it sits.
            if (items.get(i) instanceof app.contacts.TypingIndicatorItem) {
                items.remove(i);
                break;
            }
        }

        if (footerVisible && footerText != null) {
            // When the footer is already last, as it is after setData, the indicator goes just
            // before it; otherwise the indicator is appended, and setData adds the footer
            // afterwards.
            if (hasFooter() && items.size() > 0 && items.get(items.size() - 1) instanceof FooterItem) {
                items.add(items.size() - 1, new app.contacts.TypingIndicatorItem(footerText));
            } else {
                items.add(new app.contacts.TypingIndicatorItem(footerText));
            }
        }
    }

    public boolean toggleSelection(int position) {
        // Deleting instead of storing false keeps the array's size equal to the number of selected
        // rows that getSelectedCount reports.
        boolean wasSelected = selectedItems.get(position);
        boolean isSelected = !wasSelected;

        if (!wasSelected)
            this.selectedItems.put(position, true);
        else
            this.selectedItems.delete(position);

        notifyDataSetChanged();
        return isSelected;
    }
}
