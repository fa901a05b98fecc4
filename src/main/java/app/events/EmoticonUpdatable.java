package app.events;

/**
 * Something that shows emoticons (a text view with inline emoticons) and redraws them once their
 * images have loaded.
 */
public interface EmoticonUpdatable {
    void reformatEmoticons();
}
