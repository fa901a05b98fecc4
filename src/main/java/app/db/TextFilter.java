package app.db;

/**
 * Cleans text typed by the user before it is sent: control characters, which the server's
 * command format uses as separators, are removed. Line breaks are kept or removed by choice.
 */
public final class TextFilter {

    private static final TextFilter WITH_LINE_BREAKS = new TextFilter(true);
    private static final TextFilter WITHOUT_LINE_BREAKS = new TextFilter(false);

    private final boolean keepLineBreaks;

    private TextFilter(final boolean keepLineBreaks) {
        this.keepLineBreaks = keepLineBreaks;
    }

    public static TextFilter getInstance(final boolean keepLineBreaks) {
        return keepLineBreaks ? WITH_LINE_BREAKS : WITHOUT_LINE_BREAKS;
    }

    /**
     * @param text the text to clean
     * @param trim whether to trim the cleaned text
     * @return the text without control characters, or null for null
     */
    public String filter(final String text, final boolean trim) {
        if (text == null) {
            return null;
        }
        final StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (c == '\n' ? keepLineBreaks : !Character.isISOControl(c)) {
                builder.append(c);
            }
        }
        final String filtered = builder.toString();
        return trim ? filtered.trim() : filtered;
    }
}
