/*
 * Pairs a string key with a mutable payload and a TextKey. Equality and hashing use the key alone,
 * so a slot whose payload changes keeps its place in a hash-based collection.
 */
package app.db;

/** A keyed entry holding a replaceable payload; equality is based on the key only. */
public class MessageSlot {
    private final String key;
    private Object payload;
    private final TextKey identity;

    public MessageSlot(final String key, final Object payload, final TextKey identity) {
        this.key = key;
        this.payload = payload;
        this.identity = identity;
    }

    /**
     * Convenience form that wraps the identity string in a new TextKey.
     */
    public MessageSlot(final String key, final Object payload, final String identity) {
        this(key, payload, new TextKey(identity));
    }

    public Object getPayload() {
        return payload;
    }

    public String getKey() {
        return key;
    }

    public void setPayload(final Object payload) {
        this.payload = payload;
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof MessageSlot)) {
            return false;
        }
        // Payload and identity are ignored here. Both keys must be non-null or this throws.
        return ((MessageSlot) obj).getKey().equals(this.key);
    }

    @Override
    public int hashCode() {
        return this.key.hashCode();
    }
}
