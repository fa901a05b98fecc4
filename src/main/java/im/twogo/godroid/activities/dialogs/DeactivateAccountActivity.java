/*
 * Presents a dialog in which the user picks one of eight reasons by radio button, may type free
 * text when OTHER is chosen, and submits the choice as a request. The field deactivateReason is
 * the shared state: onCreate restores it from a saved Bundle, onRadioButtonClicked updates it, and
 * the submit click and onSaveInstanceState read it. Submitting swaps the form for a loading view,
 * and a send failure swaps it back. Any response closes the screen and passes the returned title
 * and message to h0.f, wrapped in a c_2 or an e_2 object.
 */
package im.twogo.godroid.activities.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import e.a.b.a.f6;
import e.a.b.a.g6;
import e.a.b.a.h6;

import im.twogo.godroid.R;
import im.twogo.godroid.activities.GoDialogActivity;
import im.twogo.goservice.GoService;

import k.h0;

import l.c_2;
import l.e_2;
import l.s0;

public final class DeactivateAccountActivity extends GoDialogActivity {

	/**
	 * Each constant carries the integer code that is sent with the request and stored in the
	 * Bundle. NONE uses -1, so a negative code means nothing is selected, and the real reasons run
	 * from 0 to 7.
	 */
	public enum DeactivateReason {
		NONE(-1),
		TEMPORARY(0),
		UNSAFE(1),
		NOT_USEFUL(2),
		PRIVACY(3),
		MULTIPLE_ACCOUNTS(4),
		EXPENSIVE(5),
		NOT_WORKING(6),
		OTHER(7);

		public int value;
		
		private DeactivateReason(int value) {
			this.value = value;
		}

		/**
		 * Returns the enum with the provided integer code.
		 * 
		 * @param value The provided integer code.
		 * @return The enum with the provided integer code.
		 * @throws IllegalArgumentException If the integer code is negative.
		 */
		public static DeactivateReason getEnum(int value)
		{
			// Negative codes are refused before the search, so NONE (-1) can never be returned;
			// onCreate checks for a negative code before calling this.
			if (value < 0) {
				throw new IllegalArgumentException();
			}

			// Linear search over all nine constants; a non-negative code with no match, such as 8,
			// falls through to the exception below.
			for (DeactivateReason reason : DeactivateReason.values())
			{
				if (value == reason.getValue()) {
					return reason;
				}
			}

			throw new IllegalArgumentException();
		}
		
		public int getValue() {
			return value;
		}
		
		@Override
		public String toString() {
			// Prints the code rather than the name, so TEMPORARY becomes "0" and OTHER becomes
			// "7".
			return String.valueOf(getValue());
		}
	}

	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate.
	 */
	public static final String EXTRA_OPTIONAL_REASON_TEXT = "reason_text";
	public static final String EXTRA_SELECTED_REASON = "selected_reason";
    
    /**
     * Currently chosen reason. It starts as NONE in onCreate and changes only when a radio button
     * reports itself checked or a saved code is restored.
     */
    public DeactivateReason deactivateReason;
    
    public ScrollView contentView;
    public RelativeLayout loadingView;
    
    public TextView messageView;
    public RadioButton radioTemporary;
    public RadioButton radioUnsafe;
    public RadioButton radioNotUseful;
    public RadioButton radioPrivacy;
    public RadioButton radioMultipleAccounts;
    public RadioButton radioExpensive;
    public RadioButton radioNotWorking;
    public RadioButton radioOther;
    public EditText optionalDescriptionView;
    public Button deactivateButton;
    public Button cancelButton;
    
    /**
     * Holds the description text restored from the Bundle, which onCreate puts back into the box.
     * It is also set on submit, to the box's text or to an empty string when s0.e rejects it.
     */
    public String optionalText;
    
    /**
     * Obtained once per activity instance and used to build the outgoing request.
     */
    public final g6 handler = h6.a.a();

	/**
	 * Launches the dialog with a bare intent and no extras, so the form starts at NONE unless
	 * saved state is restored.
	 */
	public static void startActivity(Activity activity) {
		activity.startActivity(new Intent(activity, DeactivateAccountActivity.class));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setScreenContent(R.layout.activity_deactivate_account);
		
		contentView = (ScrollView) findViewById(R.id.deactivate_content_view);
		loadingView = (RelativeLayout) findViewById(R.id.deactivate_loading_view);
		
		messageView = (TextView) findViewById(R.id.deactivate_message);
		radioTemporary = (RadioButton) findViewById(R.id.radio_temporary);
		radioUnsafe = (RadioButton) findViewById(R.id.radio_unsafe);
		radioNotUseful = (RadioButton) findViewById(R.id.radio_not_useful);
		radioPrivacy = (RadioButton) findViewById(R.id.radio_privacy);
		radioMultipleAccounts = (RadioButton) findViewById(R.id.radio_multiple_accounts);
		radioExpensive = (RadioButton) findViewById(R.id.radio_expensive);
		radioNotWorking = (RadioButton) findViewById(R.id.radio_not_working);
		radioOther = (RadioButton) findViewById(R.id.radio_other);
		optionalDescriptionView = (EditText) findViewById(R.id.deactivate_description);
		deactivateButton = (Button) findViewById(R.id.deactivate_ok_button);
		cancelButton = (Button) findViewById(R.id.deactivate_cancel_button);

		// restore the previous selection; NONE is saved as a negative value
		optionalText = "";
		deactivateReason = DeactivateReason.NONE;
		// A null Bundle means a fresh start. Otherwise the saved code is used, and getInt yields 0
		// (TEMPORARY) if the key is absent.
		if (savedInstanceState != null) {
			optionalText = savedInstanceState.getString(EXTRA_OPTIONAL_REASON_TEXT);
			int selectedReason = savedInstanceState.getInt(EXTRA_SELECTED_REASON);
			// This check keeps getEnum from throwing on NONE's -1. A saved code of 3, for example,
			// restores PRIVACY.
			if (selectedReason >= 0) {
				deactivateReason = DeactivateReason.getEnum(selectedReason);
			}
		}
		optionalDescriptionView.setText(optionalText);
		deactivateButton.setEnabled(false);

		// Mirrors onRadioButtonClicked: each real reason checks its radio button and enables the
		// deactivate button, and only OTHER shows the description box.
		switch (deactivateReason)
		{
			case NONE:
				optionalDescriptionView.setVisibility(View.GONE);
				deactivateButton.setEnabled(false);
				break;

			case TEMPORARY:
				optionalDescriptionView.setVisibility(View.GONE);
				radioTemporary.setChecked(true);
				deactivateButton.setEnabled(true);
				break;

			case UNSAFE:
				optionalDescriptionView.setVisibility(View.GONE);
				radioUnsafe.setChecked(true);
				deactivateButton.setEnabled(true);
				break;
			case NOT_USEFUL:
				optionalDescriptionView.setVisibility(View.GONE);
				radioNotUseful.setChecked(true);
				deactivateButton.setEnabled(true);
				break;
			case PRIVACY:
				optionalDescriptionView.setVisibility(View.GONE);
				radioPrivacy.setChecked(true);
				deactivateButton.setEnabled(true);
				break;
			case MULTIPLE_ACCOUNTS:
				optionalDescriptionView.setVisibility(View.GONE);
				radioMultipleAccounts.setChecked(true);
				deactivateButton.setEnabled(true);
				break;
			case EXPENSIVE:
				optionalDescriptionView.setVisibility(View.GONE);
				radioExpensive.setChecked(true);
				deactivateButton.setEnabled(true);
				break;
			case NOT_WORKING:
				optionalDescriptionView.setVisibility(View.GONE);
				radioNotWorking.setChecked(true);
				deactivateButton.setEnabled(true);
				break;
			case OTHER:
				optionalDescriptionView.setVisibility(View.VISIBLE);
				radioOther.setChecked(true);
				deactivateButton.setEnabled(true);
				break;
			default:
				break;
		}

		// Every radio button routes to the same handler, which tells them apart by view id.
		radioTemporary.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onRadioButtonClicked(view);
			}
		});
		radioUnsafe.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onRadioButtonClicked(view);
			}
		});
		radioNotUseful.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onRadioButtonClicked(view);
			}
		});
		radioPrivacy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onRadioButtonClicked(view);
			}
		});
		radioMultipleAccounts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onRadioButtonClicked(view);
			}
		});
		radioExpensive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onRadioButtonClicked(view);
			}
		});
		radioNotWorking.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onRadioButtonClicked(view);
			}
		});
		radioOther.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onRadioButtonClicked(view);
			}
		});

		// Cancel closes the dialog without sending anything.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		deactivateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (deactivateReason == null)
				{
					finish();
				}
				else
				{
					// The box is read whatever the reason, but its text joins the request only
					// when the reason is OTHER.
					final CharSequence text = optionalDescriptionView.getText(); 
					if (s0.e(text)) {
						optionalText = text.toString();
					} else {
						optionalText = "";
					}
					// Hiding the form keeps its buttons out of reach until a send failure brings
					// it back through showContent.
					showLoading();
					
					f6 request = handler.a(g6.c);
					// add the reason obtained from the selected radio-button
					String reasonValue = String.valueOf(deactivateReason.getValue());
					// Arguments are positional: the reason code comes first, for example "7" for
					// OTHER, followed by the free text if there is any.
					request.a.add(reasonValue); // add the reason id
					if (s0.e(text) && deactivateReason == DeactivateReason.OTHER) {
						// add the optional reason text if "OTHER" is selected
						String reasonText = text.toString();
						request.a.add(reasonText);
					}
					
					// The failure callback posts showContent through runOnUiThread before touching
					// views. A successful send does nothing here and leaves the loading view up
					// until onResponse.
					request.b = new f6.b_2() {
						@Override
						public void onRequestSendFailed() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showContent();
								}
							});
						}
						
						@Override
						public void onRequestSent() {}
					};
					
					// The response is read positionally as status, title and message. Status "0"
					// is the success case, and every other status takes the else branch.
					request.c = new f6.a_2() {
						@Override
						public boolean onResponse(String requestId, final String... params) {
							final String status = params[0];
							final String title = params[1];
							final String message = params[2];
							
							if ("0".equals(status)) {
								// OK
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										finish();
									}
								});
								
								// After success the service is fetched asynchronously. Once it is
								// ready, the callback calls goService.a(true) and h0.f.b(), then
								// passes h0.f a c_2 built from the response title and message with
								// the fixed number 99.
								e.a.a.a_2.getAppInstance().getServiceAsync(new e.a.a.a_2.g_2() {
									@Override
									public void onGoServiceReady(GoService goService) {
										goService.a(true);
										h0.f.b();
										
										c_2 dialog = new c_2(title, message, 99);
										h0.f.a(dialog, false);
									}
								});
							} else {
								// On any other status the screen still closes, and an e_2 built
								// from the same title and message is passed to h0.f at once,
								// without waiting for the service.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										finish();
									}
								});
								e_2 dialog = new e_2(title, message);
								h0.f.a(dialog, false);
							}
							
							// the response has been handled
							return true;
						}
					};
					// send the request
					request.d.a(request);
				}
			}
		});

		setTitle(R.string.deactivate_dialog_title);
		messageView.setText(R.string.deactivate_dialog_message);

		showContent();
	}

	/**
	 * The two views are toggled as a pair, so only one is visible at a time. INVISIBLE keeps the
	 * layout space of the hidden view.
	 */
	private void showLoading()
	{
		contentView.setVisibility(View.INVISIBLE);
		loadingView.setVisibility(View.VISIBLE);
	}
	
	private void showContent()
	{
		contentView.setVisibility(View.VISIBLE);
		loadingView.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Only a click that leaves the button checked changes state; the reason, the description box
	 * and the deactivate button are set the same way onCreate restores them. Switching from OTHER
	 * to another reason hides the box but keeps its text.
	 */
	public void onRadioButtonClicked(final View view) {
		// is the current radio button now checked?
		boolean checked = ((RadioButton)view).isChecked();
		
		switch(view.getId()) {
			case R.id.radio_temporary:
				if (checked) {
					deactivateReason = DeactivateReason.TEMPORARY;
					optionalDescriptionView.setVisibility(View.GONE);
					deactivateButton.setEnabled(true);
				}
				break;
			case R.id.radio_unsafe:
				if (checked) {
					deactivateReason = DeactivateReason.UNSAFE;
					optionalDescriptionView.setVisibility(View.GONE);
					deactivateButton.setEnabled(true);
				}
				break;
			case R.id.radio_not_useful:
				if (checked) {
					deactivateReason = DeactivateReason.NOT_USEFUL;
					optionalDescriptionView.setVisibility(View.GONE);
					deactivateButton.setEnabled(true);
				}
				break;
			case R.id.radio_privacy:
				if (checked) {
					deactivateReason = DeactivateReason.PRIVACY;
					optionalDescriptionView.setVisibility(View.GONE);
					deactivateButton.setEnabled(true);
				}
				break;
			case R.id.radio_multiple_accounts:
				if (checked) {
					deactivateReason = DeactivateReason.MULTIPLE_ACCOUNTS;
					optionalDescriptionView.setVisibility(View.GONE);
					deactivateButton.setEnabled(true);
				}
				break;
			case R.id.radio_expensive:
				if (checked) {
					deactivateReason = DeactivateReason.EXPENSIVE;
					optionalDescriptionView.setVisibility(View.GONE);
					deactivateButton.setEnabled(true);
				}
				break;
			case R.id.radio_not_working:
				if (checked) {
					deactivateReason = DeactivateReason.NOT_WORKING;
					optionalDescriptionView.setVisibility(View.GONE);
					deactivateButton.setEnabled(true);
				}
				break;
			case R.id.radio_other:
				if (checked) {
					deactivateReason = DeactivateReason.OTHER;
					optionalDescriptionView.setVisibility(View.VISIBLE);
					deactivateButton.setEnabled(true);
				}
				break;
			default:
				break;
		}
	}
	
	
	/**
	 * Saves the code of the current reason, which is -1 for NONE, and the text in the description
	 * box, or an empty string when s0.e rejects it. onCreate reads both back under the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(EXTRA_SELECTED_REASON, deactivateReason.getValue());
		if (s0.e(optionalDescriptionView.getText())) {
			outState.putString(EXTRA_OPTIONAL_REASON_TEXT, optionalDescriptionView.getText().toString());
		} else {
			outState.putString(EXTRA_OPTIONAL_REASON_TEXT, "");
		}
		
		super.onSaveInstanceState(outState);
	}
}
