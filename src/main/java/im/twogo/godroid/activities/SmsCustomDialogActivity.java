/*
 * Shows an alert dialog that offers to send an SMS with a given number and body, tied to a
 * server-side message id. Callers put the three SMS values into the launching Intent after the
 * base dialog extras. onCreate reads them back from the saved Bundle or the Intent, and
 * onSaveInstanceState writes them out so they survive recreation. The positive button hands the
 * SMS to SmsCodeManager and reports the outcome through ServerRequests. The negative button only
 * sends a confirmation for the message id before the base handler runs.
 */
package im.twogo.godroid.activities;

import app.contacts.InfoMessageQueue;

import W8.SmsCodeManager;

import app.resources.StringResources;

import app.command.ServerRequests;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.db.AlertAction;

public class SmsCustomDialogActivity extends GoAlertDialogActivity {

    private static final String LOG_TAG = "GoAlertDialogActivity";
    protected static final String SMS_CUSTOM_MESSAGE_ID = "sms_message_id";
    protected static final String MSISDN = "msisdn";
    protected static final String SMS_BODY = "sms_body";

    private String infoCustomMessageId,
            msisdn,
            smsBody;

    /**
     * A true result from sendSmsFromActivity sends a retry error with code 10, the number and the
     * body. A false result sends the invite confirmation with code 4 and queues an alert built
     * from the sms_error_smsicr strings. Both paths finish the activity.
     */
    private void launchSmsComposer(String msisdn, String smsBody) {
        boolean error = SmsCodeManager.sendSmsFromActivity(this, msisdn, smsBody);

        if (error) {
            ServerRequests.sendSmsRetryError(10, msisdn, smsBody);
        } else {
            ServerRequests.sendSmsInviteConfirmWithCode(infoCustomMessageId, 4);

            final String title = getString(StringResources.sms_error_smsicr_title);
            final String message = getString(StringResources.sms_error_smsicr_message);
            final AlertAction aa = new AlertAction(title, message);
            InfoMessageQueue.getInstance().enqueue(aa);
        }

        finish();
    }


    public static void setSmsCustomDialogIntentExtras(Intent intent, String infoMessageId, String msisdn, String smsBody, String title, String message, String posBtnText, String negBtnText) {
        // The base dialog extras go in first, then the three SMS keys that onCreate reads back.
        setGoAlertDialogIntentExtras(intent, title, message, posBtnText, negBtnText, null, false);
        intent.putExtra(SMS_CUSTOM_MESSAGE_ID, infoMessageId);
        intent.putExtra(MSISDN, msisdn);
        intent.putExtra(SMS_BODY, smsBody);
    }

    public static void startInfoCustomDialogActivity(Context context, String infoMessageId, String msisdn, String smsBody, String title, String message, String posBtnText, String negBtnText) {
        Intent intent = new Intent(context, SmsCustomDialogActivity.class);
        setSmsCustomDialogIntentExtras(intent, infoMessageId, msisdn, smsBody, title, message, posBtnText, negBtnText);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This default stays only when both the saved state and the intent are null; an intent
        // that lacks the extra replaces it with null.
        infoCustomMessageId = "";

        final Intent intent = getIntent();

        // Saved state takes precedence over the intent, so values restored after recreation are
        // not replaced by the original extras.
        if (savedInstanceState != null) {
            infoCustomMessageId = savedInstanceState.getString(SMS_CUSTOM_MESSAGE_ID);
            msisdn = savedInstanceState.getString(MSISDN);
            smsBody = savedInstanceState.getString(SMS_BODY);
        } else if (intent != null) {
            infoCustomMessageId = intent.getStringExtra(SMS_CUSTOM_MESSAGE_ID);
            msisdn = intent.getStringExtra(MSISDN);
            smsBody = intent.getStringExtra(SMS_BODY);
        }
    }

    @Override
    public void onNegativeButtonClicked(View v) {
        ServerRequests.sendSmsInviteConfirm(infoCustomMessageId);
        super.onNegativeButtonClicked(v);
    }

    @Override
    public void onPositiveButtonClicked(View v) {
        // The composer call finishes the activity before the base positive-button handler runs.
        launchSmsComposer(msisdn, smsBody);
        super.onPositiveButtonClicked(v);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putCharSequence(SMS_CUSTOM_MESSAGE_ID, infoCustomMessageId);
        outState.putCharSequence(MSISDN, msisdn);
        outState.putCharSequence(SMS_BODY, smsBody);
    }
}
