package app.reaction;

import java.util.Objects;

/**
 * The answer to a CRREATS request: the text the server gives for the tip amount asked about.
 */
public final class ReactionsResult {
    private final String text;

    public ReactionsResult(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ReactionsResult && Objects.equals(text, ((ReactionsResult) o).text);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(text);
    }

    @Override
    public String toString() {
        return "ReactionsResult(text=" + text + ")";
    }
}
