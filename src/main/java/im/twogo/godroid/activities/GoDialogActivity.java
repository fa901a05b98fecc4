package im.twogo.godroid.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.db.ThemeUtils;
import app.db.ViewUtils;
import app.resources.LayoutIds;
import app.resources.ViewIds;

import views.ConnectionWindow;

/**
 * Base of the dialog-styled screens: a title (from the intent, see setGoDialogIntentExtras) above a
 * content area into which the subclass puts its layout with setScreenContent.
 */
public abstract class GoDialogActivity extends GoActivity {
    public static final Companion Companion = new Companion();

    private static final String EXTRA_DIALOG_TITLE = "dialog_title";

    private TextView titleTextView;
    private View titleDivider;
    private ViewGroup contentContainer;

    /**
     * Puts the title the dialog shows on the intent that starts it.
     */
    public static void setGoDialogIntentExtras(Intent intent, String title) {
        intent.putExtra(EXTRA_DIALOG_TITLE, title);
    }

    public static final class Companion {
        private Companion() {
        }

        public final void setGoDialogIntentExtras(Intent intent, String title) {
            GoDialogActivity.setGoDialogIntentExtras(intent, title);
        }
    }

    @Override
    public boolean isDialogActivity() {
        return true;
    }

    @Override
    public EdgeToEdgeInsets needsAdjustedInsetsForEdgeToEdge() {
        return EdgeToEdgeInsets.NONE;
    }

    @Override
    public ConnectionWindow createConnectionWindow() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The dialog theme has to be set before super.onCreate to take effect.
        ThemeUtils.applyCustomDialogTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.go_dialog_activity_view);
        titleTextView = findViewById(ViewIds.dialog_window_title);
        titleDivider = findViewById(ViewIds.dialog_title_divider);
        contentContainer = findViewById(ViewIds.dialog_content_container);
        setTitle(getIntent().getStringExtra(EXTRA_DIALOG_TITLE));
    }

    /**
     * Inflates the layout into the content area and returns its root.
     */
    public View setScreenContent(int layoutId) {
        contentContainer.removeAllViews();
        View view = LayoutInflater.from(this).inflate(layoutId, contentContainer, false);
        contentContainer.addView(view);
        return view;
    }

    public TextView getTitleTextView() {
        return titleTextView;
    }

    /**
     * Shows the title above the content; an empty title hides the title bar.
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (titleTextView == null) {
            return;
        }
        int visibility = ViewUtils.hasLength(title) ? View.VISIBLE : View.GONE;
        titleTextView.setText(title);
        titleTextView.setVisibility(visibility);
        titleDivider.setVisibility(visibility);
    }
}
