/*
 * Shows a moderator form in a dialog-style activity, either for banning a member or for reporting
 * a room conversation, chosen by the mode extra. onCreate reads the nicks, room path and mode from
 * the intent and picks the layout, reason list and texts for that mode. It then wires a
 * single-choice reason picker and text watchers on the description and user-name fields. report()
 * checks that a reason is picked, that a description is given when the reason is "Other", and, in
 * conversation mode, that a user name is given. On success it sends through RoomManager, shows a
 * toast and finishes with result code 115; otherwise it sets sendAttempted so the watchers update
 * the error labels as the user types.
 */
package im.twogo.godroid.activities;

import app.resources.ArrayIds;
import app.resources.LayoutIds;
import app.resources.StringResources;
import app.resources.ViewIds;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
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

import java.util.Objects;

import app.db.TextWatcherAdapter;
import app.db.ViewUtils;

public class RoomFeedbackDialogActivity extends GoDialogActivity {

	/**
	 * Values for the mode extra; a missing extra falls back to MODE_BAN_USER.
	 */
	public static final int MODE_BAN_USER = 1;
	public static final int MODE_DUMP_CONVERSATION = 2;

	private static final String LOG_TAG = "RoomFeedbackDialog";

	private static final String EXTRA_CONTROL_NICK = "extra_control_nick";
	private static final String EXTRA_DISPLAY_NICK = "extra_display_nick";
	private static final String EXTRA_ROOM_PATH = "extra_room_path";
	private static final String EXTRA_MODE = "extra_mode";
	private static final String BAN_DURATION_SAVED_STATE = "ban_duration";
	private static final String REPORT_REASON_SAVED_STATE = "report_reason";
	private static final String SEND_ATTEMPTED_SAVED_STATE = "sened_attempted";
	private static final String REASON_SAVED_STATE = "reason_text";

	/**
	 * Compared with the picked reason's text, so the reason array must contain this exact string
	 * for the description check and the conversation-mode description field to apply.
	 */
	private static final String REASON_OTHER = "Other";	

	private ControlNick controlNick;
	private DisplayNick displayNick;
	private RoomPath roomPath;
	private int mode;

	private TextView errorNoChoice;
	private TextView errorNoDescription;
	private TextView errorNoDumpUser;

	/**
	 * False until report() fails validation once; after that the text watchers show or hide the
	 * error labels as the text changes.
	 */
	private boolean sendAttempted;
	
	/**
	 * Index into reasons. The picker uses it as the checked item, and conversation mode sends it
	 * as the reason code.
	 */
	private int reportReason;
	private int duration;
	/**
	 * report() treats null here as no choice and shows the no-choice error.
	 */
	private String reason;
	private Button reportButton;
	private Button reportReasonSelector;
	private ViewGroup otherHolder;
	private String[] reasons;
    private View convertView;
    private EditText dumpUser;
    private EditText otherReasonEditText;

    /**
     * Per-mode settings filled in onCreate before the layout is set; the picker's click listener
     * reads dialogTitle later.
     */
    String title = null;
    int buttonText = 0;
    int layout = 0;
    int reasonArray = 0;
    int dialogTitle = 0;

	/**
	 * Always uses request code 115, which report() also passes back as the result code on success.
	 */
	public static void sendFeedback(Activity activity, ControlNick controlNick, DisplayNick displayNick, RoomPath roomPath, int mode) {
		Intent intent = new Intent(activity, RoomFeedbackDialogActivity.class);
		intent.putExtra(EXTRA_CONTROL_NICK, controlNick);
		intent.putExtra(EXTRA_DISPLAY_NICK, displayNick);
		intent.putExtra(EXTRA_ROOM_PATH, roomPath);
		intent.putExtra(EXTRA_MODE, mode);

		activity.startActivityForResult(intent, 115);
	}

	/**
	 * Finishes without setting a result, so the caller receives RESULT_CANCELED.
	 */
	public void dismiss(View button) {
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent i = getIntent();
		controlNick = i.getParcelableExtra(EXTRA_CONTROL_NICK);
		displayNick = i.getParcelableExtra(EXTRA_DISPLAY_NICK);
		roomPath = i.getParcelableExtra(EXTRA_ROOM_PATH);
		mode = i.getIntExtra(EXTRA_MODE, MODE_BAN_USER);

		switch (mode) {
		case MODE_BAN_USER:
		    layout = LayoutIds.room_feedback_ban_view;
		    reasonArray = ArrayIds.room_feedback_moderator_reasons;
		    title = getString(StringResources.room_feedback_ban_user_title, displayNick);
		    buttonText = StringResources.room_feedback_ban_user_send;
		    dialogTitle = StringResources.room_feedback_ban_user_reason_message;
			break;
		case MODE_DUMP_CONVERSATION:
		    layout = LayoutIds.room_feedback_dump_view;
		    reasonArray = ArrayIds.room_feedback_moderator_reasons;
		    title = getString(StringResources.room_feedback_dump_convo_title);
            buttonText = StringResources.room_feedback_dump_convo_send;
            dialogTitle = StringResources.room_feedback_dump_convo_reason_message;
			break;
		}

		// The views below are looked up in the returned content view, so this call must come
		// first.
		convertView = setScreenContent(layout);

		setTitle(title);

		// The picker index, chosen reason, duration and send flag are restored. The reason string
		// stays null until the user picks one.
		if (savedInstanceState != null) {
			reportReason = savedInstanceState.getInt(REPORT_REASON_SAVED_STATE);
			reason = savedInstanceState.getString(REASON_SAVED_STATE);
			duration = savedInstanceState.getInt(BAN_DURATION_SAVED_STATE);
			sendAttempted = savedInstanceState.getBoolean(SEND_ATTEMPTED_SAVED_STATE, false);
		} else {
			// Initialise variables
			reportReason = 0;
			duration = 0;
			sendAttempted = false;
		}		

		errorNoChoice = (TextView) convertView.findViewById(ViewIds.room_feedback_reason_error);
		errorNoDescription = (TextView) convertView.findViewById(ViewIds.room_feedback_other_error);

        // Acquire reasons
        reasons = getResources().getStringArray(reasonArray);

        // Populate reasons
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice, reasons);

		reportReasonSelector = (Button) convertView.findViewById(ViewIds.room_feedback_reason_spinner);
		// Clearing the transformation method shows the reason text exactly as written, not altered
		// by the button style's text transform.
		reportReasonSelector.setTransformationMethod(null);
		reportReasonSelector.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View button) {
                AlertDialog.Builder builder = new AlertDialog.Builder(RoomFeedbackDialogActivity.this);
                builder.setTitle(dialogTitle);
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                    }});
                // The current index is shown checked. otherHolder is assigned later in onCreate,
                // but this listener only runs on a click after onCreate has set it.
                builder.setSingleChoiceItems(arrayAdapter, reportReason, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Set current status of reason
                        reportReason = which;
                        reason = reasons[reportReason];

                        // Change reason button
                        reportReasonSelector.setText(reason);
                        errorNoChoice.setVisibility(View.GONE);

                        // The description area is always visible in ban mode; in conversation mode
                        // it is visible only for "Other", and hiding it also hides its error.
                        switch (mode) {
                        case MODE_BAN_USER:
                            otherHolder.setVisibility(View.VISIBLE);
                            break;	
                        case MODE_DUMP_CONVERSATION:
                            if (reason.equals(REASON_OTHER)) {
                                otherHolder.setVisibility(View.VISIBLE);
                            }
                            else {
                                otherHolder.setVisibility(View.GONE);
                                errorNoDescription.setVisibility(View.GONE);
                            }
                            break;
                        }

                        // Dismiss dialog
                        dialog.dismiss();
                    }

                });
                builder.show();
            }
		    
		});
		// Shows the text at the restored index, or at index 0 when there is no saved state. reason
		// itself is set only by a pick or by the saved state.
		reportReasonSelector.setText(reasons[reportReason]);
		otherReasonEditText = (EditText) convertView.findViewById(ViewIds.room_feedback_other_reason);
		// Acts only after a failed send. Any text hides the description error; an empty field
		// shows it again only when the reason is "Other".
		otherReasonEditText.addTextChangedListener(new TextWatcherAdapter() {
			@Override
			public void afterTextChanged(Editable s) {
				if (sendAttempted) {
					if (s.length() > 0) {
						errorNoDescription.setVisibility(View.GONE);
					} else if (REASON_OTHER.equals(reason)) {
						errorNoDescription.setVisibility(View.VISIBLE);						
					}
				}
			}
		});

		// show options based on mode
		otherHolder = (ViewGroup)convertView.findViewById(ViewIds.room_feedback_other_holder);
		// Sets the starting visibility. It matches the visibility the picker applies for the
		// current choice in each mode.
		switch (mode) {
		case MODE_BAN_USER:
			otherHolder.setVisibility(View.VISIBLE);
			break;
		case MODE_DUMP_CONVERSATION:
			otherHolder.setVisibility(REASON_OTHER.equals(reason) ? View.VISIBLE : View.GONE);
			break;
		}
		
		errorNoChoice = (TextView) convertView.findViewById(ViewIds.room_feedback_reason_error);
		errorNoDescription = (TextView) convertView.findViewById(ViewIds.room_feedback_other_error);
		
		// The user-name field exists only in the conversation layout, so it and its error label
		// are looked up only in that mode, and report() uses them only in that mode.
		if (mode == MODE_DUMP_CONVERSATION) {
	        errorNoDumpUser = (TextView) findViewById(ViewIds.room_feedback_user_error);
	        dumpUser = (EditText) findViewById(ViewIds.room_feedback_user_name);
	        // After a failed send, the user-name error follows whether the field is empty. Unlike
	        // report(), this check counts whitespace as text.
	        dumpUser.addTextChangedListener(new TextWatcherAdapter() {
	            @Override
	            public void afterTextChanged(Editable s) {
	                if (sendAttempted) {
	                    if (s.length() > 0) {
	                        errorNoDumpUser.setVisibility(View.GONE);
	                    } else {
	                        errorNoDumpUser.setVisibility(View.VISIBLE);                       
	                    }
	                }
	            }
	        });
		}
		
		reportButton = (Button) convertView.findViewById(ViewIds.room_feedback_report);
		
		reportButton.setText(buttonText);
	}

    @Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the four values that onCreate restores, under the same keys.
		super.onSaveInstanceState(outState);
		outState.putInt(REPORT_REASON_SAVED_STATE, reportReason);
		outState.putString(REASON_SAVED_STATE, reason);
		outState.putInt(BAN_DURATION_SAVED_STATE, duration);
		outState.putBoolean(SEND_ATTEMPTED_SAVED_STATE, sendAttempted);
	}
	
	/**
	 * Example: in conversation mode with reason "Other", an empty description and user name "  ",
	 * both the description and user-name errors show, canReport is false and sendAttempted becomes
	 * true. Returns whether the request was sent.
	 */
	public boolean report(View button) {

		boolean canReport = true;

		Editable editable = otherReasonEditText.getText();
		String otherReasons = null;
		if (editable != null) {
			// The description is trimmed, so a field holding only spaces counts as empty for the
			// "Other" check.
			otherReasons = otherReasonEditText.getText().toString().trim();
		}
		
		if (reason != null) {
			if (reason.equals(REASON_OTHER)) {
				if (!ViewUtils.hasLength(otherReasons)) {
					canReport = false;
					errorNoDescription.setVisibility(View.VISIBLE);
				}
			}
		} else {
			canReport = false;
			errorNoChoice.setVisibility(View.VISIBLE);
		}

		// Fetch if this is a dump conversation
		String dumpUserName = null;
		if (mode == MODE_DUMP_CONVERSATION) {
		    // The name is checked in trimmed form but sent untrimmed.
		    dumpUserName = dumpUser.getText().toString();
		    if (dumpUserName.trim().length() == 0) {
		        canReport = false;
		        errorNoDumpUser.setVisibility(View.VISIBLE);
		    }
		}
		
		if (canReport) {
            String toastText = null;
		    switch (mode) {
		    case MODE_BAN_USER:
		        // Ban mode sends the reason text together with the trimmed description, even when
		        // the reason is not "Other".
		        RoomManager.getInstance().sendMemberRequest(controlNick, reason, roomPath, otherReasons);
		        displayNick.toString();
		        Objects.toString(roomPath);
		        toastText = getString(StringResources.room_feedback_ban_user_toast, displayNick);
		        break;
		    case MODE_DUMP_CONVERSATION:
		        // Conversation mode sends the reason index rather than its text, and sends the
		        // description only for "Other".
		        RoomManager.getInstance().reportRoom(roomPath, dumpUserName, reportReason,
		                REASON_OTHER.equals(reason) ? otherReasons : null);
		        Objects.toString(roomPath);
                toastText = getString(StringResources.room_feedback_dump_convo_toast);
		        break;
		    }
            Toast.makeText(this, toastText, Toast.LENGTH_SHORT).show();

			// Finishes with 115, the same number sendFeedback uses as its request code.
			setResult(115);
			finish();
		} else {
			sendAttempted = true;
		}

		return canReport;
	}	
}
