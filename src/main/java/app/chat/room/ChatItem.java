/*
 * Base type for rows in a room's chat list: subclasses build their row in createView and report a
 * view type and title, while gestures go to a ChatItemListener held through a weak reference. The
 * static helpers keep no state. linkifyText wraps each mention in a MentionSpan and highlights
 * mentions of the local user. setAuthorDrawable builds a VIP status badge and attaches it through
 * setCompoundDrawable.
 */
package app.chat.room;

import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import app.badge.VipStatusDrawable;
import app.db.ViewUtils;
import app.db.CompatUtils;
import app.db.StarLevel;
import app.model.vip.VipStatus;
import app.reaction.ReactionCount;
import app.resources.Colors;

import items.ListItem;

import im.twogo.godroid.GoApp;

import java.util.Objects;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.regex.Matcher;

import views.RoomAnnouncedUsersTextView;
import views.RoomJoinPartTextView;
import text.ColorParser;
import text.MentionSpan;

public abstract class ChatItem implements ListItem
{
    /**
     * These colours are resolved once, when the class loads, from the application instance, so
     * GoApp must already be available the first time ChatItem is used.
     */
    public static final int WHITE_COLOR = CompatUtils.getColorCompat(GoApp.getInstance(), android.R.color.white);
    public static final int BLACK_COLOR = CompatUtils.getColorCompat(GoApp.getInstance(), android.R.color.black);
    public static final int BLUE_NOTIFICATION_COLOR = CompatUtils.getColorCompat(GoApp.getInstance(), Colors.blue_chats_notifications_colour);

    /**
     * Returns null for an empty list. Otherwise it writes each reaction's emoji code, a space, its
     * count and a space, so counts 3 and 1 give "<code1> 3 <code2> 1 " with a trailing space.
     */
    public static String buildUserList(List<ReactionCount> reactions)
    {
        if (reactions.isEmpty())
        {
            return null;
        }
        else
        {
            StringBuilder builder = new StringBuilder();

            for(ReactionCount reaction : reactions)
            {
                builder.append(reaction.getReaction().getEmoji().getCode());
                builder.append(" ");
                builder.append(reaction.getCount());
                builder.append(" ");
            }

            return builder.toString();
        }
    }

    /**
     * Builds "[name]: text", formats the text with all four options enabled, then applies inline
     * emoticons to the whole summary.
     */
    public static CharSequence formatMessageSummary(ChatMessage message)
    {
        return ViewUtils.applyInlineEmoticons((new StringBuilder()).append("[").append(message.getName()).append("]: ").append(ViewUtils.formatTextWithOptions(message.getText(), true, true, true, true)));
    }

    /**
     * The returned builder holds the converted text, not the raw input.
     */
    public static CharSequence linkifyText(String text, float textSize, int defaultColor)
    {
        // A space is appended before conversion, so the result always ends with one.
        String converted = ViewUtils.convertText(text + " ", true);
        Objects.requireNonNull(converted);
        DisplayNick localUser = RoomManager.getInstance().getOwnNick();
        SpannableStringBuilder builder = new SpannableStringBuilder(converted);
        Matcher matcher = RoomManager.MENTION_PATTERN.matcher(converted);

        // Each find restarts the search at the end of the previous match, so matches never
        // overlap.
        int searchFrom = 0;
        while (matcher.find(searchFrom)) {
            int start = matcher.start();
            searchFrom = matcher.end();
            // The name drops the first and last characters of the match. A match over 4 to 10
            // gives the name 5 to 9, while the span covers 4 to 9.
            int nameStart = start + 1;
            int nameEnd = searchFrom - 1;
            // A match with nothing between those two characters gets no span.
            if (ViewUtils.hasLength(converted.substring(nameStart, nameEnd))) {
                DisplayNick mentioned = new DisplayNick(converted.substring(nameStart, nameEnd));
                int textColor = BLACK_COLOR;
                int backgroundColor;
                // mentions of the local user are highlighted
                if (mentioned.equals(localUser)) {
                    textColor = WHITE_COLOR;
                    backgroundColor = BLUE_NOTIFICATION_COLOR;
                } else {
                    backgroundColor = defaultColor;
                }

                // If a span can't be built, that mention stays plain text and scanning continues.
                try {
                    builder.setSpan(new MentionSpan(GoApp.getInstance(), mentioned.toString(), textSize, textColor, backgroundColor), start, nameEnd, 33);
                } catch (ColorParser.SpanFailure ignored) {
                }
            }
        }

        return builder;
    }

    /**
     * Uses 4dp padding when there is a drawable and none without one. The drawable goes in the end
     * (right) slot and keeps the bounds it already has, because this setter doesn't apply
     * intrinsic bounds.
     */
    public static void setCompoundDrawable(TextView textView, Drawable drawable)
    {
        if (drawable == null) {
            textView.setCompoundDrawablePadding(0);
        } else {
            textView.setCompoundDrawablePadding((int)ViewUtils.dipToPixels(textView.getResources(), 4.0F));
        }

        textView.setCompoundDrawables((Drawable)null, (Drawable)null, drawable, (Drawable)null);
    }

    public static void setAuthorDrawable(TextView textView, StarLevel starLevel, VipStatus vipStatus)
    {
        setCompoundDrawable(textView, (new VipStatusDrawable(textView.getContext(), starLevel, vipStatus, true, false, 16.0F, 2.0F)).getDrawable());
    }

    /**
     * This is a no-op here, so only a subclass that overrides it reacts to the listener.
     */
    public void setAnnouncedUsersClickListener(WeakReference<RoomAnnouncedUsersTextView.ClickListener> clickListener) {}

    public void setListener(WeakReference<ChatItemListener<ChatItem>> listener)
    {
        this.listener = listener;
    }

    public void setJoinPartClickListener(WeakReference<RoomJoinPartTextView.ClickListener> clickListener) {}

    public abstract ChatItem withHighlight(boolean highlighted);

    public abstract CharSequence getTitle();

    public abstract View createView(View convertView, LayoutInflater inflater, ViewGroup parent);

    public abstract int getViewType();

    public abstract boolean isSelectable();

    /**
     * The reference is weak, so a row never keeps its listener alive; callers must check get() for
     * null.
     */
    protected WeakReference<ChatItemListener<ChatItem>> listener;

    /**
     * The type parameter lets a listener be typed to one ChatItem subclass.
     */
    public interface ChatItemListener<T extends ChatItem>
    {
        WindowManager getWindowManager();

        void onAnyViewLongPressed(T item, View view);

        void onAnyViewSingleTapped(T item, View view);

        boolean onMessageSingleTapped(ChatMessage message, int x, int y, View view);

        boolean onNicknameSingleTapped(RoomPath roomPath, ControlNick type, DisplayNick name);

        boolean onProfilePictureSingleTapped(RoomPath roomPath, ControlNick type, DisplayNick name, String avatarUrl, int x, int y);

        void onQuoteBubbleClicked(String text);
    }
}
