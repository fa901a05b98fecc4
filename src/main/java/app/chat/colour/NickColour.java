package app.chat.colour;

/**
 * The colours a room member's nick gives their messages: the colour code they chose (the digit of
 * {@link text.ColorParser}), the colour of the bubble their messages are drawn on, and the
 * background of the mention chips drawn in their style (in their messages, in the mention list and
 * in the input of the local user).
 */
public final class NickColour {
    public final int colourCode;
    public final int bubbleColor;
    public final int linkColor;

    public NickColour(int colourCode, int bubbleColor, int linkColor) {
        this.colourCode = colourCode;
        this.bubbleColor = bubbleColor;
        this.linkColor = linkColor;
    }
}
