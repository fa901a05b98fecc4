/*
 * A chat list item that shows a batch of room member events as one join/part line, with one
 * timestamp for the whole batch. createView inflates the layout only when no recycled row is given
 * and keeps the text view in a ViewHolder tag. On every call it binds the events, the weakly held
 * click listener and the compact flag. withHighlight builds a copy whose compact flag is the
 * highlight value, and the click listener is not carried over to that copy.
 */
package app.chat.room;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.resources.LayoutIds;
import app.resources.ViewIds;
import app.chat.MessageState;

import java.util.Collections;

import java.lang.ref.WeakReference;
import java.util.List;

import views.RoomJoinPartTextView;

public class RoomJoinPartMessage extends ChatItem
{
    private final long messageTime;
    private final List<RoomMemberEvent> events;
    private final boolean compact;
    /**
     * Null until setJoinPartClickListener is called; whatever value it holds, null included, is
     * passed to the text view on each createView.
     */
    private WeakReference<RoomJoinPartTextView.ClickListener> clickListener;
    
    public RoomJoinPartMessage(final long messageTime, final List<RoomMemberEvent> list, final boolean compact) {
        this.messageTime = messageTime;
        // Collections.unmodifiableList wraps the caller's list rather than copying it, so later
        // changes the caller makes to that list still show here.
        this.events = Collections.unmodifiableList(list);
        this.compact = compact;
    }
    
    @Override
    public long getTimestamp() {
        return this.messageTime;
    }
    
    @Override
    public MessageState.ChatItemListener getStatus() {
        return MessageState.ChatItemListener.LEGACY_READ;
    }
    
    @Override
    public View createView(View result, final LayoutInflater layoutInflater, final ViewGroup viewGroup) {
        ViewHolder tag;
        // A null row means inflating a new one; a recycled row's tag must be a ViewHolder set by
        // this method, or the cast fails.
        if (result == null) {
            result = layoutInflater.inflate(LayoutIds.chat_room_join_part_message_view, viewGroup, false);
            tag = new ViewHolder((RoomJoinPartTextView)result.findViewById(ViewIds.chat_room_message_message));
            result.setTag(tag);
        }
        else {
            tag = (ViewHolder)result.getTag();
        }
        // Binding runs for both new and recycled rows, so a recycled row never keeps the events of
        // the item it showed before.
        ViewHolder.bindEvents(tag, this.events, this.clickListener, this.compact);
        return result;
    }
    
    @Override
    public int getViewType() {
        return 3;
    }
    
    @Override
    public CharSequence getTitle() {
        return null;
    }
    
    @Override
    public String getText() {
        return null;
    }
    
    @Override
    public ChatItem withHighlight(final boolean highlighted) {
        // The highlight value takes the compact slot of the new item; the events list and
        // timestamp are shared with this one.
        return new RoomJoinPartMessage(this.messageTime, this.events, highlighted);
    }
    
    @Override
    public boolean isSelectable() {
        return false;
    }
    
    @Override
    public void setJoinPartClickListener(final WeakReference<RoomJoinPartTextView.ClickListener> clickListener) {
        this.clickListener = clickListener;
    }
    
    public static class ViewHolder
    {
        private final RoomJoinPartTextView textView;
        
        public ViewHolder(final RoomJoinPartTextView textView) {
            this.textView = textView;
        }
        
        public static void bindEvents(final ViewHolder viewHolder, final List<RoomMemberEvent> events, final WeakReference<RoomJoinPartTextView.ClickListener> clickListener, final boolean compact) {
            viewHolder.applyEvents(events, clickListener, compact);
        }
        
        private void applyEvents(final List<RoomMemberEvent> events, final WeakReference<RoomJoinPartTextView.ClickListener> clickListener, final boolean compact) {
            this.textView.setRoomJoinPartListener(clickListener);
            this.textView.setEvents(events, compact);
        }
    }
}
