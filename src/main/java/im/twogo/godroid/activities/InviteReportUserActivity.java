/*
 * Dialog for reporting a user. The caller passes the user's Jid and display name, the user picks
 * one reason from six radio buttons, and report sends the reason id to the server and finishes
 * with RESULT_OK. Only the Other reason shows the free-text description, and that text goes with
 * the report; every other reason uses the request without text. Each request also gets a callback
 * that removes the reported user from contacts asynchronously. The reason, description, Jid and
 * name are saved and restored, so a recreated dialog shows the same state.
 */
package im.twogo.godroid.activities;

import app.contacts.ContactManager;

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
import android.widget.TextView;

import app.db.Jid;

import app.command.ServerRequests;

public class InviteReportUserActivity extends GoDialogActivity {
    private final static String LOG_TAG = InviteReportUserActivity.class.getSimpleName();
    /**
     * Reason ids are sent to the server as they are. -1 marks that no reason is chosen yet, and
     * report sends nothing for it.
     */
    private static final int REPORT_INVALID_ID = -1;
    private static final int REPORT_ID_ANNYOING = 0;
    private static final int REPORT_ID_PORN_PHOTO = 1;
    private static final int REPORT_ID_OFFENSIVE_STATUS_OR_NAME = 2;
    private static final int REPORT_ID_SCAMMER_HACKER = 3;
    private static final int REPORT_ID_FAKE_PROFILE = 4;
    private static final int REPORT_ID_OTHER = 5;

    private static final String DIALOG_JID = "dialog_jid";
    private static final String DIALOG_DISPLAY_NAME = "dialog_display_name";
    private static final String DIALOG_REPORT_REASON = "dialog_report_reason";
    private static final String DIALOG_OPTIONAL_DESCRIPTION = "dialog_optional_description";

    private Jid jidToReport;
    private String displayName;
    private TextView messageView;
    private TextView postMessageView;
    private RadioButton radioAnnoying;
    private RadioButton radioPorn;
    private RadioButton radioStatus;
    private RadioButton radioScammer;
    private RadioButton radioFake;
    private RadioButton radioOther;
    private EditText optionalDescription;
    private Button reportButton;
    private int reportReasonId;
    private String optionalText;

    /**
     * The Jid is passed in its string form and parsed back in onCreate. The result reaches the
     * caller's onActivityResult under requestCode.
     */
    public static void startActivity(Activity activity, Jid jidToReport, String displayName, int requestCode) {
        final Intent intent = new Intent(activity, InviteReportUserActivity.class);
        intent.putExtra(DIALOG_JID, jidToReport.toString());
        intent.putExtra(DIALOG_DISPLAY_NAME, displayName);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Closing without reporting returns RESULT_CANCELED and sends nothing.
     */
    public void dismiss(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final View content = setScreenContent(LayoutIds.invite_report_user_view);

        messageView = content.findViewById(ViewIds.report_abuse_message);
        postMessageView = content.findViewById(ViewIds.report_abuse_notice);
        radioAnnoying = content.findViewById(ViewIds.radio_annoying);
        radioPorn = content.findViewById(ViewIds.radio_porn);
        radioStatus = content.findViewById(ViewIds.radio_status);
        radioScammer = content.findViewById(ViewIds.radio_scammer);
        radioFake = content.findViewById(ViewIds.radio_fake);
        radioOther = content.findViewById(ViewIds.radio_other);
        optionalDescription = content.findViewById(ViewIds.report_abuse_description);
        reportButton = content.findViewById(ViewIds.report_abuse_report);

        setTitle(StringResources.room_invite_profile_report_user_title);

        //if activity created first time
        if (savedInstanceState == null) {
            //get jid from intent
            jidToReport = Jid.parse(getIntent().getStringExtra(DIALOG_JID));
            displayName = getIntent().getStringExtra(DIALOG_DISPLAY_NAME);
            // A fresh dialog starts with no reason and an empty description.
            reportReasonId = REPORT_INVALID_ID;
            optionalText = "";
        } else {
            //get jid from saved instance state
            jidToReport = Jid.parse(savedInstanceState.getString(DIALOG_JID));
            displayName = savedInstanceState.getString(DIALOG_DISPLAY_NAME);
            // Restoring the reason lets the switch below re-check its radio button and re-enable
            // the report button.
            reportReasonId = savedInstanceState.getInt(DIALOG_REPORT_REASON);
            optionalText = savedInstanceState.getString(DIALOG_OPTIONAL_DESCRIPTION);
        }

        final String reasonText = getString(StringResources.invite_profile_report_reasons_message);
        messageView.setText(reasonText);

        // The description is filled in before the switch decides whether it is visible.
        optionalDescription.setText(optionalText);
        // Disabled by default. Only a case with a valid reason below enables it, so a fresh dialog
        // cannot report before a reason is picked.
        reportButton.setEnabled(false);

        final String postText = getString(StringResources.invite_profile_report_reasons_note, displayName);
        postMessageView.setText(postText);

        // Rebuilds the selection from reportReasonId. For example, a restored 5 checks Other,
        // shows the description and enables the button. Ids 0 to 4 check their button and hide the
        // description, and -1 leaves everything unchecked and disabled.
        switch (reportReasonId) {
            case REPORT_ID_ANNYOING: {
                optionalDescription.setVisibility(View.GONE);
                radioAnnoying.setChecked(true);
                reportButton.setEnabled(true);
                break;
            }
            case REPORT_ID_PORN_PHOTO: {
                optionalDescription.setVisibility(View.GONE);
                radioPorn.setChecked(true);
                reportButton.setEnabled(true);
                break;
            }
            case REPORT_ID_OFFENSIVE_STATUS_OR_NAME: {
                optionalDescription.setVisibility(View.GONE);
                radioStatus.setChecked(true);
                reportButton.setEnabled(true);
                break;
            }
            case REPORT_ID_SCAMMER_HACKER: {
                optionalDescription.setVisibility(View.GONE);
                radioScammer.setChecked(true);
                reportButton.setEnabled(true);
                break;
            }
            case REPORT_ID_FAKE_PROFILE: {
                optionalDescription.setVisibility(View.GONE);
                radioFake.setChecked(true);
                reportButton.setEnabled(true);
                break;
            }
            case REPORT_ID_OTHER: {
                optionalDescription.setVisibility(View.VISIBLE);
                radioOther.setChecked(true);
                reportButton.setEnabled(true);
                break;
            }
            case REPORT_INVALID_ID:
            default:
                break;
        }
    }

    /**
     * Handles a click on any of the six reason buttons, matched by view id. It acts only when the
     * button ends up checked: it stores the matching id, shows the description for Other only and
     * enables the report button.
     */
    public void onRadioButtonClicked(View view) {
        // The cast assumes the clicked view is one of the radio buttons.
        final boolean checked = ((RadioButton) view).isChecked();

        if (view.getId() == ViewIds.radio_annoying) {
            if (checked) {
                reportReasonId = REPORT_ID_ANNYOING;
                optionalDescription.setVisibility(View.GONE);
                reportButton.setEnabled(true);
            }
        } else if (view.getId() == ViewIds.radio_porn) {
            if (checked) {
                reportReasonId = REPORT_ID_PORN_PHOTO;
                optionalDescription.setVisibility(View.GONE);
                reportButton.setEnabled(true);
            }
        } else if (view.getId() == ViewIds.radio_status) {
            if (checked) {
                reportReasonId = REPORT_ID_OFFENSIVE_STATUS_OR_NAME;
                optionalDescription.setVisibility(View.GONE);
                reportButton.setEnabled(true);
            }
        } else if (view.getId() == ViewIds.radio_scammer) {
            if (checked) {
                reportReasonId = REPORT_ID_SCAMMER_HACKER;
                optionalDescription.setVisibility(View.GONE);
                reportButton.setEnabled(true);
            }
        } else if (view.getId() == ViewIds.radio_fake) {
            if (checked) {
                reportReasonId = REPORT_ID_FAKE_PROFILE;
                optionalDescription.setVisibility(View.GONE);
                reportButton.setEnabled(true);
            }
        } else if (view.getId() == ViewIds.radio_other) {
            if (checked) {
                reportReasonId = REPORT_ID_OTHER;
                optionalDescription.setVisibility(View.VISIBLE);
                reportButton.setEnabled(true);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(DIALOG_JID, jidToReport.toString());
        outState.putString(DIALOG_DISPLAY_NAME, displayName);
        outState.putInt(DIALOG_REPORT_REASON, reportReasonId);
        // The description is read from the field itself rather than from optionalText, so text
        // typed since creation is kept.
        outState.putString(DIALOG_OPTIONAL_DESCRIPTION, optionalDescription.getText().toString());
    }

    /**
     * Sends the report for the stored reason, then finishes with RESULT_OK whichever branch ran.
     */
    public void report(View view) {
        // Local copy captured by the removal callbacks.
        final Jid jidToDecline = jidToReport;

        // With no reason chosen nothing is sent. Other takes the variant that carries text.
        if (reportReasonId == REPORT_INVALID_ID || reportReasonId == REPORT_ID_OTHER) {
            if (reportReasonId == REPORT_ID_OTHER) {
                // The typed text is read at send time, so it is what the field holds when the
                // button is pressed, possibly empty.
                final String reportDescription = optionalDescription.getText().toString();
                ServerRequests.sendFriendRequestReport(jidToReport, reportReasonId, reportDescription, new Runnable() {
                    @Override
                    public void run() {
                        ContactManager.getInstance().removeContactAsync(jidToDecline);
                    }
                }, null);
            }
        } else {
            // Reasons 0 to 4 are sent without a description, even if text was typed before
            // switching away from Other.
            ServerRequests.sendFriendRequestReportNoText(jidToDecline, reportReasonId, new Runnable() {
                @Override
                public void run() {
                    ContactManager.getInstance().removeContactAsync(jidToDecline);
                }
            }, null);
        }
        setResult(RESULT_OK);
        finish();
    }
}
