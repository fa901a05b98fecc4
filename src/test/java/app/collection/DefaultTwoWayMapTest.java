package app.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The room path / joined room id cache stays one-to-one in both directions. */
public class DefaultTwoWayMapTest {
    @Test
    public void repairingAKeyOrValueDropsTheOldPairInBothDirections() {
        TwoWayMap<String, String> map = new DefaultTwoWayMap<>();
        map.put("room", "room-1");
        map.put("room", "room-2");
        assertNull(map.keyFor("room-1"));
        assertEquals("room", map.keyFor("room-2"));
        map.put("other", "room-2");
        assertNull(map.valueFor("room"));
        map.removeByKey("other");
        assertNull(map.keyFor("room-2"));
    }
}
