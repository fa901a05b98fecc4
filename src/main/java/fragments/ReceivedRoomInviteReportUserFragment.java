/*
 * Shows a report-user form in which one of six radio buttons picks a numeric reason code, and only
 * code 3 shows and sends a free-text description. newInstance packs the user key, the nick and an
 * image-only flag into the arguments. onActivityCreated reads them back, restores any saved code,
 * sets texts and visibility, wires the clicks and re-checks the saved choice. Results go to the
 * attached Activity through the listener interface: onReasonSelected on report, onReportCanceled
 * on cancel or back, and setWindowTitle during setup. The report button stays disabled until a
 * reason code from 0 to 5 is held.
 */
package fragments;

import app.chat.room.DisplayNick;
import app.chat.room.RoomUserKey;
import app.resources.LayoutIds;
import app.resources.StringResources;
import app.resources.ViewIds;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ReceivedRoomInviteReportUserFragment
  extends GoFragment {
    /**
     * Tag string that other code can use to find this fragment once it is added.
     */
    public static final String FRAGMENT_TAG = "ReceivedRoomInviteReportUserFragment";
    
    /**
     * Saved-state key for the chosen reason code; the next key holds the description text.
     */
    private static final String EXTRA_SELECTED_REASON = "selected_reason";
    private static final String EXTRA_OPTIONAL_REASON_TEXT = "reason_text";
  /**
   * Argument keys written by newInstance and read back in onActivityCreated.
   */
  private static final String EXTRA_ROOMS_USER_KEY = "dialog_rooms_user_key";
  private static final String EXTRA_ROOMS_DISPLAY_NICK = "dialog_rooms_display_nick";
    private static final String EXTRA_CONFIGURE_FOR_PROFILE_IMAGE_ONLY = "configure_for_profile_image_only";
      /**
       * Set from the host Activity in onAttach; while it is null, clicks on the report and radio
       * buttons have no effect.
       */
      private ReceivedRoomInviteReportUserFragmentListener listener;
      /**
       * Description text restored from saved state; it starts as an empty string.
       */
      private String optionalText;

      private RoomUserKey roomUser;
  private DisplayNick displayNick;
  private boolean configureForProfileImageOnly;

    private TextView postMessageView;

    private TextView messageView;

    private EditText optionalDescription;

    private Button cancelButton;

    private Button reportButton;

    private RadioButton radioAnnoying;

    private RadioButton radioOther;

    private RadioButton radioFake;

    private RadioButton radioStatus;

    private RadioButton radioPorn;

    private RadioButton radioScammer;

    /**
     * Chosen reason code: -1 means none yet, otherwise 0 porn, 1 status, 2 scammer, 3 other, 4
     * annoying, 5 fake, the same mapping used by onRadioButtonClicked and the restore switch.
     */
    private int reportReason;
      /**
       * Empty constructor the framework needs to recreate the fragment; callers use newInstance so
       * that the arguments are set.
       */
      public ReceivedRoomInviteReportUserFragment() {
    }

  /**
   * Puts the values in the argument Bundle so they survive recreation; onActivityCreated reads
   * them with getArguments(), which would fail if this factory were bypassed.
   */
  public static ReceivedRoomInviteReportUserFragment newInstance(RoomUserKey roomUserKey,
                                                                 DisplayNick displayNick,
                                                                 boolean configureForProfileImageOnly) {
    ReceivedRoomInviteReportUserFragment f = new ReceivedRoomInviteReportUserFragment();

    Bundle args = new Bundle();
    args.putParcelable(EXTRA_ROOMS_USER_KEY, roomUserKey);
    args.putParcelable(EXTRA_ROOMS_DISPLAY_NICK, displayNick);
    args.putBoolean(EXTRA_CONFIGURE_FOR_PROFILE_IMAGE_ONLY, configureForProfileImageOnly);
    f.setArguments(args);

    return f;
  }

          @Override
    public void onAttach(Context activity) {
    super.onAttach(activity);

          // The host must implement the listener interface; a failed cast is rethrown with a
          // message naming the host, so attaching to any other Activity fails at once.
          try {
            this.listener = (ReceivedRoomInviteReportUserFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(
              activity + " must implement ReceivedRoomInviteReportUserFragment interface.");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Only inflates the layout and looks up views here; texts, visibility and click handlers
        // are applied later in onActivityCreated, after the arguments and saved state are read.
        View view = inflater.inflate(LayoutIds.fragment_room_invite_report_user, container, false);

        messageView = view.findViewById(ViewIds.report_abuse_message);
        postMessageView = view.findViewById(ViewIds.report_abuse_notice);
        radioAnnoying = view.findViewById(ViewIds.radio_annoying);
        radioStatus = view.findViewById(ViewIds.radio_status);
        radioPorn = view.findViewById(ViewIds.radio_porn);
        radioScammer = view.findViewById(ViewIds.radio_scammer);
        radioOther = view.findViewById(ViewIds.radio_other);
        radioFake = view.findViewById(ViewIds.radio_fake);

        optionalDescription = view.findViewById(ViewIds.report_abuse_description);
        reportButton = view.findViewById(ViewIds.report_abuse_report);
        cancelButton = view.findViewById(ViewIds.report_abuse_cancel);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

                // Assumes the arguments were set by newInstance; a null from getArguments() would
                // throw here.
                roomUser = getArguments().getParcelable(EXTRA_ROOMS_USER_KEY);
                displayNick = getArguments().getParcelable(EXTRA_ROOMS_DISPLAY_NICK);
                configureForProfileImageOnly = getArguments().getBoolean(EXTRA_CONFIGURE_FOR_PROFILE_IMAGE_ONLY);
                
                // Defaults for a fresh form, replaced below when saved state exists; for example,
                // a saved code 3 re-checks "other" and shows the description.
                optionalText = "";
        reportReason = -1;

        if (savedInstanceState != null) {
            optionalText = savedInstanceState.getString(EXTRA_OPTIONAL_REASON_TEXT);
            reportReason = savedInstanceState.getInt(EXTRA_SELECTED_REASON);
        }

        String windowTitle;
        String windowText;

        if (configureForProfileImageOnly) {
            windowTitle = getString(StringResources.room_invite_profile_report_user_title_image_only);
            windowText = getString(StringResources.room_invite_profile_report_reasons_message_single_image);
        } else {
            windowTitle = getString(StringResources.room_invite_profile_report_user_title);
            windowText = getString(StringResources.room_invite_profile_report_reasons_message);
        }

        // The window title goes to the host, which owns the title bar; this step is skipped when
        // no listener is attached.
        if (listener != null) {
            listener.setWindowTitle(windowTitle);
        }

        messageView.setText(windowText);
        optionalDescription.setText(optionalText);
        // Stays disabled until a reason is known; the switch at the end re-enables it for a
        // restored code.
        reportButton.setEnabled(false);

        // The display nick is passed as the format argument of the note string.
        String report_reason_message =
          getString(StringResources.room_profile_report_reasons_note, displayNick);

        postMessageView.setText(report_reason_message);

        // In image-only mode every radio button except radioPorn is hidden, along with the
        // description, so reason 0 is the only code that can be chosen.
        if (configureForProfileImageOnly) {
          optionalDescription.setVisibility(View.GONE);
          radioAnnoying.setVisibility(View.GONE);
          radioFake.setVisibility(View.GONE);
          radioOther.setVisibility(View.GONE);
          radioScammer.setVisibility(View.GONE);
          radioStatus.setVisibility(View.GONE);
        }

        // Hidden in both modes at this point; only reason 3 makes it visible again, either in the
        // switch below or in onRadioButtonClicked.
        optionalDescription.setVisibility(View.GONE);
        reportButton.setEnabled(false);

        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) {
                    return;
                }
                // Only the "other" reason (3) sends the typed text, read from the field at click
                // time; every other code, including -1, sends null.
                if (reportReason == 3) {
                    String optionalText = optionalDescription.getText().toString();
                    listener.onReasonSelected(reportReason, optionalText);
                }
                else {
                    listener.onReasonSelected(reportReason, null);
                }

            }
        });


        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onReportCanceled();
                }
            }
        });

        // All six radio buttons share one handler, which maps the clicked view id to a reason
        // code.
        radioStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRadioButtonClicked(v);
            }
        });
        radioAnnoying.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRadioButtonClicked(v);
            }
        });
        radioPorn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRadioButtonClicked(v);
            }
        });
        radioScammer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRadioButtonClicked(v);
            }
        });
        radioFake.setOnClickListener(new View.OnClickListener() {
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
        // Re-applies a restored code by checking its radio button, showing the description only
        // for 3 and enabling reporting. -1 matches no case, so nothing is checked and the button
        // stays disabled.
        switch (reportReason) {
            case 0:         optionalDescription.setVisibility(View.GONE);
                radioPorn.setChecked(true);
                reportButton.setEnabled(true);
                break;
            case 1:         optionalDescription.setVisibility(View.GONE);
                radioStatus.setChecked(true);
                reportButton.setEnabled(true);
                break;
            case 2:         optionalDescription.setVisibility(View.GONE);
                radioScammer.setChecked(true);
                reportButton.setEnabled(true);
                break;
            case 3:         optionalDescription.setVisibility(View.VISIBLE);
                radioOther.setChecked(true);
                reportButton.setEnabled(true);
                break;
            case 4:         optionalDescription.setVisibility(View.GONE);
                radioAnnoying.setChecked(true);
                reportButton.setEnabled(true);
                break;
            case 5:         optionalDescription.setVisibility(View.GONE);
                radioFake.setChecked(true);
                reportButton.setEnabled(true);
                break;
        }
    }

    /**
     * A back press counts as a cancel when a listener exists and returns true to consume the
     * event; otherwise it returns false so the host can handle it.
     */
    public boolean onBackPressed() {
        if (listener != null) {
            listener.onReportCanceled();
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Stores reportReason and optionalText under the keys that onActivityCreated reads back after
     * recreation.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putInt(EXTRA_SELECTED_REASON, reportReason);
        outState.putString(EXTRA_OPTIONAL_REASON_TEXT, optionalText);

        super.onSaveInstanceState(outState);
    }

    /**
     * Maps the clicked radio button's id to a reason code, shows the description only for "other"
     * (3) and enables reporting. Does nothing if no listener is attached or if the button reports
     * itself unchecked.
     */
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        if (listener == null) {
            return;
        }
        // Check which radio button was clicked
        if (view.getId() == ViewIds.radio_annoying) {
            if (checked) {
                reportReason = 4;
                optionalDescription.setVisibility(View.GONE);
                reportButton.setEnabled(true);
            }
        } else if (view.getId() == ViewIds.radio_porn) {
            if (checked) {
                reportReason = 0;
                optionalDescription.setVisibility(View.GONE);
                reportButton.setEnabled(true);
            }
        } else if (view.getId() == ViewIds.radio_status) {
            if (checked) {
                reportReason = 1;
                optionalDescription.setVisibility(View.GONE);
                reportButton.setEnabled(true);
            }
        } else if (view.getId() == ViewIds.radio_scammer) {
            if (checked) {
                reportReason = 2;
                optionalDescription.setVisibility(View.GONE);
                reportButton.setEnabled(true);
            }
        } else if (view.getId() == ViewIds.radio_fake) {
            if (checked) {
                reportReason = 5;
                optionalDescription.setVisibility(View.GONE);
                reportButton.setEnabled(true);
            }
        } else if (view.getId() == ViewIds.radio_other) {
            if (checked) {
                reportReason = 3;
                optionalDescription.setVisibility(View.VISIBLE);
                reportButton.setEnabled(true);
            }
        }
    }

    /**
     * Implemented by the host Activity: onReasonSelected receives a code from 0 to 5 with text
     * only for code 3, onReportCanceled comes from cancel or back, and setWindowTitle is called
     * during setup.
     */
    public interface ReceivedRoomInviteReportUserFragmentListener {
        void onReasonSelected(int reportCode, String text);
        void onReportCanceled();
        void setWindowTitle(String title);
    }
}
