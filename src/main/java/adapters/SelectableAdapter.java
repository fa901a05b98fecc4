/*
 * Shows chat items in a RecyclerView, keeps a set of selected positions and, by default, ends the
 * list with a footer row. Each row is a FrameLayout made in onCreateViewHolder. bindItem asks the
 * item at that position to create or reuse its view inside the frame, hands it the weakly held
 * listeners, paints the selected background and routes clicks to the position-based listeners.
 * setData rebuilds the list, adds the footer again and sends the narrowest change notice it can;
 * onViewRecycled clears Glide requests on image views in the row.
 */
package adapters;

import app.resources.AttrIds;
import app.resources.LayoutIds;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.room.ChatItem;
import app.chat.room.ChatMessage;
import app.chat.room.GifItem;
import app.chat.room.GifMessageItem;
import app.chat.room.MessageItem;
import app.chat.room.ServerMessageRow;
import app.chat.room.UserProfileMessageItem;

import app.chat.MessageState;

import app.db.ThemeUtils;

import com.bumptech.glide.Glide;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import views.RoomAnnouncedUsersTextView;
import views.RoomJoinPartTextView;

public class SelectableAdapter<T extends ChatItem> extends RecyclerView.Adapter {

	public interface OnItemClickListener {	
		void onItemClick(View view, int position);		
	}

	public interface OnItemLongClickListener {
		boolean onItemLongClick(View view, int position);		
	};

	private final LayoutInflater inflater;
	/**
	 * Keys are adapter positions, so a selection stays with its position, not its item, when the
	 * data changes; only true entries are stored, so size() equals the selected count.
	 */
	private final SparseBooleanArray selection = new SparseBooleanArray();
	/**
	 * Resolved from the theme once at construction and set as the background of each selected row
	 * in bindItem.
	 */
	private final int selectedBackground;
	/**
	 * Footer layout id, or -1 for no footer; the public constructor always passes
	 * LayoutIds.footer_view.
	 */
	private final int footerLayout;
	
	private OnItemClickListener itemClickListener;
	private OnItemLongClickListener itemLongClickListener;
	/**
	 * Held as weak references so the adapter doesn't keep these listeners alive; each bind hands
	 * the same reference, possibly null, to the item.
	 */
	private WeakReference<ChatItem.ChatItemListener<ChatItem>> itemListener;
	private WeakReference<RoomAnnouncedUsersTextView.ClickListener> announcedUsersListener;
	private WeakReference<RoomJoinPartTextView.ClickListener> joinPartListener;

	private int createdCount = 0;
	private int boundCount = 0;
	private int reusedCount = 0;
	private int dataVersion = 0;
	private long lastDataTime = 0;
	private int pendingCount = 0;
	private long lastTimestamp = 0;

	private final List<ChatItem> items = new ArrayList<ChatItem>();
	
	public SelectableAdapter(Context ctx) {
		this(ctx, LayoutIds.footer_view);
	}
	
	private SelectableAdapter(Context ctx, int footer) {
		inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		selectedBackground = ThemeUtils.resolveAttrData(ctx, AttrIds.itemSelectedBackgroundColour, false);
		this.footerLayout = footer;
		super.setHasStableIds(false);
		// Seeds the list with a footer, so an adapter with no data still has one row.
		if (footer != -1) {
			this.items.add(new FooterItem(footer));
		}
	}
	
	/**
	 * A non-selectable row that just inflates the given layout; its getters return null or 0 and
	 * withHighlight returns the same instance.
	 */
	public static final class FooterItem extends ChatItem {
		private final int resId;
		
		public FooterItem(int id) {
			this.resId = id;
		}

		@Override
		public MessageState.ChatItemListener getStatus() {
			return null;
		}

		@Override
		public CharSequence getTitle() {
			return null;
		}

		@Override
		public long getTimestamp() {
			return 0;
		}

		@Override
		public String getText() {
			return null;
		}

		@Override
		public int getViewType() {
			return -1;
		}

		@Override
		public View createView(View view, LayoutInflater inflater, ViewGroup collection) {
			// Inflates only when no view is passed in, so a frame's existing child is kept as it
			// is.
			if (view == null) {
				view = inflater.inflate(resId, collection, false);
			}
			return view;
		}

		@Override
		public boolean isSelectable() {
			return false;
		}

		@Override
		public ChatItem withHighlight(boolean highlight) {
			return this;
		}
	}

	public int getDataCount() {
		return items.size();
	}

	public Object getItem(int position) {
		// Positions outside the list give null instead of an exception; the footer position, when
		// present, is inside the list.
		if (position < 0 || position >= items.size()) {
			return null;
		}
		return items.get(position);
	}
	
	public int indexOfItem(T item) {
		return items.indexOf(item);
	}
	
	/**
	 * Drops every selected position and rebinds all rows so their backgrounds reset.
	 */
	public void clearSelection() {
		selection.size();
		getDataCount();
		selection.clear();
		notifyDataSetChanged();
	}
	
	public int getSelectedCount() {
		return selection.size();
	}
	
	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public int getItemViewType(int position) {
		ChatItem item = items.get(position);
		// The footer and any item reporting a negative view type both map to 100; for example, an
		// item type of -1 becomes 100.
		if (item instanceof FooterItem) {
			return 100;
		}
		int type = item.getViewType();
		if (type < 0) {
			type = 100;
		}
		return type;
	}

	public SparseBooleanArray getSelection() {
		return selection;
	}
	
	public boolean hasFooter() {
		return footerLayout != -1;
	}
	
	/**
	 * Treats the footer as out of range: with five items whose last is the footer, positions 0 to
	 * 3 are in range and 4 is out, while without a footer 4 would be in range.
	 */
	public boolean isOutOfRange(int position) {
		if (position < 0) {
			return true;
		}
		if (items.size() == 0) {
			return true;
		}
		if (hasFooter() == true) {
			return position >= (items.size()-1);
		} else {
			return position > (items.size()-1);
		}
	}

	public static class ItemViewHolder extends RecyclerView.ViewHolder {

		public ItemViewHolder(View v) {
			super(v);
		}
	}
	
	public void bindItem(ItemViewHolder hold, int position) {

		System.nanoTime();
		boundCount++;
		ChatItem membr = items.get(position);
		membr.setAnnouncedUsersClickListener(announcedUsersListener);
		membr.setJoinPartClickListener(joinPartListener);
		membr.setListener(itemListener);
		
		// itemView is always the FrameLayout made in onCreateViewHolder, and the item's view is
		// its only child.
		FrameLayout frameLayout = (FrameLayout)hold.itemView;

		View oldItem = null;
		if (frameLayout.getChildCount() > 0) {
			oldItem = frameLayout.getChildAt(0);
		}
		if (oldItem != null) {
			reusedCount ++;
		}
		// The item returns oldItem to reuse it or a new view; a new view replaces the frame's
		// child and is first detached from any other parent, because addView throws for a view
		// that already has one.
		View view = membr.createView(oldItem, inflater, frameLayout);
		if (view != oldItem) {
			frameLayout.removeAllViews();
			if (view.getParent() != null) {
				((ViewGroup)view.getParent()).removeView(view);
			}
			frameLayout.addView(view);
		}

		// SparseBooleanArray.get returns false for positions that were never selected.
		boolean selected = selection.get(position);
		
		int background = 0;
		if (selected == true) {
			background = selectedBackground;
		}
		if (selection.size() > 0 || selected) {
			selection.size();
		}
		// Resource 0 removes the background, so a recycled row stops showing an earlier selection.
		view.setBackgroundResource(background);
			
		System.nanoTime();
		// The listeners read the holder's current position when the click happens, not the
		// position at bind time, so clicks stay correct after moves.
		view.setOnClickListener(v -> dispatchClick(hold, v));
		view.setOnLongClickListener(v -> dispatchLongClick(hold, v));
	}
	
	@Override
	public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		createdCount ++;
		FrameLayout frameLayout = new FrameLayout(parent.getContext());
		// A full-width frame of content height; item views are added to it at bind time.
		frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return new ItemViewHolder(frameLayout);
	}

	private void dispatchClick(ItemViewHolder hold, View view) {
		if (itemClickListener != null) {
			int adapterPosition = hold.getBindingAdapterPosition();
			if (adapterPosition != RecyclerView.NO_POSITION) {
				itemClickListener.onItemClick(view, adapterPosition);
			}
		}
	}

	/**
	 * Returns false when no listener is set or the position is NO_POSITION, so the long click is
	 * not consumed.
	 */
	private boolean dispatchLongClick(ItemViewHolder hold, View view) {
		if (itemLongClickListener != null) {
			int adapterPosition = hold.getBindingAdapterPosition();
			if (adapterPosition != RecyclerView.NO_POSITION) {
				return itemLongClickListener.onItemLongClick(view, adapterPosition);
			}
		}
		return false;
	}
	
	/**
	 * Walks the whole view tree of the row and clears the Glide request on every ImageView it
	 * finds, nested ones included.
	 */
	public void recycleItem(ItemViewHolder holder) {

		super.onViewRecycled(holder);
		if (holder.itemView instanceof ViewGroup) {
			releaseImages((ViewGroup)holder.itemView);
		}
	}

	private void releaseImages(ViewGroup parent) {
		for (int j = 0; j < parent.getChildCount(); j++) {
			View view1 = parent.getChildAt(j);
			if (view1 instanceof ImageView) {
				try {
					Glide.with(view1).clear(view1);

				} catch (Exception e) {
					// releasing an image is best effort
				}
			} else if (view1 instanceof ViewGroup) {
				releaseImages((ViewGroup)view1);
			}
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindItem((ItemViewHolder)holder, position);
	}

	@Override
	public void onViewRecycled(RecyclerView.ViewHolder holder) {
		recycleItem((ItemViewHolder)holder);
	}

	/**
	 * Returns the index of the first item whose message has the same nickname as msg. Only the
	 * five message-carrying item types are checked; other items, such as the footer, never match.
	 * A null nickname in msg, or no match, gives -1.
	 */
	public int findPosition(ChatMessage msg) {
		if (msg.getNickname() == null) {
			return -1;
		}
		int count = 0;
		for (ChatItem item : items) {
			boolean found = false;
			ChatMessage msg2 = null;
			if (item instanceof UserProfileMessageItem) {
				msg2 = ((UserProfileMessageItem)item).getMessageData();
				
			} else if (item instanceof MessageItem) {
				msg2 = ((MessageItem)item).getMessage();
				
			} else if (item instanceof GifMessageItem) {
				msg2 = ((GifMessageItem)item).getMessage();
				
			} else if (item instanceof GifItem) {
				msg2 = ((GifItem)item).getMessage();
				
			} else if (item instanceof ServerMessageRow) {
				ServerMessageRow noticeItem = (ServerMessageRow)item;
				msg2 = noticeItem.getNoticeData();
			}
			if (msg2 != null && msg2.getNickname() != null) {
				if (msg2.getNickname().equals(msg.getNickname())) {
					found = true;
				}
			}
			if (found == true) {
				return count;
			}
			count ++;
		}
		return -1;
	}
	
	public void setItemClickListener(OnItemClickListener listener) {
		itemClickListener = listener;
	}

	public void setItemLongClickListener(OnItemLongClickListener listener) {
		itemLongClickListener = listener;
	}

	/**
	 * Rebuilds the list as the given items plus a new footer. If the old list was empty or the
	 * size changed, every row is refreshed; if the size is the same, only rows holding a different
	 * instance are refreshed. For example, old [A,B,F1] and new [A,C,F2] refresh positions 1 and
	 * 2, because the footer is a new object each time.
	 */
	public void setData(List<ChatItem> list) {
		dataVersion++;
		lastDataTime = System.currentTimeMillis();
		// Snapshot taken before clearing, because the same-size path compares each new item with
		// the old item at the same position.
		List<ChatItem> oldItems = new ArrayList<ChatItem>(items);
		int oldSize = oldItems.size();
		items.clear();
		if (list != null && list.size() > 0) {
			items.addAll(list);
		}
		if (footerLayout != -1) {
			items.add(new FooterItem(footerLayout));
		}
		boolean sameSize = oldSize == items.size();
		if (selection.size() > 0) {
			selection.size();
			items.size();
		}
		// With no old rows there is nothing to compare against.
		if (oldSize == 0) {
			notifyDataSetChanged();
			return;
		}
		if (sameSize == true) {
			// same length: only refresh the rows whose item instance changed
			for (int i = 0; i < items.size(); i++) {
				if (items.get(i) != oldItems.get(i)) {
					notifyItemChanged(i);
				}
			}
			return;
		}
		notifyDataSetChanged();
	}

	public void setItemListener(ChatItem.ChatItemListener<ChatItem> listener) {
		// A null listener clears the reference and any other listener is wrapped weakly; rows pick
		// up the change when they are next bound.
		if (listener == null) {
			itemListener = null;
		} else {
			itemListener = new WeakReference<ChatItem.ChatItemListener<ChatItem>>(listener);
		}
	}

	public void setAnnouncedUsersListener(RoomAnnouncedUsersTextView.ClickListener listener) {
		if (listener == null) {
			announcedUsersListener = null;
		} else {
			announcedUsersListener = new WeakReference<RoomAnnouncedUsersTextView.ClickListener>(listener);
		}
	}

	public void setJoinPartListener(RoomJoinPartTextView.ClickListener listener) {
		if (listener == null) {
			joinPartListener = null;
		} else {
			joinPartListener = new WeakReference<RoomJoinPartTextView.ClickListener>(listener);
		}
	}

	/**
	 * Selecting stores true, and deselecting removes the entry instead of storing false, which
	 * keeps getSelectedCount accurate; every toggle refreshes the whole list.
	 */
	public void toggleSelection(int position) {
		if (selection.get(position) == false) {
			selection.put(position, true);
		} else {
			selection.delete(position);
		}
		notifyDataSetChanged();
	}

}
