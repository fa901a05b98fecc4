package app.navigation;

import android.app.Activity;

import com.google.android.material.navigation.NavigationView;

/**
 * Hooks a navigation drawer's item selections to a screen: a selection reaches the listener only
 * while the screen is not finishing.
 */
public final class NavigationViewUtils {

    private NavigationViewUtils() {
    }

    public static void setItemSelectedListener(
            Activity activity,
            NavigationView navigationView,
            NavigationView.OnNavigationItemSelectedListener listener) {
        navigationView.setNavigationItemSelectedListener(
                item -> !activity.isFinishing() && listener.onNavigationItemSelected(item));
    }
}
