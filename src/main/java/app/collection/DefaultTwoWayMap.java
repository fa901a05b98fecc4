package app.collection;

import java.util.HashMap;
import java.util.Map;

/**
 * A {@link TwoWayMap} kept as two hash maps, one per direction. Not synchronized; callers lock.
 */
public class DefaultTwoWayMap<K, V> implements TwoWayMap<K, V> {
    private final Map<K, V> values = new HashMap<>();
    private final Map<V, K> keys = new HashMap<>();

    @Override
    public void put(K key, V value) {
        V oldValue = values.remove(key);
        if (oldValue != null) {
            keys.remove(oldValue);
        }
        K oldKey = keys.remove(value);
        if (oldKey != null) {
            values.remove(oldKey);
        }
        values.put(key, value);
        keys.put(value, key);
    }

    @Override
    public V valueFor(K key) {
        return values.get(key);
    }

    @Override
    public K keyFor(V value) {
        return keys.get(value);
    }

    @Override
    public void removeByKey(K key) {
        V value = values.remove(key);
        if (value != null) {
            keys.remove(value);
        }
    }

    @Override
    public void clear() {
        values.clear();
        keys.clear();
    }
}
