package app.events;

/**
 * A view that draws emoticons and must redraw them when new emoticon images arrive.
 */
public interface EmoticonUpdatable {

    /** Formats the emoticons of the current content again with the images now available. */
    void reformatEmoticons();
}
