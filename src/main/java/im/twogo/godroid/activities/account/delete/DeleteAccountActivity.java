/*
 * Collects a reason for deleting the account, sends the deletion after the user confirms, and on
 * success wipes local state. Each of eight radio buttons sets deleteReason through
 * onRadioButtonClicked and enables the delete button; only OTHER shows the free-text field. The
 * delete button copies that field into optionalText and opens an AlertDialog, and only its OK
 * button calls deleteAccount, which hides the form behind the loading view and starts a
 * DeleteAccountRequest. The reason and typed text are written in onSaveInstanceState and read back
 * in onCreate, before the views are set from them.
 */
package im.twogo.godroid.activities.account.delete;

import app.contacts.InfoMessageQueue;

import app.resources.LayoutIds;
import app.resources.StringResources;
import app.resources.ViewIds;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.session.LoginController;

import im.twogo.godroid.GoApp;
import im.twogo.godroid.activities.GoDialogActivity;

import app.database.ServiceLocator;
import app.db.AppPrefs;
import app.db.TaskScheduler;
import app.db.ViewUtils;

public final class DeleteAccountActivity extends GoDialogActivity {

    /**
     * Bundle key for the selected reason's integer value, written in onSaveInstanceState and read
     * in onCreate.
     */
    private static final String EXTRA_SELECTED_REASON = "selected_reason";

    /**
     * Bundle key for the free-text description; onSaveInstanceState always writes it, using ""
     * when the field is empty.
     */
    private static final String EXTRA_OPTIONAL_REASON_TEXT = "reason_text";

    private ScrollView contentView;

    private RelativeLayout loadingView;

    private TextView messageView;

    private RadioButton radioTemporary;

    private RadioButton radioUnsafe;

    private RadioButton radioNotUseful;

    private RadioButton radioPrivacy;

    private RadioButton radioMultipleAccounts;

    private RadioButton radioExpensive;

    private RadioButton radioNotWorking;

    private RadioButton radioOther;

    private EditText optionalDescriptionView;

    private Button deleteButton;

    private Button cancelButton;

    /**
     * Description passed with the request; it is refreshed from the text field when delete is
     * pressed and set to "" when the field is empty.
     */
    private String optionalText;

    /**
     * Currently chosen reason; it starts as NONE, which keeps the delete button disabled until a
     * radio button is checked.
     */
    private DeleteReason deleteReason;

    /**
     * Reasons the user can give, each tied to the integer sent to the server and saved in the
     * bundle; NONE (-1) means nothing is chosen yet and is never accepted by getEnum.
     */
    public enum DeleteReason {

        NONE(-1),

        TEMPORARY(0),

        UNSAFE(1),

        NOT_USEFUL(2),

        PRIVACY(3),

        MULTIPLE_ACCOUNTS(4),

        EXPENSIVE(5),

        NOT_WORKING(6),

        OTHER(7);

        private final int value;

        private DeleteReason(final int value) {
            this.value = value;
        }

        /**
         * Maps a stored integer back to its constant by scanning values(); for example 3 returns
         * PRIVACY, while -1 or 8 throw IllegalArgumentException, so NONE can never be recovered
         * this way.
         */
        public static DeleteReason getEnum(final int value) {
            if (value < 0) {
                throw new IllegalArgumentException();
            }

            for (final DeleteReason reason : values()) {
                if (value == reason.getValue()) {
                    return reason;
                }
            }

            throw new IllegalArgumentException();
        }

        public int getValue() {
            return value;
        }

        /**
         * Renders the wire value, not the constant name, so PRIVACY.toString() gives "3".
         */
        @Override
        public String toString() {
            return String.valueOf(getValue());
        }
    }

    /**
     * Shows the loading view first so the form can't be used again while the request runs; the
     * request sends itself from its constructor, so no reference to it is kept. Both callbacks
     * post through runOnUiThread because they touch views and the activity lifecycle.
     */
    private void deleteAccount(final DeleteReason reason, final String optionalText) {
        showLoading();
        new DeleteAccountRequest(requestHandler, reason, optionalText) {
            @Override
            public void onAccountDeleted() {
                runOnUiThread(() -> {
                    // Closes this screen and starts logout before any local data is cleared.
                    finish();
                    LoginController.logoutAsync(true);
                    showLoginScreenAndFinish();

                    InfoMessageQueue.getInstance().clear();

                    // The database delete and the preference reset are handed to TaskScheduler
                    // instead of running inline in this UI-thread callback.
                    TaskScheduler.getInstance().execute(() -> {
                        ServiceLocator.INSTANCE.deleteDatabase(GoApp.getAppInstance());
                        // tracker_id is read before clearPrefs and written back afterwards, so it
                        // is the one preference kept; if it was unset, the default string "null"
                        // is what gets stored.
                        final String trackerId = AppPrefs.getStringPref("tracker_id", "null");
                        AppPrefs.clearPrefs();
                        AppPrefs.setStringPref("tracker_id", trackerId);
                    });
                });
            }

            @Override
            public void onAccountDeletionFailed() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On failure the form comes back with its selections intact, so the user
                        // can retry or cancel.
                        showContent();
                    }
                });
            }
        };
    }

    /**
     * Deletion starts only from the OK button; the reason and text are captured as parameters at
     * click time, so edits made while the dialog is open are not sent.
     */
    private void deleteAccountConfirmation(final DeleteReason reason, final String optionalText) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(StringResources.delete_dialog_confirmation_message);
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        deleteAccount(reason, optionalText);
                    }
                });
        // Cancel, back or a tap outside (setCancelable(true)) just dismisses the dialog and leaves
        // the form unchanged.
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * showContent and showLoading swap the form and the spinner; INVISIBLE keeps each hidden
     * view's layout space.
     */
    private void showContent() {
        contentView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.INVISIBLE);
    }

    private void showLoading() {
        contentView.setVisibility(View.INVISIBLE);
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * No extras are passed, so each launch starts with NONE selected unless saved state is
     * restored.
     */
    public static void startActivity(final Activity activity) {
        activity.startActivity(new Intent(activity, DeleteAccountActivity.class));
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each cast assumes the widget type that the layout declares for that id.
        setScreenContent(LayoutIds.activity_delete_account);
        contentView = (ScrollView) findViewById(ViewIds.delete_content_view);
        loadingView = (RelativeLayout) findViewById(ViewIds.delete_loading_view);

        messageView = (TextView) findViewById(ViewIds.delete_message);
        radioTemporary = (RadioButton) findViewById(ViewIds.radio_temporary);
        radioUnsafe = (RadioButton) findViewById(ViewIds.radio_unsafe);
        radioNotUseful = (RadioButton) findViewById(ViewIds.radio_not_useful);
        radioPrivacy = (RadioButton) findViewById(ViewIds.radio_privacy);
        radioMultipleAccounts = (RadioButton) findViewById(ViewIds.radio_multiple_accounts);
        radioExpensive = (RadioButton) findViewById(ViewIds.radio_expensive);
        radioNotWorking = (RadioButton) findViewById(ViewIds.radio_not_working);
        radioOther = (RadioButton) findViewById(ViewIds.radio_other);
        optionalDescriptionView = (EditText) findViewById(ViewIds.delete_description);
        deleteButton = (Button) findViewById(ViewIds.delete_ok_button);
        cancelButton = (Button) findViewById(ViewIds.delete_cancel_button);

        // Defaults for a fresh start; a saved bundle overrides them below.
        optionalText = "";
        deleteReason = DeleteAccountActivity.DeleteReason.NONE;

        if (savedInstanceState != null) {
            optionalText = savedInstanceState.getString(EXTRA_OPTIONAL_REASON_TEXT);
            final int selectedReason = savedInstanceState.getInt(EXTRA_SELECTED_REASON);
            // NONE is saved as -1, which getEnum rejects
            if (selectedReason >= 0) {
                deleteReason = DeleteAccountActivity.DeleteReason.getEnum(selectedReason);
            }
        } 
        optionalDescriptionView.setText(optionalText);
        deleteButton.setEnabled(false);
        // Re-applies the restored reason to the radio buttons, the text field's visibility and the
        // delete button, matching what onRadioButtonClicked would set; for example a saved 7 gives
        // OTHER, which checks radioOther and shows the text field.
        switch (deleteReason) {
        case NONE:
        	optionalDescriptionView.setVisibility(View.GONE);
            deleteButton.setEnabled(false);
            break;
        case TEMPORARY:
        	optionalDescriptionView.setVisibility(View.GONE);
            radioTemporary.setChecked(true);
            deleteButton.setEnabled(true);
            break;
        case UNSAFE:
        	optionalDescriptionView.setVisibility(View.GONE);
            radioUnsafe.setChecked(true);
            deleteButton.setEnabled(true);
            break;
        case NOT_USEFUL:
        	optionalDescriptionView.setVisibility(View.GONE);
            radioNotUseful.setChecked(true);
            deleteButton.setEnabled(true);
            break;
        case PRIVACY:
        	optionalDescriptionView.setVisibility(View.GONE);
            radioPrivacy.setChecked(true);
            deleteButton.setEnabled(true);
            break;
        case MULTIPLE_ACCOUNTS:
        	optionalDescriptionView.setVisibility(View.GONE);
            radioMultipleAccounts.setChecked(true);
            deleteButton.setEnabled(true);
            break;
        case EXPENSIVE:
        	optionalDescriptionView.setVisibility(View.GONE);
            radioExpensive.setChecked(true);
            deleteButton.setEnabled(true);
            break;
        case NOT_WORKING:
        	optionalDescriptionView.setVisibility(View.GONE);
            radioNotWorking.setChecked(true);
            deleteButton.setEnabled(true);
            break;
        case OTHER:
        	optionalDescriptionView.setVisibility(View.VISIBLE);
            radioOther.setChecked(true);
            deleteButton.setEnabled(true);
            break;
        }

        // Every radio button routes to onRadioButtonClicked, which tells them apart by view id.
        radioTemporary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
            	onRadioButtonClicked(view);
            }
        });
        radioUnsafe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
            	onRadioButtonClicked(view);
            }
        });
        radioNotUseful.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
            	onRadioButtonClicked(view);
            }
        });
        radioPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
            	onRadioButtonClicked(view);
            }
        });
        radioMultipleAccounts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
            	onRadioButtonClicked(view);
            }
        });
        radioExpensive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
            	onRadioButtonClicked(view);
            }
        });
        radioNotWorking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
            	onRadioButtonClicked(view);
            }
        });
        radioOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
            	onRadioButtonClicked(view);
            }
        });

        // Cancel closes the screen without sending anything.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                finish();
            }
        });

        // Delete is enabled only once a reason is set; it refreshes optionalText from the field
        // and then asks for confirmation.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (deleteReason == null) {
                    finish();
                    return;
                }

                final CharSequence reasonTextSequence = optionalDescriptionView.getText();
                // Empty text becomes "" rather than null, so the request always receives a string.
                if (ViewUtils.hasLength(reasonTextSequence)) {
                    optionalText = reasonTextSequence.toString();
                } else {
                    optionalText = "";
                }

                deleteAccountConfirmation(deleteReason, optionalText);
            }
        });

        // set texts
        setTitle(StringResources.delete_dialog_title);
        messageView.setText(StringResources.delete_dialog_message);

        showContent();
    }

    /**
     * Sets deleteReason from the clicked button and shows the text field only for OTHER; each
     * branch enables the delete button. A click reported as unchecked leaves the previous reason
     * in place. The id chain must cover every radio button wired in onCreate, or clicks on a
     * missing one change nothing.
     */
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();
        // Check which radio button was clicked
        if (view.getId() == ViewIds.radio_temporary) {
            if (checked) {
                deleteReason = DeleteAccountActivity.DeleteReason.TEMPORARY;
                optionalDescriptionView.setVisibility(View.GONE);
                deleteButton.setEnabled(true);
            }
        } else if (view.getId() == ViewIds.radio_unsafe) {
            if (checked) {
                deleteReason = DeleteAccountActivity.DeleteReason.UNSAFE;
                optionalDescriptionView.setVisibility(View.GONE);
                deleteButton.setEnabled(true);
            }
        } else if (view.getId() == ViewIds.radio_not_useful) {
            if (checked) {
                deleteReason = DeleteAccountActivity.DeleteReason.NOT_USEFUL;
                optionalDescriptionView.setVisibility(View.GONE);
                deleteButton.setEnabled(true);
            }
        } else if (view.getId() == ViewIds.radio_privacy) {
            if (checked) {
                deleteReason = DeleteAccountActivity.DeleteReason.PRIVACY;
                optionalDescriptionView.setVisibility(View.GONE);
                deleteButton.setEnabled(true);
            }
        } else if (view.getId() == ViewIds.radio_multiple_accounts) {
            if (checked) {
                deleteReason = DeleteAccountActivity.DeleteReason.MULTIPLE_ACCOUNTS;
                optionalDescriptionView.setVisibility(View.GONE);
                deleteButton.setEnabled(true);
            }
        } else if (view.getId() == ViewIds.radio_expensive) {
            if (checked) {
                deleteReason = DeleteAccountActivity.DeleteReason.EXPENSIVE;
                optionalDescriptionView.setVisibility(View.GONE);
                deleteButton.setEnabled(true);
            }
        } else if (view.getId() == ViewIds.radio_not_working) {
            if (checked) {
                deleteReason = DeleteAccountActivity.DeleteReason.NOT_WORKING;
                optionalDescriptionView.setVisibility(View.GONE);
                deleteButton.setEnabled(true);
            }
        } else if (view.getId() == ViewIds.radio_other) {
            // Switching away from OTHER hides the field but keeps its text; the request sends that
            // text only when the reason is OTHER.
            if (checked) {
                deleteReason = DeleteAccountActivity.DeleteReason.OTHER;
                optionalDescriptionView.setVisibility(View.VISIBLE);
                deleteButton.setEnabled(true);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // NONE is stored as -1, which onCreate skips instead of passing to getEnum.
        outState.putInt(EXTRA_SELECTED_REASON, deleteReason.value);
        // The field's text is saved even while it is hidden, so text typed under OTHER survives
        // recreation.
        if (ViewUtils.hasLength(optionalDescriptionView.getText())) {
        	outState.putString(EXTRA_OPTIONAL_REASON_TEXT, optionalDescriptionView.getText().toString());
        } else {
        	outState.putString(EXTRA_OPTIONAL_REASON_TEXT, "");
        }
        super.onSaveInstanceState(outState);
    }
}
