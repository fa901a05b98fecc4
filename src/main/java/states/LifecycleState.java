package states;

/**
 * The last lifecycle event of a screen (activity or fragment), from INITIALIZED (not created yet)
 * to DESTROYED.
 */
public enum LifecycleState {
    INITIALIZED,
    CREATED,
    STARTED,
    RESUMED,
    PAUSED,
    STOPPED,
    DESTROYED;

    /**
     * Created and not yet destroyed.
     */
    public boolean isCreated() {
        return this != INITIALIZED && this != DESTROYED;
    }

    /**
     * Started and not yet stopped; a paused screen is still started.
     */
    public boolean isStarted() {
        return this == STARTED || this == RESUMED || this == PAUSED;
    }

    public boolean isResumed() {
        return this == RESUMED;
    }

    public boolean isDestroyed() {
        return this == DESTROYED;
    }
}
