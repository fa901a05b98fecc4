package app.content;

/**
 * Receives {@link ContentChangeEvent}s from the managers it is registered with.
 */
public interface ContentChangeListener {

    void onContentChanged(ContentChangeEvent<?> event);
}
