package app.chat.room;

public final class RoomListEntry
{
    private final String path;
    private final String title;
    private final long roomId;
    private final long addedAt;

    public RoomListEntry(String path, String title, long roomId, long addedAt)
    {
        this.path = path;
        this.title = title;
        this.roomId = roomId;
        this.addedAt = addedAt;
    }

    public static RoomListEntry parse(String raw)
    {
        try
        {
            final String[] parts = raw.split("\u0003", -1);
            if (parts.length < 4)
            {
                return null;
            }

            final String path = parts[0];
            final String title = parts[1];
            final long roomId = Long.parseLong(parts[2]);
            final long addedAt = Long.parseLong(parts[3]);

            return new RoomListEntry(path, title, roomId, addedAt);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public long getAddedAt()
    {
        return addedAt;
    }

    public String getPath()
    {
        return path;
    }

    public String getTitle()
    {
        return title;
    }

    @Override
    public String toString()
    {
        return "RoomListEntry{" +
                "path=" + path + ", " +
                "title=" + title + ", " +
                "roomId=" + roomId + ", " +
                "addedAt=" + addedAt +
                "}";
    }

}
