package text;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import androidx.core.util.Pair;

/**
 * Parses the values the server sends: numbers, and the colour codes of chat text. A colour code
 * is a back-tick followed by one digit ("`3"); a code at the start of a text colours all of it,
 * and the chat text colour setting stores the digit. Code 0 is the default text colour.
 */
public final class ColorParser {

    /**
     * Thrown when a number or colour code does not parse.
     */
    public static final class ColorParseException extends Exception {
        public ColorParseException(String message) {
            super(message);
        }

        public ColorParseException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Thrown when a span (such as a mention) cannot be built over a text.
     */
    public static final class SpanFailure extends RuntimeException {
        public SpanFailure(String message) {
            super(message);
        }
    }

    public static final char CODE_MARK = '`';

    // The colour of each code; light colours (yellow, cyan) have a darker stand-in in
    // DARK_COLOURS for light backgrounds.
    private static final int[] COLOURS = {
            0xFF000000, 0xFF1E88E5, 0xFFE53935, 0xFF43A047, 0xFF8E24AA,
            0xFFFB8C00, 0xFFD81B60, 0xFF26C6DA, 0xFF6D4C41, 0xFFFFEE58
    };

    private static final int[] DARK_COLOURS = {
            0xFF000000, 0xFF1E88E5, 0xFFE53935, 0xFF43A047, 0xFF8E24AA,
            0xFFFB8C00, 0xFFD81B60, 0xFF00838F, 0xFF6D4C41, 0xFFF9A825
    };

    private ColorParser() {
    }

    public static int parseInt(String value) throws ColorParseException {
        if (value == null) {
            throw new ColorParseException("null is not a number");
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new ColorParseException("Not an int: " + value, e);
        }
    }

    public static long parseLong(String value) throws ColorParseException {
        if (value == null) {
            throw new ColorParseException("null is not a number");
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            throw new ColorParseException("Not a long: " + value, e);
        }
    }

    public static float parseFloat(String value) throws ColorParseException {
        if (value == null) {
            throw new ColorParseException("null is not a number");
        }
        try {
            return Float.parseFloat(value.trim());
        } catch (NumberFormatException e) {
            throw new ColorParseException("Not a float: " + value, e);
        }
    }

    /**
     * The trimmed text, or null when nothing is left.
     */
    public static String trimToNull(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    private static boolean isCode(char c) {
        return c >= '0' && c < '0' + COLOURS.length;
    }

    /**
     * The code of a one-character colour code ("3" gives 3).
     */
    public static int parseColorCode(String code) throws ColorParseException {
        if (code == null || code.length() != 1 || !isCode(code.charAt(0))) {
            throw new ColorParseException("Not a colour code: " + code);
        }
        return code.charAt(0) - '0';
    }

    /**
     * A stored colour setting ("3") as its code.
     */
    public static int parseColour(String value) throws ColorParseException {
        int code = parseInt(value);
        if (code < 0 || code >= COLOURS.length) {
            throw new ColorParseException("No such colour: " + value);
        }
        return code;
    }

    /**
     * The colour of a code; where light colours are not allowed (text on a light background),
     * a light colour gives its darker stand-in. An unknown code gives the default colour.
     */
    public static int resolveColor(int code, boolean allowLightColors) {
        if (code < 0 || code >= COLOURS.length) {
            code = 0;
        }
        return allowLightColors ? COLOURS[code] : DARK_COLOURS[code];
    }

    public static int getColour(int code) {
        return resolveColor(code, true);
    }

    /**
     * Splits a leading colour code off a chat text: ("`3hi") gives (3, "hi"). A text without a
     * valid leading code gives code 0 and the text unchanged.
     */
    public static Pair<Integer, String> splitColourCode(String text) {
        if (text != null && text.length() > 1 && text.charAt(0) == CODE_MARK
                && isCode(text.charAt(1))) {
            return Pair.create(text.charAt(1) - '0', text.substring(2));
        }
        return Pair.create(0, text);
    }

    /**
     * Colour-parses a text for display: a leading colour code stays (formatting applies it to
     * the whole text), any code further on is removed. A blank text gives null.
     */
    public static String parse(String text) {
        CharSequence parsed = parse((CharSequence) text);
        return parsed == null ? null : parsed.toString();
    }

    public static CharSequence parse(CharSequence text) {
        if (text == null || text.toString().trim().isEmpty()) {
            return null;
        }
        SpannableStringBuilder builder = null;
        for (int i = text.length() - 2; i >= 1; i--) {
            if (text.charAt(i) == CODE_MARK && isCode(text.charAt(i + 1))) {
                if (builder == null) {
                    builder = new SpannableStringBuilder(text);
                }
                builder.delete(i, i + 2);
            }
        }
        if (builder == null) {
            return text;
        }
        return text instanceof String ? builder.toString() : builder;
    }

    /**
     * As {@link #parse(String)}, but a blank text gives an empty one.
     */
    public static CharSequence parseString(String text) {
        CharSequence parsed = parse(text);
        return parsed == null ? "" : parsed;
    }

    /**
     * Applies every colour code of a text: each code colours the text up to the next code (code
     * 0 ends the colour), and the codes themselves are removed.
     */
    public static CharSequence parseColors(String text) {
        if (text == null) {
            return null;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder();
        int code = 0;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == CODE_MARK && i + 1 < text.length() && isCode(text.charAt(i + 1))) {
                colour(builder, start, code);
                code = text.charAt(i + 1) - '0';
                start = builder.length();
                i++;
            } else {
                builder.append(c);
            }
        }
        colour(builder, start, code);
        return builder;
    }

    private static void colour(SpannableStringBuilder builder, int start, int code) {
        if (code != 0 && builder.length() > start) {
            builder.setSpan(new ForegroundColorSpan(getColour(code)), start, builder.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
