package app.chat.room;

import text.ColorParser;

/**
 * This subclass of {@link RoomPath} is a room ID with an ending suffix
 * for the version.
 *
 */
public final class VersionedRoomId extends RoomPath {

    /**
     * Create a simple versioned ID from the specified string,
     * which should be the room ID with an ending suffix.
     */
    public VersionedRoomId(String id) {
        super(id);
    }

    public static VersionedRoomId withDefaultSuffix(RoomPath roomPath) {
    	if (hasNumericSuffix(roomPath)) return new VersionedRoomId(roomPath.toString());
        // "room" becomes "room-1"; "room-3" is kept as is.
        return new VersionedRoomId(roomPath + "-" + 1);
    }

    /**
     * Private rooms are returned unchanged. "room-id-3" becomes "room-id". A non-positive,
     * non-numeric or absent suffix returns the path unchanged.
     */
    public static RoomPath stripSuffix(RoomPath roomPath) {
    	if (roomPath.isPrivateRoom()) {
    		return roomPath;
    	}
    	String[] split = roomPath.toString().split("-"); 
    	int versionNo = -1;
    	try {
	    	if (split.length >= 2) {
	    		versionNo = ColorParser.parseInt(split[split.length-1]);
	    	}
	    	if (versionNo > 0) {
	    		StringBuilder sb = new StringBuilder();
	    		for (int i=0; i<split.length-1; i++) {
	    			if (i > 0) {
	    				sb.append('-');
	    			}
	    			sb.append(split[i]);
	    		}
	    		return new RoomPath(sb.toString());
	    	}
    	} catch (ColorParser.ColorParseException e) {
    		return roomPath;
    	}
        return roomPath;
    }

    public static boolean hasNumericSuffix(RoomPath roomPath) {
    	if (roomPath.isPrivateRoom()) {
    		return false;
    	}
    	// "room-0", "room" and "room-abc" all give false; only a positive integer after the last
    	// dash counts.
    	String[] split = roomPath.toString().split("-"); 
    	int versionNo = -1;
    	try {
	    	if (split.length >= 2) {
	    		versionNo = Integer.parseInt(split[split.length-1]);
				if (versionNo > 0) {
					return true;
				}
	    	}
    	} catch (NumberFormatException e) {
    		return false;
    	}
        return false;
    }

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other instanceof VersionedRoomId == false) {
			return false;
		}
		VersionedRoomId versionedRoomId = (VersionedRoomId) other;
		return path.equals(versionedRoomId.path);
	}

}
