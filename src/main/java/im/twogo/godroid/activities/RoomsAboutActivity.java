/*
 * Shows a rooms information message that RoomManager supplies through the AboutRoomsListener
 * callbacks. The activity registers itself as the listener in onPostResume and removes itself in
 * onPause. A loading callback shows the spinner and hides the text. A received callback replaces
 * the spinner with the formatted message.
 */
package im.twogo.godroid.activities;

import app.resources.ViewIds;
import app.resources.LayoutIds;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.chat.room.RoomManager;

import app.db.ThemeUtils;
import app.db.ViewUtils;

import text.ColorParser;

public class RoomsAboutActivity
    extends GoActivity
    implements RoomManager.AboutRoomsListener
{
    private TextView messageView;
    private ProgressBar loadingView;

    public RoomsAboutActivity() {
    }

    public static void startActivity(Activity activity) {
        Intent i = new Intent(activity, RoomsAboutActivity.class);
        activity.startActivity(i);
    }

    @Override
    public EdgeToEdgeInsets needsAdjustedInsetsForEdgeToEdge() {
        return EdgeToEdgeInsets.ONLY_NAVIGATION_BAR;
    }

    @Override
    public void onAboutRoomsMessageLoading() {
        // Wrapped in runOnUiThread so the views are touched only on the UI thread; the update is
        // skipped when the activity is no longer resumed.
        runOnUiThread(() -> {
            if (!isActivityResumed()) {
                return;
            }
            loadingView.setVisibility(View.VISIBLE);
            messageView.setVisibility(View.GONE);
        });
    }

    @Override
    public void onAboutRoomsMessageReceived(final String message) {
        runOnUiThread(() -> {
            if (!isActivityResumed()) {
                return;
            }
            // The raw message is first run through ColorParser and then through
            // ViewUtils.formatText, so any colour markup is applied before display.
            messageView.setText(ViewUtils.formatText(ColorParser.parse(message)));
            loadingView.setVisibility(View.GONE);
            messageView.setVisibility(View.VISIBLE);
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so that the layout
        // inflates with it.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_about_rooms);
        applyTopMarginToProtectActionBar(ViewIds.rooms_about_content_id);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        messageView = findViewById(ViewIds.text);
        loadingView = findViewById(ViewIds.loading_spinner);

    }

    @Override
    public void onPause() {
        super.onPause();
        final RoomManager app = RoomManager.getInstance();
        app.removeAboutRoomsListener(this);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        final RoomManager app = RoomManager.getInstance();
        // Registering here pairs with the removal in onPause, so the callbacks are connected only
        // while the activity is in the foreground.
        app.setAboutRoomsListener(this);
    }

}
