package ui;

/**
 * Whether the app shows its loading state; ConnectionManager turns it off once a login is set up.
 */
public final class LoadingController {
    private static final LoadingController INSTANCE = new LoadingController();

    private volatile boolean loadingEnabled = true;

    private LoadingController() {
    }

    public static LoadingController getInstance() {
        return INSTANCE;
    }

    public void setLoadingEnabled(boolean loadingEnabled) {
        this.loadingEnabled = loadingEnabled;
    }
}
