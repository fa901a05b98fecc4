package friends.invitations.pager;

import java.util.List;

import app.invitations.FriendProfile;

/**
 * One loaded page of friend requests: the profiles that loaded (requests whose profile failed are
 * left out) and whether another page follows.
 */
public final class ProfilePage {
    private final int number;
    private final List<FriendProfile> items;
    private final boolean morePagesAvailable;

    public ProfilePage(int number, List<FriendProfile> items, boolean morePagesAvailable) {
        this.number = number;
        this.items = items;
        this.morePagesAvailable = morePagesAvailable;
    }

    public int getNumber() {
        return number;
    }

    public List<FriendProfile> getItems() {
        return items;
    }

    public boolean hasMore() {
        return morePagesAvailable;
    }
}
