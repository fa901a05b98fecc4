/*
 * Runs the screen that edits the user's status text, with an emoticon keyboard attached to the
 * text field. The save button and the keyboard's Done action both go through attemptSaveStatus. It
 * sends null for a blank field, or the trimmed, token-resolved text if that fits the length limit,
 * and then closes the screen. The save button is enabled only while logged in, and this is
 * re-checked on resume and on each application state change. The draft survives pause and resume
 * because it is written into this activity's own intent under CURRENT_STATUS_KEY, which onResume
 * reads back into the field.
 */
package im.twogo.godroid.activities;

import app.contacts.EmoticonModel;

import app.resources.LayoutIds;
import app.resources.ViewIds;
import app.resources.StringResources;

import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import app.auth.ConnectionManager;

import java.util.Objects;

import app.db.CompatUtils;
import app.db.AlertAction;
import app.db.ThemeUtils;
import app.db.ViewUtils;

import app.command.ServerRequests;

import views.EmoticonKeyboardEditText;
import views.EmoticonKeyboardView;

/**
 * Activity used to update a user's status text
 */
public class EditStatusActivity extends GoActivity {
    /**
     * Intent extra that onResume reads to fill the field and onPause overwrites with the current
     * draft, or with null when the field is blank.
     */
    public static final String CURRENT_STATUS_KEY = "statusText";
    /**
     * The limit is checked against the text after trimming and ViewUtils.resolveTokens, not
     * against the raw field. For example, 101 resolved characters shows the error and keeps the
     * screen open.
     */
    private static final int STATUS_MAX_CHARS = 100;

    public static final String LOG_TAG = "EditStatusActivity";

    private Button saveButton;
    private EmoticonKeyboardEditText statusEditText;
    protected EmoticonKeyboardView emoKeyboardView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate and setContentView so the inflated views use this theme.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.edit_status_view);
        applyTopMarginToProtectActionBar(ViewIds.edit_status_content_id);

        ActionBar actionBar = getSupportActionBar();
        // Throws NullPointerException if the current theme supplies no support action bar.
        Objects.requireNonNull(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        emoKeyboardView = findViewById(ViewIds.emo_keyboard_view);

        statusEditText = findViewById(ViewIds.status_text);
        saveButton = findViewById(ViewIds.save_status_button);

        Display display = CompatUtils.getDisplay(this);
        Objects.requireNonNull(display);
        // At 90 or 270 degrees (landscape) the emoticon keyboard keeps the top layout visible; at
        // any other rotation it keeps the save button visible.
        final int rotation = display.getRotation();
        if (rotation == Surface.ROTATION_270 || rotation == Surface.ROTATION_90) {
            final RelativeLayout topParent = findViewById(ViewIds.edit_status_view_top);
            emoKeyboardView.keepViewVisibleAtTop(topParent);
        } else {
            emoKeyboardView.keepViewVisibleAtTop(saveButton);
        }

        saveButton.setOnClickListener(v -> attemptSaveStatus());
        statusEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        statusEditText.setImeActionLabel(
                getResources().getString(StringResources.general_save),
                EditorInfo.IME_ACTION_DONE);
        // Returns true only for Done, which saves; any other editor action returns false so
        // default handling still applies.
        statusEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    attemptSaveStatus();
                    return true;
                }
                return false;
            }
        });

        // Links the emoticon keyboard to the status field so its input goes there.
        emoKeyboardView.registerInputEditText(statusEditText);
    }

    public void attemptSaveStatus() {
        CharSequence statusTextCharSeq = statusEditText.getText();

        // A blank field sends null and then finishes the activity.
        if (ViewUtils.isBlank(statusTextCharSeq)) {
            ServerRequests.sendStatusUpdate(null);
            finish();
            return;
        }

        // Trimming happens before the length check, so leading and trailing whitespace never
        // counts toward the limit.
        final String cachedStatus =
                ViewUtils.resolveTokens(
                        EmoticonModel.getInstance(),
                        statusTextCharSeq.toString().trim());
        if (cachedStatus.length() > STATUS_MAX_CHARS) {
            String errTitle = getString(StringResources.status_error_title);
            String errMessage = getString(StringResources.status_error_message, STATUS_MAX_CHARS);
            // Only a dialog is shown; nothing is sent and the activity stays open so the user can
            // shorten the text.
            new AlertAction(errTitle, errMessage).perform(this);
        } else {
            ServerRequests.sendStatusUpdate(cachedStatus);
            finish();
        }
    }

    @Override
    public EdgeToEdgeInsets needsAdjustedInsetsForEdgeToEdge() { return EdgeToEdgeInsets.ONLY_NAVIGATION_BAR; }

    @Override
    public void onBackPressed() {
        // A back press first closes the emoticon keyboard when it is showing without the soft
        // keyboard; only a later press leaves the screen.
        if (emoKeyboardView.isEmoKeyboardShowing() && !emoKeyboardView.isKeyboardUp()) {
            emoKeyboardView.dismissEmoKeyboard();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onApplicationStateChange(ConnectionManager.ConnectionState connectionState,
                                         final ConnectionManager.LoginState loginState) {
        super.onApplicationStateChange(connectionState, loginState);
        // Posted to the UI thread because handleApplicationState changes the save button's enabled
        // state.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleApplicationState(loginState);
            }
        });
    }

    private void handleApplicationState(ConnectionManager.LoginState loginState) {
        // Any login state not listed here leaves the button as it was.
        switch (loginState) {
            case LOGGED_IN:
                saveButton.setEnabled(true);
                break;

            case LOGGED_OUT:
            case LOGGING_IN:
            case SIGNUP:
            case PRE_LOGIN:
            case AUTO_LOGIN:
                saveButton.setEnabled(false);
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        CharSequence statusTextCharSeq = statusEditText.getText();
        if (ViewUtils.isBlank(statusTextCharSeq)) {
            // Clearing the extra stops onResume from restoring an older status after the user
            // emptied the field.
            getIntent().putExtra(CURRENT_STATUS_KEY, (String)null);
        } else {
            final String cachedStatus =
                    ViewUtils.resolveTokens(
                            EmoticonModel.getInstance(),
                            statusTextCharSeq.toString().trim());
            getIntent().putExtra(CURRENT_STATUS_KEY, cachedStatus);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-syncs the save button, since the login state may have changed while the screen was
        // paused.
        handleApplicationState(ConnectionManager.getInstance().getLoginState());

        final String currentStatusText = getIntent().getStringExtra(CURRENT_STATUS_KEY);
        if (ViewUtils.hasText(currentStatusText)) {
            statusEditText.setText(ViewUtils.applyInlineEmoticons(currentStatusText));
            // Puts the cursor at the end of the restored text.
            statusEditText.setSelection(Objects.requireNonNull(statusEditText.getText()).length());
        }
        emoKeyboardView.setEnabled(true);
        statusEditText.setEnabled(true);
    }
}
