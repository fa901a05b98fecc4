package app.collection;

/**
 * A one-to-one map that looks up in both directions: the value of a key and the key of a value.
 */
public interface TwoWayMap<K, V> {
    /** Maps key to value, dropping any earlier pairing of either. */
    void put(K key, V value);

    V valueFor(K key);

    K keyFor(V value);

    /** Drops key and its value. */
    void removeByKey(K key);

    void clear();
}
