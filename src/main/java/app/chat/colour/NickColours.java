package app.chat.colour;

import app.chat.room.DisplayNick;

import java.util.HashMap;
import java.util.Map;

import text.ColorParser;

/**
 * The colours of each room member's messages, by display nick. A member's colours follow the
 * colour code of their latest message; clear forgets them all.
 */
public final class NickColours {
    public static final NickColours INSTANCE = new NickColours();

    private final Map<DisplayNick, NickColour> colours = new HashMap<>();

    private NickColours() {
    }

    /** The colours of nick for colour code colourIndex; unknown codes give the default colour. */
    public synchronized NickColour getColours(DisplayNick nick, int colourIndex) {
        NickColour current = nick != null ? colours.get(nick) : null;
        if (current != null && current.colourIndex == colourIndex) {
            return current;
        }
        NickColour created = new NickColour(colourIndex, ColorParser.resolveColor(colourIndex, true), ColorParser.resolveColor(colourIndex, false));
        if (nick != null) {
            colours.put(nick, created);
        }
        return created;
    }

    public synchronized void clear() {
        colours.clear();
    }
}
