package im.twogo.godroid.activities;

import tracking.ActivityTracker;

import app.resources.AttrIds;
import app.resources.LayoutIds;
import app.resources.StringResources;
import app.resources.ViewIds;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import app.auth.AccountState;
import app.auth.ConnectionManager;
import app.auth.ConnectionManager.ConnectionState;
import app.auth.ConnectionManager.LoginState;

import account.AccountManager;

import app.command.ServerRequests;

import app.db.AppPrefs;
import app.db.IdLabel;
import app.db.ThemeUtils;
import app.db.ViewUtils;

import logging.ErrorLogger;

import debug.DebugMenuLauncher;

import io.reactivex.rxjava3.disposables.Disposable;
import schedulers.AppSchedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import fragments.AlertDialogFragment;
import fragments.LoadingDialogFragment;

import java.util.ArrayList;

import views.NonResizingScrollView;
import views.SpinnerValidatorView;
import views.TextValidatorView;
import views.ValidatorView;

public class SignupCountryNumberActivity extends SplashActivity implements LoadingDialogFragment.LoadingDialogListener, AlertDialogFragment.AlertDialogListener {
	
	private static final String EXTRA_BUNDLE = "extra_bundle";
	private static final String DIALOG_ID_NEW_REGISTRATION = "new_registration";
	private static final String DIALOG_ID_INVALID_INPUT = "invalid_input";
	public static final String EXTRA_COUNTRY_LIST = "country_list";
	public static final String ACTIVITY_TAG = "CountryNumberActivity";

	private SpinnerValidatorView countryInputView;
	private TextValidatorView mobileNumberInputView;
	private Button continueBtn;
	private ImageView logoView;
	private ArrayList<IdLabel> countryList, regionList;
	private boolean waitingForValidation = false;
	private boolean keyboardUp;
	private NonResizingScrollView scrollView;

	// Set when a leftover loading dialog has to be dismissed once the fragments resume
	private boolean ensureLoadingFragmentNotVisible = false;

	private Disposable signupStateDisposable;

	@Override
	public void debugMethodImagePressed(final View v) {
		DebugMenuLauncher.launch(this, true);
	}

	@Override
	public void onAlertDialogNegativeButtonClicked(final String tag, final String value) {
		// not used
	}

	@Override
	public void onAlertDialogPositiveButtonClicked(final String tag, final String value) {
		if (DIALOG_ID_NEW_REGISTRATION.equals(tag)) {
			if (regionList != null) {
				// new recovery from server
				Bundle bundle = new Bundle();
				bundle.putParcelableArrayList("region_list", regionList);
				bundle.putParcelableArrayList(EXTRA_COUNTRY_LIST, countryList);
				SignupDetailsActivity.startDetailsActivity(this, bundle);
			} else {
				// No regions found, just go to details page
				SignupDetailsActivity.startDetailsActivity(this, null);
			}
			finish();
		} else if (DIALOG_ID_INVALID_INPUT.equals(tag)) {
			// The invalid input dialog needs no follow-up
		}
	}

	@Override
	public void onConnectionStateChange(final ConnectionState state, final LoginState loginState) {
		super.onConnectionStateChange(state, loginState);
		if (loginState != LoginState.SIGNUP) {
			ConnectionManager.getInstance().setLoginState(LoginState.SIGNUP);
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (state == ConnectionState.CONNECTED) {
					onConnected();
				}
			}
		});
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = setScreenContent(LayoutIds.signup_country_number);
		logoView = (ImageView) view.findViewById(ViewIds.signup_country_number_login_logo);
		scrollView = (NonResizingScrollView) view.findViewById(ViewIds.signup_country_number_scroll_view);
		int splashId = ThemeUtils.resolveAttrData(this, AttrIds.splashScreenBackground, false);
		scrollView.setImageResource(splashId);

		countryInputView = (SpinnerValidatorView) view.findViewById(ViewIds.signup_country);
		mobileNumberInputView = (TextValidatorView) view.findViewById(ViewIds.signup_mobile);
		continueBtn = (Button) view.findViewById(ViewIds.signup_country_number_continue);

		// Check for bundle in startup intent
		Bundle extraBundle = getIntent().getBundleExtra(EXTRA_BUNDLE);

		// Check if we're recreating the activity
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(EXTRA_COUNTRY_LIST)) {
				countryList = savedInstanceState.getParcelableArrayList(EXTRA_COUNTRY_LIST);
			}
			if (savedInstanceState.containsKey("region_list")) {
				regionList = savedInstanceState.getParcelableArrayList("region_list");
			}
			ensureLoadingFragmentNotVisible = true;
		} else if ((extraBundle != null) && extraBundle.containsKey(EXTRA_COUNTRY_LIST)) {
			countryList = extraBundle.getParcelableArrayList(EXTRA_COUNTRY_LIST);
		}

		// Input validation
		countryInputView.setOnInputValidatedListener(new ValidatorView.OnValidationCompletedListener() {
			@Override
			public void onInputValidated() {
				if (countryInputView.isValidatedTrue()) {
					onCountrySelected(countryInputView.getItem().getKey(), countryInputView.getItem().getLabel());
					mobileNumberInputView.forceValidate();
				}
			}
		});
		mobileNumberInputView.setOnInputValidatedListener(new ValidatorView.OnValidationCompletedListener() {
			@Override
			public void onInputValidated() {
				if (mobileNumberInputView.isValidatedTrue()) {
					AppPrefs.setStringPref("mobile_number", mobileNumberInputView.getText());
					AppPrefs.setStringPref("user_entered_mobile_number", mobileNumberInputView.getText());
					ensureViewVisible(continueBtn);
				} else if (mobileNumberInputView.isValidatedFalse()) {
					AppPrefs.setStringPref("mobile_number", "");
					ensureViewVisible(mobileNumberInputView);
				}
				onViewValidated();
			}
		});

		// Listeners
		continueBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				submit();
			}
		});

		// Detect keyboard and hide logo
		scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (scrollView.getHeight() == 0) {
					return;
				}

				int heightDiff = scrollView.getRootView().getHeight() - scrollView.getHeight();
				if (heightDiff > 100) {
					if (keyboardUp == false) {
						keyboardUp = true;
						if (logoView.getDrawable().getIntrinsicHeight() >= countryInputView.getTop()) {
							logoView.setVisibility(View.GONE);
						}
					}
				} else {
					if (keyboardUp == true) {
						keyboardUp = false;
						logoView.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}

	@Override
	public void onLoadingDialogBackPressed() {
		dismissLoadingDialog();
		onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (signupStateDisposable != null) {
			signupStateDisposable.dispose();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		ConnectionManager.getInstance().setLoginState(LoginState.SIGNUP);
		if (ConnectionManager.getInstance().getConnectionState() == ConnectionState.DISCONNECTED) {
			connectOffMainThread();
		}

		if (signupStateDisposable != null) {
			signupStateDisposable.dispose();
		}
		signupStateDisposable = ConnectionManager.getInstance().getStateStream()
				.filter(m -> ((AccountState) m).isConnected() && ((AccountState) m).isRegistered())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribeOn(AppSchedulers.io())
				.subscribe(
						m -> loadSignupData(),
						e -> ErrorLogger.logError((Throwable) e));
	}

	@Override
	public void onResumeFragments() {
		super.onResumeFragments();
		if (ensureLoadingFragmentNotVisible && isLoadingDialogShowing()) {
			dismissLoadingDialog();
			ensureLoadingFragmentNotVisible = false;
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (countryList != null) {
			outState.putParcelableArrayList(EXTRA_COUNTRY_LIST, countryList);
		}
		if (regionList != null) {
			outState.putParcelableArrayList("region_list", regionList);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		AppPrefs.setStringPref("last_signup_screen_shown", ACTIVITY_TAG);
	}

	@SuppressWarnings("deprecation")
	@Override
	@Deprecated
	public void onUnsolicitedCommand(final String command, final String[] args) {
		super.onUnsolicitedCommand(command, args);
		if (command.equals("REGCLG")) {
			final ArrayList<IdLabel> dataSource = new ArrayList<IdLabel>();
			for (int i = 1; i < args.length; i++) {
				final String[] countryArgs = args[i].split(String.valueOf('\u0002'));
				dataSource.add(new IdLabel(countryArgs[0], countryArgs[1]));
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onNewCountryListReceived(dataSource);
				}
			});
		} else if (command.equals("REGCD")) {
			String countryName = "";
			String countryCode = "";
			String[] parts = null;
			if (args != null && args.length == 2) {
				parts = args[1].split(String.valueOf('\u0002'), -1);
			}

			if (parts != null && parts.length == 2 && ViewUtils.hasLength(parts[0])
					&& ViewUtils.hasLength(parts[1])
					&& parts[0].trim().length() != 0
					&& parts[1].trim().length() != 0) {
				countryCode = parts[0];
				countryName = parts[1];
			}

			AppPrefs.setStringPref("country_code", countryCode);
			AppPrefs.setStringPref("country_name", countryName);

			final String countryCodeFinal = countryCode;
			final String countryNameFinal = countryName;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (ViewUtils.hasLength(countryNameFinal) && ViewUtils.hasLength(countryCodeFinal)) {
						onCountryDetected(countryNameFinal, countryCodeFinal);
					} else {
						onCountryDetectionFailed();
					}
				}
			});
		} else if (command.equals("REGRC")) {
			final boolean isNew = args[1].equals("1");
			final String authName = args[2];
			String pendingNumberTmp = "";
			if (args.length == 4) {
				pendingNumberTmp = args[3];
			}

			AccountManager.setPendingNumber(pendingNumberTmp);
			final String pendingNumberTmpFinal = pendingNumberTmp;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onMobileNumberChecked(authName, isNew, pendingNumberTmpFinal);
				}
			});
		} else if (command.equals("PFR")) {
			final String regex = args[2];
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onPasswordFormatReceived(regex);
				}
			});
		} else if (command.equals("REGSLG")) {
			ArrayList<IdLabel> regionList = null;
			if (args != null && args.length > 1) {
				regionList = new ArrayList<IdLabel>();
				for (int i = 1; i < args.length; i++) {
					String[] regionArgs = args[i].split(String.valueOf('\u0002'));
					if (regionArgs.length == 2) {
						regionList.add(new IdLabel(regionArgs[0], regionArgs[1]));
					}
				}
			}

			final ArrayList<IdLabel> regionListFinal = regionList;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onRegionListReceived(regionListFinal);
				}
			});
		}
	}

	public static void startCountryNumberActivity(final Context context) {
		startCountryNumberActivity(context, null);
	}

	public static void startCountryNumberActivity(final Context context, final Bundle extras) {
		Intent intent = new Intent(context, SignupCountryNumberActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (extras != null) {
			intent.putExtra(EXTRA_BUNDLE, extras);
		}
		context.startActivity(intent);
	}

	private void dismissLoadingDialog() {
		DialogFragment dialog = (LoadingDialogFragment) this.getSupportFragmentManager()
				.findFragmentByTag("LoadingDialogFragment");
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	private void ensureViewVisible(final View view) {
		Rect headerLocation = new Rect();
		view.getHitRect(headerLocation);
		Rect bottomOfHeader = new Rect(headerLocation.left, headerLocation.bottom - 1, headerLocation.right, headerLocation.bottom);
		Rect scrollRect = new Rect();
		scrollView.getDrawingRect(scrollRect);

		if (Rect.intersects(bottomOfHeader, scrollRect) == false) {
			// Header not visible
			int extraSpace = 15;
			scrollView.smoothScrollTo(0, (headerLocation.bottom + extraSpace) - scrollView.getBottom());
		}
	}

	private boolean isLoadingDialogShowing() {
		DialogFragment dialog = (LoadingDialogFragment) this.getSupportFragmentManager()
				.findFragmentByTag("LoadingDialogFragment");
		return dialog != null && dialog.getDialog() != null;
	}

	/*
	 * FROM SERVER.
	 */

	private void loadSignupData() {
		if (countryList == null) {
			ServerRequests.sendRegisterLogin(null, new Runnable() {
				@Override
				public void run() {
					if (ConnectionManager.getInstance().getConnectionState() == ConnectionState.CONNECTED
							&& ConnectionManager.getInstance().getLoginState() != LoginState.SIGNUP) {
						ConnectionManager.getInstance().setLoginState(LoginState.SIGNUP);
						ServerRequests.sendRegisterLogin(null, null, "");
					}
				}
			}, "");
		} else {
			onCountryListReceived();
		}
	}

	private void onConnected() {
		if (isLoadingDialogShowing()) {
			// The user pressed continue before the connection was up, retry the submission
			waitingForValidation = false;
			mobileNumberInputView.forceValidate();
			submit();
		}
	}

	private void onCountryDetected(final String countryName, final String countryCode) {
		countryInputView.setItem(new IdLabel(countryCode, countryName));
		if (isSplashScreenVisible()) {
			fadeOutSplashScreen();
		}
	}

	private void onCountryDetectionFailed() {
		mobileNumberInputView.setEnabled(false);
		countryInputView.setItem(null);
		if (isSplashScreenVisible()) {
			fadeOutSplashScreen();
		}
	}

	private void onCountryListReceived() {
		ArrayAdapter<IdLabel> adapter = new ArrayAdapter<IdLabel>(this, android.R.layout.select_dialog_singlechoice, countryList);
		countryInputView.setAdapter(adapter);

		final String countryName = AppPrefs.getStringPref("country_name", "");
		final String countryCode = AppPrefs.getStringPref("country_code", "");
		if (ViewUtils.hasLength(countryName.trim()) && ViewUtils.hasLength(countryCode.trim())) {
			onCountryDetected(countryName, countryCode);
		} else {
			ServerRequests.sendSignupCode("");
		}
	}

	private void onCountrySelected(final String countryCode, final String countryName) {
		ServerRequests.sendSignupCredentials("", countryCode);
		ServerRequests.sendSignupLoginStatus("", "en");
		final String oldCountryCode = AppPrefs.getStringPref("country_code", "");
		if (!countryCode.equals(oldCountryCode)) {
			AppPrefs.setStringPref("region_code", "");
			AppPrefs.setStringPref("region_name", "");
		}
		AppPrefs.setStringPref("country_code", countryCode);
		AppPrefs.setStringPref("country_name", countryName);
		mobileNumberInputView.setText(AppPrefs.getStringPref("user_entered_mobile_number", ""));
		mobileNumberInputView.setEnabled(true);
	}

	private void onMobileNumberChecked(final String authName, final boolean isNewUser, final String numberFromServer) {
		AccountManager.setUsername(authName);

		if (ViewUtils.hasLength(numberFromServer)) {
			AccountManager.setPendingNumber(numberFromServer);
		}
		AccountManager.setPendingToken(null);

		AppPrefs.clearPasswordFormat();
		if (isNewUser) {
			AppPrefs.setStringPref("first_name", "");
			AppPrefs.setStringPref("last_name", "");
			AppPrefs.setStringPref("region_code", "");
			AppPrefs.setStringPref("schooluniversitywork", "");
			AppPrefs.setStringPref("gender", "");
			AppPrefs.setStringPref("birthday", "");
			AppPrefs.setStringPref("profile_image_uri", "");
			ServerRequests.sendProfileFieldRequest(" ", numberFromServer, null, null);
		} else {
			ServerRequests.sendRegisterSignupLogin("");
		}
	}

	private void onNewCountryListReceived(final ArrayList<IdLabel> dataSource) {
		countryList = dataSource;
		onCountryListReceived();
	}

	private void onPasswordFormatReceived(final String regex) {
		AppPrefs.setPasswordFormat(regex);
		ConnectionManager.getInstance().setLoginState(LoginState.LOGGED_OUT);
		LoginActivity.startLoginActivity(this, LoginActivity.LoginType.FIRST_TIME_LOGIN);
		finish();
	}

	private void onRegionListReceived(final ArrayList<IdLabel> regionList) {
		if (isLoadingDialogShowing()) {
			if (isActivityResumed()) {
				dismissLoadingDialog();
			} else {
				ensureLoadingFragmentNotVisible = true;
			}
		}

		// Pause execution if this screen is no longer active
		this.regionList = regionList;
		if (!isActivityResumed()) {
			return;
		}

		// Display the new registration dialog
		String mobileNumber = AppPrefs.getStringPref("mobile_number", "");
		String messageStr = getString(StringResources.signup_new_user_instruction, mobileNumber);
		CharSequence message;
		message = ViewUtils.formatText(messageStr);

		AlertDialogFragment alert = AlertDialogFragment.newInstance(
				getString(StringResources.title_activity_signup_details),
				message, true, true,
				DIALOG_ID_NEW_REGISTRATION);
		alert.show(getSupportFragmentManager(), "AlertDialogFragment");
	}

	private void onViewValidated() {
		if (waitingForValidation && !mobileNumberInputView.isValidating()) {
			waitingForValidation = false;
			withResumedOnUiThread(new Runnable() {
				@Override
				public void run() {
					submit();
				}
			});
		}
	}

	private void showLoadingDialog() {
		LoadingDialogFragment dialog = LoadingDialogFragment.newInstance(this,
				StringResources.signup_progressbar_title, StringResources.signup_progressbar_message);
		dialog.show(getSupportFragmentManager(), "LoadingDialogFragment");
	}

	private void submit() {
		ActivityTracker.hideKeyboard(mobileNumberInputView);
		if (ConnectionManager.getInstance().getConnectionState().compareTo(ConnectionState.CONNECTED) < 0) {
			// wait for the login to complete
			if (!isLoadingDialogShowing()) {
				showLoadingDialog();
			}
			ConnectionManager.getInstance().runInBackground();
		} else if (mobileNumberInputView.isValidatedTrue()) {
			if (!isLoadingDialogShowing()) {
				showLoadingDialog();
			}
			ServerRequests.sendRegisterRecovery("", AppPrefs.getStringPref("mobile_number", ""));
		} else if (ViewUtils.hasLength(mobileNumberInputView.getText()) == false
				|| mobileNumberInputView.isValidatedFalse()) {
			if (isLoadingDialogShowing()) {
				dismissLoadingDialog();
			}
			AlertDialogFragment alert = AlertDialogFragment.newInstance(this,
					StringResources.signup_empty_fields_title, StringResources.signup_empty_fields_message,
					true, false, DIALOG_ID_INVALID_INPUT);
			alert.show(getSupportFragmentManager(), "AlertDialogFragment");
		} else if (mobileNumberInputView.isValidating()) {
			waitingForValidation = true;
			if (!isLoadingDialogShowing()) {
				showLoadingDialog();
			}
		}
	}
}
