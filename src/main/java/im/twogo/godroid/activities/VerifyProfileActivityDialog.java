package im.twogo.godroid.activities;

import app.contacts.EmoticonModel;

import W8.SmsCode;
import W8.SmsCodeManager;

import app.resources.LayoutIds;
import app.resources.StringResources;
import app.resources.ViewIds;

import app.command.ServerRequests;
import app.db.ViewUtils;

import account.AccountManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import java.util.Objects;

import views.EmoticonUpdatingTextView;

/**
 * A GoDialog Activity showing the current verification status of given contact and its phone number as well as
 * a button to initiate verification sms.
 * The content of the activity depends on if the User to be verified is the logged in user or not. In the later case
 * no further interaction is possible, in the former the verification of its own account is possible.
 */
public class VerifyProfileActivityDialog extends GoDialogActivity implements SmsCodeManager.SmsCodeListener {

    /**
     * Start of the SMS body. The username is appended after one space, so "jo" gives "2GO VERIFY
     * jo".
     */
    private static final String VERIFY_SMS_TEXT = "2GO VERIFY";

    /**
     * Username for which the dialog should be shown.
     */
    protected static final String DIALOG_USERNAME = "dialog_username";

    /**
     * Phone number for which the dialog should be shown.
     */
    protected static final String DIALOG_NUMBER = "dialog_number";

    /**
     * Whether back presses are allowed.
     */
    protected static final String DIALOG_ALLOW_BACK_PRESS = "dialog_allow_back_press";

    /**
     * Whether the user or the concerned number is verified.
     */
    protected static final String DIALOG_IS_VERIFIED = "is_verified";

    /**
     * Whether the dialog is for the users own profile.
     */
    protected static final String DIALOG_IS_FOR_OWN_PROFILE = "is_for_own_profile";

    /**
     * Whether the sms send alert is shown directly after the sms permission was granted.
     */
    private static final String VERIFY_AFTER_PERMISSION_GRANT = "dialog_verify_after_permission_press";

    /**
     * Replaced by each loaded-codes or received-code callback. The positive button reads it at
     * click time.
     */
    private SmsCode smsCode;
    private String smsVerificationText;

    protected EmoticonUpdatingTextView messageView;
    protected Button positiveButton;
    protected Button neutralButton;
    private ProgressBar progressBar;

    private String username;
    private String userNumber;
    private boolean isVerified;
    private boolean isForOwnProfile;
    private boolean allowBackPress;
    /**
     * When true, the send-SMS alert opens by itself once codes are available. The flag is then
     * cleared so the alert opens only once. It survives recreation through the saved state.
     */
    private boolean isDirectlyAfterSmsPermissionGranting;

    /**
     * Static method to start this activity and assignion all needed intent extra data.
     *
     * @param srcActivity The source activity the new activity should be shown on top.
     * @param username The username of the user to be shown.
     * @param userNumbr The number of the user to be shown.
     * @param isVerified Whether the user or the number are verified or not.
     * @param isForOwnProfile Format the screen on whether it is the users own profile or a contact that is
     *                        verified or not.
     * @param allowBackPress Whether back presses are allowed.
     * @param requestCode The requestCode used for the callback to the correct activity.
     */
    public static void startVerifyProfileActivityDialog(final Activity srcActivity, final String username, final String userNumbr,
                                                        final boolean isVerified, final boolean isForOwnProfile,
                                                        final boolean allowBackPress, final int requestCode) {
        Intent intent = new Intent(srcActivity, VerifyProfileActivityDialog.class);
        setVerifyProfileActivityIntentExtras(intent, "", username, userNumbr, isVerified, isForOwnProfile, allowBackPress);

        // Started for a result. finishVerificationDialog sets RESULT_OK only for a true result and
        // RESULT_CANCELED otherwise.
        srcActivity.startActivityForResult(intent, requestCode);
    }

    /**
     * Static method do put all needed extra data into the intent.
     *
     * @param username The username of the user to be shown.
     * @param userNumber The number of the user to be shown.
     * @param isVerified Whether the user or the number are verified or not.
     * @param isForOwnProfile Format the screen on whether it is the users own profile or a contact that is
     *                        verified or not.
     * @param allowBackPress Whether back presses are allowed.
     */
    public static void setVerifyProfileActivityIntentExtras(Intent intent, final String title, final String username,
                                                                   final String userNumber, final boolean isVerified,
                                                                   final boolean isForOwnProfile,
                                                                   final boolean allowBackPress) {
        setGoDialogIntentExtras(intent, title);

        intent.putExtra(DIALOG_USERNAME, username);
        intent.putExtra(DIALOG_NUMBER, userNumber);
        intent.putExtra(DIALOG_ALLOW_BACK_PRESS, allowBackPress);
        intent.putExtra(DIALOG_IS_VERIFIED, isVerified);
        intent.putExtra(DIALOG_IS_FOR_OWN_PROFILE, isForOwnProfile);
    }

    @Override
    public void onCreate(final Bundle icicle) {
        super.onCreate(icicle);

        View root = setScreenContent(LayoutIds.verify_now_view);

        messageView = (EmoticonUpdatingTextView) root.findViewById(ViewIds.go_alert_message);
        positiveButton = (Button) root.findViewById(ViewIds.go_alert_positive_button);
        neutralButton = (Button) root.findViewById(ViewIds.go_alert_neutral_button);
        progressBar = (ProgressBar) findViewById(ViewIds.gocredits_codes_progress);

        String title = null;
        String message = null;

        // Saved state takes precedence over the intent, so a recreated dialog keeps its own
        // values, including the auto-send flag. Intent booleans default to false.
        Intent intent = getIntent();

        // Restore the saved dialog data if there is any
        if (icicle != null) {
            username = icicle.getString(DIALOG_USERNAME);
            userNumber = icicle.getString(DIALOG_NUMBER);
            allowBackPress = icicle.getBoolean(DIALOG_ALLOW_BACK_PRESS);
            isVerified = icicle.getBoolean(DIALOG_IS_VERIFIED);
            isForOwnProfile = icicle.getBoolean(DIALOG_IS_FOR_OWN_PROFILE);
            isDirectlyAfterSmsPermissionGranting = icicle.getBoolean(VERIFY_AFTER_PERMISSION_GRANT);
        } else if (intent != null) {
            username = intent.getStringExtra(DIALOG_USERNAME);
            userNumber = intent.getStringExtra(DIALOG_NUMBER);
            allowBackPress = intent.getBooleanExtra(DIALOG_ALLOW_BACK_PRESS, false);
            isVerified = intent.getBooleanExtra(DIALOG_IS_VERIFIED, false);
            isForOwnProfile = intent.getBooleanExtra(DIALOG_IS_FOR_OWN_PROFILE, false);
            isDirectlyAfterSmsPermissionGranting = false;
        }
        // Built once here. With a null username, Java string concatenation gives "2GO VERIFY
        // null".
        smsVerificationText = VERIFY_SMS_TEXT + " " + username;

        // There are four layouts: verified or not, own profile or not. Only the unverified own
        // profile starts with just a spinner. It waits for the SmsCodeManager callbacks to fill in
        // the content.
        if (isVerified) {
            messageView.setVisibility(View.VISIBLE);
            neutralButton.setVisibility(View.VISIBLE);
            positiveButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);

            if (isForOwnProfile) {
                title = getString(StringResources.own_profile_verified_title);
                message = getString(StringResources.own_profile_verified_message);
            } else {
                title = getString(StringResources.profile_verified_title);
                message = getString(StringResources.profile_verified_message);
            }
        } else {
            if (isForOwnProfile) {
                messageView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                neutralButton.setVisibility(View.GONE);
                positiveButton.setVisibility(View.GONE);

                title = getString(StringResources.own_profile_verify_title);
                // The message for this case is set later by the SMS code callbacks.
                message = "";
            } else {
                messageView.setVisibility(View.VISIBLE);
                neutralButton.setVisibility(View.VISIBLE);
                positiveButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);

                title = getString(StringResources.profile_not_verified_title);
                message = getString(StringResources.profile_not_verified_message);
            }
        }

        // In every layout the neutral button closes the dialog with RESULT_CANCELED.
        neutralButton.setText(android.R.string.ok);
        neutralButton.setOnClickListener(view -> finishVerificationDialog(false));

        setTitle(title);
        messageView.setTextAndFormat(message, true, false, false, false,
                EmoticonModel.getInstance());
    }

    @Override
    public void onPause() {
        super.onPause();

        // Each add in onPostResume is balanced by this removal, so callbacks are registered only
        // while the dialog is resumed.
        SmsCodeManager.getInstance().removeListener(this);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();

        SmsCodeManager.getInstance().addListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(DIALOG_USERNAME, username);
        outState.putString(DIALOG_NUMBER, userNumber);
        outState.putBoolean(DIALOG_IS_VERIFIED, isVerified);
        outState.putBoolean(DIALOG_ALLOW_BACK_PRESS, allowBackPress);
        outState.putBoolean(DIALOG_IS_FOR_OWN_PROFILE, isForOwnProfile);
        outState.putBoolean(VERIFY_AFTER_PERMISSION_GRANT, isDirectlyAfterSmsPermissionGranting);
    }

    @Override
    public void onSmsCodesLoaded() {
        // The UI work is posted to the UI thread. It is dropped if the dialog is no longer resumed
        // when it runs.
        runOnUiThread(() -> {
            if (!isActivityResumed()) {
                // Dialog is not shown anymore, ignore messages
                return;
            }

            // Only needed in the case of the user verifying his own account
            // Otherwise the screen shown the correct state already
            if (!isForOwnProfile || isVerified) {
                return;
            }

            // The first code held by the manager is the one offered, whatever triggered this
            // callback.
            smsCode = SmsCodeManager.getInstance().getFirstCode();
            if (smsCode == null) {
                // No code available, show an error.
                AlertDialog.Builder builder = new AlertDialog.Builder(VerifyProfileActivityDialog.this);
                builder.setTitle(StringResources.own_profile_verify_unknown_error_title);
                builder.setMessage(StringResources.own_profile_verify_unknown_error_message);
                builder.setNeutralButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                finishVerificationDialog(false);
                            }
                        });
                builder.show();
                return;
            }
            setTitle(getString(StringResources.own_profile_verify_title));

            // An expired request means a new SMS may be sent. Otherwise only the attempts-exceeded
            // text and the OK button are shown.
            if (SmsCodeManager.getInstance().isRequestExpired()) {
                // Show verify now button and the change number link
                messageView.setVisibility(View.VISIBLE);
                positiveButton.setText(StringResources.own_profile_verify_now_button);
                neutralButton.setVisibility(View.GONE);
                positiveButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);

                CharSequence message = formatChangeNumberClickableLink(userNumber);
                // Needed so the ClickableSpan in the message receives taps.
                messageView.setMovementMethod(new LinkMovementMethod());

                // smsCode is read when the button is clicked, so a code from a later callback
                // replaces this one.
                positiveButton.setOnClickListener(view -> showSmsSendAlert(smsCode.getNumber(),
                        smsCode.getCost(), smsVerificationText, userNumber));
                messageView.setTextAndFormat(message, true, false, false, false,
                        EmoticonModel.getInstance());
                // Cleared before showing the alert so a later callback does not open it a second
                // time.
                if (isDirectlyAfterSmsPermissionGranting) {
                    isDirectlyAfterSmsPermissionGranting = false;
                    showSmsSendAlert(smsCode.getNumber(), smsCode.getCost(), smsVerificationText, userNumber);
                }
            } else {
                // Maximum attempts exceeded
                messageView.setVisibility(View.VISIBLE);
                neutralButton.setVisibility(View.VISIBLE);
                positiveButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);

                String text = getString(StringResources.own_profile_verify_attempts_exceeded_message);
                messageView.setTextAndFormat(text, true, false, false, false,
                        EmoticonModel.getInstance());
            }
        });
    }

    /**
     * Same flow as onSmsCodesLoaded; a change to one applies to the other.
     */
    @Override
    public void onSmsCodeReceived(SmsCode localSmsCode) {
        runOnUiThread(() -> {
            if (!isActivityResumed()) {
                // Dialog is not shown anymore, ignore messages
                return;
            }

            // Only needed in the case of the user verifying his own account
            // Otherwise the screen shown the correct state already
            if (!isForOwnProfile || isVerified) {
                return;
            }

            smsCode = SmsCodeManager.getInstance().getFirstCode();
            if (smsCode == null) {
                // No code available, show an error.
                AlertDialog.Builder builder = new AlertDialog.Builder(VerifyProfileActivityDialog.this);
                builder.setTitle(StringResources.own_profile_verify_unknown_error_title);
                builder.setMessage(StringResources.own_profile_verify_unknown_error_message);
                builder.setNeutralButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                finishVerificationDialog(false);
                            }
                        });
                builder.show();
                return;
            }
            setTitle(getString(StringResources.own_profile_verify_title));

            if (SmsCodeManager.getInstance().isRequestExpired()) {
                // Show verify now button and the change number link
                messageView.setVisibility(View.VISIBLE);
                positiveButton.setText(StringResources.own_profile_verify_now_button);
                neutralButton.setVisibility(View.GONE);
                positiveButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);

                CharSequence message = formatChangeNumberClickableLink(userNumber);
                messageView.setMovementMethod(new LinkMovementMethod());

                positiveButton.setOnClickListener(view -> showSmsSendAlert(smsCode.getNumber(),
                        smsCode.getCost(), smsVerificationText, userNumber));
                messageView.setTextAndFormat(message, true, false, false, false,
                        EmoticonModel.getInstance());
                if (isDirectlyAfterSmsPermissionGranting) {
                    isDirectlyAfterSmsPermissionGranting = false;
                    showSmsSendAlert(smsCode.getNumber(), smsCode.getCost(), smsVerificationText, userNumber);
                }
            } else {
                // Maximum attempts exceeded
                messageView.setVisibility(View.VISIBLE);
                neutralButton.setVisibility(View.VISIBLE);
                positiveButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);

                String text = getString(StringResources.own_profile_verify_attempts_exceeded_message);
                messageView.setTextAndFormat(text, true, false, false, false,
                        EmoticonModel.getInstance());
            }
        });
    }

    @Override
    public void onWaitingForSmsCodes() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (!isActivityResumed()) {
                    // Dialog is not shown anymore, ignore messages
                    return;
                }

                // Only needed in the case of the user verifying his own account
                // Otherwise the screen shown the correct state already
                if (!isForOwnProfile || isVerified) {
                    return;
                }

                // Show the progress bar until codes are loaded
                messageView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                neutralButton.setVisibility(View.GONE);
                positiveButton.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onSmsCodesNotSupported() {
        runOnUiThread(() -> {
            if (!isActivityResumed()) {
                // Dialog is not shown anymore, ignore messages
                return;
            }

            // Only needed in the case of the user verifying his own account
            // Otherwise the screen shown the correct state already
            if (!isForOwnProfile || isVerified) {
                return;
            }

            // Without SMS code support the dialog sends a view-privacy request and closes.
            // setResult is not called, so the caller gets the default RESULT_CANCELED.
            ServerRequests.sendViewPrivacy(null, null);
            finish();
        });
    }

    /**
     * Sets the dialog result and closes the dialog.
     *
     * @param result Dialog result to be used in the callback.
     */
    private void finishVerificationDialog(boolean result) {
        // Only a true result records the current time as the last request time in SmsCodeManager.
        if (result) {
            setResult(RESULT_OK);
            SmsCodeManager.getInstance().setLastRequestTime(System.currentTimeMillis());
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * Makes the "click here" part of the message a link so the user can change the number.
     *
     * @param userNumber User number connect to his account.
     *
     * @return Formatted string including a clickable change link.
     */
    private CharSequence formatChangeNumberClickableLink(final String userNumber) {
        final String message = getString(StringResources.own_profile_verify_message, userNumber);

        // end = start + 10 covers the ten characters of "click here". The
        // own_profile_verify_message text must contain exactly that phrase for the link to land on
        // it.
        int start = message.indexOf("click here");
        int end = start + 10;

        Spannable span = new SpannableStringBuilder(message);
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of the link.
        span.setSpan(new ClickableSpan() {
            @Override
            public void onClick(final View widget) {
                // Both values must be present; requireNonNull throws before the change-number
                // screen opens. After it opens, this dialog closes.
                String mobileNumber = AccountManager.getMobileNumber();
                Objects.requireNonNull(mobileNumber);
                String mobileNumberPrefix = AccountManager.getMobileNumberPrefix();
                Objects.requireNonNull(mobileNumberPrefix);
                UserProfileActivity.changeMobileNumber(VerifyProfileActivityDialog.this, mobileNumber, mobileNumberPrefix, "1");
                finish();
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return span;
    }

    /**
     * confirmationMessage is the user's number at both call sites. It fills the alert text
     * together with the cost. Cancel closes the dialog with RESULT_CANCELED.
     */
    private void showSmsSendAlert(final String smsNumber, final String smsCost,
                                  final String smsText, final String confirmationMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(VerifyProfileActivityDialog.this);
        builder.setTitle(StringResources.sms_verify_title);
        builder.setMessage(getString(StringResources.sms_verify_message, confirmationMessage, smsCost));
        builder.setPositiveButton(getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Launch SMS Composer
                        launchSmsComposer(smsNumber, smsText, smsCost);
                    }
                });
        builder.setNegativeButton(getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finishVerificationDialog(false);
                    }
                });
        builder.show();
    }

    /**
     * The outcome is reported to the server either way: 10 after a successful hand-off, 4 when
     * sending failed. On failure the user is shown the text, number and cost to send by hand.
     */
    private void launchSmsComposer(String smsNumber, String smsText, String smsCost) {
        if (SmsCodeManager.sendSmsFromActivity(this, smsNumber, smsText)) {
            ServerRequests.sendSmsRetryError(10, smsNumber, smsText);
            finishVerificationDialog(true);
        } else {
            ServerRequests.sendSmsRetryError(4, smsNumber, smsText);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(StringResources.sms_codes_title);
            builder.setMessage(ViewUtils.formatText(getString(StringResources.sms_manual_verify,
                    smsText, smsNumber, smsCost)));
            builder.setPositiveButton(getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Close the dialog
                            finishVerificationDialog(false);
                        }
                    });
            builder.show();
        }
    }
}
