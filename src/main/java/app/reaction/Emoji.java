package app.reaction;

/**
 * The emoji a room message can be reacted with, each with the text that shows it.
 */
public enum Emoji {
    FACE_WITH_TEARS_OF_JOY("\uD83D\uDE02"),
    ASTONISHED("\uD83D\uDE32"),
    CRYING_FACE("\uD83D\uDE22"),
    RED_HEART("\u2764\uFE0F"),
    FIRE("\uD83D\uDD25"),
    THUMB_UP("\uD83D\uDC4D"),
    EYES("\uD83D\uDC40");

    private final String text;

    Emoji(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    /** The emoji as it is written in a reaction summary. */
    public String getCode() {
        return text;
    }
}
