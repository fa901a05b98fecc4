/*
 * Shows a dialog-style screen where the user picks a reason for reporting a room member and, for
 * the "Other" reason, types a description, then sends the report through RoomManager. A static
 * launcher puts the nicks, room path and a code into the Intent and starts the screen for a
 * result. onCreate reads these back, or reads the saved Bundle after recreation, and restores the
 * selection. Reason labels and ids sit in two parallel arrays built in each onCreate. The chosen
 * slot index is the state shared by the picker dialog, the save hook and report. A sent report
 * returns the caller's code as the result, and dismiss returns RESULT_CANCELED.
 */
package im.twogo.godroid.activities;

import app.resources.LayoutIds;
import app.resources.ViewIds;
import app.resources.StringResources;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.chat.room.RoomPath;
import app.chat.room.RoomManager;

import app.chat.room.ControlNick;
import app.chat.room.DisplayNick;

import app.db.ViewUtils;

public class ReportRoomAbuseActivity extends GoDialogActivity {
    /**
     * These keys serve both as Intent extras and as saved-Bundle keys, so the nicks and room path
     * are read under the same names in either branch of onCreate.
     */
    private static final String DIALOG_ACTIVITY_SUCCESS_RETURN_CODE = "dialog_acitivity_success_code";
    private static final String DIALOG_ROOMS_CONTROL_NICK = "dialog_rooms_control_nick";
    private static final String DIALOG_ROOMS_DISPLAY_NICK = "dialog_rooms_display_nick";
    private static final String DIALOG_ROOMS_PATH = "dialog_rooms_path";

    private static final String DIALOG_REPORT_REASON = "dialog_report_reason";
    private static final String DIALOG_DESCRIPTION = "dialog_description";

    /**
     * These ids are sent as the report reason. REPORT_INVALID_ID marks the "select a reason"
     * placeholder slot and is never sent, because report stops at the no-reason error for it.
     */
    private static final int REPORT_INVALID_ID = -1,
                             REPORT_ID_ANNYOING = 0,
                             REPORT_ID_SWEARING = 1,
                             REPORT_ID_OFFENSIVE_NICKNAME = 2,
                             REPORT_ID_SEXUAL_CONTENT = 3,
                             REPORT_ID_INSULTING_THREATENING = 4,
                             REPORT_ID_SCAMMER = 5,
                             REPORT_ID_WRONG_LANG = 6,
                             REPORT_ID_OTHER = 7;

    private DisplayNick displayNick;
    private ControlNick controlNick;
    private RoomPath roomPath;
    private String descriptionText;
    private int activitySuccessReturnCode;
    /**
     * This is an index into reasonStrings and reasonIds, not a reason id. Slot 0 is the
     * placeholder, so 0 means no reason has been chosen yet.
     */
    private int reportReasonIndex;

    // Dynamic view elements
    private String[] reasonStrings;
    /**
     * This array runs parallel to reasonStrings: the same index gives the label shown and the id
     * sent.
     */
    private int[] reasonIds;
    private Button reportReasonSelector;
    private EditText customDescription;
    private ViewGroup descriptionLayout;

    private View contentView;

    private TextView customDescriptionError;
    private TextView noReasonError;

    /**
     * successReturnCode goes both into the request code and into an extra. onCreate reads the
     * extra back and report passes it to setResult, so the caller receives the same number as its
     * resultCode.
     */
    public static void startReportRoomAbuseActivity(Activity activity,
                                                    ControlNick controlNick,
                                                    DisplayNick displayNick,
                                                    RoomPath roomPath,
                                                    int successReturnCode) {

        Intent intent = new Intent(activity, ReportRoomAbuseActivity.class);
        intent.putExtra(DIALOG_ROOMS_CONTROL_NICK, controlNick);
        intent.putExtra(DIALOG_ROOMS_DISPLAY_NICK, displayNick);
        intent.putExtra(DIALOG_ROOMS_PATH, roomPath);
        intent.putExtra(DIALOG_ACTIVITY_SUCCESS_RETURN_CODE, successReturnCode);

        activity.startActivityForResult(intent, successReturnCode);
    }

    /**
     * Leaves without reporting and returns RESULT_CANCELED.
     */
    public void dismiss(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        contentView = setScreenContent(LayoutIds.room_feedback_report_view);
        reportReasonSelector = (Button) findViewById(ViewIds.room_feedback_reason_spinner);

        customDescription = (EditText) contentView.findViewById(ViewIds.room_feedback_other_reason);
        customDescriptionError = (TextView) contentView.findViewById(ViewIds.room_feedback_other_error);
        noReasonError = (TextView) contentView.findViewById(ViewIds.room_feedback_no_reason_error);

        descriptionLayout = (ViewGroup) contentView.findViewById(ViewIds.room_feedback_other_holder);

        // This must run before the restore branch below, which indexes into reasonIds and
        // reasonStrings.
        populateReasonArrays();

        // The code is read from the Intent in both branches, because onSaveInstanceState does not
        // store it. It defaults to 0 when the extra is absent.
        activitySuccessReturnCode = getIntent().getIntExtra(DIALOG_ACTIVITY_SUCCESS_RETURN_CODE, 0);

        if (savedInstanceState != null) {
            // Restore the saved state
            controlNick = savedInstanceState.getParcelable(DIALOG_ROOMS_CONTROL_NICK);
            displayNick = savedInstanceState.getParcelable(DIALOG_ROOMS_DISPLAY_NICK);
            roomPath = savedInstanceState.getParcelable(DIALOG_ROOMS_PATH);
            descriptionText = savedInstanceState.getString(DIALOG_DESCRIPTION);

            // Restore the selected reason index
            reportReasonIndex = savedInstanceState.getInt(DIALOG_REPORT_REASON);

            // Rebuilds the visible state from the saved index: a real reason shows its label, and
            // only REPORT_ID_OTHER shows the description box. For example, index 8 maps to
            // REPORT_ID_OTHER, so the box is shown; index 3 maps to id 2, so it is hidden.
            if (reasonIds[reportReasonIndex] != REPORT_INVALID_ID) {
                reportReasonSelector.setText(reasonStrings[reportReasonIndex]);

                if (reasonIds[reportReasonIndex] == REPORT_ID_OTHER) {
                    descriptionLayout.setVisibility(View.VISIBLE);
                } else {
                    descriptionLayout.setVisibility(View.GONE);
                }
            } else {
                reportReasonSelector.setText(StringResources.contacts_report_choose);
                descriptionLayout.setVisibility(View.GONE);
                customDescriptionError.setVisibility(View.GONE);
                noReasonError.setVisibility(View.GONE);
            }
        } else {
            // A fresh start always begins on the placeholder slot, with an empty description and
            // both errors hidden.
            reportReasonIndex = 0;
            controlNick = getIntent().getParcelableExtra(DIALOG_ROOMS_CONTROL_NICK);
            displayNick = getIntent().getParcelableExtra(DIALOG_ROOMS_DISPLAY_NICK);
            roomPath = getIntent().getParcelableExtra(DIALOG_ROOMS_PATH);
            descriptionText = "";

            reportReasonSelector.setText(StringResources.contacts_report_choose);
            descriptionLayout.setVisibility(View.GONE);
            customDescriptionError.setVisibility(View.GONE);
            noReasonError.setVisibility(View.GONE);
        }
        // This runs after both branches, so a restored description is put back into the field.
        customDescription.setText(descriptionText);

        // Set the title
        setTitle(getString(StringResources.room_feedback_report_abuse_title, displayNick));

        // Remove default caps formatting on the spinner
        reportReasonSelector.setTransformationMethod(null);

        // Add listener to reason selector spinner.
        reportReasonSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker list is built from the same reasonStrings array, so a row's position
                // in the dialog equals its index into reasonIds.
                ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(ReportRoomAbuseActivity.this,
                        android.R.layout.select_dialog_singlechoice,
                        getReasonStrings(ReportRoomAbuseActivity.this));

                AlertDialog.Builder builder = new AlertDialog.Builder(ReportRoomAbuseActivity.this);
                builder.setTitle(getString(StringResources.room_feedback_report_abuse_reason_message));
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                // The current index is passed as the checked item, so the dialog opens with the
                // present choice marked. Choosing the placeholder row 0 resets the button text and
                // hides the description box, but leaves noReasonError as it is.
                builder.setSingleChoiceItems(listAdapter, getReportReasonIndex(ReportRoomAbuseActivity.this), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int index) {
                        // The index is stored first because the lookups below read it back through
                        // the static accessors.
                        setReportReasonIndex(ReportRoomAbuseActivity.this, index);
                        if (getReasonIds(ReportRoomAbuseActivity.this)[getReportReasonIndex(ReportRoomAbuseActivity.this)] != REPORT_INVALID_ID) {
                            getReportReasonSelector(ReportRoomAbuseActivity.this).setText(getReasonStrings(ReportRoomAbuseActivity.this)[index]);
                            getNoReasonError(ReportRoomAbuseActivity.this).setVisibility(View.GONE);

                            if (getReasonIds(ReportRoomAbuseActivity.this)[getReportReasonIndex(ReportRoomAbuseActivity.this)] == REPORT_ID_OTHER) {
                                getDescriptionLayout(ReportRoomAbuseActivity.this).setVisibility(View.VISIBLE);
                            } else {
                                getDescriptionLayout(ReportRoomAbuseActivity.this).setVisibility(View.GONE);
                            }
                        } else {
                            getReportReasonSelector(ReportRoomAbuseActivity.this).setText(StringResources.contacts_report_choose);
                            getDescriptionLayout(ReportRoomAbuseActivity.this).setVisibility(View.GONE);
                        }
                        // The dialog closes on any row tap, so one tap both selects and confirms
                        // the choice.
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The field's current text is saved rather than descriptionText, so edits not yet
        // submitted survive recreation.
        savedInstanceState.putInt(DIALOG_REPORT_REASON,reportReasonIndex);
        savedInstanceState.putString(DIALOG_DESCRIPTION,customDescription.getText().toString());

        savedInstanceState.putParcelable(DIALOG_ROOMS_CONTROL_NICK, controlNick);
        savedInstanceState.putParcelable(DIALOG_ROOMS_DISPLAY_NICK, displayNick);
        savedInstanceState.putParcelable(DIALOG_ROOMS_PATH, roomPath);
    }

    /**
     * Validation runs in this order. A placeholder selection shows noReasonError. "Other" with a
     * blank description shows customDescriptionError. Anything else is sent, and the screen
     * finishes.
     */
    public void report(View view) {
        // Check that we have a valid reason code and description (if custom) or show error
        if (reasonIds[reportReasonIndex] == REPORT_INVALID_ID) {
            noReasonError.setVisibility(View.VISIBLE);
        } else {
            // Trimming makes a description of only spaces count as empty for "Other".
            descriptionText = customDescription.getText().toString().trim();
            if ((reasonIds[reportReasonIndex] != REPORT_ID_OTHER) || ViewUtils.hasLength(descriptionText)) {
                // Only "Other" carries a description, sent with the report. Every other reason
                // is reported with just the id.
                if ((reasonIds[reportReasonIndex] == REPORT_ID_OTHER) && ViewUtils.hasLength(descriptionText)) {
                    RoomManager.getInstance().reportRoomMember(roomPath,controlNick, reasonIds[reportReasonIndex], descriptionText);
                } else {
                    RoomManager.getInstance().reportRoomMember(roomPath,controlNick, reasonIds[reportReasonIndex]);
                }

                // The toast names the display nick, while the report itself is keyed by the
                // control nick.
                Toast.makeText(this, getString(StringResources.room_feedback_report_abuse_toast, displayNick.toString()), Toast.LENGTH_LONG).show();

                setResult(activitySuccessReturnCode);
                finish();
            } else {
                customDescriptionError.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Slot order fixes what each picker row means, and ids do not equal indexes. For example, slot
     * 1 holds REPORT_ID_ANNYOING (0) and slot 8 holds REPORT_ID_OTHER (7), so code must always map
     * through reasonIds. Both arrays are sized for exactly the nine slots filled below.
     */
    private void populateReasonArrays() {
        reasonStrings = new String[9];
        reasonIds = new int[9];

        // Select a reason
        reasonStrings[0] = getString(StringResources.report_none_selected);
        reasonIds[0] = REPORT_INVALID_ID;

        // Annoying
        reasonStrings[1] = getString(StringResources.report_annoying);
        reasonIds[1] = REPORT_ID_ANNYOING;

        // Swearing
        reasonStrings[2] = getString(StringResources.report_swearing);
        reasonIds[2] = REPORT_ID_SWEARING;

        // Offensive nickname
        reasonStrings[3] = getString(StringResources.report_offensive_nickname);
        reasonIds[3] = REPORT_ID_OFFENSIVE_NICKNAME;

        // Sexual content
        reasonStrings[4] = getString(StringResources.report_sexual_content);
        reasonIds[4] = REPORT_ID_SEXUAL_CONTENT;

        // Insulting or threatening
        reasonStrings[5] = getString(StringResources.report_insulting_threatening);
        reasonIds[5] = REPORT_ID_INSULTING_THREATENING;

        // Scamming or spamming
        reasonStrings[6] = getString(StringResources.report_scamming);
        reasonIds[6] = REPORT_ID_SCAMMER;

        // Wrong language
        reasonStrings[7] = getString(StringResources.report_wrong_language);
        reasonIds[7] = REPORT_ID_WRONG_LANG;

        // Other
        reasonStrings[8] = getString(StringResources.report_other);
        reasonIds[8] = REPORT_ID_OTHER;
    }

    // Static accessors through which the anonymous listeners reach this activity's private fields.
    public static Button getReportReasonSelector(ReportRoomAbuseActivity activity) {
        return activity.reportReasonSelector;
    }
    public static String[] getReasonStrings(ReportRoomAbuseActivity activity) {
        return activity.reasonStrings;
    }
    public static int getReportReasonIndex(ReportRoomAbuseActivity activity) {
        return activity.reportReasonIndex;
    }
    public static int[] getReasonIds(ReportRoomAbuseActivity activity) {
        return activity.reasonIds;
    }
    public static ViewGroup getDescriptionLayout(ReportRoomAbuseActivity activity) {
        return activity.descriptionLayout;
    }
    public static void setReportReasonIndex(ReportRoomAbuseActivity activity, int reason) {
        activity.reportReasonIndex = reason;
    }
    public static TextView getNoReasonError(ReportRoomAbuseActivity activity) {
        return activity.noReasonError;
    }
}
