package avatars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class RoomUpdateEntryTest {

    @Test
    public void aCrmgeEntryGivesTheRoomsCountMembersAndPhotos() {
        RoomUpdateEntry entry = RoomUpdateEntry.parse(new String[]{"Lobby", "12", "ann, bob", "id1\u0002id2"}, 0L);
        assertEquals("Lobby", entry.getRoomPath().toString());
        assertEquals("12", entry.getMemberCount());
        assertEquals("ann, bob", entry.getMembers());
        assertEquals(Arrays.asList("id1", "id2"), entry.getPhotos());

        assertEquals(Collections.emptyList(), RoomUpdateEntry.parse(new String[]{"Lobby", "0", ""}, 0L).getPhotos());
        assertEquals(Collections.emptyList(), RoomUpdateEntry.parse(new String[]{"Lobby", "0", "", ""}, 0L).getPhotos());
    }

    @Test
    public void anEntryIsLoadedAgainOnceItsLifetimeHasPassed() {
        long now = System.currentTimeMillis();
        assertFalse(RoomUpdateEntry.parse(new String[]{"a", "1", "x"}, now).isExpired());
        assertTrue(RoomUpdateEntry.parse(new String[]{"a", "1", "x"}, now - RoomUpdateEntry.LIFETIME_MS).isExpired());
    }
}
