package managers;

/**
 * Holds whether the app runs restricted: set on every login state change by ConnectionManager,
 * restricted while no account is logged in.
 */
public final class RestrictionManager {
    private static final RestrictionManager INSTANCE = new RestrictionManager();

    private volatile boolean restricted = true;

    private RestrictionManager() {
    }

    public static RestrictionManager getInstance() {
        return INSTANCE;
    }

    public void setRestricted(boolean restricted) {
        this.restricted = restricted;
    }
}
