package app.events;

/**
 * Tells the registered {@link EmoticonUpdatable}s when emoticon images have loaded.
 */
public interface EmoticonUpdateBroadcaster {
    void register(EmoticonUpdatable updatable);

    void unregister(EmoticonUpdatable updatable);
}
