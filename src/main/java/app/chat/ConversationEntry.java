package app.chat;

public final class ConversationEntry {
    private final String peer;
    private final long lastActivity;
    private final boolean outgoing;
    private final int kind;
    private final String preview;
    private final boolean archived;
    private final int unread;
    private final long floor;
    private final long lastMsgId;
    private final boolean pinned;
    private final long pinTs;
    private final long lastReadTs;
    private final long lastModifiedTs;
    private final long lastMutationTs;

    public ConversationEntry(String peer, long lastActivity, boolean outgoing, int kind, String preview,
            boolean archived, int unread, long floor, long lastMsgId, boolean pinned, long pinTs,
            long lastReadTs, long lastModifiedTs, long lastMutationTs) {
        this.peer = peer;
        this.lastActivity = lastActivity;
        this.outgoing = outgoing;
        this.kind = kind;
        this.preview = preview;
        this.archived = archived;
        this.unread = unread;
        this.floor = floor;
        this.lastMsgId = lastMsgId;
        this.pinned = pinned;
        this.pinTs = pinTs;
        this.lastReadTs = lastReadTs;
        this.lastModifiedTs = lastModifiedTs;
        this.lastMutationTs = lastMutationTs;
    }

    public static ConversationEntry parse(String line) {
        try {
            String[] parts = line.split("\u0003", -1);
            if (parts.length < 8) {
                return null;
            }
            String peer = parts[0];
            long lastActivity = Long.parseLong(parts[1]);
            boolean outgoing = Integer.parseInt(parts[2]) == 1;
            int kind = Integer.parseInt(parts[3]);
            String preview = parts[4];
            boolean archived = Integer.parseInt(parts[5]) == 1;
            int unread = Integer.parseInt(parts[6]);
            long floor = Long.parseLong(parts[7]);
            long lastMsgId = parts.length > 8 ? Long.parseLong(parts[8]) : 0L;
            boolean pinned = parts.length > 9 && Integer.parseInt(parts[9]) == 1;
            long pinTs = parts.length > 10 ? Long.parseLong(parts[10]) : 0L;
            long lastReadTs = parts.length > 11 ? Long.parseLong(parts[11]) : 0L;
            long lastModifiedTs = parts.length > 12 ? Long.parseLong(parts[12]) : 0L;
            long lastMutationTs = parts.length > 13 ? Long.parseLong(parts[13]) : 0L;
            return new ConversationEntry(peer, lastActivity, outgoing, kind, preview, archived,
                    unread, floor, lastMsgId, pinned, pinTs, lastReadTs, lastModifiedTs, lastMutationTs);
        } catch (Exception e) {
            return null;
        }
    }

    public long getFloor() {
        return this.floor;
    }

    public long getLastActivity() {
        return this.lastActivity;
    }

    public long getLastMsgId() {
        return this.lastMsgId;
    }

    public long getLastModifiedTs() {
        return this.lastModifiedTs;
    }

    public long getLastMutationTs() {
        return this.lastMutationTs;
    }

    public long getLastReadTs() {
        return this.lastReadTs;
    }

    public int getKind() {
        return this.kind;
    }

    public String getPeer() {
        return this.peer;
    }

    public long getPinTs() {
        return this.pinTs;
    }

    public String getPreview() {
        return this.preview;
    }

    public int getUnread() {
        return this.unread;
    }

    public boolean isArchived() {
        return this.archived;
    }

    public boolean isOutgoing() {
        return this.outgoing;
    }

    public boolean isPinned() {
        return this.pinned;
    }

    @Override
    public String toString() {
        return "ConversationEntry{peer=" + this.peer + ", lastActivity=" + this.lastActivity
                + ", outgoing=" + this.outgoing + ", unread=" + this.unread
                + ", floor=" + this.floor + ", lastMsgId=" + this.lastMsgId
                + ", pinned=" + this.pinned + ", pinTs=" + this.pinTs
                + ", lastReadTs=" + this.lastReadTs + ", lastModifiedTs=" + this.lastModifiedTs
                + ", lastMutationTs=" + this.lastMutationTs + "}";
    }
}
