package config;

/**
 * Whether the app's debug aids are switched on for this run.
 */
public final class DebugFlags {

    private static volatile boolean enabled;

    private DebugFlags() {
    }

    public static void setEnabled(boolean enabled) {
        DebugFlags.enabled = enabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
