/*
 * Value object for one message in a room; every field is set once in the constructor. The
 * constructor also derives three values: a deduplicated, sorted reaction list, a broadcast flag
 * that is set when the sender is the "*" wildcard, and a sort key that is forced to "0" for
 * broadcasts and otherwise turns blank into null. Each with* method rebuilds the message through
 * that same constructor with one value replaced, so the derived values are recomputed every time.
 * Messages are ordered by timestamp alone, through BY_TIMESTAMP.
 */
package app.chat.room;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.chat.colour.NickColour;

import app.db.ViewUtils;
import app.db.StarLevel;
import app.model.vip.VipStatus;
import app.reaction.ReactionCount;
import app.reaction.Reactions;

import app.chat.MessageState;

import java.util.Collections;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Representation of a chat message in a room, holding everything needed to render and
 * interact with it.
 */
public class ChatMessage implements Comparable<ChatMessage>
{
    /**
     * Special {@link DisplayNick} that marks broadcast messages.
     */
    public static final DisplayNick WILDCARD = new DisplayNick("*");

    public ChatMessage(final long id, @NonNull final RoomPath roomPath, @NonNull final DisplayNick name,
                       @NonNull final ControlNick type, final long timestamp, @NonNull final String text,
                       @Nullable final String sortKey, boolean notice, @Nullable final NickColour badge,
                       @Nullable final String source, boolean self, @Nullable final String nickname,
                       @NonNull final List<ReactionCount> items, @Nullable final String avatarUrl, final boolean pending,
                       @NonNull final StarLevel author, @Nullable final MessageState.ChatItemListener status, @Nullable VipStatus style, final int index,
                       @Nullable final String label, @Nullable final String extra, @Nullable final String tag,
                       @Nullable final String thumbnail, @Nullable final String footer)
    {
        this.id = id;
        this.roomPath = roomPath;
        this.name = name;
        this.type = type;
        this.timestamp = timestamp;
        this.text = text;
        this.notice = notice;
        this.badge = badge;
        this.source = source;
        this.self = self;
        this.nickname = nickname;
        // This is an unmodifiable view over the caller's list, not a copy, so later changes to
        // that list still show through getItems.
        this.items = Collections.unmodifiableList(items);
        this.avatarUrl = avatarUrl;
        this.pending = pending;
        this.author = author;
        this.style = style;

        // collect unique items, sorted
        if (!items.isEmpty())
        {
            // Duplicates collapse by ReactionCount's equals and hashCode. Scanning stops as soon
            // as the set holds as many entries as Reactions.getAll() returns. If that returns 5
            // and the first seven items already hold 5 distinct ones, items after the seventh are
            // never examined.
            final Set<ReactionCount> uniqueReactions = new HashSet<>();
            for (final ReactionCount item : items)
            {
                uniqueReactions.add(item);
                if (uniqueReactions.size() == Reactions.getAll().size())
                {
                    break;
                }
            }

            // Sorted by ReactionCount's natural order, because a HashSet gives no order of its
            // own.
            final List<ReactionCount> sortedItems = new LinkedList<>(uniqueReactions);
            Collections.sort(sortedItems);

            this.uniqueItems = Collections.unmodifiableList(sortedItems);
        }
        else
        {
            // Empty input still yields a non-null, unmodifiable empty list.
            this.uniqueItems = Collections.unmodifiableList(new LinkedList<>());
        }

        // assign broadcast flag and sort key value
        this.broadcast = ChatMessage.WILDCARD.equals(name);
        // For a non-broadcast message a blank key becomes null, so getSortKey returns either "0",
        // another non-blank string or null.
        if (this.broadcast)
        {
            this.sortKey = "0";
        }
        else
        {
            this.sortKey = ViewUtils.nullIfBlank(sortKey);
        }

        this.status = status;

        this.index = index;
        this.label = label;

        this.extra = extra;

        this.tag = tag;
        this.thumbnail = thumbnail;
        this.footer = footer;
    }

    @Nullable
    public String getSortKey()
    {
        return this.sortKey;
    }

    @Nullable
    public String getSource()
    {
        return this.source;
    }

    @Nullable
    public StarLevel getAuthor() { return this.author; }

    public long getTimestamp()
    {
        return this.timestamp;
    }

    @Nullable
    public VipStatus getStyle() { return this.style; }

    /**
     * True only when the index is not -1 and a label is present. -1 is the value that means no
     * index.
     */
    public boolean hasIndex()
    {
        return this.index != -1 && this.label != null;
    }

    public boolean isNotice()
    {
        return this.notice;
    }

    public boolean isSelf()
    {
        return this.self;
    }

    public boolean hasExtra()
    {
        return extra != null;
    }

    public boolean isBroadcast()
    {
        return this.broadcast;
    }

    public boolean isPending()
    {
        return pending;
    }

    /**
     * Compares timestamps only, so two different messages from the same millisecond compare as 0,
     * and a sorted set would keep only one of them.
     */
    @Override
    public int compareTo(@NonNull final ChatMessage other)
    {
        return BY_TIMESTAMP.compare(this, other);
    }

    /**
     * Copies every value except the nickname. Because the constructor runs again, the unique
     * reactions, broadcast flag and sort key are derived anew from the copied values.
     */
    @NonNull
    public ChatMessage withNickname(@Nullable final String nickname)
    {
        return new ChatMessage(this.getId(), this.getRoomPath(), this.getName(), this.getType(),
                               this.getTimestamp(), this.getText(), this.getSortKey(), this.isNotice(),
                               this.getBadge(), this.getSource(), this.isSelf(), nickname,
                               this.getItems(), this.getAvatarUrl(), this.pending,
                               this.author, this.status, this.style, this.index, this.label, this.extra,
                               this.tag, this.thumbnail, this.footer);
    }

    /**
     * The new message's getUniqueItems reflects the new list, and this message is left unchanged.
     */
    @NonNull
    public ChatMessage withItems(@NonNull final List<ReactionCount> items)
    {
        return new ChatMessage(this.getId(), this.getRoomPath(), this.getName(), this.getType(),
                               this.getTimestamp(), this.getText(), this.getSortKey(), this.isNotice(),
                               this.getBadge(), this.getSource(), this.isSelf(), this.getNickname(),
                               items, this.getAvatarUrl(), this.pending,
                               this.author, this.status, this.style, this.index, this.label, this.extra,
                               this.tag, this.thumbnail, this.footer);
    }

    /**
     * Same copy, with only the id replaced.
     */
    @NonNull
    public ChatMessage withId(final long id)
    {
        return new ChatMessage(id, this.getRoomPath(), this.getName(), this.getType(),
                               this.getTimestamp(), this.getText(), this.getSortKey(), this.isNotice(),
                               this.getBadge(), this.getSource(), this.isSelf(), this.getNickname(),
                               this.getItems(), this.getAvatarUrl(), this.pending,
                               this.author, this.status, this.style, this.index, this.label, this.extra,
                               this.tag, this.thumbnail, this.footer);
    }

    @Nullable
    public MessageState.ChatItemListener getStatus()
    {
        return this.status;
    }

    @Nullable
    public NickColour getBadge()
    {
        return this.badge;
    }

    @Nullable
    public String getExtra()
    {
        return this.extra;
    }

    public long getId()
    {
        return this.id;
    }

    /**
     * The deduplicated and sorted form of getItems, built once in the constructor.
     */
    @NonNull
    public List<ReactionCount> getUniqueItems()
    {
        return this.uniqueItems;
    }

    @Nullable
    public String getLabel()
    {
        return this.label;
    }

    public int getIndex()
    {
        return this.index;
    }

    @NonNull
    public String getText()
    {
        return this.text;
    }

    @Nullable
    public String getNickname()
    {
        return this.nickname;
    }

    /**
     * May contain duplicates; getUniqueItems gives the distinct, sorted form.
     */
    @NonNull
    public List<ReactionCount> getItems()
    {
        return this.items;
    }

    @Nullable
    public String getThumbnail()
    {
        return this.thumbnail;
    }

    @Nullable
    public String getTag()
    {
        return this.tag;
    }

    @Nullable
    public String getFooter()
    {
        return this.footer;
    }

    @NonNull
    public RoomPath getRoomPath()
    {
        return this.roomPath;
    }

    @Nullable
    public String getAvatarUrl()
    {
        return this.avatarUrl;
    }

    @NonNull
    public ControlNick getType()
    {
        return this.type;
    }

    @NonNull
    public DisplayNick getName()
    {
        return this.name;
    }

    protected final long id;
    @NonNull
    protected final RoomPath roomPath;
    @NonNull
    protected final DisplayNick name;
    @NonNull
    protected final ControlNick type;
    protected final long timestamp;
    @NonNull
    protected final String text;
    @Nullable
    protected final String sortKey;
    protected final boolean notice;
    @Nullable
    protected final NickColour badge;
    @Nullable
    protected final String source;
    protected final boolean self;
    @Nullable
    protected final String nickname;
    @NonNull
    protected final List<ReactionCount> items;
    @Nullable
    protected final String avatarUrl;
    protected final boolean pending;
    @Nullable
    protected final StarLevel author;
    @Nullable
    protected final VipStatus style;
    protected final int index;
    protected final String label;
    @Nullable
    protected final String extra;
    protected final String tag;
    protected final String thumbnail;
    protected final String footer;

    protected final boolean broadcast;
    protected final List<ReactionCount> uniqueItems;
    /**
     * This is the only field not declared final, although nothing in this class reassigns it after
     * construction.
     */
    @Nullable
    protected MessageState.ChatItemListener status;

    /**
     * Uses explicit comparisons rather than subtracting the longs, since a difference cast to int
     * could overflow and flip its sign. For example, 1000 against 2000 gives -1.
     */
    public static final Comparator<ChatMessage> BY_TIMESTAMP = (lhs, rhs) -> {
        if (lhs.getTimestamp() < rhs.getTimestamp())
        {
            return -1;
        }
        else if (lhs.getTimestamp() > rhs.getTimestamp())
        {
            return 1;
        }

        return 0;
    };
}
