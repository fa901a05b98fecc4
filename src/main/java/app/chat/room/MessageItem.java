/*
 * Chat list row for a text message, view type 1. createView reuses or inflates the row, builds the
 * linkified text once per item, and keeps one bubble background whose colour is refreshed on every
 * bind. It then hands these to MessageViewHolder, which binds the nickname, body, optional quote
 * bubble and reactions. Quote clicks reach the item's listener through a weak reference read at
 * click time.
 */
package app.chat.room;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.chat.MessageState;
import app.db.CompatUtils;
import app.db.ShadowedRoundRectDrawable;
import app.db.ViewUtils;
import app.contacts.EmoticonModel;
import app.resources.Dimens;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ViewIds;

import im.twogo.godroid.GoApp;
import im.twogo.godroid.reactions.EmojiCompatTextView;

import views.EmoticonUpdatingTextView;

public class MessageItem extends ChatItem {
    private final ChatMessage message;
    /**
     * Linkified body, built on the first createView and reused after; null until then.
     */
    private CharSequence messageText;
    /**
     * Bubble background created on the first bind and recoloured on later ones rather than
     * replaced.
     */
    private ShadowedRoundRectDrawable textFormat;
    private final int viewType = 1;

    /**
     * Holds the row's child views; stored as the row's tag so a recycled row is rebound without
     * lookups.
     */
    public static class MessageViewHolder {
        private final TextView nickname;
        private final EmoticonUpdatingTextView messageBody;
        private final EmojiCompatTextView reactions;
        private final LinearLayout quoteBubble;
        private final TextView quoteSender;
        private final TextView quoteText;
        private final ImageView quoteImage;

        public MessageViewHolder(TextView nickname, EmoticonUpdatingTextView messageBody, EmojiCompatTextView reactions, LinearLayout quoteBubble, TextView quoteSender, TextView quoteText, ImageView quoteImage) {
            this.nickname = nickname;
            this.messageBody = messageBody;
            this.reactions = reactions;
            this.quoteBubble = quoteBubble;
            this.quoteSender = quoteSender;
            this.quoteText = quoteText;
            this.quoteImage = quoteImage;
        }

        public static void bindMessage(MessageViewHolder holder, ChatMessage message,
                                       DisplayNick name, CharSequence text,
                                       ShadowedRoundRectDrawable format,
                                       java.lang.ref.WeakReference<ChatItem.ChatItemListener<ChatItem>> listener) {
            // Static bridge to the private binder, mirroring the ancestor holder's pattern.
            holder.bindViewHolder(message, name, text, format, listener);
        }

        private void bindViewHolder(ChatMessage message, DisplayNick name,
                                   CharSequence messageText,
                                   ShadowedRoundRectDrawable textFormat,
                                   java.lang.ref.WeakReference<ChatItem.ChatItemListener<ChatItem>> listener) {
            this.nickname.setText(name.toString());
            setAuthorDrawable(this.nickname, message.getAuthor(), message.getStyle());
            // EmoticonModel is passed on every bind so the body follows the current emoticon
            // settings.
            this.messageBody.setTextAndFormat(messageText, true, false, true, true, EmoticonModel.getInstance());
            CompatUtils.setBackgroundCompat(this.messageBody, textFormat);
            // The ARGB value is opaque black, set on every bind over any colour the body had
            // before.
            this.messageBody.setTextColor(-16777216);

            if (message.hasExtra()) {
                this.quoteBubble.setVisibility(View.VISIBLE);

                String senderName = message.getTag();
                this.quoteSender.setText(ViewUtils.hasLength(senderName) ? senderName : "");

                String thumbnailIndex = message.getThumbnail();
                // Same quote rules as the GIF row: thumbnail "3" shows the footer as an image URL,
                // and anything else shows it as text.
                if ("3".equals(thumbnailIndex)) {
                    this.quoteText.setVisibility(View.GONE);
                    this.quoteImage.setVisibility(View.VISIBLE);
                    String imageUrl = message.getFooter();
                    if (ViewUtils.hasLength(imageUrl)) {
                        int size = this.quoteImage.getResources().getDimensionPixelSize(Dimens.quote_image_size);
                        com.bumptech.glide.Glide.with(this.quoteImage.getContext())
                                .load(imageUrl)
                                .override(size, size)
                                .centerCrop()
                                .placeholder(DrawableIds.media_placeholder)
                                .into(this.quoteImage);
                    } else {
                        // Cancels a request still pending from an earlier bind, so a stale quote
                        // image cannot land in the recycled view.
                        com.bumptech.glide.Glide.with(this.quoteImage.getContext()).clear(this.quoteImage);
                        this.quoteImage.setImageDrawable(null);
                    }
                } else {
                    this.quoteText.setVisibility(View.VISIBLE);
                    this.quoteImage.setVisibility(View.GONE);
                    String text = message.getFooter();
                    this.quoteText.setText(ViewUtils.hasLength(text) ? ViewUtils.applyInlineEmoticons(text) : "Message");
                }

                final String quoteId = message.getExtra();
                if (ViewUtils.hasLength(quoteId)) {
                    this.quoteBubble.setOnClickListener(v -> {
                        // The reference is resolved at click time; a cleared listener makes the
                        // click a no-op.
                        ChatItem.ChatItemListener<ChatItem> l = (listener != null) ? listener.get() : null;
                        if (l != null) {
                            l.onQuoteBubbleClicked(quoteId);
                        }
                    });
                }
            } else {
                // No quote: hide the bubble and image and remove the click handler, so recycled
                // rows do not keep an old quote target.
                this.quoteBubble.setVisibility(View.GONE);
                this.quoteBubble.setOnClickListener(null);
                this.quoteImage.setVisibility(View.GONE);
            }

            // A non-null list means the message has reactions: show them and make the body bold.
            // Otherwise clear and hide them and reset the body to normal weight for recycled rows.
            if (ChatItem.buildUserList(message.getUniqueItems()) != null) {
                this.reactions.setText(ChatItem.buildUserList(message.getUniqueItems()));
                this.reactions.setVisibility(View.VISIBLE);
                this.messageBody.setTypeface(null, Typeface.BOLD);
            } else {
                this.reactions.setText(null);
                this.reactions.setVisibility(View.GONE);
                this.messageBody.setTypeface(null, Typeface.NORMAL);
            }
        }
    }

    public MessageItem(ChatMessage message) {
        this.message = message;
    }

    public long getMessageId() { return this.message.getId(); }

    public ChatMessage getMessage() { return this.message; }

    @Override
    public long getTimestamp() {
        return this.message.getTimestamp();
    }

    @Override
    public MessageState.ChatItemListener getStatus() {
        return this.message.getStatus();
    }

    @Override
    public String getText() {
        return this.message.getText();
    }

    @Override
    public ChatItem withHighlight(boolean removeReactions) {
        // With true, returns a new UserProfileMessageItem wrapping the same message; otherwise
        // returns this item.
        return removeReactions ? new UserProfileMessageItem(this.message) : this;
    }

    @Override
    public CharSequence getTitle() {
        return formatMessageSummary(this.message);
    }

    @Override
    public View createView(View convertView, LayoutInflater inflater, ViewGroup parent) {
        MessageViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(LayoutIds.room_user_message_view, parent, false);
            holder = new MessageViewHolder(
                    (TextView) convertView.findViewById(ViewIds.nickname),
                    (EmoticonUpdatingTextView) convertView.findViewById(ViewIds.message),
                    (EmojiCompatTextView) convertView.findViewById(ViewIds.reactions),
                    (LinearLayout) convertView.findViewById(ViewIds.quote_bubble),
                    (TextView) convertView.findViewById(ViewIds.quote_sender),
                    (TextView) convertView.findViewById(ViewIds.quote_text),
                    (ImageView) convertView.findViewById(ViewIds.quote_image));
            convertView.setTag(holder);
        } else {
            holder = (MessageViewHolder) convertView.getTag();
        }

        // Built once. Text size comes from the small text dimension and link colour from the badge
        // at that moment; later badge link-colour changes do not reach this cached text.
        if (this.messageText == null) {
            this.messageText = linkifyText(this.message.getText(), GoApp.getInstance().getResources().getDimensionPixelSize(Dimens.TextSizeSmall), this.message.getBadge().linkColor);
        }

        // Reusing one drawable avoids allocation per bind, while setColor keeps the bubble
        // matching the badge's current colour.
        if (this.textFormat == null) {
            this.textFormat = new ShadowedRoundRectDrawable(this.message.getBadge().bubbleColor);
        } else {
            this.textFormat.setColor(this.message.getBadge().bubbleColor);
        }

        MessageViewHolder.bindMessage(holder, this.message, this.message.getName(), this.messageText, this.textFormat, this.listener);
        return convertView;
    }

    @Override
    public int getViewType() {
        // Always 1, so recycled rows of other types never reach the MessageViewHolder cast.
        return this.viewType;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

}
