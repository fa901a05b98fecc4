/*
 * Shows a dialog for reporting a contact for abuse and sends the report to the server. The user
 * picks one reason from a single-choice list and may add a free-text description. The list is
 * backed by two parallel arrays: strings for display and numeric reason ids for the request.
 * reportReasonIndex ties the list, the report button state and the saved instance state together.
 * report() sends the id at that index through ServerRequests and closes at once.
 */
package im.twogo.godroid.activities;

import app.command.ServerRequests;
import app.contacts.ContactItem;
import app.contacts.ContactManager;
import app.db.ViewUtils;
import app.db.Jid;
import app.resources.LayoutIds;
import app.resources.StringResources;
import app.resources.ViewIds;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Objects;

public final class ReportAbuseActivity extends GoDialogActivity {

    private static final String EXTRA_JID = "jid";

    /**
     * Reason ids sent to the server; their values do not follow list order, so row 1 (annoying)
     * sends 7 and row 2 (harassing) sends 0.
     */
    private static final int REPORT_ID_HARRASSING = 0;
    private static final int REPORT_ID_ABUSIVE = 1;
    private static final int REPORT_ID_OFFENSIVE_IMAGES = 2;
    private static final int REPORT_ID_PORN_IMAGES = 3;
    private static final int REPORT_ID_HARMING = 4;
    private static final int REPORT_ID_OTHER = 5;
    private static final int REPORT_ID_SCAMMER_HACKER = 6;
    private static final int REPORT_ID_ANNYOING = 7;
    private static final int REPORT_ID_INSULTING_THREATENING = 8;

    /**
     * Id of the placeholder row 0; while it is selected the report button stays disabled.
     */
    private static final int REPORT_INVALID_ID = -1;

    private static final String REPORT_REASON_SAVED_STATE = "report_reason";
    private static final String REPORT_OTHER_DESCRIPTION = "other_description";

    private View contentView;
    private Button reportButton;
    private Button dismissButton;
    
    private Button reportReasonSelector;
    private int[] reasonIds;
    private String[] reasonStrings;
    private EditText customDescription;
    /**
     * Index into both reasonStrings and reasonIds, 0 to 7; saved and restored across recreation.
     */
    private int reportReasonIndex;
    
    private Jid jid;
    private String displayName;

    /**
     * Both arrays have 8 slots and must stay in step, since the dialog shows reasonStrings and
     * report() reads reasonIds at the same index.
     */
    private void populateReasonArrays() {
        reasonStrings = new String[8];
        reasonIds = new int[8];

        reasonStrings[0] = getString(StringResources.report_none_selected);
        reasonIds[0] = REPORT_INVALID_ID;

        reasonStrings[1] = getString(StringResources.report_annoying);
        reasonIds[1] = REPORT_ID_ANNYOING;

        reasonStrings[2] = getString(StringResources.report_harassing);
        reasonIds[2] = REPORT_ID_HARRASSING;

        reasonStrings[3] = getString(StringResources.report_sending_offensive_images);
        reasonIds[3] = REPORT_ID_OFFENSIVE_IMAGES;

        reasonStrings[4] = getString(StringResources.report_sending_porn_images);
        reasonIds[4] = REPORT_ID_PORN_IMAGES;

        reasonStrings[5] = getString(StringResources.report_insulting_threatening);
        reasonIds[5] = REPORT_ID_INSULTING_THREATENING;

        reasonStrings[6] = getString(StringResources.report_scamming_hacking);
        reasonIds[6] = REPORT_ID_SCAMMER_HACKER;
        
        reasonStrings[7] = getString(StringResources.report_other);
        reasonIds[7] = REPORT_ID_OTHER;

    }

    public static void startActivity(Context context, Jid jid) {
        Intent intent = new Intent(context, ReportAbuseActivity.class);
        // NEW_TASK lets callers start this from a context that is not an Activity, which Android
        // otherwise rejects.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_JID, jid.toString());
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        contentView = setScreenContent(LayoutIds.report_abuse_view);

        reportButton = (Button) contentView.findViewById(ViewIds.report_abuse_report);
        dismissButton = (Button) contentView.findViewById(ViewIds.report_abuse_cancel);
        customDescription = (EditText)contentView.findViewById(ViewIds.report_abuse_description);

        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                report(v);
            }
        });

        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(v);
            }
        });

        setTitle(StringResources.contacts_report_abuse);
       
        String sJid = this.getIntent().getStringExtra(EXTRA_JID);
        // A missing jid extra throws NullPointerException here.
        jid = Jid.parse(Objects.requireNonNull(sJid));
        // The jid's local part is the fallback name; a contact whose non-empty name has length
        // replaces it.
        displayName = jid.getLocalPart();

        ContactItem contact = ContactManager.getInstance().getContact(jid);
        if (contact != null && ViewUtils.hasLength(contact.getNonEmptyName())) {
            displayName = contact.getNonEmptyName();
        }

        TextView message = (TextView) contentView.findViewById(ViewIds.report_abuse_message);
        // The message format takes the name three times, so it is passed three times.
        message.setText(getString(StringResources.contacts_report_abuse_message, displayName, displayName, displayName));

        TextView username = (TextView) contentView.findViewById(ViewIds.report_abuse_username);
        username.setText(getString(StringResources.contacts_report_abuse_user_is, displayName));

        populateReasonArrays();

        this.reportReasonSelector = (Button) findViewById(ViewIds.report_abuse_type);
        // Clearing the transformation method drops the button's default all-caps rendering, so the
        // chosen reason shows as written.
        this.reportReasonSelector.setTransformationMethod(null);
        this.reportReasonSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayAdapter<String> adapter = new ArrayAdapter<>(ReportAbuseActivity.this, android.R.layout.select_dialog_singlechoice, reasonStrings);

                AlertDialog.Builder builder = new AlertDialog.Builder(ReportAbuseActivity.this);
                String title = getString(StringResources.contacts_report_abuse_title, displayName);
                builder.setTitle(title);

                builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());

                // The checked row starts at the current index. Picking the placeholder row resets
                // the label and disables reporting; any other row enables it and shows that
                // reason.
                builder.setSingleChoiceItems(adapter, reportReasonIndex, (dialog, item) -> {
	                reportReasonIndex = item;
	                if (reasonIds[reportReasonIndex] != REPORT_INVALID_ID) {
	                    reportButton.setEnabled(true);
	                    reportReasonSelector.setText(reasonStrings[reportReasonIndex]);
	                } else {
	                    reportButton.setEnabled(false);
	                    reportReasonSelector.setText(StringResources.contacts_report_choose);
	                }
	                dialog.dismiss();
                });

                builder.show();
            }
        });
        
        // On first creation the placeholder is selected. On recreation the saved index is
        // restored, and the label and enabled state are rebuilt from it using the arrays that
        // populateReasonArrays has just refilled.
        if (savedInstanceState == null) {
            reportReasonIndex = 0;
            customDescription.setText("");
            reportReasonSelector.setText(StringResources.contacts_report_choose);

            reportButton.setEnabled(false);
        } else {
            reportReasonIndex = savedInstanceState.getInt(REPORT_REASON_SAVED_STATE);
            customDescription.setText(savedInstanceState.getString(REPORT_OTHER_DESCRIPTION));

            if (reasonIds[reportReasonIndex] != REPORT_INVALID_ID) {
                reportReasonSelector.setText(reasonStrings[reportReasonIndex]);
                reportButton.setEnabled(true);
            } else {
                reportReasonSelector.setText(StringResources.contacts_report_choose);
                reportButton.setEnabled(false);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt(REPORT_REASON_SAVED_STATE, reportReasonIndex);
        savedInstanceState.putString(REPORT_OTHER_DESCRIPTION, customDescription.getText().toString());
    }

    public void dismiss(View view) {
        finish();
    }

    public void report(View view) {
        ContactItem contact = ContactManager.getInstance().getContact(jid);
        // The toast uses the contact's name whenever the contact exists, and the jid's local part
        // only when it does not.
        String jidName = contact != null ? contact.getNonEmptyName() : jid.getLocalPart();

        Toast.makeText(this, getString(StringResources.contacts_report_abuse_sending, jidName), Toast.LENGTH_SHORT).show();
        // Trimmed, so a whitespace-only description is sent as an empty string.
        String otherDescription = customDescription.getText().toString().trim();
        
        // The runnable removes the contact asynchronously, and when it runs is up to
        // ServerRequests. The screen finishes right after the request is made, without waiting for
        // a reply.
        ServerRequests.sendRoomReportUser(jid, reasonIds[reportReasonIndex], otherDescription, new Runnable() {
            @Override
            public void run() {
                ContactManager.getInstance().removeContactAsync(jid);
            }
        }, null);
        
        finish();
    }

}
