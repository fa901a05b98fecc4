/*
 * Represents one private-chat message and renders it into a reusable list row. getView inflates a
 * left or right layout the first time, caches the child views in a ViewHolder stored as the row's
 * tag, then passes the message's fields through bindContent to applyBinding. applyBinding sets the
 * timestamp, delivery icon, backgrounds, quote preview, edit note and body text. getView then
 * wires the reactions tap, the forwarded label and the link-preview card. The quote preview is
 * looked up through the ChatModel and ContactManager singletons at bind time, so it shows what
 * they hold when the row is drawn.
 */
package app.contacts;

import app.resources.Dimens;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ViewIds;

import app.chat.ChatActions;

import adapters.MessageAdapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import app.items.ChatItem;
import app.chat.MessageState;

import app.db.ViewUtils;
import app.db.Jid;
import app.db.TimeFormatter;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import views.EmoticonUpdatingTextView;
import views.LongPressAwareLinkMovementMethod;

public final class PrivateChatMessage implements ChatItem {
    /**
     * Shortens text for debug labels: null becomes "<null>", and a 40-character string keeps its
     * first 32 characters plus "...". Strings of 32 characters or fewer come back unchanged.
     */
    private static String truncateForLog(final String s) {
        if (s == null) {
            return "<null>";
        }
        return (s.length() > 32) ? (s.substring(0, 32) + "...") : s;
    }

    /**
     * Builds the per-bind debug label from the row id, wire id, timestamp, type, state and
     * shortened text; getView hands it to the holder and to the message view on every bind.
     */
    private String describe() {
        return "uuid=" + rowId + " csm=" + wireId + " ts=" + timestamp
                + " type=" + messageType + " state=" + state
                + " text=" + truncateForLog(text);
    }

    /**
     * Caches one inflated row's child views so a recycled row is rebound without another
     * findViewById pass. Views absent from a layout come back from findViewById as null, which is
     * why reactionsView, the quote views and forwardedLabel are null-checked before use.
     */
    public static class ViewHolder {
        final View rootView;
        final TextView timeView;
        final EmoticonUpdatingTextView messageView;
        final TextView statusView;
        final TextView reactionsView;
        final LinearLayout quoteBubble;
        final TextView quoteSenderView;
        final TextView quoteTextView;
        TextView forwardedLabel;
        /**
         * Set on every bind; while it is null, onLayoutChanged ignores layout changes.
         */
        private String debugLabel;
        /**
         * Last layout signature seen for the row and for the message view, kept so the same
         * geometry is handled only once.
         */
        private String rowLayoutSignature;
        private String messageLayoutSignature;

        /**
         * Registers the two layout listeners here, once per inflated row, so they stay attached
         * through every later rebind of the same views.
         */
        private ViewHolder(View rootView, TextView timeView, EmoticonUpdatingTextView messageView, TextView statusView,
            TextView reactionsView, LinearLayout quoteBubble, TextView quoteSenderView, TextView quoteTextView) {
            this.rootView = rootView;
            this.timeView = timeView;
            this.messageView = messageView;
            this.statusView = statusView;
            this.reactionsView = reactionsView;
            this.quoteBubble = quoteBubble;
            this.quoteSenderView = quoteSenderView;
            this.quoteTextView = quoteTextView;

            addLayoutListener(rootView, "row");
            addLayoutListener(messageView, "message");
        }

        public static void bindDebugLabel(ViewHolder holder, String debugLabel) {
            holder.setDebugLabel(debugLabel);
        }

        /**
         * Static entry point that forwards every argument unchanged, in the same order, to the
         * holder's private applyBinding.
         */
        public static void bindContent(
            ViewHolder holder,
            String text,
            String dateLabel,
            boolean showTimestamp,
            String timestampText,
            boolean isOut,
            boolean isHuman,
            MessageState.ChatItemListener state,
            String reactions,
            long quoteId,
            String chatJid,
            boolean highlighted,
            long quoteId2) {
            holder.applyBinding(
                text,
                dateLabel,
                showTimestamp,
                timestampText,
                isOut,
                isHuman,
                state,
                reactions,
                quoteId,
                chatJid,
                highlighted,
                quoteId2);
        }

        /**
         * Tags each listener with "row" or "message" so onLayoutChanged can keep a separate
         * signature for each view.
         */
        private void addLayoutListener(View target, String label) {
            target.addOnLayoutChangeListener((v, left, top, right, bottom,
                                              oldLeft, oldTop, oldRight, oldBottom) ->
                onLayoutChanged(label, v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
        }

        private void setDebugLabel(String debugLabel) {
            this.debugLabel = debugLabel;
        }

        /**
         * Stops early when the bounds did not move, no debug label is bound yet, or the view is
         * not on screen. Otherwise it builds a signature such as "row|0,0,720,96|720x96" from the
         * bounds and measured size, and stores it only if it differs from the one last stored for
         * that label.
         */
        private void onLayoutChanged(String label, View v,
                                     int left, int top, int right, int bottom,
                                     int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (left == oldLeft && top == oldTop && right == oldRight && bottom == oldBottom) {
                return;
            }

            final String debugLabelSnapshot = debugLabel;
            if (debugLabelSnapshot == null) {
                return;
            }

            if (!v.isShown()) {
                return;
            }

            final String signature = label + "|" + left + "," + top + "," + right + "," + bottom
                + "|" + v.getMeasuredWidth() + "x" + v.getMeasuredHeight();
            final boolean isRow = "row".equals(label);
            final String previous = isRow ? rowLayoutSignature : messageLayoutSignature;
            if (signature.equals(previous)) {
                return;
            }
            if (isRow) {
                rowLayoutSignature = signature;
            } else {
                messageLayoutSignature = signature;
            }

            final int measuredW = v.getMeasuredWidth();
            final int measuredH = v.getMeasuredHeight();
            final int laidOutW = v.getWidth();
            final int laidOutH = v.getHeight();
        }

        /**
         * Binds one message to the cached views. Text and visibility are set on both branches of
         * each condition, because a recycled row may still hold another message's values. The
         * delivery icon and margins depend on isOut and state, backgrounds depend on isHuman, and
         * the quote bubble shows only when quoteId is positive and chatJid is non-null.
         */
        private void applyBinding(
            String text,
            String dateLabel,
            boolean showTimestamp,
            String timestampText,
            boolean isOut,
            boolean isHuman,
            MessageState.ChatItemListener state,
            String reactions,
            long quoteId,
            String chatJid,
            boolean highlighted,
            long quoteId2) {
            // Context is read from an existing view; applyBinding uses it only to resolve the
            // maximum message width.
            final Context context = timeView.getContext();

            timeView.setText(timestampText);
            timeView.setVisibility(showTimestamp ? View.VISIBLE : View.GONE);
            statusView.setText(dateLabel);

            // A null reactions string hides the view; any non-null string, even an empty one,
            // shows it.
            if (reactionsView != null) {
                if (reactions != null) {
                    reactionsView.setText(reactions);
                    reactionsView.setVisibility(View.VISIBLE);
                } else {
                    reactionsView.setVisibility(View.GONE);
                }
            }

            // For outgoing rows the state chooses the status icon. Incoming and legacy states only
            // reset the message margins to zero, and any other state leaves the views as they
            // were.
            if (isOut) {
                switch (state) {
                    case INCOMING_UNREAD:
                    case INCOMING_READ:
                    case INCOMING_READ_CONFIRMED:
                    case INCOMING_ERROR:
                    case LEGACY_READ:
                    case LEGACY_SENT:
                    case LEGACY_UNREAD:
                    case INCOMING_VN_SEEN:
                    case INCOMING_VN_UNSEEN:
                        ViewUtils.setViewMargins(messageView, 0, 0, 0, 0);
                        break;
                    case OUTGOING_UNSENT:
                        // The 8dp gap separates the status text from the icon drawn at its right
                        // (end) side.
                        statusView.setCompoundDrawablePadding(ViewUtils.dipToPixelsLegacy(8.0F));
                        statusView.setCompoundDrawablesWithIntrinsicBounds(0, 0, DrawableIds.sending, 0);
                        break;
                    case OUTGOING_SENT:
                        ViewUtils.setViewMargins(statusView, 0, 0, ViewUtils.dipToPixelsLegacy(1.0F), 0);
                        statusView.setCompoundDrawablePadding(ViewUtils.dipToPixelsLegacy(8.0F));
                        statusView.setCompoundDrawablesWithIntrinsicBounds(0, 0, DrawableIds.sent, 0);
                        break;
                    case OUTGOING_DELIVERED:
                        ViewUtils.setViewMargins(statusView, 0, 0, ViewUtils.dipToPixelsLegacy(1.0F), 0);
                        statusView.setCompoundDrawablePadding(ViewUtils.dipToPixelsLegacy(8.0F));
                        statusView.setCompoundDrawablesWithIntrinsicBounds(0, 0, DrawableIds.delivered, 0);
                        break;
                    case OUTGOING_READ:
                        ViewUtils.setViewMargins(statusView, 0, 0, ViewUtils.dipToPixelsLegacy(1.0F), 0);
                        statusView.setCompoundDrawablePadding(ViewUtils.dipToPixelsLegacy(8.0F));
                        statusView.setCompoundDrawablesWithIntrinsicBounds(0, 0, DrawableIds.read, 0);
                        break;
                    // The error case clears the status text and removes the padding, so only the
                    // failure icon remains.
                    case OUTGOING_ERROR:
                        statusView.setCompoundDrawablePadding(0);
                        statusView.setText(null);
                        statusView.setCompoundDrawablesWithIntrinsicBounds(0, 0, DrawableIds.failed, 0);
                        break;
                    default:
                        break;
                }
            } else {
                // Incoming rows always show the status view and reset the message margins to zero;
                // no icon is set here.
                statusView.setVisibility(View.VISIBLE);
                ViewUtils.setViewMargins(messageView, 0, 0, 0, 0);
            }

            if (isHuman) {
                // The info background goes behind the time and status labels only for human
                // contacts; 0 removes any background a recycled row had.
                statusView.setBackgroundResource(DrawableIds.chat_item_info_background);
                timeView.setBackgroundResource(DrawableIds.chat_item_info_background);
            } else {
                statusView.setBackgroundResource(0);
                timeView.setBackgroundResource(0);
            }

            if (quoteBubble != null) {
                // The quoted message is looked up in the chat's task by quoteId. If either the
                // chat or the item cannot be found, the bubble still shows, with an empty sender
                // and the text "Original message".
                if (quoteId > 0 && chatJid != null) {
                    final ChatModel chatModel = ChatModel.getInstance();
                    final ChatTask chatTask = chatModel.getChatModel(chatJid);

                    ChatItem originalMsg = null;
                    if (chatTask != null) {
                        originalMsg = chatTask.findItem(quoteId);
                    }

                    if (originalMsg != null) {
                        final Jid authorJid = originalMsg.getSenderId();
                        // The sender label uses the contact's non-empty name when the author is a
                        // known contact, and the Jid's local part otherwise. The label is left
                        // untouched when the quoted item has no sender.
                        if (quoteSenderView != null && authorJid != null) {
                            ContactManager contactManager = ContactManager.getInstance();
                            ContactItem contact = contactManager.getContact(authorJid);

                            String senderName;
                            if (contact != null) {
                                senderName = contact.getNonEmptyName();
                            } else {
                                senderName = authorJid.getLocalPart();
                            }

                            if (contact == null) {
                                String authorStr = authorJid.toString();
                                authorStr = authorJid.toString();
                                senderName = authorJid.getLocalPart();
                            }

                            quoteSenderView.setText(senderName);
                        }
                        if (quoteTextView != null) {
                            String content = originalMsg.getTitle();
                            // Drop a leading backtick-and-digit marker from the quoted text
                            if (content != null && content.length() >= 2 && content.charAt(0) == '`' &&
                                Character.isDigit(content.charAt(1))) {
                                // For example, "`3hello" becomes "hello". "`x" and a lone "`" are
                                // kept as they are, because the check needs a digit in second
                                // place and at least two characters.
                                content = content.substring(2);
                            }
                            quoteTextView.setText(content != null ? ViewUtils.applyInlineEmoticons(content) : "");
                        }
                    } else {
                        if (quoteSenderView != null) {
                            quoteSenderView.setText("");
                        }
                        if (quoteTextView != null) {
                            quoteTextView.setText("Original message");
                        }
                    }
                    quoteBubble.setVisibility(View.VISIBLE);
                    // The click handler captures quoteId at bind time and reports it to the
                    // adapter's shared selection listener, if one is set.
                    quoteBubble.setOnClickListener(v -> {
                        final MessageAdapter.OnIdSelectedListener listener =
                            MessageAdapter.getSelectionListener();
                        if (listener != null) {
                            listener.onIdSelected(quoteId);
                        }
                    });
                } else {
                    quoteBubble.setVisibility(View.GONE);
                    // Clears the handler so a recycled row cannot report a previous message's
                    // quote.
                    quoteBubble.setOnClickListener(null);
                }
            }

            // Replaces the status text set earlier, including the null set for OUTGOING_ERROR,
            // with the date label plus an "(Edited ...)" suffix. The suffix formats quoteId2 as a
            // short date-time.
            if (highlighted && quoteId2 > 0) {
                final String origDate = TimeFormatter.formatShortDateTime(quoteId2);
                statusView.setText(dateLabel + " (Edited " + origDate + ")");
            }

            // The body width is capped from a dimension resource before the text is set, so
            // wrapping is done against that limit.
            messageView.setMaxWidth(context.getResources().getDimensionPixelSize(Dimens.max_message_width));
            messageView.setTextAndFormat(text, false, false, true, false, EmoticonModel.getInstance());
            statusView.setMaxLines(1);
        }
    }

    /**
     * Sender, text, type and chat id are final. State, ids, timestamps and display extras can
     * change after construction through the setters below.
     */
    private final Jid jid;
    private final String text;
    private final ChatModel.MessageType messageType;
    private final String chatJid;
    private String dateText;
    private String timeText;
    private boolean selected;
    private long rowId;
    private long wireId;
    private long timestamp;
    private long quoteId;
    private boolean highlighted;
    private MessageState.ChatItemListener state;
    /**
     * Lazily built by getFormattedText. Because text is final, a cached value stays valid for the
     * life of the object.
     */
    private CharSequence cachedText;
    private String quoteAuthor;
    private String pushName;
    private long readTimestamp;
    private boolean forwarded;
    private LinkPreview linkPreview;
    /**
     * Incremented by setPushName, setState and setQuoteAuthor.
     */
    private int revision;

    /**
     * Derives both display labels from the timestamp. rowId stays at its default of 0 and wireId
     * is 0 until set.
     */
    public PrivateChatMessage(final String chatJid,
                              final Jid jid,
                              final String text,
                              final long timestamp,
                              final ChatModel.MessageType messageType,
                              final MessageState.ChatItemListener state) {
        this.cachedText = null;
        this.chatJid = chatJid;
        this.jid = jid;
        this.timestamp = timestamp;
        this.text = text;
        this.messageType = messageType;
        this.state = state;

        this.dateText = TimeFormatter.formatShortDateTime(timestamp);
        this.timeText = TimeFormatter.formatFileDate(timestamp);

        this.selected = false;
        this.wireId = 0;
    }

    /**
     * Reuses the basic constructor, then sets the row id and the wire id, which getMessageId
     * returns.
     */
    public PrivateChatMessage(final long rowId,
                              final String chatJid,
                              final Jid jid,
                              final String text,
                              final long timestamp,
                              final ChatModel.MessageType messageType,
                              final MessageState.ChatItemListener state,
                              final long wireId) {
        this(chatJid, jid, text, timestamp, messageType, state);
        this.rowId = rowId;
        this.wireId = wireId;
    }

    /**
     * Used only by copy(). The "time" argument goes into dateText and "date" into timeText, and
     * copy() passes dateText and timeText in that order, so each label comes back in the field it
     * came from.
     */
    private PrivateChatMessage(final long rowId,
                               final String chatJid,
                               final Jid jid,
                               final long timestamp,
                               final String time,
                               final String date,
                               final String text,
                               final MessageState.ChatItemListener state,
                               final ChatModel.MessageType messageType,
                               final CharSequence formattedText,
                               final boolean selected,
                               final long wireId) {

        this.rowId = rowId;
        this.chatJid = chatJid;
        this.jid = jid;
        this.timestamp = timestamp;
        this.dateText = time;
        this.timeText = date;
        this.text = text;
        this.state = state;
        this.messageType = messageType;
        this.cachedText = formattedText;
        this.selected = selected;
        this.wireId = wireId;
    }

    public void setPushName(String pushName) {
        this.pushName = pushName;
        revision++;
    }

    public void setReadTimestamp(long readTimestamp) {
        this.readTimestamp = readTimestamp;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    /**
     * Returns false when the chat model is disconnected, when the chat's Jid has no contact, or
     * when the contact is a robot. It runs on every bind, so each redraw sees the current
     * connection and contact data.
     */
    public boolean isHumanContact() {
        final ChatModel chatModel = ChatModel.getInstance();
        if (!chatModel.isConnected()) {
            return false;
        }

        final ContactManager contactManager = ContactManager.getInstance();
        final Jid fromJid = Jid.parse(this.chatJid);
        final ContactItem contactItem = contactManager.getContact(fromJid);

        return contactItem != null && contactItem.getContactType() != ContactItem.ContactType.ROBOT;
    }

    /**
     * The flag stored here is passed as showTimestamp on the next bind, so it shows or hides the
     * time view.
     */
    @Override
    public void setSeparatorVisible(boolean selected) {
        this.selected = selected;
    }

    @Override
    public void setState(MessageState.ChatItemListener state) {
        this.state = state;
        revision++;
    }

    @Override
    public ChatModel.MessageType getMessageType() {
        return messageType;
    }

    /**
     * Returns the wire id, not the local row id; getRowId returns the row id.
     */
    @Override
    public long getMessageId() {
        return wireId;
    }

    @Override
    public Jid getSenderId() {
        return jid;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String getTitle() {
        return text;
    }

    /**
     * Two messages are equal only when the chat id, the nonzero timestamp and the text match. A
     * message with an empty chat id, zero timestamp or empty text is not equal even to itself.
     */
    @Override
    public boolean equals(final Object object) {
        if (object instanceof PrivateChatMessage) {
            final PrivateChatMessage msg = (PrivateChatMessage) object;

            return
                ViewUtils.hasLength(chatJid) &&
                    timestamp != 0 &&
                    ViewUtils.hasLength(text) &&
                    chatJid.equals(msg.getChatId()) &&
                    timestamp == msg.getTimestamp() &&
                    text.equals(msg.getText());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Mixes the same three fields that equals compares, so equal messages always hash alike.
        // The timestamp term folds the high 32 bits into the low 32 before the int cast.
        int result = (chatJid != null) ? chatJid.hashCode() : 0;
        result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
        result = 31 * result + ((text != null) ? text.hashCode() : 0);
        return result;
    }

    @Override
    public String getChatId() {
        return chatJid;
    }

    @Override
    public void setMessageId(long wireId) {
        this.wireId = wireId;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View getView(View convertView, LayoutInflater inflater, ViewGroup viewGroup) {
        ViewHolder viewHolder;

        if (convertView == null) {
            int layoutRes;
            if (messageType == ChatModel.MessageType.CHAT_RECEIVED) {
                layoutRes = LayoutIds.chat_message_private_left_view;
            } else {
                layoutRes = LayoutIds.chat_message_private_right_view;
            }

            convertView = inflater.inflate(layoutRes, viewGroup, false);

            final EmoticonUpdatingTextView messageView = convertView.findViewById(ViewIds.chat_private_message_message);
            // The custom movement method is set once per inflated view and then reused on every
            // rebind.
            messageView.setMovementMethod(LongPressAwareLinkMovementMethod.getInstance());

            viewHolder = new ViewHolder(
                convertView,
                convertView.findViewById(ViewIds.chat_private_message_date_separator),
                messageView,
                convertView.findViewById(ViewIds.chat_private_message_time),
                convertView.findViewById(ViewIds.chat_private_message_reactions),
                convertView.findViewById(ViewIds.chat_private_message_quote_bubble),
                convertView.findViewById(ViewIds.chat_private_message_quote_sender),
                convertView.findViewById(ViewIds.chat_private_message_quote_text)
            );
            viewHolder.forwardedLabel = convertView.findViewById(ViewIds.chat_forwarded_label);
            // Storing the holder as the tag lets the else branch recover it without more lookups;
            // the getTag cast assumes every convertView passed in was made here.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // A fresh debug label is bound on every bind, so the layout listeners report the message
        // currently shown.
        final String debugLabel = describe();
        ViewHolder.bindDebugLabel(viewHolder, debugLabel);
        viewHolder.messageView.setDebugBindingLabel(debugLabel);

        ViewHolder.bindContent(
            viewHolder,
            text,
            dateText,
            selected,
            timeText,
            messageType == ChatModel.MessageType.CHAT_SENT,
            isHumanContact(),
            state,
            getDisplayName(),
            readTimestamp,
            chatJid,
            highlighted,
            quoteId
        );

        if (viewHolder.reactionsView != null) {
            // The reactions tap is wired only when a quote author is set and the message has a
            // positive wire id. The listener captures copies of the local part, wire id and
            // author, so later setter calls do not change what a tap sends.
            if (quoteAuthor != null && wireId > 0) {
                final Jid recipientJid = Jid.parse(chatJid);
                final String normalizedJid = recipientJid.getLocalPart();
                final long wireIdCopy = wireId;
                final String quoteAuthorCopy = quoteAuthor;
                viewHolder.reactionsView.setOnClickListener(v -> {
                    ChatActions.getInstance().showReactions(normalizedJid, wireIdCopy, quoteAuthorCopy);
                });
            } else {
                viewHolder.reactionsView.setOnClickListener(null);
            }
        }

        if (viewHolder.forwardedLabel != null) {
            viewHolder.forwardedLabel.setVisibility(forwarded ? View.VISIBLE : View.GONE);
        }

        // The card is looked up on each bind rather than cached in the holder, and layouts without
        // it skip this whole block.
        final View linkCard = convertView.findViewById(ViewIds.link_preview_card);
        if (linkCard != null) {
            // The card shows only when the preview has a title or description. Each child field is
            // hidden when its value is null or empty, so a recycled card never keeps an old site
            // name, title, description or image.
            if (linkPreview != null && linkPreview.hasTitleOrDescription()) {
                linkCard.setVisibility(View.VISIBLE);

                final TextView siteNameView = linkCard.findViewById(ViewIds.link_preview_site_name);
                final TextView titleView = linkCard.findViewById(ViewIds.link_preview_title);
                final TextView descriptionView = linkCard.findViewById(ViewIds.link_preview_description);
                final ImageView imageView = linkCard.findViewById(ViewIds.link_preview_image);

                if (siteNameView != null) {
                    if (linkPreview.getSiteName() != null && !linkPreview.getSiteName().isEmpty()) {
                        siteNameView.setText(linkPreview.getSiteName());
                        siteNameView.setVisibility(View.VISIBLE);
                    } else {
                        siteNameView.setVisibility(View.GONE);
                    }
                }

                if (titleView != null) {
                    if (linkPreview.getTitle() != null && !linkPreview.getTitle().isEmpty()) {
                        titleView.setText(linkPreview.getTitle());
                        titleView.setVisibility(View.VISIBLE);
                    } else {
                        titleView.setVisibility(View.GONE);
                    }
                }

                if (descriptionView != null) {
                    if (linkPreview.getDescription() != null && !linkPreview.getDescription().isEmpty()) {
                        descriptionView.setText(linkPreview.getDescription());
                        descriptionView.setVisibility(View.VISIBLE);
                    } else {
                        descriptionView.setVisibility(View.GONE);
                    }
                }

                if (imageView != null) {
                    if (linkPreview.getImageUrl() != null && !linkPreview.getImageUrl().isEmpty()) {
                        imageView.setVisibility(View.VISIBLE);
                        // The image is loaded with 8dp rounded corners and a placeholder, and
                        // fading is turned off.
                        final int radiusPx = ViewUtils.dipToPixelsInt(inflater.getContext().getResources(), 8.0F);
                        Glide.with(inflater.getContext())
                            .load(linkPreview.getImageUrl())
                            .transform(new RoundedCorners(radiusPx))
                            .placeholder(DrawableIds.media_placeholder)
                            .dontAnimate()
                            .into(imageView);
                    } else {
                        imageView.setVisibility(View.GONE);
                    }
                }

                // The handler reads linkPreview when tapped, so it opens whatever preview the
                // message holds at that moment.
                linkCard.setOnClickListener(v -> openLink(v));
            } else {
                linkCard.setVisibility(View.GONE);
                linkCard.setOnClickListener(null);
            }
        }

        return convertView;
    }

    private void openLink(View v) {
        try {
            // Any exception, such as a null URL or no activity to handle the intent, is caught,
            // and the tap then does nothing.
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkPreview.getUrl()));
            final Context context = v.getContext();
            context.startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    @Override
    public int getViewType() {
        // The view type is the enum position of the message type, so reordering that enum changes
        // the type numbers given to rows.
        return messageType.ordinal();
    }

    /**
     * Builds a new instance from the constructor fields, then copies the quote author, push name,
     * read time, highlight, quote id and forwarded flag. The copy shares the cached formatted
     * text.
     */
    public PrivateChatMessage copy() {
        PrivateChatMessage copy = new PrivateChatMessage(
            rowId, chatJid, jid, timestamp, dateText, timeText, text, state, messageType, cachedText, selected, wireId);
        copy.quoteAuthor = this.quoteAuthor;
        copy.pushName = this.pushName;
        copy.readTimestamp = this.readTimestamp;
        copy.highlighted = this.highlighted;
        copy.quoteId = this.quoteId;
        copy.forwarded = this.forwarded;
        return copy;
    }

    /**
     * Formats the text on the first call and returns that same cached result afterwards.
     */
    public CharSequence getFormattedText(boolean showEmoticons) {
        if (cachedText == null) {
            cachedText = ViewUtils.formatTextWithOptions(text, false, true, true, true);
        }

        return cachedText;
    }

    public LinkPreview getLinkPreview() {
        return linkPreview;
    }

    public String getText() {
        return text;
    }

    public String getQuoteAuthor() {
        return quoteAuthor;
    }

    /**
     * Recomputes both display labels so they stay in step with the new timestamp.
     */
    @Override
    public void setTimestamp(long newTimestamp) {
        this.timestamp = newTimestamp;
        this.dateText = TimeFormatter.formatShortDateTime(newTimestamp);
        this.timeText = TimeFormatter.formatFileDate(newTimestamp);
    }

    /**
     * Joins the quote author and push name with a space, so "Ann" and "Bob" give "Ann Bob" and
     * "Ann" and "Ann" give "Ann 2". With only one set, that one is returned, and with neither,
     * null.
     */
    public String getDisplayName() {
        if (this.quoteAuthor != null && this.pushName != null) {
            // If they are the same, add a space and "2" to make it clear
            if (this.quoteAuthor.equals(this.pushName)) {
                return this.quoteAuthor + " 2";
            }
            return this.quoteAuthor + " " + this.pushName;
        } else if (this.quoteAuthor != null) {
            return this.quoteAuthor;
        } else if (this.pushName != null) {
            return this.pushName;
        }
        return null;
    }

    public long getReadTimestamp() {
        return readTimestamp;
    }

    public boolean isForwarded() {
        return forwarded;
    }

    public boolean isOutgoing() {
        return messageType == ChatModel.MessageType.CHAT_SENT;
    }

    @Override
    public MessageState.ChatItemListener getState() {
        return state;
    }

    @Override
    public long getRowId() {
        return rowId;
    }

    /** The server id of the message this one replies to, 0 for none. */
    public long getReplyToMessageId() {
        return quoteId;
    }

    /**
     * Stores the id that the bind step formats as the edit date when the message is highlighted.
     */
    public void setQuoteId(long quoteId) {
        this.quoteId = quoteId;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public void setForwarded(boolean forwarded) {
        this.forwarded = forwarded;
    }

    public void setLinkPreview(LinkPreview linkPreview) {
        this.linkPreview = linkPreview;
    }

    public void setQuoteAuthor(String quoteAuthor) {
        this.quoteAuthor = quoteAuthor;
        revision++;
    }
}
