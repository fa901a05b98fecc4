package ui;

import android.view.View;

/**
 * Shows and hides views.
 */
public final class ViewVisibility {

    private ViewVisibility() {
    }

    public static void show(View view) {
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the view and frees its space in the layout.
     */
    public static void hide(View view) {
        view.setVisibility(View.GONE);
    }

    /**
     * Hides the view but keeps its space in the layout.
     */
    public static void invisible(View view) {
        view.setVisibility(View.INVISIBLE);
    }
}
