/*
 * Represents one GIF message in a chat history list and draws it as a chat bubble. The item holds
 * the sender, time, direction, send state, provider number and GIF id, plus an optional quote,
 * sender name, alias and forwarded flag that are set after construction. getView inflates a left
 * or right layout depending on direction and caches its child views in a GifViewHolder stored as
 * the view's tag. On every call it rebinds the date separator, time and status icon, rounded
 * image, label, quote bubble, reaction row and forwarded label. Setters only change fields, so
 * their effect shows at the next getView call.
 */
package app.contacts;

import app.chat.ChatActions;
import app.chat.room.GifItem;
import app.db.ViewUtils;
import app.db.Jid;
import app.db.TimeFormatter;
import app.items.ChatItem;
import app.chat.MessageState;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.StringResources;
import app.resources.ViewIds;

import android.graphics.Outline;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Chat history item for GIF messages.
 */
public final class GifMessageItem implements ChatItem {

    /**
     * The key is whatever GifItem.buildGifUrl returns for this provider and id, so getKey and the
     * GIF URL are always the same string.
     */
    private static String buildKey(int provider, String gifId) {
        return GifItem.buildGifUrl(provider, gifId);
    }

    // ── Fields ────────────────────────────────────────────────────────────────

    private final String chatId;
    private final Jid peer;
    /**
     * Not final because setTimestamp replaces it, and timeText and dateText must then be rebuilt
     * to match.
     */
    private long   time;
    private final ChatModel.MessageType direction;
    /**
     * For GIF_SENT items this must be non-null, because getView switches on it and a switch on a
     * null enum throws NullPointerException.
     */
    private MessageState.ChatItemListener sendStatus;

    /**
     * Compared with 3 in getView to pick a different label string; it is also passed to GifItem
     * for loading and key building.
     */
    private final int    provider;
    private final String gifId;

    /**
     * Formatted once here and in setTimestamp, so getView only copies strings into views.
     */
    private String timeText;
    private String dateText;
    /**
     * Despite its name, this holds the message id returned by getMessageId and set by
     * setMessageId. It stays 0 until set, and the reaction click handler is only attached when it
     * is above 0.
     */
    private long   timestamp;

    private boolean showDate;
    private long    sortKey;
    /**
     * A value above 0 makes getView show the quote bubble and look up the quoted item by this id.
     */
    private long    quotedId;
    /**
     * Used for the display name shown in the reaction row and passed as the author when reactions
     * are opened.
     */
    private String  senderName;
    private long    linkedId;
    private String  alias;
    private boolean highlighted;
    private boolean forwarded;    // true when the GIF was forwarded from another chat

    // ── Constructor ───────────────────────────────────────────────────────────

    public GifMessageItem(String chatId, Jid peer, long time, ChatModel.MessageType direction,
                          MessageState.ChatItemListener sendStatus,
                          int provider, String gifId) {
        this.chatId    = chatId;
        this.peer      = peer;
        this.time      = time;
        this.direction = direction;
        this.sendStatus = sendStatus;
        this.provider  = provider;
        this.gifId     = gifId;
        this.timeText  = TimeFormatter.formatShortDateTime(time);
        this.dateText  = TimeFormatter.formatFileDate(time);
    }

    // ── ChatItem interface ────────────────────────────────────────────────────

    @Override
    public void setSeparatorVisible(boolean showDate) {
        this.showDate = showDate;
    }

    @Override
    public void setState(MessageState.ChatItemListener sendStatus) {
        this.sendStatus = sendStatus;
    }

    /**
     * Returns the id stored by setMessageId, not the display time returned by getTimestamp.
     */
    @Override public long getMessageId() { return timestamp; }
    @Override public Jid  getSenderId()      { return peer;      }
    @Override public long getTimestamp()      { return time;      }

    @Override public String getTitle() {
        // Other items quoting this one read this title as the quote preview text.
        return "GIF";
    }

    /** Returns the GIF id. */
    public String getGifId()  { return gifId;    }
    @Override public String getChatId() { return chatId; }

    @Override
    public void setMessageId(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public View getView(View view, LayoutInflater layoutInflater, ViewGroup viewGroup) {
        GifViewHolder holder;

        // A recycled view must have been created by this method, since its tag is cast to
        // GifViewHolder. getViewType keeps received and sent layouts apart, so a reused view
        // already has the layout that matches this direction.
        if (view == null) {
            // Only GIF_RECEIVED uses the left layout; every other direction gets the right one.
            int layoutId = (direction == ChatModel.MessageType.GIF_RECEIVED)
                    ? LayoutIds.chat_gif_private_left_view
                    : LayoutIds.chat_gif_private_right_view;
            view = layoutInflater.inflate(layoutId, viewGroup, false);

            holder = new GifViewHolder(
                (TextView)  view.findViewById(ViewIds.chat_gif_date_separator),
                (TextView)  view.findViewById(ViewIds.chat_gif_time),
                (ImageView) view.findViewById(ViewIds.chat_gif_image),
                (ImageView) view.findViewById(ViewIds.chat_gif_play_overlay),
                (TextView)  view.findViewById(ViewIds.chat_gif_label),
                (TextView)  view.findViewById(ViewIds.chat_gif_reactions),
                (LinearLayout) view.findViewById(ViewIds.chat_gif_quote_bubble),
                (TextView)     view.findViewById(ViewIds.chat_gif_quote_sender),
                (TextView)     view.findViewById(ViewIds.chat_gif_quote_text)
            );
            holder.forwardedLabel = view.findViewById(ViewIds.chat_forwarded_label);
            view.setTag(holder);
        } else {
            holder = (GifViewHolder) view.getTag();
        }

        // ── Date separator ────────────────────────────────────────────────────
        holder.dateSeparator.setText(dateText);
        holder.dateSeparator.setVisibility(showDate ? View.VISIBLE : View.GONE);

        // ── Timestamp + send-status icon ──────────────────────────────────────
        holder.timeView.setText(timeText);
        // Only sent GIFs show a status icon. The else branch clears drawables so a reused view
        // does not keep an icon from another item.
        if (direction == ChatModel.MessageType.GIF_SENT) {
            // Despite the name, this is 8 dp converted to pixels, used as the gap between the time
            // text and the icon.
            int px4 = ViewUtils.dipToPixelsLegacy(8.0F);
            switch (sendStatus) {
                case OUTGOING_READ:
                    holder.timeView.setCompoundDrawablePadding(px4);
                    holder.timeView.setCompoundDrawablesWithIntrinsicBounds(
                            0, 0, DrawableIds.read, 0);
                    break;
                case OUTGOING_DELIVERED:
                    holder.timeView.setCompoundDrawablePadding(px4);
                    holder.timeView.setCompoundDrawablesWithIntrinsicBounds(
                            0, 0, DrawableIds.delivered, 0);
                    break;
                case OUTGOING_ERROR:
                    holder.timeView.setCompoundDrawablePadding(0);
                    holder.timeView.setText(null);
                    holder.timeView.setCompoundDrawablesWithIntrinsicBounds(
                            0, 0, DrawableIds.failed, 0);
                    break;
                case OUTGOING_SENT:
                    holder.timeView.setCompoundDrawablePadding(px4);
                    holder.timeView.setCompoundDrawablesWithIntrinsicBounds(
                            0, 0, DrawableIds.sent, 0);
                    break;
                case OUTGOING_UNSENT:
                    holder.timeView.setCompoundDrawablePadding(px4);
                    holder.timeView.setCompoundDrawablesWithIntrinsicBounds(
                            0, 0, DrawableIds.sending, 0);
                    break;
                // Any other state removes the icon but leaves the padding as it was.
                default:
                    holder.timeView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    break;
            }
        } else {
            holder.timeView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // ── Rounded corners on the GIF bubble image ───────────────────────────
        final float radius = android.util.TypedValue.applyDimension(
                android.util.TypedValue.COMPLEX_UNIT_DIP, 17,
                layoutInflater.getContext().getResources().getDisplayMetrics());
        holder.bubbleImage.setClipToOutline(true);
        // The provider reads the view's width and height each time the outline is requested, so
        // the rounded corners follow size changes after the GIF loads.
        holder.bubbleImage.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radius);
            }
        });

        // ── Load GIF ──────────────────────────────────────────────────────────
        GifItem.loadGifWithPrefs(layoutInflater.getContext(),
                holder.bubbleImage, provider, gifId, true);
        // The play overlay is hidden on every bind. Both optional views are null-checked because a
        // layout may not contain them.
        if (holder.playOverlay != null) holder.playOverlay.setVisibility(View.GONE);
        if (holder.labelView != null) {
            if (provider == 3) {
                holder.labelView.setText(StringResources.gif_klipy_label);
            } else {
                holder.labelView.setText(StringResources.gif);
            }
        }

        // ── Quote bubble ──────────────────────────────────────
        if (holder.quoteBubble != null) {
            // The origin is looked up in the chat's loaded items through the ChatModel singleton.
            // The bubble still shows with placeholder text when the chat or the item cannot be
            // found.
            if (quotedId > 0 && chatId != null) {
                ChatTask chatSession = ChatModel.getInstance().getChatModel(chatId);
                boolean originFound = false;
                if (chatSession != null) {
                    ChatItem originItem = chatSession.findItem(quotedId);
                    if (originItem != null) {
                        originFound = true;
                        Jid originPeer = originItem.getSenderId();
                        if (holder.quoteSender != null && originPeer != null) {
                            ContactItem c = ContactManager.getInstance().getContact(originPeer);
                            // Uses the contact's name if the contact manager knows this sender,
                            // otherwise the local part of the JID.
                            holder.quoteSender.setText(c != null ? c.getNonEmptyName() : originPeer.getLocalPart());
                        }
                        if (holder.quoteText != null) {
                            String originType = originItem.getTitle();
                            // A title that starts with a backtick followed by a digit loses those
                            // two characters. For example, "`3Hi" becomes "Hi", while "`x" and
                            // "3Hi" stay unchanged.
                            if (originType != null && originType.length() >= 2
                                    && originType.charAt(0) == '`' 
                                    && Character.isDigit(originType.charAt(1))) {
                                originType = originType.substring(2);
                            }
                            holder.quoteText.setText(originType != null ? ViewUtils.applyInlineEmoticons(originType) : "");
                        }
                    }
                }
                if (!originFound) {
                    if (holder.quoteSender != null) holder.quoteSender.setText("");
                    if (holder.quoteText   != null) holder.quoteText.setText("Original message");
                }
                holder.quoteBubble.setVisibility(View.VISIBLE);
                // Copied into a local so the click handler keeps the id from this bind.
                final long qid = quotedId;
                holder.quoteBubble.setOnClickListener(v -> {
                    // The listener is fetched at click time; if none is registered, the click does
                    // nothing.
                    adapters.MessageAdapter.OnIdSelectedListener l =
                            adapters.MessageAdapter.getSelectionListener();
                    if (l != null) l.onIdSelected(qid);
                });
            } else {
                // Clearing the listener stops a reused view from jumping to a quote that belonged
                // to another item.
                holder.quoteBubble.setVisibility(View.GONE);
                holder.quoteBubble.setOnClickListener(null);
            }
        }

        // ── Reaction row ──────────────────────────────────────────────────
        String reactionKey = getDisplayName();
        if (holder.reactionsView != null) {
            if (reactionKey != null) {
                holder.reactionsView.setText(reactionKey);
                holder.reactionsView.setVisibility(View.VISIBLE);
            } else {
                holder.reactionsView.setVisibility(View.GONE);
            }
            // Set click listener for adding reactions
            if (senderName != null && timestamp > 0) {
                String chatJid = Jid.parse(chatId).getLocalPart();
                long msgTs = timestamp;
                String authorJid = senderName;
                holder.reactionsView.setOnClickListener(v ->
                    ChatActions.getInstance()
                        .showReactions(chatJid, msgTs, authorJid));
            } else {
                holder.reactionsView.setOnClickListener(null);
            }
        }

        // Must set visibility both ways, because a reused view may still show the label from a
        // forwarded item.
        if (holder.forwardedLabel != null)
            holder.forwardedLabel.setVisibility(forwarded ? android.view.View.VISIBLE : android.view.View.GONE);

        return view;
    }

    @Override
    public int getViewType() {
        // The enum ordinal serves as the adapter view type, so adding or reordering MessageType
        // constants changes these numbers.
        return direction.ordinal();
    }

    public int       getProvider()  { return provider; }
    @Override public ChatModel.MessageType getMessageType() { return direction; }
    public String getKey() { return buildKey(provider, gifId); }
    public String getSenderName() { return senderName; }
    /**
     * Cases: name "bob" with alias "bob" gives "bob 2"; name "bob" with alias "b" gives "bob b";
     * only one set returns that one; neither set returns null.
     */
    public String getDisplayName() {
        String alias = this.alias;
        if (senderName != null && alias != null) {
            if (senderName.equals(alias)) {
                return senderName + " 2";
            }
            return senderName + " " + alias;
        }
        if (senderName != null) return senderName;
        if (alias != null) return alias;
        return null;
    }
    /**
     * Changes only the display time and its cached strings; the message id set by setMessageId is
     * left untouched.
     */
    @Override public void setTimestamp(long time) {
        this.time    = time;
        this.timeText = TimeFormatter.formatShortDateTime(time);
        this.dateText = TimeFormatter.formatFileDate(time);
    }
    public void setLinkedId(long linkedId) {
        this.linkedId = linkedId;
    }
    public void setHighlighted(boolean value) { this.highlighted = value; }
    public void setForwarded(boolean value) { this.forwarded = value; }
    public void setSenderName(String name) { this.senderName = name; }
    public void setAlias(String alias) { this.alias = alias; }
    /**
     * The row id is a separate sort key stored by setRowId, unrelated to the message id or the
     * time.
     */
    @Override public long getRowId() { return sortKey; }
    public void setQuotedId(long quotedId) { this.quotedId = quotedId; }
    public void setRowId(long sortKey) { this.sortKey = sortKey; }
    @Override public MessageState.ChatItemListener getState() { return sendStatus; }

    // ── ViewHolder ────────────────────────────────────────────────────────────

    public static class GifViewHolder {
        final TextView dateSeparator;
        final TextView timeView;
        final ImageView bubbleImage;
        final ImageView playOverlay;
        final TextView labelView;
        final TextView reactionsView;
        final LinearLayout quoteBubble;
        final TextView     quoteSender;
        final TextView     quoteText;
        /**
         * Not final because getView assigns it after construction.
         */
        TextView forwardedLabel;

        public GifViewHolder(TextView dateSeparator, TextView timeView,
                      ImageView bubbleImage, ImageView playOverlay,
                      TextView labelView, TextView reactionsView,
                      LinearLayout quoteBubble, TextView quoteSender, TextView quoteText) {
            this.dateSeparator = dateSeparator;
            this.timeView      = timeView;
            this.bubbleImage   = bubbleImage;
            this.playOverlay   = playOverlay;
            this.labelView     = labelView;
            this.reactionsView = reactionsView;
            this.quoteBubble   = quoteBubble;
            this.quoteSender   = quoteSender;
            this.quoteText     = quoteText;
        }
    }
}
