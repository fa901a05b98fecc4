/*
 * Presents a deactivation dialog in which the user picks one reason from a set of radio buttons,
 * with a free-text box that appears only for the "other" reason, then sends that choice to the
 * server and closes when the reply arrives. The deactivateReason field is the shared state:
 * onCreate restores it from a saved Bundle, onRadioButtonClicked changes it, onSaveInstanceState
 * stores it, and the deactivate button's listener reads it to build the request. The deactivate
 * button stays disabled until a reason other than NONE is selected. The form is hidden behind a
 * loading view while the request is in flight. On a reply, the activity finishes and queues a
 * message: a logout notice on success, or a plain alert otherwise.
 */
package im.twogo.godroid.activities.account.deactivate;

import app.contacts.InfoMessageQueue;

import app.resources.LayoutIds;
import app.resources.StringResources;
import app.resources.ViewIds;

import android.app.Activity;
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

import app.command.CommandRegistry;
import app.command.Request;
import app.command.RequestException;

import im.twogo.godroid.activities.GoDialogActivity;

import app.db.AlertAction;
import app.db.AuthErrorAction;
import app.db.ViewUtils;

public final class DeactivateAccountActivity extends GoDialogActivity {

    /**
     * Bundle key for the text typed into the description box, so it survives the activity being
     * recreated.
     */
    private static final String EXTRA_OPTIONAL_REASON_TEXT = "reason_text";

    /**
     * Bundle key for the chosen reason, stored as the reason's int code (-1 for NONE), not as the
     * enum itself.
     */
    private static final String EXTRA_SELECTED_REASON = "selected_reason";

    /**
     * The loading and content views are toggled as a pair by showLoading and showContent, so only
     * one of them is visible at a time.
     */
    private RelativeLayout loadingView;
    private ScrollView contentView;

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
    /**
     * Starts as "" or the saved text, and is pushed into the description box in onCreate; pressing
     * deactivate overwrites it with the box's current content.
     */
    private String optionalText;

    private Button deactivateButton;
    private Button cancelButton;

    /**
     * Current selection. It starts as NONE, is set by the restore step or by a radio click, and is
     * read when saving state and when sending.
     */
    private DeactivateReason deactivateReason;

    /**
     * Static helpers that take the instance let the anonymous listeners in onCreate read and
     * change this activity's private state.
     */
    public static DeactivateReason getDeactivateReason(DeactivateAccountActivity arg) {
        return arg.deactivateReason;
    }

    public static EditText getOptionalDescriptionView(DeactivateAccountActivity arg) {
        return arg.optionalDescriptionView;
    }

    public static void setOptionalText(DeactivateAccountActivity arg, String text) {
        arg.optionalText = text;
    }

    public static void showContentFor(DeactivateAccountActivity arg) { arg.showContent(); }

    public static void showLoadingFor(DeactivateAccountActivity arg) {
        arg.showLoading();
    }

    /**
     * INVISIBLE rather than GONE keeps the hidden view's space in the layout while the other view
     * is shown.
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
     * Starts the dialog with no extras, so a fresh launch always begins with no reason selected
     * and an empty description.
     */
    public static void startActivity(Activity activity) {
        Intent intent = new Intent(activity, DeactivateAccountActivity.class);
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById lookups below, or they would find no
        // views.
        setScreenContent(LayoutIds.activity_deactivate_account);

        contentView = (ScrollView) findViewById(ViewIds.deactivate_content_view);
        loadingView = (RelativeLayout) findViewById(ViewIds.deactivate_loading_view);

        messageView = (TextView) findViewById(ViewIds.deactivate_message);

        radioTemporary = (RadioButton) findViewById(ViewIds.radio_temporary);
        radioUnsafe = (RadioButton) findViewById(ViewIds.radio_unsafe);
        radioNotUseful = (RadioButton) findViewById(ViewIds.radio_not_useful);
        radioPrivacy = (RadioButton) findViewById(ViewIds.radio_privacy);
        radioMultipleAccounts = (RadioButton) findViewById(ViewIds.radio_multiple_accounts);
        radioExpensive = (RadioButton) findViewById(ViewIds.radio_expensive);
        radioNotWorking = (RadioButton) findViewById(ViewIds.radio_not_working);
        radioOther = (RadioButton) findViewById(ViewIds.radio_other);

        optionalDescriptionView = (EditText) findViewById(ViewIds.deactivate_description);

        deactivateButton = (Button) findViewById(ViewIds.deactivate_ok_button);
        cancelButton = (Button) findViewById(ViewIds.deactivate_cancel_button);

        // recover state
        optionalText = "";
        // Defaults for a fresh launch; they are replaced only when a saved Bundle exists.
        deactivateReason = DeactivateReason.NONE;
        if(savedInstanceState != null) {
            optionalText = savedInstanceState.getString(EXTRA_OPTIONAL_REASON_TEXT);
            int savedReason = savedInstanceState.getInt(EXTRA_SELECTED_REASON);
            // NONE is checked first because getEnum throws for any negative code. A saved -1
            // becomes NONE, while a saved 7 goes through getEnum and becomes OTHER.
            deactivateReason = savedReason == DeactivateReason.toValue(DeactivateReason.NONE)
                    ? DeactivateReason.NONE
                    : DeactivateReason.getEnum(savedReason);
        }

        // restore the selected reason
        optionalDescriptionView.setText(optionalText);
        // Disabled up front; every case except NONE re-enables it, so the button is usable only
        // when a real reason is restored.
        deactivateButton.setEnabled(false);
        // Rebuilds the same UI a click on the restored radio button would produce. For example,
        // OTHER checks radioOther and makes the description box visible, and every other reason
        // hides the box.
        switch(deactivateReason) {
            case NONE:
                optionalDescriptionView.setVisibility(View.GONE);
                deactivateButton.setEnabled(false);
                break;

            case TEMPORARY:
                optionalDescriptionView.setVisibility(View.GONE);
                radioTemporary.setChecked(true);
                deactivateButton.setEnabled(true);
                break;

            case UNSAFE:
                optionalDescriptionView.setVisibility(View.GONE);
                radioUnsafe.setChecked(true);
                deactivateButton.setEnabled(true);
                break;

            case NOT_USEFUL:
                optionalDescriptionView.setVisibility(View.GONE);
                radioNotUseful.setChecked(true);
                deactivateButton.setEnabled(true);
                break;

            case PRIVACY:
                optionalDescriptionView.setVisibility(View.GONE);
                radioPrivacy.setChecked(true);
                deactivateButton.setEnabled(true);
                break;

            case MULTIPLE_ACCOUNTS:
                optionalDescriptionView.setVisibility(View.GONE);
                radioMultipleAccounts.setChecked(true);
                deactivateButton.setEnabled(true);
                break;

            case EXPENSIVE:
                optionalDescriptionView.setVisibility(View.GONE);
                radioExpensive.setChecked(true);
                deactivateButton.setEnabled(true);
                break;

            case NOT_WORKING:
                optionalDescriptionView.setVisibility(View.GONE);
                radioNotWorking.setChecked(true);
                deactivateButton.setEnabled(true);
                break;

            case OTHER:
                optionalDescriptionView.setVisibility(View.VISIBLE);
                radioOther.setChecked(true);
                deactivateButton.setEnabled(true);
                break;
        }


        // Every radio button routes to the same handler, which works out the reason from the
        // clicked view's id.
        radioTemporary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRadioButtonClicked(v);
            }
        });

        radioUnsafe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRadioButtonClicked(v);
            }
        });

        radioNotUseful.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRadioButtonClicked(v);
            }
        });

        radioPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRadioButtonClicked(v);
            }
        });

        radioMultipleAccounts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRadioButtonClicked(v);
            }
        });

        radioExpensive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRadioButtonClicked(v);
            }
        });

        radioNotWorking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRadioButtonClicked(v);
            }
        });

        radioOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRadioButtonClicked(v);
            }
        });

        // cancel button
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the dialog without sending anything.
                finish();
            }
        });

        // deactivate button
        deactivateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no reason is set, the dialog just closes instead of sending a request.
                if(getDeactivateReason(DeactivateAccountActivity.this) == null) {
                    DeactivateAccountActivity.this.finish();
                    return;
                }

                // The typed text is copied into optionalText, or "" when the box is empty, before
                // the request is built.
                CharSequence e = getOptionalDescriptionView(DeactivateAccountActivity.this).getText();
                if(ViewUtils.hasLength(e))
                    setOptionalText(DeactivateAccountActivity.this, e.toString());
                else
                    setOptionalText(DeactivateAccountActivity.this, "");

                // Hides the form, including both buttons, until the request fails or a reply comes
                // back.
                showLoadingFor(DeactivateAccountActivity.this);

                // The request is created through the request handler this activity inherits, for
                // the command registered as adCommand.
                Request req = requestHandler.createRequestFor(CommandRegistry.adCommand);
                // The first argument is the reason's numeric code as a string; for example,
                // MULTIPLE_ACCOUNTS is sent as "4".
                req.addStringArg(String.valueOf(getDeactivateReason(DeactivateAccountActivity.this).getValue()));
                // The description is sent only with OTHER and only when non-empty. Text typed
                // before switching to another reason stays on the device and is not sent.
                if(ViewUtils.hasLength(e) && getDeactivateReason(DeactivateAccountActivity.this) == DeactivateReason.OTHER)
                    req.addStringArg(e.toString());
                req.setListener(new Request.DefaultCallback() {
                    @Override
                    public void onRequestFailed(RequestException ex) {
                        // After the default failure handling, the form is shown again on the UI
                        // thread, whichever thread delivered the failure, so the user can retry or
                        // cancel.
                        super.onRequestFailed(ex);
                        DeactivateAccountActivity activity = DeactivateAccountActivity.this;
                        activity.runOnUiThread(() -> showContentFor(activity));
                    }

                    @Override
                    public boolean onResponse(String cmd, String... fields) {
                        // The reply is read by position: field 0 is a status code, 1 a title and 2
                        // a body, so at least three fields are expected.
                        String code = fields[0];
                        String title = fields[1];
                        String body = fields[2];

                        // Code "0" is the success path. The dialog closes, logout starts
                        // asynchronously, and pending info messages are cleared before the
                        // auth-error notice built from the server's title and body is queued.
                        if("0".equals(code)) {
                            DeactivateAccountActivity activity = DeactivateAccountActivity.this;
                            activity.runOnUiThread(() -> activity.finish());
                            LoginController.logoutAsync(true);
                            InfoMessageQueue.getInstance().clear();
                            AuthErrorAction authErrorAction = new AuthErrorAction(title, body, 99);
                            InfoMessageQueue.getInstance().enqueue(authErrorAction);
                        } else {
                            // Any other code only closes the dialog and queues an alert with the
                            // server's title and body; the session is left logged in.
                            DeactivateAccountActivity activity = DeactivateAccountActivity.this;
                            activity.runOnUiThread(() -> activity.finish());
                            AlertAction alertAction = new AlertAction(title, body);
                            InfoMessageQueue.getInstance().enqueue(alertAction);
                        }

                        // Both branches report the response as handled.
                        return true;
                    }
                });
                req.send();
            }
        });

        // dialog text
        setTitle(StringResources.deactivate_dialog_title);
        messageView.setText(StringResources.deactivate_dialog_message);

        showContent();
    }

    /**
     * Acts only when the clicked button is now checked. It records the matching reason, shows the
     * description box just for OTHER, and enables deactivate. For example, clicking radio_privacy
     * sets PRIVACY, hides the box and enables the button; an id matching none of the buttons
     * changes nothing.
     */
    public void onRadioButtonClicked(View v) {
        boolean checked = ((RadioButton) v).isChecked();

        if(v.getId() == ViewIds.radio_temporary) {
            if(checked) {
                deactivateReason = DeactivateReason.TEMPORARY;
                optionalDescriptionView.setVisibility(View.GONE);
                deactivateButton.setEnabled(true);
            }
        } else if(v.getId() == ViewIds.radio_unsafe) {
            if(checked) {
                deactivateReason = DeactivateReason.UNSAFE;
                optionalDescriptionView.setVisibility(View.GONE);
                deactivateButton.setEnabled(true);
            }
        } else if(v.getId() == ViewIds.radio_not_useful) {
            if(checked) {
                deactivateReason = DeactivateReason.NOT_USEFUL;
                optionalDescriptionView.setVisibility(View.GONE);
                deactivateButton.setEnabled(true);
            }
        } else if(v.getId() == ViewIds.radio_privacy) {
            if(checked) {
                deactivateReason = DeactivateReason.PRIVACY;
                optionalDescriptionView.setVisibility(View.GONE);
                deactivateButton.setEnabled(true);
            }
        } else if(v.getId() == ViewIds.radio_multiple_accounts) {
            if(checked) {
                deactivateReason = DeactivateReason.MULTIPLE_ACCOUNTS;
                optionalDescriptionView.setVisibility(View.GONE);
                deactivateButton.setEnabled(true);
            }
        } else if(v.getId() == ViewIds.radio_expensive) {
            if(checked) {
                deactivateReason = DeactivateReason.EXPENSIVE;
                optionalDescriptionView.setVisibility(View.GONE);
                deactivateButton.setEnabled(true);
            }
        } else if(v.getId() == ViewIds.radio_not_working) {
            if(checked) {
                deactivateReason = DeactivateReason.NOT_WORKING;
                optionalDescriptionView.setVisibility(View.GONE);
                deactivateButton.setEnabled(true);
            }
        } else if(v.getId() == ViewIds.radio_other) {
            if(checked) {
                deactivateReason = DeactivateReason.OTHER;
                optionalDescriptionView.setVisibility(View.VISIBLE);
                deactivateButton.setEnabled(true);
            }
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle out) {
        // The reason is saved as its int code, so NONE is stored as -1 and turned back into NONE
        // by the check in onCreate.
        out.putInt(EXTRA_SELECTED_REASON, DeactivateReason.toValue(deactivateReason));
        // An empty box is saved as "", so the restore step always finds a string under this key.
        if(ViewUtils.hasLength(optionalDescriptionView.getText())) {
            out.putString(EXTRA_OPTIONAL_REASON_TEXT, optionalDescriptionView.getText().toString());
        } else {
            out.putString(EXTRA_OPTIONAL_REASON_TEXT, "");
        }
        // The superclass is called after this activity's keys are written into the same Bundle.
        super.onSaveInstanceState(out);
    }

    /**
     * Numeric codes for the reasons. The same codes are written to the saved Bundle and sent to
     * the server, and NONE's -1 marks that nothing is selected.
     */
    public enum DeactivateReason {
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

        DeactivateReason(int value) {
            this.value = value;
        }

        /**
         * Static form of getValue, used when saving and restoring state.
         */
        public static int toValue(DeactivateReason arg) {
            return arg.value;
        }

        /**
         * Linear search over all constants by code. Negative codes are rejected up front, so NONE
         * can never be returned; a code with no matching constant, such as 8, also throws.
         */
        public static DeactivateReason getEnum(int val) {
            if(val < 0)
                throw new IllegalArgumentException();

            for(DeactivateReason entry : DeactivateReason.values()) {
                if(val == entry.getValue())
                    return entry;
            }

            throw new IllegalArgumentException();
        }

        public int getValue() { return value; }
        /**
         * Returns the numeric code rather than the constant's name; for example, OTHER prints as
         * "7".
         */
        @Override
        public String toString() { return String.valueOf(getValue()); }
    }
}
