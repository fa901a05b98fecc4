package avatars;

import app.chat.room.RoomPath;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * What the room listing shows with one room besides its name: the member count, the line naming
 * some members and their photos, as loaded by RoomAvatarLoader. An entry is kept until it expires,
 * then loaded again.
 */
public final class RoomUpdateEntry {
    /**
     * The same ten minutes after which the listing itself is reloaded.
     */
    static final long LIFETIME_MS = 600000;

    private final RoomPath roomPath;
    private final String memberCount;
    private final String members;
    private final List<String> photos;
    private final long loadedAt;

    public RoomUpdateEntry(RoomPath roomPath, String memberCount, String members, List<String> photos, long loadedAt) {
        this.roomPath = roomPath;
        this.memberCount = memberCount;
        this.members = members;
        this.photos = photos;
        this.loadedAt = loadedAt;
    }

    /**
     * Reads one CRMGE entry: room path, member count, members line, then the member photo ids
     * joined by \u0002 (absent or empty when there are none).
     */
    static RoomUpdateEntry parse(String[] args, long loadedAt) {
        List<String> photos = new LinkedList<>();
        if (args.length > 3 && !args[3].isEmpty()) {
            photos.addAll(Arrays.asList(args[3].split(String.valueOf('\u0002'))));
        }
        return new RoomUpdateEntry(new RoomPath(args[0]), args[1], args[2], photos, loadedAt);
    }

    public RoomPath getRoomPath() {
        return roomPath;
    }

    public String getMemberCount() {
        return memberCount;
    }

    public String getMembers() {
        return members;
    }

    public List<String> getPhotos() {
        return photos;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() - loadedAt >= LIFETIME_MS;
    }
}
