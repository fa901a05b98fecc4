package app.chat.room;

import avatars.RoomUpdateEntry;

import java.util.Collections;

import java.util.List;

public class RoomListing
{
    private String memberCount;
    private String members;
    private RoomUpdateEntry avatarUpdate;
    private final RoomPath message;
    private boolean connection;
    private int roomId;
    private final BrowserPath tags;
    private final String index;
    private List<String> photos;
    private final int capacity;
    private final String state;
    private final List<String> key;
    
    /**
     * roomId starts at -1 and connection at false until setRecommended sets both.
     */
    public RoomListing(final RoomPath message, final BrowserPath tags, final String index, final String state, final List<String> list, final int capacity) {
        this.connection = false;
        this.index = index;
        this.tags = tags;
        this.message = message;
        this.state = state;
        this.capacity = capacity;
        this.roomId = -1;
        // A null or empty list is stored as null, so getKey never returns an empty list. Otherwise
        // key is a read-only view over the caller's list.
        if (list != null && list.size() != 0) {
            this.key = Collections.unmodifiableList(list);
        }
        else {
            this.key = null;
        }
    }
    
    public String getMembers() {
        return this.members;
    }
    
    public List<String> getPhotos() {
        return this.photos;
    }
    
    public int getRoomId() {
        return this.roomId;
    }
    
    public RoomUpdateEntry getAvatarUpdate() {
        return this.avatarUpdate;
    }
    
    public String getIndex() {
        return this.index;
    }
    
    public int getCapacity() {
        return this.capacity;
    }
    
    public RoomPath getMessage() {
        return this.message;
    }
    
    public String getState() {
        return this.state;
    }
    
    public String getMemberCount() {
        return this.memberCount;
    }
    
    public List<String> getKey() {
        return this.key;
    }
    
    public BrowserPath getTags() {
        return this.tags;
    }
    
    public boolean isConnected() {
        return this.connection;
    }
    
    /**
     * The members line shown under the room, read by getMembers.
     */
    public void setMembers(final String members) {
        this.members = members;
    }
    
    /**
     * The member photos shown with the room, read by getPhotos.
     */
    public void setPhotos(final List<String> photos) {
        this.photos = photos;
    }
    
    public void setRecommended(final boolean connection, final int roomId) {
        this.roomId = roomId;
        this.connection = connection;
    }
    
    /**
     * The last avatar update loaded for the room, read by getAvatarUpdate.
     */
    public void setAvatarUpdate(final RoomUpdateEntry avatarUpdate) {
        this.avatarUpdate = avatarUpdate;
    }
    
    /**
     * Sets memberCount, read by getMemberCount.
     */
    public void setMemberCount(final String memberCount) {
        this.memberCount = memberCount;
    }
    
    /**
     * Same key rule as the other constructor.
     */
    public RoomListing(final RoomPath message, final BrowserPath tags, final String index, final String state, final List<String> list, final boolean connection, final int capacity, final int roomId) {
        this.connection = connection;
        this.index = index;
        this.tags = tags;
        this.message = message;
        this.state = state;
        this.capacity = capacity;
        this.roomId = roomId;
        if (list != null && list.size() != 0) {
            this.key = Collections.unmodifiableList(list);
        }
        else {
            this.key = null;
        }
    }

    /**
     * The listing's stored fields under the names the RoomListing table gives them: the room, its
     * place in the virtual room tree, its image, its search tags, whether it is recommended and its
     * ordering keys in the listing and among the recommended rooms.
     */
    public RoomPath getRoomPath() {
        return this.message;
    }

    public BrowserPath getVirtualRoomPath() {
        return this.tags;
    }

    public String getImageId() {
        return this.state;
    }

    public List<String> getSearchTags() {
        return this.key;
    }

    public boolean isRecommendedRoom() {
        return this.connection;
    }

    public int getOrderingKey() {
        return this.capacity;
    }

    public int getRecommendedOrderingKey() {
        return this.roomId;
    }
}
