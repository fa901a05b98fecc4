package app.chat.colour;

/**
 * The colours of a room member's messages: the colour code the member chose (a leading "`n" in the
 * text), the bubble colour of that code and the deeper colour of the mentions shown on the bubble.
 */
public final class NickColour {
    public final int colourIndex;
    public final int bubbleColor;
    public final int linkColor;

    public NickColour(int colourIndex, int bubbleColor, int linkColor) {
        this.colourIndex = colourIndex;
        this.bubbleColor = bubbleColor;
        this.linkColor = linkColor;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NickColour)) {
            return false;
        }
        NickColour that = (NickColour) o;
        return colourIndex == that.colourIndex && bubbleColor == that.bubbleColor && linkColor == that.linkColor;
    }

    @Override
    public int hashCode() {
        return (colourIndex * 31 + bubbleColor) * 31 + linkColor;
    }
}
