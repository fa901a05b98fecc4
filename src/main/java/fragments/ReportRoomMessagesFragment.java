/*
 * Shows a form where the user picks one of ten reasons for reporting a set of room messages, then
 * hands the choice back to the hosting component. newInstance stores the messages in the fragment
 * arguments, and onAttach binds the host as the listener. onCreateView looks up the views;
 * onViewCreated then fills them, wires the click handlers and restores any saved reason. The
 * selected reason lives in reportReason, which starts at -1 and is set by onRadioButtonClicked,
 * and the report button stays disabled until a reason is set. Only the "other" reason shows the
 * free-text field and sends its text to the listener.
 */
package fragments;

import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.twogo.godroid.activities.ReportableRoomMessage;

import java.util.Objects;

/**
 * The host must implement ReportRoomMessagesFragmentListener, because every outcome (report,
 * cancel, window title) goes out through it rather than being returned.
 */
public class ReportRoomMessagesFragment extends GoFragment {

    public static final String FRAGMENT_TAG = "RenneFenMessagesFragment";

    /**
     * Bundle keys: the first is for the fragment arguments written by newInstance, the other two
     * for the saved instance state written by onSaveInstanceState.
     */
    private static final String EXTRA_MESSAGES_TO_REPORT = "messages_to_report";
    private static final String EXTRA_OPTIONAL_REASON_TEXT = "reason_text";
    private static final String EXTRA_SELECTED_REASON = "selected_reason";

    /**
     * Reason codes stored in reportReason and passed as the first argument to onReasonSelected.
     * The switch at the end of onViewCreated maps each code back to its radio button, so a new
     * code needs a radio button, a branch in onRadioButtonClicked and a case in that switch.
     */
    public static final int REASON_OFFENSIVE_MESSAGES = 0;
    public static final int REASON_HARASSMENT = 1;
    public static final int REASON_SCAMMING = 2;
    public static final int REASON_CLONING = 3;
    public static final int REASON_OFFENSIVE_NICKNAME = 4;
    public static final int REASON_SEXUAL_CONTENT = 5;
    public static final int REASON_INSULTING_THREATENING = 6;
    public static final int REASON_WRONG_LANGUAGE = 7;
    public static final int REASON_HATE_SPEECH = 8;
    public static final int REASON_OTHER = 9;

    /**
     * Typed copy of the argument array, built in onViewCreated and passed unchanged to
     * onReasonSelected.
     */
    private ReportableRoomMessage[] messagesToReport;
    private RadioButton radioOffensiveMessages;
    private RadioButton radioHarassment;
    private RadioButton radioScamming;
    private RadioButton radioCloning;
    private RadioButton radioOffensiveNickname;
    private RadioButton radioSexualContent;
    private RadioButton radioInsultingThreatening;
    private RadioButton radioWrongLanguage;
    private RadioButton radioHateSpeech;
    private RadioButton radioOther;
    private Button reportButton;
    private Button cancelButton;
    private TextView messageView;
    private EditText optionalDescription;
    /**
     * Free text restored from saved state and shown in optionalDescription; the report click reads
     * the EditText directly, not this field.
     */
    private String optionalText;
    /**
     * Selected reason code, or -1 while none is chosen; -1 matches no case in the restore switch,
     * so the button stays disabled.
     */
    private int reportReason;

    /**
     * Host bound in onAttach; the null checks elsewhere let the back and cancel paths do nothing
     * when it is absent.
     */
    private ReportRoomMessagesFragmentListener listener;

    /**
     * Puts the messages into the fragment arguments; onViewCreated requires this array, so a
     * fragment built any other way throws there.
     */
    public static ReportRoomMessagesFragment newInstance(ReportableRoomMessage[] messages) {
        ReportRoomMessagesFragment fragment = new ReportRoomMessagesFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArray(EXTRA_MESSAGES_TO_REPORT, messages);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Casts the host context to the listener, so a host that doesn't implement it fails here with
     * a ClassCastException rather than later on a click.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        try {
            listener = (ReportRoomMessagesFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    context
                            + " must implement RenneFenReportUserFragmentListener interface."
            );
        }
    }

    /**
     * Returns true after telling the host about the cancel, so the caller can treat the back press
     * as consumed; false lets default back handling run when no listener is set.
     */
    public boolean onBackPressed() {
        if (listener != null) {
            listener.onReportCanceled();
            return true;
        }
        return false;
    }

    /**
     * Inflates without attaching to container and caches each view; onViewCreated relies on these
     * fields already being set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(LayoutIds.fragment_report_room_messages, container, false);

        messageView = v.findViewById(ViewIds.report_abuse_message);
        radioOffensiveMessages = v.findViewById(ViewIds.radio_offensive_messages);
        radioHarassment = v.findViewById(ViewIds.radio_harassment);
        radioScamming = v.findViewById(ViewIds.radio_scamming);
        radioCloning = v.findViewById(ViewIds.radio_cloning);
        radioOffensiveNickname = v.findViewById(ViewIds.radio_offensive_nickname);
        radioSexualContent = v.findViewById(ViewIds.radio_sexual_content);
        radioInsultingThreatening = v.findViewById(ViewIds.radio_insulting_threatening);
        radioWrongLanguage = v.findViewById(ViewIds.radio_wrong_language);
        radioHateSpeech = v.findViewById(ViewIds.radio_hate_speech);
        radioOther = v.findViewById(ViewIds.radio_other);
        optionalDescription = v.findViewById(ViewIds.report_abuse_description);
        reportButton = v.findViewById(ViewIds.report_abuse_report);
        cancelButton = v.findViewById(ViewIds.report_abuse_cancel);

        return v;
    }

    /**
     * Shared click handler for all ten radio buttons. It matches the view id to a reason, stores
     * the code, enables the report button and shows the text field only for "other"; a click that
     * leaves the button unchecked changes nothing. For example, a click on radio_other sets
     * reportReason to 9 and shows the field, and a later click on radio_scamming sets it to 2 and
     * hides the field again.
     */
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        if (view.getId() == ViewIds.radio_offensive_messages) {
            if (checked) {
                reportReason = REASON_OFFENSIVE_MESSAGES;
                optionalDescription.setVisibility(View.GONE);
                reportButton.setEnabled(true);
            }
        } else if (view.getId() == ViewIds.radio_harassment) {
            if (checked) {
                reportReason = REASON_HARASSMENT;
                optionalDescription.setVisibility(View.GONE);
                reportButton.setEnabled(true);
            }
        } else if (view.getId() == ViewIds.radio_scamming) {
            if (checked) {
                reportReason = REASON_SCAMMING;
                optionalDescription.setVisibility(View.GONE);
                reportButton.setEnabled(true);
            }
        } else if (view.getId() == ViewIds.radio_cloning) {
            if (checked) {
                reportReason = REASON_CLONING;
                optionalDescription.setVisibility(View.GONE);
                reportButton.setEnabled(true);
            }
        } else if (view.getId() == ViewIds.radio_offensive_nickname) {
            if (checked) {
                reportReason = REASON_OFFENSIVE_NICKNAME;
                optionalDescription.setVisibility(View.GONE);
                reportButton.setEnabled(true);
            }
        } else if (view.getId() == ViewIds.radio_sexual_content) {
            if (checked) {
                reportReason = REASON_SEXUAL_CONTENT;
                optionalDescription.setVisibility(View.GONE);
                reportButton.setEnabled(true);
            }
        } else if (view.getId() == ViewIds.radio_insulting_threatening) {
            if (checked) {
                reportReason = REASON_INSULTING_THREATENING;
                optionalDescription.setVisibility(View.GONE);
                reportButton.setEnabled(true);
            }
        } else if (view.getId() == ViewIds.radio_wrong_language) {
            if (checked) {
                reportReason = REASON_WRONG_LANGUAGE;
                optionalDescription.setVisibility(View.GONE);
                reportButton.setEnabled(true);
            }
        } else if (view.getId() == ViewIds.radio_hate_speech) {
            if (checked) {
                reportReason = REASON_HATE_SPEECH;
                optionalDescription.setVisibility(View.GONE);
                reportButton.setEnabled(true);
            }
        } else if (view.getId() == ViewIds.radio_other) {
            // This is the only branch that makes the free-text field visible, matching the report
            // click, which sends the text only for this reason.
            if (checked) {
                reportReason = REASON_OTHER;
                optionalDescription.setVisibility(View.VISIBLE);
                reportButton.setEnabled(true);
            }
        }
    }

    /**
     * Stores the reason and text before calling super so that onViewCreated can restore them after
     * the fragment is recreated.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putInt(EXTRA_SELECTED_REASON, reportReason);
        outState.putString(EXTRA_OPTIONAL_REASON_TEXT, optionalText);
        super.onSaveInstanceState(outState);
    }

    /**
     * Order matters here: defaults are set, then replaced from saved state, then the views are
     * reset to disabled and hidden before the final switch reapplies the restored reason.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The bundle returns the array typed as Parcelable[], so its elements are copied into a
        // new ReportableRoomMessage[]. A missing array fails at requireNonNull, and an element of
        // another type makes arraycopy throw ArrayStoreException.
        Parcelable[] array = requireArguments().getParcelableArray(EXTRA_MESSAGES_TO_REPORT);
        Objects.requireNonNull(array);
        this.messagesToReport = new ReportableRoomMessage[array.length];
        System.arraycopy(array, 0, this.messagesToReport, 0, array.length);
        // Defaults for a first start: empty text and -1 for no reason.
        this.optionalText = "";
        this.reportReason = -1;

        // Saved state exists only after recreation, and its values replace the defaults.
        if (savedInstanceState != null) {
            this.optionalText = savedInstanceState.getString(EXTRA_OPTIONAL_REASON_TEXT);
            this.reportReason = savedInstanceState.getInt(EXTRA_SELECTED_REASON);
        }

        // getQuantityString picks the plural form from the count, so one message and, say, three
        // messages can get different title and body wording.
        String title = getResources().getQuantityString(
                StringIds.reportMessages_title,
                messagesToReport.length
        );

        String message = getResources().getQuantityString(
                StringIds.reportMessages_message,
                messagesToReport.length
        );

        // The title goes to the host, which owns the window; this is skipped when no listener is
        // bound.
        if (listener != null) {
            listener.setWindowTitle(title);
        }

        messageView.setText(message);
        optionalDescription.setText(optionalText);
        // Starts with the button disabled and the field hidden; the switch below turns them back
        // on only for a restored reason from 0 to 9.
        reportButton.setEnabled(false);
        optionalDescription.setVisibility(View.GONE);


        reportButton.setEnabled(false);
        // Copies the listener into a local and requires it, so a click with no host throws
        // NullPointerException rather than silently dropping the report.
        reportButton.setOnClickListener(v -> {
            final ReportRoomMessagesFragmentListener listener = this.listener;
            Objects.requireNonNull(listener);
            final String text = optionalDescription.getText().toString();
            // The typed text is passed only for REASON_OTHER; every other reason sends null, even
            // if text was typed earlier while "other" was selected.
            if (reportReason == REASON_OTHER) {
                listener.onReasonSelected(reportReason, text, messagesToReport);
            } else {
                listener.onReasonSelected(reportReason, null, messagesToReport);
            }
        });

        // Cancel mirrors onBackPressed but ignores the click when no listener is bound.
        cancelButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onReportCanceled();
            }
        });

        // These are click listeners, not check-change listeners, so onRadioButtonClicked runs on
        // user taps but not on the setChecked calls below.
        radioOffensiveMessages.setOnClickListener(this::onRadioButtonClicked);
        radioHarassment.setOnClickListener(this::onRadioButtonClicked);
        radioScamming.setOnClickListener(this::onRadioButtonClicked);
        radioCloning.setOnClickListener(this::onRadioButtonClicked);
        radioOffensiveNickname.setOnClickListener(this::onRadioButtonClicked);
        radioSexualContent.setOnClickListener(this::onRadioButtonClicked);
        radioInsultingThreatening.setOnClickListener(this::onRadioButtonClicked);
        radioWrongLanguage.setOnClickListener(this::onRadioButtonClicked);
        radioHateSpeech.setOnClickListener(this::onRadioButtonClicked);
        radioOther.setOnClickListener(this::onRadioButtonClicked);

        // Restores the UI for a saved reason. Because setChecked does not fire the click
        // listeners, each case repeats what onRadioButtonClicked would do. With -1 or any other
        // unknown value no case runs, and the form stays unselected.
        switch (reportReason) {
            case REASON_OFFENSIVE_MESSAGES:
                optionalDescription.setVisibility(View.GONE);
                radioOffensiveMessages.setChecked(true);
                reportButton.setEnabled(true);
                break;

            case REASON_HARASSMENT:
                optionalDescription.setVisibility(View.GONE);
                radioHarassment.setChecked(true);
                reportButton.setEnabled(true);
                break;

            case REASON_SCAMMING:
                optionalDescription.setVisibility(View.GONE);
                radioScamming.setChecked(true);
                reportButton.setEnabled(true);
                break;

            case REASON_CLONING:
                optionalDescription.setVisibility(View.GONE);
                radioCloning.setChecked(true);
                reportButton.setEnabled(true);
                break;

            case REASON_OFFENSIVE_NICKNAME:
                optionalDescription.setVisibility(View.GONE);
                radioOffensiveNickname.setChecked(true);
                reportButton.setEnabled(true);
                break;

            case REASON_SEXUAL_CONTENT:
                optionalDescription.setVisibility(View.GONE);
                radioSexualContent.setChecked(true);
                reportButton.setEnabled(true);
                break;

            case REASON_INSULTING_THREATENING:
                optionalDescription.setVisibility(View.GONE);
                radioInsultingThreatening.setChecked(true);
                reportButton.setEnabled(true);
                break;

            case REASON_WRONG_LANGUAGE:
                optionalDescription.setVisibility(View.GONE);
                radioWrongLanguage.setChecked(true);
                reportButton.setEnabled(true);
                break;

            case REASON_HATE_SPEECH:
                optionalDescription.setVisibility(View.GONE);
                radioHateSpeech.setChecked(true);
                reportButton.setEnabled(true);
                break;

            // This is the only case that shows the text field, which already holds the restored
            // optionalText.
            case REASON_OTHER:
                optionalDescription.setVisibility(View.VISIBLE);
                radioOther.setChecked(true);
                reportButton.setEnabled(true);
                break;
        }
    }

    /**
     * Contract the hosting context implements; onAttach enforces it with a cast.
     */
    public interface ReportRoomMessagesFragmentListener {
        /**
         * Called when the user cancels the report.
         */
        void onReportCanceled();

        /**
         * Called when the fragment wants to set the title of the window in which it is placed.
         *
         * @param title The title to be set.
         */
        void setWindowTitle(String title);

        /**
         * Delivers the chosen reason code (0 to 9), the free text for REASON_OTHER or null for any
         * other reason, and the same messages the fragment was created with.
         */
        void onReasonSelected(
                int reason,
                String text,
                ReportableRoomMessage[] messages
        );
    }
}
