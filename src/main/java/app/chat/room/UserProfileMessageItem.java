/*
 * Renders one room chat message as a list row with the sender's avatar, nickname, optional source
 * label, linkified message bubble, optional quote preview and reaction line. createView inflates
 * or reuses a row, caches the linkified text and bubble drawable on the item, and hands everything
 * to ViewHolder.populate. populate fills the views and wires tap and long-press handlers. Each
 * handler reaches the screen through a WeakReference listener and does nothing once that reference
 * is null or cleared.
 */
package app.chat.room;

import app.contacts.EmoticonModel;

import app.resources.Dimens;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ViewIds;

import app.image.ImageCacheManager;

import app.db.ViewUtils;
import app.db.CompatUtils;
import app.db.ShadowedRoundRectDrawable;

import app.chat.MessageState;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.twogo.godroid.GoApp;
import im.twogo.godroid.reactions.EmojiCompatTextView;

import java.util.Objects;

import java.lang.ref.WeakReference;

import views.EmoticonUpdatingTextView;
import views.ImageLoaderView;

/**
 * Chat list item backed by a single ChatMessage; the timestamp, status and text accessors delegate
 * to it.
 */
public class UserProfileMessageItem extends ChatItem {
    /**
     * Linkified message text, built on the first createView and then kept for this item's
     * lifetime, so later binds skip the linkify work.
     */
    private CharSequence cachedText;
    /**
     * Bubble background reused across binds; only its colour is refreshed from the message badge
     * each time.
     */
    private ShadowedRoundRectDrawable textFormatter;
    private final ChatMessage messageData;
    private final int viewType;

    public UserProfileMessageItem(ChatMessage message) {
        messageData = message;
        viewType = 2;
    }

    @Override
    public long getTimestamp() {
        return messageData.getTimestamp();
    }

    @Override
    public MessageState.ChatItemListener getStatus() {
        return messageData.getStatus();
    }

    @Override
    public String getText() {
        return messageData.getText();
    }

    @Override
    public ChatItem withHighlight(boolean highlight) {
        // Keeps this row type when highlighting is requested; otherwise returns a plain
        // MessageItem over the same message.
        return highlight ? this : new MessageItem(messageData);
    }

    @Override
    public CharSequence getTitle() {
        // The title is built by the shared ChatItem summary formatter rather than taken from the
        // raw text.
        return ChatItem.formatMessageSummary(messageData);
    }

    @Override
    public View createView(View reuseView, LayoutInflater inflater, ViewGroup parent) {
        ViewHolder holder;
        if (reuseView == null) {
            reuseView = inflater.inflate(LayoutIds.room_user_profile_pic_message_view, parent, false);
            holder = new ViewHolder(
                    (ImageLoaderView) reuseView.findViewById(ViewIds.profile_pic),
                    (TextView) reuseView.findViewById(ViewIds.nickname),
                    (EmoticonUpdatingTextView) reuseView.findViewById(ViewIds.message),
                    (EmojiCompatTextView) reuseView.findViewById(ViewIds.reactions),
                    (TextView) reuseView.findViewById(ViewIds.sent),
                    (LinearLayout) reuseView.findViewById(ViewIds.quote_bubble),
                    (TextView) reuseView.findViewById(ViewIds.quote_sender),
                    (TextView) reuseView.findViewById(ViewIds.quote_text),
                    (ImageView) reuseView.findViewById(ViewIds.quote_image)
            );
            reuseView.setTag(holder);
        } else {
            // A reused view must have been inflated by the branch above, otherwise the tag cast
            // fails.
            holder = (ViewHolder) reuseView.getTag();
        }

        // Linkify runs once per item with the small text size in pixels and the badge's link
        // colour; a later change to the message text or link colour is not picked up.
        if (cachedText == null) {
            cachedText = ChatItem.linkifyText(
                    messageData.getText(),
                    GoApp.getInstance().getResources().getDimensionPixelSize(Dimens.TextSizeSmall),
                    messageData.getBadge().linkColor
            );
        }

        // The first bind creates the drawable; later binds only recolour it, so a badge colour
        // change still shows.
        if (textFormatter == null) {
            textFormatter = new ShadowedRoundRectDrawable(messageData.getBadge().bubbleColor);
        } else {
            textFormatter.setColor(messageData.getBadge().bubbleColor);
        }

        // getType is passed as the control nick and getName as the display nick; a null name
        // throws NullPointerException before any view is filled.
        ViewHolder.bind(
                holder,
                this,
                messageData,
                messageData.getType(),
                Objects.requireNonNull(messageData.getName()),
                cachedText,
                textFormatter,
                messageData.getRoomPath(),
                messageData.getSource(),
                listener
        );
        return reuseView;
    }

    @Override
    public int getViewType() {
        return viewType;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    /**
     * Same value as getTimestamp; both read the message's timestamp.
     */
    public long getServerTimestamp() {
        return messageData.getTimestamp();
    }

    public ChatMessage getMessageData() {
        return messageData;
    }

    /**
     * Holds the nine child views of one inflated row so binding does not search the hierarchy
     * again.
     */
    public static class ViewHolder {
        private final ImageLoaderView avatarView;
        private final TextView nicknameView;
        private final EmoticonUpdatingTextView messageView;
        private final EmojiCompatTextView reactionsView;
        private final TextView sentView;
        private final LinearLayout quoteBubble;
        private final TextView quoteSenderView;
        private final TextView quoteTextView;
        private final ImageView quoteImageView;

        public ViewHolder(
                ImageLoaderView avatarView,
                TextView nicknameView,
                EmoticonUpdatingTextView messageView,
                EmojiCompatTextView reactionsView,
                TextView sentView,
                LinearLayout quoteBubble,
                TextView quoteSenderView,
                TextView quoteTextView,
                ImageView quoteImageView
        ) {
            this.avatarView = avatarView;
            this.nicknameView = nicknameView;
            this.messageView = messageView;
            this.reactionsView = reactionsView;
            this.sentView = sentView;
            this.quoteBubble = quoteBubble;
            this.quoteSenderView = quoteSenderView;
            this.quoteTextView = quoteTextView;
            this.quoteImageView = quoteImageView;
        }

        /**
         * Static entry point that forwards its arguments unchanged to the instance populate
         * method.
         */
        public static void bind(
                ViewHolder holder,
                ChatItem chatItem,
                ChatMessage message,
                ControlNick nick,
                DisplayNick nickname,
                CharSequence text,
                ShadowedRoundRectDrawable textFormatter,
                RoomPath roomPath,
                String sentFrom,
                WeakReference<ChatItem.ChatItemListener<ChatItem>> listener
        ) {
            holder.populate(chatItem, message, nick, nickname, text, textFormatter, roomPath, sentFrom, listener);
        }

        private void populate(
                ChatItem chatItem,
                ChatMessage message,
                ControlNick controlNick,
                DisplayNick displayNick,
                CharSequence text,
                ShadowedRoundRectDrawable textFormatter,
                RoomPath roomPath,
                String sentFrom,
                WeakReference<ChatItem.ChatItemListener<ChatItem>> listener
        ) {
            // The sort key serves as the profile-picture hash; an empty value or "0" falls back to
            // the built-in genderless avatar.
            String profilePicHash = message.getSortKey();
            if (ViewUtils.hasText(profilePicHash) && !"0".equals(profilePicHash)) {
                ImageCacheManager.getInstance().setProfileImage(profilePicHash, avatarView, 0);
            } else {
                avatarView.setImageResource(DrawableIds.genderless_avatar_thumbnail);
            }

            nicknameView.setText(displayNick.toString());
            ChatItem.setAuthorDrawable(nicknameView, message.getAuthor(), message.getStyle());
            // A non-empty source is shown in brackets, e.g. "abc" becomes "(abc)"; otherwise the
            // label is cleared so a recycled row does not keep old text.
            sentView.setText(ViewUtils.hasText(sentFrom) ? "(" + sentFrom + ")" : "");
            messageView.setTextAndFormat(text, true, false, true, true, EmoticonModel.getInstance());
            // Each bind sets the bubble as background and forces black text over it.
            CompatUtils.setBackgroundCompat(messageView, textFormatter);
            messageView.setTextColor(Color.BLACK);

            // hasExtra decides whether the quote preview is shown; its sender label is the message
            // tag, blank when absent.
            if (message.hasExtra()) {
                quoteBubble.setVisibility(View.VISIBLE);
                String quoteNickname = message.getTag();
                quoteSenderView.setText(ViewUtils.hasLength(quoteNickname) ? quoteNickname : "");
                // A thumbnail value of "3" switches the preview to image mode, hiding the text
                // line and treating the footer as an image URL.
                if ("3".equals(message.getThumbnail())) {
                    quoteTextView.setVisibility(View.GONE);
                    quoteImageView.setVisibility(View.VISIBLE);
                    String imageUrl = message.getFooter();
                    if (ViewUtils.hasLength(imageUrl)) {
                        // The image is requested at a square size read from resources and
                        // centre-cropped, with a placeholder shown until it arrives.
                        int imageSize = quoteImageView.getResources().getDimensionPixelSize(Dimens.quote_image_size);
                        com.bumptech.glide.Glide.with(quoteImageView.getContext())
                                .load(imageUrl)
                                .override(imageSize, imageSize)
                                .centerCrop()
                                .placeholder(DrawableIds.media_placeholder)
                                .into(quoteImageView);
                    } else {
                        // Without a URL, any pending Glide request on this recycled view is
                        // cancelled and the image emptied, so an older quote image cannot appear.
                        com.bumptech.glide.Glide.with(quoteImageView.getContext()).clear(quoteImageView);
                        quoteImageView.setImageDrawable(null);
                    }
                } else {
                    quoteTextView.setVisibility(View.VISIBLE);
                    quoteImageView.setVisibility(View.GONE);
                    String quoteMsg = message.getFooter();
                    // Text mode shows the footer with inline emoticons applied, or the literal
                    // "Message" when the footer is empty.
                    quoteTextView.setText(ViewUtils.hasLength(quoteMsg) ? ViewUtils.applyInlineEmoticons(quoteMsg) : "Message");
                }
                // The extra holds the id of the quoted message; a bubble tap passes it to
                // onQuoteBubbleClicked while the listener is still alive.
                String quoteTargetStanzaId = message.getExtra();
                if (ViewUtils.hasLength(quoteTargetStanzaId)) {
                    quoteBubble.setOnClickListener(v -> {
                        ChatItem.ChatItemListener<ChatItem> itemListener = listener != null ? listener.get() : null;
                        if (itemListener != null) {
                            itemListener.onQuoteBubbleClicked(quoteTargetStanzaId);
                        }
                    });
                }
            } else {
                // No quote: bubble and image are hidden and the click handler is removed, so a
                // recycled row does not react to an old quote.
                quoteBubble.setVisibility(View.GONE);
                quoteImageView.setVisibility(View.GONE);
                quoteBubble.setOnClickListener(null);
            }

            // New gesture handlers are built on every bind for the nickname, avatar and message
            // views, each capturing this bind's values.
            new TapGestureBase(nicknameView) {
                @Override
                public void onItemClick(View view, MotionEvent event) {
                    // The listener is weakly held; if it is null or already collected, the tap is
                    // ignored.
                    ChatItem.ChatItemListener<ChatItem> itemListener = listener != null ? listener.get() : null;
                    if (itemListener != null) {
                        int[] pos = new int[2];
                        view.getLocationOnScreen(pos);
                        DisplayMetrics metrics = new DisplayMetrics();
                        Objects.requireNonNull(itemListener.getWindowManager())
                                .getDefaultDisplay()
                                .getMetrics(metrics);
                        // A nickname tap goes first to onNicknameSingleTapped; only when that
                        // returns false is it reported as a generic single tap.
                        if (!itemListener.onNicknameSingleTapped(roomPath, controlNick, displayNick)) {
                            itemListener.onAnyViewSingleTapped(chatItem, view);
                        }
                    }
                }

                // The nickname, avatar and message views all report a long press the same way, as
                // a long press of this item.
                @Override
                public void onItemLongPress(View view, MotionEvent event) {
                    ChatItem.ChatItemListener<ChatItem> itemListener = listener != null ? listener.get() : null;
                    if (itemListener != null) {
                        itemListener.onAnyViewLongPressed(chatItem, view);
                    }
                }
            };

            new TapGestureBase(avatarView) {
                @Override
                public void onItemClick(View view, MotionEvent event) {
                    ChatItem.ChatItemListener<ChatItem> itemListener = listener != null ? listener.get() : null;
                    if (itemListener != null) {
                        int[] pos = new int[2];
                        view.getLocationOnScreen(pos);
                        DisplayMetrics metrics = new DisplayMetrics();
                        Objects.requireNonNull(itemListener.getWindowManager())
                                .getDefaultDisplay()
                                .getMetrics(metrics);
                        // The profile callback gets x measured from the right screen edge and y in
                        // screen space: on a 1080-pixel-wide display with event x 100, view top
                        // 400 and event y 30 it receives 980 and 430. A false return falls back to
                        // the generic single tap.
                        if (!itemListener.onProfilePictureSingleTapped(
                                roomPath,
                                controlNick,
                                displayNick,
                                profilePicHash,
                                metrics.widthPixels - (int) event.getX(),
                                pos[1] + (int) event.getY()
                        )) {
                            itemListener.onAnyViewSingleTapped(chatItem, view);
                        }
                    }
                }

                @Override
                public void onItemLongPress(View view, MotionEvent event) {
                    ChatItem.ChatItemListener<ChatItem> itemListener = listener != null ? listener.get() : null;
                    if (itemListener != null) {
                        itemListener.onAnyViewLongPressed(chatItem, view);
                    }
                }
            };

            new TapGestureBase(messageView) {
                @Override
                public void onItemClick(View view, MotionEvent event) {
                    ChatItem.ChatItemListener<ChatItem> itemListener = listener != null ? listener.get() : null;
                    if (itemListener != null) {
                        int[] pos = new int[2];
                        view.getLocationOnScreen(pos);
                        int top = pos[1];
                        DisplayMetrics metrics = new DisplayMetrics();
                        Objects.requireNonNull(itemListener.getWindowManager())
                                .getDefaultDisplay()
                                .getMetrics(metrics);
                        // The message callback gets the same right-edge x but the view's top edge
                        // instead of the touch y, plus the view itself.
                        if (!itemListener.onMessageSingleTapped(
                                message,
                                metrics.widthPixels - (int) event.getX(),
                                top,
                                view
                        )) {
                            itemListener.onAnyViewSingleTapped(chatItem, view);
                        }
                    }
                }

                @Override
                public void onItemLongPress(View view, MotionEvent event) {
                    ChatItem.ChatItemListener<ChatItem> itemListener = listener != null ? listener.get() : null;
                    if (itemListener != null) {
                        itemListener.onAnyViewLongPressed(chatItem, view);
                    }
                }
            };

            // A non-null user list built from the unique items shows the reaction line and makes
            // the message bold; otherwise both are reset so a recycled row loses stale reactions.
            if (ChatItem.buildUserList(message.getUniqueItems()) != null) {
                reactionsView.setText(ChatItem.buildUserList(message.getUniqueItems()));
                reactionsView.setVisibility(View.VISIBLE);
                messageView.setTypeface(null, Typeface.BOLD);
            } else {
                reactionsView.setText(null);
                reactionsView.setVisibility(View.GONE);
                messageView.setTypeface(null, Typeface.NORMAL);
            }
        }
    }
}
