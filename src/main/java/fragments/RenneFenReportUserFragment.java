/*
 * Shows the report reasons for a room user as radio buttons and sends the chosen reason to the
 * host activity, which must implement the listener interface. Reasons are numbered 0 to 5 in the
 * order annoying, porn, offensive, scammer, fake and other; only reason 5 also sends the free-text
 * description. onRadioButtonClicked stores the number and enables the report button. The number
 * and the optionalText field are saved with instance state, so onActivityCreated can check the
 * same button again after recreation. Profile-image-only mode hides four reasons, leaving porn and
 * offensive.
 */
package fragments;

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

import app.chat.room.DisplayNick;
import app.chat.room.RoomUserKey;

/**
 * Lets the user pick a reason for reporting a room user.
 */
public class RenneFenReportUserFragment extends GoFragment {
	private static final String EXTRA_ROOMS_USER_KEY = "dialog_rooms_user_key";
	private static final String EXTRA_ROOMS_DISPLAY_NICK = "dialog_rooms_display_nick";
	/**
	 * Keys used for instance state; the other keys name the arguments written in newInstance.
	 */
	private static final String EXTRA_OPTIONAL_REASON_TEXT = "reason_text";
	private static final String EXTRA_CONFIGURE_FOR_PROFILE_IMAGE_ONLY = "configure_for_profile_image_only";
	private static final String EXTRA_SELECTED_REASON = "selected_reason";
	public static final String FRAGMENT_TAG = "RenneFenReportUserFragment";
	private TextView messageView;
	private TextView postMessageView;
	private RadioButton radioAnnyoing;
	private RadioButton radioPorn;
	private RadioButton radioOffensive;
	private RadioButton radioScammer;
	private RadioButton radioFake;
	private RadioButton radioOther;
	private EditText optionalDescription;
	private Button reportButton;
	private Button cancelButton;
	private RenneFenReportUserFragmentListener listener;
	/**
	 * Text saved with instance state and copied into the description field on creation.
	 */
	private String optionalText;
	private RoomUserKey roomUser;
	private DisplayNick displayNick;
	/**
	 * Selected reason from 0 to 5, or -1 while nothing is selected; -1 keeps the report button
	 * disabled.
	 */
	private int reportReason;
	private boolean configureForProfileImageOnly;

	public interface RenneFenReportUserFragmentListener {
		void setWindowTitle(String title);

		void onReasonSelected(int reason, String optionalText);

		void onReportCanceled();
	}

	/**
	 * No reason or text is passed here; both start empty and are set again only from saved state.
	 */
	public static RenneFenReportUserFragment newInstance(final RoomUserKey roomUser, final DisplayNick displayNick,
			final boolean configureForProfileImage) {
		final RenneFenReportUserFragment fragment = new RenneFenReportUserFragment();

		// Supply arguments
		final Bundle args = new Bundle();
		args.putParcelable(EXTRA_ROOMS_USER_KEY, roomUser);
		args.putParcelable(EXTRA_ROOMS_DISPLAY_NICK, displayNick);
		args.putBoolean(EXTRA_CONFIGURE_FOR_PROFILE_IMAGE_ONLY, configureForProfileImage);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// getArguments returns null for a fragment built without arguments, and these calls would
		// then throw.
		roomUser = getArguments().getParcelable(EXTRA_ROOMS_USER_KEY);
		displayNick = getArguments().getParcelable(EXTRA_ROOMS_DISPLAY_NICK);
		configureForProfileImageOnly = getArguments().getBoolean(EXTRA_CONFIGURE_FOR_PROFILE_IMAGE_ONLY);
		optionalText = "";
		reportReason = -1;
		// Saved state overrides the defaults after recreation; getInt returns 0 if the key is
		// missing.
		if (savedInstanceState != null) {
			optionalText = savedInstanceState.getString(EXTRA_OPTIONAL_REASON_TEXT);
			reportReason = savedInstanceState.getInt(EXTRA_SELECTED_REASON);
		}

		String title;
		String message;
		if (configureForProfileImageOnly) {
			title = getString(StringResources.room_invite_profile_report_user_title_image_only);
			message = getString(StringResources.room_invite_profile_report_reasons_message_single_image);
		}
		else {
			title = getString(StringResources.room_invite_profile_report_user_title);
			message = getString(StringResources.room_invite_profile_report_reasons_message);
		}

		if (listener != null) {
			listener.setWindowTitle(title);
		}
		messageView.setText(message);
		optionalDescription.setText(optionalText);
		reportButton.setEnabled(false);

		String noticeMessage = getString(StringResources.room_profile_report_reasons_note, displayNick);
		postMessageView.setText(noticeMessage);

		// Image-only mode hides annoying, fake, other and scammer, so reasons 1 and 2 are the only
		// visible choices.
		if (configureForProfileImageOnly) {
			optionalDescription.setVisibility(View.GONE);
			radioAnnyoing.setVisibility(View.GONE);
			radioFake.setVisibility(View.GONE);
			radioOther.setVisibility(View.GONE);
			radioScammer.setVisibility(View.GONE);
		}
		// The description is hidden here in both modes; the switch below shows it again only for a
		// restored reason 5.
		optionalDescription.setVisibility(View.GONE);
		reportButton.setEnabled(false);

		reportButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RenneFenReportUserFragmentListener listener = RenneFenReportUserFragment.getListener(
						RenneFenReportUserFragment.this);
				if (listener != null) {
					String optDescription = getOptionalDescription(RenneFenReportUserFragment.this).getText()
							.toString();
					// For example, reason 3 sends onReasonSelected(3, null), reason 5 sends the
					// typed description, and -1 sends nothing.
					if (RenneFenReportUserFragment.getReportReason(
							RenneFenReportUserFragment.this) >= 0
							&& RenneFenReportUserFragment.getReportReason(
							RenneFenReportUserFragment.this) < 5) {
						listener.onReasonSelected(
								RenneFenReportUserFragment.getReportReason(RenneFenReportUserFragment.this), null);
					}
					else if (RenneFenReportUserFragment.getReportReason(
							RenneFenReportUserFragment.this) == 5) {
						listener.onReasonSelected(
								RenneFenReportUserFragment.getReportReason(RenneFenReportUserFragment.this), optDescription);
					}
				}
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (RenneFenReportUserFragment.getListener(RenneFenReportUserFragment.this) != null) {
					RenneFenReportUserFragment.getListener(RenneFenReportUserFragment.this).onReportCanceled();
				}
			}
		});

		// Each radio button calls onRadioButtonClicked, which maps the view id to a reason number.
		radioAnnyoing.setOnClickListener(new View.OnClickListener() {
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
		radioOffensive.setOnClickListener(new View.OnClickListener() {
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
		// Restores the shown selection for a saved reason. The default branch, reached for -1,
		// leaves every button unchecked and reporting disabled.
		switch (reportReason) {
			case 0:
				optionalDescription.setVisibility(View.GONE);
				radioAnnyoing.setChecked(true);
				reportButton.setEnabled(true);
				break;
			case 1:
				optionalDescription.setVisibility(View.GONE);
				radioPorn.setChecked(true);
				reportButton.setEnabled(true);
				break;
			case 2:
				optionalDescription.setVisibility(View.GONE);
				radioOffensive.setChecked(true);
				reportButton.setEnabled(true);
				break;
			case 3:
				optionalDescription.setVisibility(View.GONE);
				radioScammer.setChecked(true);
				reportButton.setEnabled(true);
				break;
			case 4:
				optionalDescription.setVisibility(View.GONE);
				radioFake.setChecked(true);
				reportButton.setEnabled(true);
				break;
			case 5:
				optionalDescription.setVisibility(View.VISIBLE);
				radioOther.setChecked(true);
				reportButton.setEnabled(true);
				break;
			default:
				break;
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// The host context must implement the listener interface. Otherwise the cast fails and
			// is rethrown with a message naming the context.
			listener = (RenneFenReportUserFragmentListener) context;
		}
		catch (ClassCastException e) {
			throw new ClassCastException(context + " must implement RenneFenReportUserFragmentListener interface.");
		}
	}

	/**
	 * Cancels the report if a listener is attached.
	 *
	 * @return boolean was request handled
	 */
	public boolean onBackPressed() {
		// Back counts as a cancel; false tells the caller that no listener handled it.
		if (listener != null) {

			listener.onReportCanceled();
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(LayoutIds.fragment_room_profile_report_user, container, false);
		// Views are only looked up here; onActivityCreated fills and wires them afterwards.
		messageView = (TextView) rootView.findViewById(ViewIds.report_abuse_message);
		postMessageView = (TextView) rootView.findViewById(ViewIds.report_abuse_notice);
		radioAnnyoing = (RadioButton) rootView.findViewById(ViewIds.radio_annoying);
		radioPorn = (RadioButton) rootView.findViewById(ViewIds.radio_porn);
		radioOffensive = (RadioButton) rootView.findViewById(ViewIds.radio_offensive);
		radioScammer = (RadioButton) rootView.findViewById(ViewIds.radio_scammer);
		radioFake = (RadioButton) rootView.findViewById(ViewIds.radio_fake);
		radioOther = (RadioButton) rootView.findViewById(ViewIds.radio_other);
		optionalDescription = (EditText) rootView.findViewById(ViewIds.report_abuse_description);
		reportButton = (Button) rootView.findViewById(ViewIds.report_abuse_report);
		cancelButton = (Button) rootView.findViewById(ViewIds.report_abuse_cancel);
		return rootView;
	}

	public void onRadioButtonClicked(View view) {
		// Is the button now checked?
		boolean checked = ((RadioButton) view).isChecked();

		// Check which radio button was clicked
		if (listener != null) {
			// Nothing changes if no listener is attached or the clicked button reports unchecked.
			// The numbers set here must match those that the report button and the restore switch
			// expect.
			if (view.getId() == ViewIds.radio_annoying) {
				if (checked) {
					reportReason = 0;
					optionalDescription.setVisibility(View.GONE);
					reportButton.setEnabled(true);
				}
			}
			else if (view.getId() == ViewIds.radio_porn) {
				if (checked) {
					reportReason = 1;
					optionalDescription.setVisibility(View.GONE);
					reportButton.setEnabled(true);
				}
			}
			else if (view.getId() == ViewIds.radio_offensive) {
				if (checked) {
					reportReason = 2;
					optionalDescription.setVisibility(View.GONE);
					reportButton.setEnabled(true);
				}
			}
			else if (view.getId() == ViewIds.radio_scammer) {
				if (checked) {
					reportReason = 3;
					optionalDescription.setVisibility(View.GONE);
					reportButton.setEnabled(true);
				}
			}
			else if (view.getId() == ViewIds.radio_fake) {
				if (checked) {
					reportReason = 4;
					optionalDescription.setVisibility(View.GONE);
					reportButton.setEnabled(true);
				}
			}
			else if (view.getId() == ViewIds.radio_other) {
				if (checked) {
					reportReason = 5;
					// Only Other shows the description field, because only reason 5 sends its
					// text.
					optionalDescription.setVisibility(View.VISIBLE);
					reportButton.setEnabled(true);
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		// Saves the reason and the optionalText field; the text typed into the description view is
		// read only when reporting.
		outState.putInt(EXTRA_SELECTED_REASON, reportReason);
		outState.putString(EXTRA_OPTIONAL_REASON_TEXT, optionalText);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Static accessors used by the anonymous listeners in onActivityCreated.
	 */
	public static RenneFenReportUserFragmentListener getListener(
			RenneFenReportUserFragment renneFenReportUserFragment) {
		return renneFenReportUserFragment.listener;
	}

	public static EditText getOptionalDescription(RenneFenReportUserFragment renneFenReportUserFragment) {
		return renneFenReportUserFragment.optionalDescription;
	}

	public static int getReportReason(RenneFenReportUserFragment renneFenReportUserFragment) {
		return renneFenReportUserFragment.reportReason;
	}
}
