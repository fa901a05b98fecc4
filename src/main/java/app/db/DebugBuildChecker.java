package app.db;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import im.twogo.godroid.GoApp;

/** Determines whether the app is a debuggable build or not */
public final class DebugBuildChecker {
    private static final DebugBuildChecker INSTANCE = new DebugBuildChecker();
    /** Returns the singleton instance of this class. */
    public static DebugBuildChecker getInstance() {
        return INSTANCE;
    }

    private DebugBuildChecker() {}

    /**
     * Checks the debuggable flag of the given context's application.
     *
     * @param context Context whose application info is checked
     * @return Whether the app is a debug build
     */
    public static boolean isAppDebuggable(final Context context) {
        // Tests only the FLAG_DEBUGGABLE bit of the application info, which is set by the
        // manifest's debuggable attribute. All other flag bits are ignored.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Used to tell if the app was built in debug/release mode
     *
     * @return Whether the app is a debug build
     */
    public boolean isDebuggable() {
        // Always checks GoApp's application rather than a caller-supplied context.
        return DebugBuildChecker.isAppDebuggable(GoApp.getAppInstance());
    }
}
