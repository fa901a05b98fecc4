/*
 * Shows an alert dialog tied to a message id and reports the user's answer to the server as an
 * invite chat request. The positive button sends true and the negative button sends false, each
 * before the base dialog handling runs. The id travels as an intent extra and is kept across
 * recreation through the saved state.
 */
package im.twogo.godroid.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.command.ServerRequests;

public class InfoCustomDialogActivity extends GoAlertDialogActivity {
    protected static final String INFO_CUSTOM_MESSAGE_ID = "message_id";

    private String infoCustomMessageId;

    public static void setInfoCustomDialogIntentExtras(Intent intent, String messageId, String titleText, String messageText, String positiveText, String negativeText) {
        setGoAlertDialogIntentExtras(intent, titleText, messageText, positiveText, negativeText, null, false);
        intent.putExtra(INFO_CUSTOM_MESSAGE_ID, messageId);
    }

    public static void startInfoCustomDialogActivity(Context c, String messageId, String titleText, String messageText, String positiveText, String negativeText) {
        Intent intent = new Intent(c, InfoCustomDialogActivity.class);
        setInfoCustomDialogIntentExtras(intent, messageId, titleText, messageText, positiveText, negativeText);
        c.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts as empty so the id is not null when the intent itself is null. A missing extra
        // still yields null.
        infoCustomMessageId = "";
        Intent intent = getIntent();
        // Once the activity has been recreated, the saved state takes precedence over the intent.
        if (savedInstanceState != null) {
            infoCustomMessageId = savedInstanceState.getString(INFO_CUSTOM_MESSAGE_ID);
        } else if (intent != null) {
            infoCustomMessageId = intent.getStringExtra(INFO_CUSTOM_MESSAGE_ID);
        }
    }

    @Override
    public void onNegativeButtonClicked(View view) {
        ServerRequests.sendInviteChatRequest(infoCustomMessageId, false);
        super.onNegativeButtonClicked(view);
    }

    @Override
    public void onPositiveButtonClicked(View view) {
        ServerRequests.sendInviteChatRequest(infoCustomMessageId, true);
        super.onPositiveButtonClicked(view);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putCharSequence(INFO_CUSTOM_MESSAGE_ID, infoCustomMessageId);
    }
}
