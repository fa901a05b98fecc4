package app.events;

/**
 * Tells registered views when emoticon images have been loaded, so they can redraw.
 */
public interface EmoticonUpdateBroadcaster {

    void register(EmoticonUpdatable updatable);

    void unregister(EmoticonUpdatable updatable);
}
