package app.chat;

/** History event parsed from a record of fields separated by {@link #FIELD_SEPARATOR}. */
public final class HistoryEvent {
    private static final String FIELD_SEPARATOR = "\u0003";

    private final long text;
    private final long msgId;
    private final String fromJid;
    private final int type;
    private final long deliveredAt;
    private final String body;
    private final boolean flagged;
    private final long sortKey;
    private final boolean pinned;
    private final long receivedAt;
    private final long readAt;
    private final long expiresAt;
    private final String mediaUrl;
    private final int kind;
    private final String payload;
    private final long size;
    private final long attachmentUrl;
    private final String title;
    private final long label;
    private final long timestamp;
    private final boolean serverTime;
    private final String ref;

    private HistoryEvent(long text, long msgId, String fromJid, int type,
                 long deliveredAt, String body, boolean flagged,
                 long sortKey, boolean pinned,
                 long receivedAt, long readAt, long expiresAt,
                 String mediaUrl,
                 int kind, String payload,
                 long size, long attachmentUrl, String title,
                 long label, long timestamp, boolean serverTime, String ref) {
        this.text = text;
        this.msgId = msgId;
        this.fromJid = fromJid;
        this.type = type;
        this.deliveredAt = deliveredAt;
        this.body = body;
        this.flagged = flagged;
        this.sortKey = sortKey;
        this.pinned = pinned;
        this.receivedAt = receivedAt;
        this.readAt = readAt;
        this.expiresAt = expiresAt;
        this.mediaUrl = mediaUrl;
        this.kind = kind;
        this.payload = payload;
        this.size = size;
        this.attachmentUrl = attachmentUrl;
        this.title = title;
        this.label = label;
        this.timestamp = timestamp;
        this.serverTime = serverTime;
        this.ref = ref;
    }

    public static HistoryEvent parse(String line) {
        try {
            String[] f = line.split(FIELD_SEPARATOR, -1);
            if (f.length < 6) return null;

            int idx = 0;
            long lastMsgId = Long.parseLong(f[idx++]);
            long unread = Long.parseLong(f[idx++]);
            String peer = f[idx++];
            int type = Integer.parseInt(f[idx++]);
            long lastReadTs = Long.parseLong(f[idx++]);
            String preview = f[idx++];

            if (type == 2 || type == 3 || type == 4 || type == 5) {
                return null;
            }

            boolean archived = false;
            long lastActivity = 0L;
            if (idx + 1 < f.length) {
                String af = f[idx++];
                archived = "0".equals(af) || af.isEmpty() ? false : true;
                lastActivity = Long.parseLong(f[idx++]);
            }
            boolean pinned = false;
            if (f.length >= 9) {
                pinned = "1".equals(f[8]);
            }

            switch (type) {
                case 0:
                    return new HistoryEvent(lastMsgId, unread, peer, type, lastReadTs,
                            preview, archived, lastActivity, pinned,
                            0, 0, 0, "", 0, "", 0, 0, "", 0, 0, false, null);
                case 1:
                    return parseReceipt(f, lastMsgId, unread, peer,
                            type, lastReadTs, archived, lastActivity, pinned);
                case 6:
                    return parseAttachment(f, lastMsgId, unread, peer,
                            type, lastReadTs, preview, archived, lastActivity, pinned);
                case 7:
                    return parseCall(f, lastMsgId, unread, peer, type,
                            lastReadTs, preview, archived, lastActivity, pinned);
                case 8:
                    return parseReaction(f, lastMsgId, unread, peer, type,
                            lastReadTs, preview, archived, lastActivity, pinned);
                default:
                    return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    private static HistoryEvent parseReceipt(String[] f, long text, long msgId, String from, int type, long deliveredAt, boolean flagged, long sortKey, boolean pinned) {
        // Start of the type-specific fields depends on the record length.
        int idx;
        if (f.length >= 13) {
            idx = 9;
        } else if (f.length >= 12) {
            idx = 8;
        } else if (f.length >= 10) {
            idx = 6;
        } else {
            return null;
        }

        long receivedAt = Long.parseLong(f[idx++]);
        long readAt = Long.parseLong(f[idx++]);
        long expiresAt = Long.parseLong(f[idx++]);
        String mediaUrl = f[idx];

        return new HistoryEvent(text, msgId, from, type, deliveredAt, "",
                flagged, sortKey, pinned, receivedAt, readAt, expiresAt,
                mediaUrl, 0, "", 0, 0, "", 0, 0, false, null);
    }

    private static HistoryEvent parseAttachment(String[] f, long text, long msgId, String from, int type, long deliveredAt, String attachType, boolean flagged, long sortKey, boolean pinned) {
        // Start of the type-specific fields depends on the record length.
        int idx;
        if (f.length >= 11) {
            idx = 9;
        } else if (f.length >= 10) {
            idx = 8;
        } else {
            return null;
        }

        int attachmentKind = Integer.parseInt(f[idx++]);
        String payload = f[idx];

        return new HistoryEvent(text, msgId, from, type, deliveredAt, attachType,
                flagged, sortKey, pinned, 0, 0, 0, "", attachmentKind, payload,
                0, 0, "", 0, 0, false, null);
    }

    private static HistoryEvent parseCall(String[] f, long text, long msgId, String from, int type, long deliveredAt, String callType, boolean flagged, long sortKey, boolean pinned) {
        String reaction = null;
        // Start of the type-specific fields depends on the record length.
        int idx;
        if (f.length >= 16) {
            idx = 9;
        } else if (f.length >= 15) {
            idx = 8;
        } else {
            return null;
        }

        String mediaUrl = f[idx];
        long receivedAt = Long.parseLong(f[idx + 1]);
        long readAt = Long.parseLong(f[idx + 2]);
        long size = Long.parseLong(f[idx + 3]);
        long attachmentSize = Long.parseLong(f[idx + 4]);
        String title = f[idx + 5];
        long label = Long.parseLong(f[idx + 6]);
        String buttons = idx + 7 < f.length ? f[idx + 7] : "";
        if (idx + 8 < f.length) {
            String last = f[idx + 8];
            if (last != null && !last.isEmpty()) {
                reaction = f[idx + 8];
            }
        }
        return new HistoryEvent(text, msgId, from, type, deliveredAt, buttons,
                flagged, sortKey, pinned, receivedAt, readAt, 0,
                mediaUrl, 0, "", size, attachmentSize, title, label, 0, false, reaction);
    }

    private static HistoryEvent parseReaction(String[] f, long text, long msgId, String from, int type, long deliveredAt, String emoji, boolean flagged, long sortKey, boolean pinned) {
        String reaction = null;
        // Start of the type-specific fields depends on the record length.
        int idx;
        if (f.length >= 18) {
            idx = 9;
        } else if (f.length >= 17) {
            idx = 8;
        } else {
            return null;
        }

        String mediaUrl = f[idx];
        long receivedAt = Long.parseLong(f[idx + 1]);
        long readAt = Long.parseLong(f[idx + 2]);
        long contactFlagsMask = Long.parseLong(f[idx + 3]);
        long size = Long.parseLong(f[idx + 4]);
        long attachmentSize = Long.parseLong(f[idx + 5]);
        String title = f[idx + 6];
        long label = Long.parseLong(f[idx + 7]);
        boolean archived = "1".equals(f[idx + 8]);
        String buttons = idx + 9 < f.length ? f[idx + 9] : "";
        if (idx + 10 < f.length) {
            String last = f[idx + 10];
            if (last != null && !last.isEmpty()) {
                reaction = f[idx + 10];
            }
        }
        return new HistoryEvent(text, msgId, from, type, deliveredAt, buttons,
                flagged, sortKey, pinned, receivedAt, readAt, 0,
                mediaUrl, 0, "", size, attachmentSize, title, label, contactFlagsMask, archived, reaction);
    }

    public boolean isMissedCall() { return type == 7; }
    public boolean isEdited() { return serverTime; }

    public boolean isTextMessage() { return type == 0; }
    public boolean isDeleted() { return type == 8; }
    public boolean isSystemEvent() { return type == 1; }
    public String getText() { return body; }
    public long getSortKey() { return sortKey; }
    public int getType() { return type; }
    public long getDeliveredAt() { return receivedAt; }
    public long getReadAt() { return readAt; }
    public String getFromJid() { return fromJid; }

    public String getPayload() { return payload; }
    public int getKind() { return kind; }

    public String getMediaUrl() { return mediaUrl; }
    public long getReceivedAt() { return receivedAt; }
    public long getSeenAt() { return readAt; }
    public long getExpiresAt() { return expiresAt; }

    public long getSize() { return size; }

    public long getAttachmentSize() { return attachmentUrl; }

    public long getSender() { return msgId; }
    public long getEdited() { return deliveredAt; }
    public String getRef() { return ref; }
    public String getTitle() { return title; }

    public long getLabel() { return label; }
    public long getTimestamp() { return text; }
    public long getServerTime() { return receivedAt; }
    public long getSeenTime() { return readAt; }

    public long getRetryCount() { return timestamp; }


    public boolean isFlagged() { return flagged; }

    public boolean isPinned() { return pinned; }
    public boolean isReaction() { return type == 6; }

    @Override
    public String toString() {
        return "HistoryEvent{ts=" + text + ", msgId=" + msgId
                + ", from=" + fromJid + ", type=" + type + "}";
    }
}
