package app.chat.colour;

import app.chat.room.DisplayNick;

import java.util.HashMap;
import java.util.Map;

/**
 * The colours of each room member's messages, by display nick. A member's colours follow the
 * colour code of their latest message; clear forgets them all.
 */
public final class NickColours {
    public static final NickColours INSTANCE = new NickColours();

    // By colour code, the hues of ColorParser's text colours. A message's text is black: its
    // bubble is light, and the mentions on it (black text too) a deeper shade of the same hue.
    private static final int[] BUBBLE_COLOURS = {
            0xFFE0E0E0, 0xFFBBDEFB, 0xFFFFCDD2, 0xFFC8E6C9, 0xFFE1BEE7,
            0xFFFFE0B2, 0xFFF8BBD0, 0xFFB2EBF2, 0xFFD7CCC8, 0xFFFFF9C4
    };

    private static final int[] LINK_COLOURS = {
            0xFF9E9E9E, 0xFF64B5F6, 0xFFE57373, 0xFF81C784, 0xFFBA68C8,
            0xFFFFB74D, 0xFFF06292, 0xFF4DD0E1, 0xFFA1887F, 0xFFFFD54F
    };

    private final Map<DisplayNick, NickColour> colours = new HashMap<>();

    private NickColours() {
    }

    /** The colours of nick for colour code colourIndex; unknown codes give the default colour. */
    public synchronized NickColour getColours(DisplayNick nick, int colourIndex) {
        NickColour current = nick != null ? colours.get(nick) : null;
        if (current != null && current.colourIndex == colourIndex) {
            return current;
        }
        int code = colourIndex >= 0 && colourIndex < BUBBLE_COLOURS.length ? colourIndex : 0;
        NickColour created = new NickColour(colourIndex, BUBBLE_COLOURS[code], LINK_COLOURS[code]);
        if (nick != null) {
            colours.put(nick, created);
        }
        return created;
    }

    public synchronized void clear() {
        colours.clear();
    }
}
