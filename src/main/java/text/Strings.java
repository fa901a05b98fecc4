package text;

import im.twogo.godroid.GoApp;

/**
 * The app's string resources, read outside a screen through the application.
 */
public final class Strings {

    private Strings() {
    }

    public static String getString(int id) {
        return GoApp.getInstance().getString(id);
    }

    /**
     * The string with its format arguments filled in.
     */
    public static String format(int id, Object... args) {
        return GoApp.getInstance().getString(id, args);
    }

    /**
     * The plural string for the quantity, with its format arguments filled in.
     */
    public static String getQuantityString(int id, int quantity, Object... args) {
        return GoApp.getInstance().getResources().getQuantityString(id, quantity, args);
    }
}
