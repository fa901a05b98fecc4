/*
 * Shows a dialog that asks for one piece of text and hands it back to the calling activity as an
 * activity result. A caller fills an Intent with setBasicInputDialogIntentExtras, or calls
 * startBasicInputDialogActivity, and onCreate reads those extras to set up the message, button
 * labels, length limit, input type and starting text. The positive button returns RESULT_OK with
 * the entered text and any caller bundle merged in. The negative button and back both return
 * RESULT_CANCELED. Text the user has typed is carried across activity recreation through
 * onSaveInstanceState and the saved-state read in onCreate.
 */
package im.twogo.godroid.activities;

import app.contacts.EmoticonModel;

import app.resources.LayoutIds;
import app.resources.ViewIds;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import java.util.Objects;

import app.db.ViewUtils;

import views.EmoticonUpdatingTextView;

public class BasicInputDialogActivity extends GoDialogActivity {

    /**
     * Sentinel -1 values mean the EditText keeps its layout defaults; onCreate also falls back to
     * them through getIntExtra when the extra is absent.
     */
    public static final int NO_PREFERRED_INPUT_TYPE = -1;
    public static final int NO_PREFERRED_MAX_CHARS = -1;

    public static final String RESULT_ENTERED_TEXT = "result_entered_text";

    protected static final String DIALOG_MESSAGE = "dialog_message";
    /**
     * Caller-supplied bundle whose entries are copied into the result Intent only on the OK path.
     */
    protected static final String DIALOG_BUNDLE_EXTRA = "dialog_bundle_extra";
    protected static final String DIALOG_DEFAULT_ENTERED_TEXT = "dialog_default_entered_text";
    protected static final String DIALOG_POSITIVE_BUTTON_TEXT = "dialog_positive_button_text";
    protected static final String DIALOG_NEGATIVE_BUTTON_TEXT = "dialog_negative_button_text";
    protected static final String DIALOG_INPUT_TYPE = "dialog_input_type";
    protected static final String DIALOG_MAX_CHARS = "dialog_max_chars";

    protected static final String SAVED_STATE_ENTERED_TEXT = "input_entered_text";

    protected Button positiveButton;
    protected Button negativeButton;
    protected EmoticonUpdatingTextView messageView;
    protected EditText inputEditText;

    /**
     * Text restored from saved state; it stays null on a first creation.
     */
    private String userEnteredText;

    /**
     * Positive and negative labels must be non-null, or onCreate throws a NullPointerException
     * from requireNonNull; a null extras bundle is allowed and simply skipped when building the
     * result.
     */
    public static void setBasicInputDialogIntentExtras(Intent intent, String title, String message,
            String positiveButtonText, String negativeButtonText, int inputType, int maxChars,
            String defaultEnteredText, Bundle extras) {
        setGoDialogIntentExtras(intent, title);
        intent.putExtra(DIALOG_MESSAGE, message);
        intent.putExtra(DIALOG_POSITIVE_BUTTON_TEXT, positiveButtonText);
        intent.putExtra(DIALOG_NEGATIVE_BUTTON_TEXT, negativeButtonText);
        intent.putExtra(DIALOG_DEFAULT_ENTERED_TEXT, defaultEnteredText);
        intent.putExtra(DIALOG_INPUT_TYPE, inputType);
        intent.putExtra(DIALOG_MAX_CHARS, maxChars);
        intent.putExtra(DIALOG_BUNDLE_EXTRA, extras);
    }

    /**
     * The outcome reaches the parent's onActivityResult under requestCode, with RESULT_OK or
     * RESULT_CANCELED.
     */
    public static void startBasicInputDialogActivity(Activity parentActivity, String title,
            String message,
            String positiveButtonText, String negativeButtonText, int inputType, int maxChars,
            String defaultEnteredText,
            int requestCode, Bundle extras) {
        Intent intent = new Intent(parentActivity, BasicInputDialogActivity.class);
        setBasicInputDialogIntentExtras(intent, title, message, positiveButtonText,
                negativeButtonText,
                inputType, maxChars, defaultEnteredText, extras);
        parentActivity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View content = setScreenContent(LayoutIds.basic_input_view);

        messageView = content.findViewById(ViewIds.go_alert_message);
        positiveButton = content.findViewById(ViewIds.go_alert_positive_button);
        positiveButton.setOnClickListener(view -> {
            Intent result = new Intent();
            result.putExtra(RESULT_ENTERED_TEXT, inputEditText.getText().toString());
            // The caller bundle is merged after the text, so a caller key equal to
            // RESULT_ENTERED_TEXT would overwrite the entered text.
            Bundle extras = getIntent().getBundleExtra(DIALOG_BUNDLE_EXTRA);
            if (extras != null) {
                result.putExtras(extras);
            }
            setResult(RESULT_OK, result);

            finish();
        });

        negativeButton = content.findViewById(ViewIds.go_alert_negative_button);
        negativeButton.setOnClickListener(view -> {
            setResult(RESULT_CANCELED);
            finish();
        });

        inputEditText = content.findViewById(ViewIds.input_edit);

        Intent startIntent = getIntent();
        Objects.requireNonNull(startIntent);
        String message = startIntent.getStringExtra(DIALOG_MESSAGE);
        String positiveButtonText =
                Objects.requireNonNull(startIntent.getStringExtra(DIALOG_POSITIVE_BUTTON_TEXT));
        String negativeButtonText =
                Objects.requireNonNull(startIntent.getStringExtra(DIALOG_NEGATIVE_BUTTON_TEXT));
        String defaultInputText = startIntent.getStringExtra(DIALOG_DEFAULT_ENTERED_TEXT);
        int maxChars = startIntent.getIntExtra(DIALOG_MAX_CHARS, NO_PREFERRED_MAX_CHARS);
        int inputType = startIntent.getIntExtra(DIALOG_INPUT_TYPE, NO_PREFERRED_INPUT_TYPE);
        // On recreation, such as after rotation, the previously typed text replaces the default
        // below.
        if (savedInstanceState != null) {
            userEnteredText = savedInstanceState.getString(SAVED_STATE_ENTERED_TEXT);
        }

        if (ViewUtils.hasLength(message)) {
            messageView.setVisibility(View.VISIBLE);
            messageView.setTextAndFormat(message, true, false, false,
                    false, EmoticonModel.getInstance());
        } else {
            messageView.setVisibility(View.GONE);
        }

        // For example, maxChars 20 installs a LengthFilter that blocks input beyond 20 characters;
        // setFilters replaces any filters already on the field.
        if (maxChars != NO_PREFERRED_MAX_CHARS) {
            inputEditText.setFilters(
                    new InputFilter[]{new InputFilter.LengthFilter(maxChars)});
        }

        if (inputType != NO_PREFERRED_INPUT_TYPE) {
            inputEditText.setInputType(inputType);
        }

        // An empty saved value falls back to the default, so a field the user cleared before
        // rotation shows the default text again.
        if (ViewUtils.hasLength(userEnteredText)) {
            inputEditText.setText(userEnteredText);
        } else {
            inputEditText.setText(defaultInputText);
        }

        positiveButton.setText(positiveButtonText);
        negativeButton.setText(negativeButtonText);

        // Keeps the keyboard open while the dialog has focus, so the user can type at once.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        inputEditText.requestFocus();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved under the key read back in onCreate.
        outState.putString(SAVED_STATE_ENTERED_TEXT, inputEditText.getText().toString());
    }
}
