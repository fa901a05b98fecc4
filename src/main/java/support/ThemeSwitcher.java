package support;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * Switches the whole app between its light and dark themes.
 */
public final class ThemeSwitcher {

    private ThemeSwitcher() {
    }

    public static void enableLight() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    public static void enableDark() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
    }
}
