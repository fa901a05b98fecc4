/*
 * Runs a dialog-styled screen where the user confirms or edits a display name before it is sent to
 * the server. The title, message, button text and starting name come from the launching intent, or
 * from the saved bundle after recreation. The submit button stays disabled until the
 * TextValidatorView reports VALIDATED_TRUE through its listener, and every edit disables it again.
 * submit then sends a profile field update for the view's field id and finishes.
 */
package im.twogo.godroid.activities;

import app.contacts.EmoticonModel;

import app.resources.LayoutIds;
import app.resources.ViewIds;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.command.ServerRequests;

import app.db.ThemeUtils;
import app.db.ViewUtils;

import views.ConnectionWindow;
import views.EmoticonUpdatingTextView;
import views.TextValidatorView;
import views.ValidatorView;

public class FirstTimeDisplayNameEditActivity extends GoActivity {
	
	@SuppressWarnings("unused")
	private static final String LOG_TAG = "FirstTimeDisplayNameEditActivity";
	/**
	 * Keys shared by the launch intent and the saved-state bundle, so both are restored under the
	 * same names.
	 */
	private static final String EXTRA_DIALOG_TITLE = "dialog_title";
	private static final String EXTRA_DEFAULT_DISPLAY_NAME = "default_display_name";
	private static final String EXTRA_DIALOG_MESSAGE = "dialog_message";
	private static final String EXTRA_DIALOG_BUTTON_TEXT = "button_text";
	
	private TextValidatorView displayNameView;
	private Button button;
	private TextView titleText;
	private EmoticonUpdatingTextView messageText;
	
	private String title;
	private String displayName;
	private String message;
	private String buttonText;
	
	/**
	 * Only VALIDATED_TRUE enables the button; NONE, VALIDATING and VALIDATED_FALSE all disable it.
	 */
	private void onViewValidated() {
		ValidatorView.ValidationState state = displayNameView.getValidationState();
		
		switch(state) {
			case NONE:
			case VALIDATED_FALSE:
			case VALIDATING: {
				button.setEnabled(false);
				break;
			}
			
			case VALIDATED_TRUE: {
				button.setEnabled(true);
				break;
			}
		}
	}
	
	/**
	 * With FLAG_ACTIVITY_CLEAR_TOP, if this screen is already in the task, the activities above it
	 * are closed rather than a second copy being stacked over them.
	 */
	public static void startActivity(Context source, String defaultDisplayName,
			String dialogTitle, String message, String buttonText) {
		Intent startIntent = new Intent(source, FirstTimeDisplayNameEditActivity.class);
		startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startIntent.putExtra(EXTRA_DEFAULT_DISPLAY_NAME, defaultDisplayName);
		startIntent.putExtra(EXTRA_DIALOG_TITLE, dialogTitle);
		startIntent.putExtra(EXTRA_DIALOG_MESSAGE, message);
		startIntent.putExtra(EXTRA_DIALOG_BUTTON_TEXT, buttonText);
		
		source.startActivity(startIntent);
	}
	
	/**
	 * Empty text does nothing. Text that is not yet validated true only disables the button.
	 * Validated text is sent and the dialog closes.
	 */
	private void submit() {
		if(ViewUtils.hasLength(displayNameView.getText())) {
			if(displayNameView.isValidatedTrue()) {
				String localId = "";
				ServerRequests.sendProfileFieldUpdate(localId,
						displayNameView.getFieldId(), displayNameView.getText(), null, null);
				
				finish();
				return;
			}
			
			button.setEnabled(false);
		}
	}
	
	@Override
	public boolean isDialogActivity() {
		return true;
	}
	
	@Override
	public EdgeToEdgeInsets needsAdjustedInsetsForEdgeToEdge() {
		return EdgeToEdgeInsets.NONE;
	}
	
	@Override
	public ConnectionWindow createConnectionWindow() {
		return null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ThemeUtils.applyCustomDialogTheme(this);
		
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.activity_first_time_display_name_edit);
		
		allowMessageDequeuing = false;
		
		titleText = (TextView) findViewById(ViewIds.dialog_window_title);
		messageText = (EmoticonUpdatingTextView) findViewById(ViewIds.message);
		button = (Button) findViewById(ViewIds.button);
		displayNameView = (TextValidatorView) findViewById(ViewIds.display_name);
		
		// These empty defaults survive only when there is neither a saved bundle nor an intent.
		// getString and getStringExtra return null for missing keys, so a bundle saved with an
		// empty name yields a null displayName.
		title = "";
		message = "";
		buttonText = "";
		displayName = "";
		
		Intent intent = getIntent();
		// Saved state wins over the intent, so the user's edited name, not the launch default,
		// comes back after rotation.
		if(savedInstanceState != null) {
			title = savedInstanceState.getString(EXTRA_DIALOG_TITLE);
			displayName = savedInstanceState.getString(EXTRA_DEFAULT_DISPLAY_NAME);
			message = savedInstanceState.getString(EXTRA_DIALOG_MESSAGE);
			buttonText = savedInstanceState.getString(EXTRA_DIALOG_BUTTON_TEXT);
		} else if(intent != null) {
			title = intent.getStringExtra(EXTRA_DIALOG_TITLE);
			displayName = intent.getStringExtra(EXTRA_DEFAULT_DISPLAY_NAME);
			message = intent.getStringExtra(EXTRA_DIALOG_MESSAGE);
			buttonText = intent.getStringExtra(EXTRA_DIALOG_BUTTON_TEXT);
		}
		
		titleText.setText(ViewUtils.formatText(title));
		messageText.setTextAndFormat(
				message, true, false, false, true, EmoticonModel.getInstance());
		
		displayNameView.setText(displayName);
		displayNameView.setOnInputValidatedListener(new ValidatorView.OnValidationCompletedListener() {
			@Override
			public void onInputValidated() {
				onViewValidated();
			}
		});
		
		displayNameView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				//unused
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Disabling before each change keeps the button off between an edit and the next
				// validation result.
				button.setEnabled(false);
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				//unused
			}
		});
		
		displayNameView.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		
		// Starts disabled even when a default name is present; only a validation result can enable
		// it.
		button.setEnabled(false);
		button.setText(buttonText);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putString(EXTRA_DIALOG_TITLE, title);
		outState.putString(EXTRA_DIALOG_MESSAGE, message);
		outState.putString(EXTRA_DIALOG_BUTTON_TEXT, buttonText);
		
		// Saves the current text rather than the launch default, and only when it is non-empty.
		if(ViewUtils.hasLength(displayNameView.getText())) {
			outState.putString(EXTRA_DEFAULT_DISPLAY_NAME, displayNameView.getText());
		}
	}
}
