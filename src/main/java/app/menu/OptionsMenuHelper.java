package app.menu;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

import config.DebugFlags;

import debug.DebugMenuLauncher;

/**
 * The options menu items every screen shares: the debug menu entry, on screens that ask for it
 * while debug aids are on.
 */
public final class OptionsMenuHelper {

    private static final int DEBUG_ITEM_ID = Menu.FIRST + 0x7f;

    private OptionsMenuHelper() {
    }

    public static void createOptionsMenu(Activity activity, Menu menu, boolean withDebugItem) {
        if (withDebugItem && DebugFlags.isEnabled()) {
            menu.add(Menu.NONE, DEBUG_ITEM_ID, Menu.CATEGORY_SYSTEM, "Debug");
        }
    }

    /**
     * True when the item was one of the shared ones and has been handled.
     */
    public static boolean handleOptionsItemSelected(Activity activity, MenuItem item) {
        if (item.getItemId() == DEBUG_ITEM_ID) {
            DebugMenuLauncher.launch(activity, false);
            return true;
        }
        return false;
    }
}
