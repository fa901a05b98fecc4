package app.db;

/** Wraps a string so that it can be used as a key. */
public class TextKey {
    private final String text;

    public TextKey(final String text) {
        this.text = text;
    }

    public String getText() {
        return this.text;
    }

    /**
     * Equality and hash both come from text alone, so equal keys always land in the same hash
     * bucket.
     */
    @Override
    public boolean equals(final Object k) {
        if (!(k instanceof TextKey)) {
            return false;
        }
        final TextKey key = (TextKey) k;
        return this.text.equals(key.getText());
    }

    @Override
    public int hashCode() {
        return this.text.hashCode();
    }
}
