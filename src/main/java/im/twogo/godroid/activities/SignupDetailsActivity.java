package im.twogo.godroid.activities;

import app.resources.AppStateMonitor;
import app.resources.AttrIds;
import app.resources.LayoutIds;
import app.resources.StringResources;
import app.resources.ViewIds;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;

import account.AccountManager;

import app.auth.ConnectionManager;

import app.command.ServerRequests;

import app.db.AppPrefs;
import app.db.ViewUtils;
import app.db.IdLabel;

import utils.file.FileHandle;

import text.ColorParser;

import fragments.AlertDialogFragment;
import fragments.DatePickerDialogFragment;
import fragments.LoadingDialogFragment;

import app.image2.ImageUtils;

import java.util.Objects;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import logging.ErrorLogger;

import views.DateValidatorView;
import views.ImageLoaderView;
import views.RadioValidatorView;
import views.SpinnerValidatorView;
import views.TextValidatorView;
import views.ValidatorView;

public class SignupDetailsActivity extends SplashActivity implements LoadingDialogFragment.LoadingDialogListener, AlertDialogFragment.AlertDialogListener, DatePickerDialogFragment.DatePickerDialogListener {
    public static final String ACTIVITY_TAG = "SignupDetailsActivity";
    private static final String DIALOG_ID_EMPTY_FIELDS = "empty_fields";
    private static final String DIALOG_ID_INVALID_INPUT = "invalid_input";
    private static final String DIALOG_ID_REG_FAILURE = "registration_failed";
    private static final String DIALOG_ID_REG_SUCCESS = "registration_succeeded";
    private static final String DIALOG_ID_REG_USERNME_SUGGESTION = "registration_username_suggestion";
    private static final String EXTRA_BUNDLE = "extra_bundle";
    public static final String EXTRA_REGION_LIST = "region_list";
    private static final int FIRST_NAME_MAX_LENGTH = 55;
    private static final int LAST_NAME_MAX_LENGTH = 55;
    private static final String LOG_TAG = "SignupDetailsActivity";
    private static final int USERNAME_MAX_LENGTH = 30;
    private DateValidatorView birthdayView;
    private Button continueBtn;
    private ArrayList<IdLabel> countryList;
    private ImageButton editImageOverlayBtn;
    private TextValidatorView firstNameView;
    private RadioValidatorView genderView;
    private TextValidatorView lastNameView;
    private SpinnerValidatorView locationView;
    private ImageLoaderView profilePicView;
    private ArrayList<IdLabel> regionList;
    private TextValidatorView usernameView;
    private boolean waitingForValidation = false;
    private boolean disregardLocation = false;
    private boolean ensureLoadingFragmentNotVisible = false;

    private boolean checkAllViewsHaveText() {
        return ViewUtils.hasLength(this.firstNameView.getText()) && ViewUtils.hasLength(this.lastNameView.getText()) && ViewUtils.hasLength(this.usernameView.getText()) && ViewUtils.hasLength(this.genderView.getText()) && ViewUtils.hasLength(this.birthdayView.getText()) && (ViewUtils.hasLength(this.locationView.getText()) || this.disregardLocation);
    }

    private boolean checkAllViewsValidated() {
        return this.firstNameView.isValidatedTrue() && this.lastNameView.isValidatedTrue() && (this.usernameView.isValidatedTrue() || this.usernameView.isValidatedFalse()) && this.genderView.isValidatedTrue() && this.birthdayView.isValidatedTrue() && (this.locationView.isValidatedTrue() || this.disregardLocation);
    }

    private boolean checkIfViewsAreValidating() {
        return this.firstNameView.isValidating() || this.lastNameView.isValidating() || this.usernameView.isValidating() || this.genderView.isValidating() || this.birthdayView.isValidating() || this.locationView.isValidating();
    }

    private void dismissLoadingDialog() {
        if (!isFinishing()) {
            LoadingDialogFragment loadingFragment = (LoadingDialogFragment) getSupportFragmentManager().findFragmentByTag("LoadingDialogFragment");
            if (loadingFragment != null) {
                loadingFragment.dismiss();
            }
        }
    }

    private boolean isLoadingDialogShowing() {
        LoadingDialogFragment loadingFragment;
        return !isFinishing() && (loadingFragment = (LoadingDialogFragment) getSupportFragmentManager().findFragmentByTag("LoadingDialogFragment")) != null && loadingFragment.getDialog() != null;
    }

    private void loadSignupData() {
        if (this.regionList == null) {
            ServerRequests.sendRegisterSignupLogin("");
        } else {
            onRegionListReceived();
        }
    }

    private void onNewRegionListReceived(ArrayList<IdLabel> regionList) {
        this.regionList = regionList;
        onRegionListReceived();
    }

    private void onRegionListReceived() {
        if (this.regionList == null || this.regionList.size() <= 0) {
            this.locationView.setVisibility(View.GONE);
            this.disregardLocation = true;
            AppPrefs.setStringPref("region_code", "");
            AppPrefs.setStringPref("region_name", "");
            this.locationView.setItem(null);
        } else {
            this.locationView.setAdapter(new ArrayAdapter(this, android.R.layout.select_dialog_singlechoice, this.regionList));
            this.locationView.setVisibility(View.VISIBLE);
            this.disregardLocation = false;
        }
        if (isSplashScreenVisible()) {
            fadeOutSplashScreen();
        }
    }

    private void onRegistrationFailure(String message) {
        if (isLoadingDialogShowing()) {
            dismissLoadingDialog();
        }
        AlertDialogFragment.newInstance(getString(StringResources.signup_registration_failed_title), ColorParser.parse(message), true, false, DIALOG_ID_REG_FAILURE).show(getSupportFragmentManager(), "AlertDialogFragment");
    }

    private void onRegistrationSuccessful(String userId, String status) {
        AccountManager.setUsername(AppPrefs.getStringPref("user_entered_username", ""));
        AccountManager.storeToken(userId);
        if (isLoadingDialogShowing()) {
            dismissLoadingDialog();
        }
        AlertDialogFragment.newInstance(getString(StringResources.signup_registration_success_title), ViewUtils.formatText(ColorParser.parse(status)), true, false, DIALOG_ID_REG_SUCCESS).show(getSupportFragmentManager(), "AlertDialogFragment");
    }

    private void onUsernameSuggestion(String usernameSuggestion) {
        if (isLoadingDialogShowing()) {
            dismissLoadingDialog();
        }
        CharSequence message = ViewUtils.formatText(getString(StringResources.signup_username_suggestion_message, new Object[]{AppPrefs.getStringPref("user_entered_username", ""), usernameSuggestion}));
        AppPrefs.setStringPref("suggested_username", usernameSuggestion);
        AlertDialogFragment.newInstance(getString(StringResources.signup_username_suggestion_title), message, true, true, DIALOG_ID_REG_USERNME_SUGGESTION).show(getSupportFragmentManager(), "AlertDialogFragment");
    }

    private void onViewValidated() {
        if (this.waitingForValidation && !checkIfViewsAreValidating()) {
            this.waitingForValidation = false;
            submit();
        }
    }

    private void prepareViews() {
        this.firstNameView.setOnInputValidatedListener(new ValidatorView.OnValidationCompletedListener() {
            @Override
            public void onInputValidated() {
                if (SignupDetailsActivity.this.firstNameView.isValidatedTrue()) {
                    AppPrefs.setStringPref("first_name", SignupDetailsActivity.this.firstNameView.getText());
                } else if (SignupDetailsActivity.this.firstNameView.isValidatedFalse()) {
                    AppPrefs.setStringPref("first_name", "");
                }
                SignupDetailsActivity.this.onViewValidated();
            }
        });
        this.lastNameView.setOnInputValidatedListener(new ValidatorView.OnValidationCompletedListener() {
            @Override
            public void onInputValidated() {
                if (SignupDetailsActivity.this.lastNameView.isValidatedTrue()) {
                    AppPrefs.setStringPref("last_name", SignupDetailsActivity.this.lastNameView.getText());
                } else if (SignupDetailsActivity.this.lastNameView.isValidatedFalse()) {
                    AppPrefs.setStringPref("last_name", "");
                }
                SignupDetailsActivity.this.onViewValidated();
            }
        });
        this.usernameView.setOnInputValidatedListener(new ValidatorView.OnValidationCompletedListener() {
            @Override
            public void onInputValidated() {
                if (SignupDetailsActivity.this.usernameView.isValidatedTrue() || SignupDetailsActivity.this.usernameView.isValidatedFalse()) {
                    AppPrefs.setStringPref("user_entered_username", SignupDetailsActivity.this.usernameView.getText());
                }
                SignupDetailsActivity.this.onViewValidated();
            }
        });
        this.genderView.setOnInputValidatedListener(new ValidatorView.OnValidationCompletedListener() {
            @Override
            public void onInputValidated() {
                if (SignupDetailsActivity.this.genderView.isValidatedTrue()) {
                    AppPrefs.setStringPref("gender", SignupDetailsActivity.this.genderView.getText());
                }
                SignupDetailsActivity.this.onViewValidated();
            }
        });
        this.birthdayView.setOnInputValidatedListener(new ValidatorView.OnValidationCompletedListener() {
            @Override
            public void onInputValidated() {
                if (SignupDetailsActivity.this.birthdayView.isValidatedTrue()) {
                    AppPrefs.setStringPref("birthday", SignupDetailsActivity.this.birthdayView.getText());
                } else if (SignupDetailsActivity.this.birthdayView.isValidatedFalse()) {
                    AppPrefs.setStringPref("birthday", "");
                }
                SignupDetailsActivity.this.onViewValidated();
            }
        });
        this.birthdayView.setDateFieldOnCickListener(new DateValidatorView.DateFieldOnCickListener() {
            @Override
            public void onDateFieldClick() {
                DatePickerDialogFragment.newInstance().show(SignupDetailsActivity.this.getSupportFragmentManager(), "DatePickerDialogFragment");
            }
        });
        this.locationView.setOnInputValidatedListener(new ValidatorView.OnValidationCompletedListener() {
            @Override
            public void onInputValidated() {
                if (SignupDetailsActivity.this.locationView.isValidatedTrue()) {
                    IdLabel selectedRegion = SignupDetailsActivity.this.locationView.getItem();
                    AppPrefs.setStringPref("region_code", selectedRegion.getKey());
                    AppPrefs.setStringPref("region_name", selectedRegion.getLabel());
                } else if (SignupDetailsActivity.this.locationView.isValidatedFalse()) {
                    AppPrefs.setStringPref("region_code", "");
                    AppPrefs.setStringPref("region_name", "");
                }
                SignupDetailsActivity.this.onViewValidated();
            }
        });
        this.continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SignupDetailsActivity.this.submit();
            }
        });
    }

    private void register() {
        String firstName = AppPrefs.getStringPref("first_name", "");
        String lastName = AppPrefs.getStringPref("last_name", "");
        String username = AppPrefs.getStringPref("user_entered_username", "");
        String gender = AppPrefs.getStringPref("gender", "");
        String birthDate = AppPrefs.getStringPref("birthday", "");
        ServerRequests.sendRegisterSignup("", AppPrefs.getStringPref("mobile_number", ""), username, firstName, lastName, gender, birthDate, AppPrefs.getStringPref("region_code", ""), AppPrefs.getStringPref("schooluniversitywork", ""), "");
    }

    private void resendValidationRequests() {
        this.firstNameView.forceValidate();
        this.lastNameView.forceValidate();
        this.usernameView.forceValidate();
        this.birthdayView.forceValidate();
    }

    private void restartSignup() {
        ServerRequests.sendSignupCredentials("", AppPrefs.getStringPref("country_code", ""));
        ServerRequests.sendSignupLoginStatus("", "en");
        loadSignupData();
        resendValidationRequests();
    }

    private void restorePreviousValues() {
        setProfileImageIfAny();
        String firstName = AppPrefs.getStringPref("first_name", "");
        String lastName = AppPrefs.getStringPref("last_name", "");
        String username = AppPrefs.getStringPref("user_entered_username", "");
        String gender = AppPrefs.getStringPref("gender", "");
        String birthDate = AppPrefs.getStringPref("birthday", "");
        String regionId = AppPrefs.getStringPref("region_code", "");
        String regionName = AppPrefs.getStringPref("region_name", "");
        if (ViewUtils.hasLength(firstName)) {
            this.firstNameView.setText(firstName);
        }
        if (ViewUtils.hasLength(lastName)) {
            this.lastNameView.setText(lastName);
        }
        if (ViewUtils.hasLength(username)) {
            this.usernameView.setText(username);
        }
        if (ViewUtils.hasLength(gender)) {
            this.genderView.setText(gender);
        }
        if (ViewUtils.hasLength(birthDate)) {
            this.birthdayView.setText(birthDate);
        }
        if (ViewUtils.hasLength(regionId) && ViewUtils.hasLength(regionName)) {
            this.locationView.setItem(new IdLabel(regionId, regionName));
        }
    }

    private void setBlankViewsAsInvalid() {
        if (!ViewUtils.hasLength(this.firstNameView.getText())) {
            this.firstNameView.setValidationState(ValidatorView.ValidationState.VALIDATED_FALSE, getString(StringResources.signup_detail_error_firstName));
        }
        if (!ViewUtils.hasLength(this.lastNameView.getText())) {
            this.lastNameView.setValidationState(ValidatorView.ValidationState.VALIDATED_FALSE, getString(StringResources.signup_detail_error_lastName));
        }
        if (!ViewUtils.hasLength(this.usernameView.getText())) {
            this.usernameView.setValidationState(ValidatorView.ValidationState.VALIDATED_FALSE, getString(StringResources.signup_detail_error_username));
        }
        if (!ViewUtils.hasLength(this.genderView.getText())) {
            this.genderView.setValidationState(ValidatorView.ValidationState.VALIDATED_FALSE, getString(StringResources.signup_detail_error_gender));
        }
        if (!ViewUtils.hasLength(this.birthdayView.getText())) {
            this.birthdayView.setValidationState(ValidatorView.ValidationState.VALIDATED_FALSE, getString(StringResources.signup_detail_error_birthday));
        }
        if (!ViewUtils.hasLength(this.locationView.getText()) && !this.disregardLocation) {
            this.locationView.setValidationState(ValidatorView.ValidationState.VALIDATED_FALSE, getString(StringResources.signup_detail_error_location));
        }
    }

    private void setProfileImageIfAny() {
        FileHandle profileImageHandle = null;
        String fileHandleJson = AppPrefs.getStringPref("profile_image_uri", "");
        if (ViewUtils.hasLength(fileHandleJson)) {
            profileImageHandle = FileHandle.fromJson(fileHandleJson);
        }
        Rect profileImageRect = null;
        String rectFlat = AppPrefs.getStringPref("profile_image_rect", "");
        if (ViewUtils.hasLength(rectFlat)) {
            profileImageRect = Rect.unflattenFromString(rectFlat);
        }
        new BitmapWorkerTask(this.profilePicView, profileImageHandle, profileImageRect).execute(new Void[0]);
    }

    private void showLoadingDialog() {
        if (!isFinishing()) {
            LoadingDialogFragment.newInstance(this, StringResources.signup_progressbar_title, StringResources.signup_progressbar_message).show(getSupportFragmentManager(), "LoadingDialogFragment");
        }
    }

    public static void startDetailsActivity(Context context) {
        startDetailsActivity(context, null);
    }

    public static void startDetailsActivity(Context context, Bundle arg) {
        Intent intent = new Intent(context, SignupDetailsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (arg != null) {
            intent.putExtra(EXTRA_BUNDLE, arg);
        }
        context.startActivity(intent);
    }

    private void submit() {
        if (checkAllViewsHaveText()) {
            if (checkIfViewsAreValidating()) {
                this.waitingForValidation = true;
                if (!isLoadingDialogShowing()) {
                    showLoadingDialog();
                }
            } else if (checkAllViewsValidated()) {
                if (!isLoadingDialogShowing()) {
                    showLoadingDialog();
                }
                register();
            } else {
                if (isLoadingDialogShowing()) {
                    dismissLoadingDialog();
                }
                AlertDialogFragment.newInstance(this, StringResources.signup_empty_fields_title, StringResources.signup_empty_fields_message, true, false, DIALOG_ID_INVALID_INPUT).show(getSupportFragmentManager(), "AlertDialogFragment");
            }
        } else {
            setBlankViewsAsInvalid();
            AlertDialogFragment.newInstance(this, StringResources.signup_empty_fields_title, StringResources.signup_empty_fields_message, true, false, DIALOG_ID_EMPTY_FIELDS).show(getSupportFragmentManager(), "AlertDialogFragment");
        }
    }

    @Override
    public void fadeOutSplashScreen() {
        super.fadeOutSplashScreen();
        Objects.requireNonNull(getSupportActionBar()).show();
    }

    @Override
    public EdgeToEdgeInsets needsAdjustedInsetsForEdgeToEdge() {
        return EdgeToEdgeInsets.ONLY_NAVIGATION_BAR;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 129 is the request code used for the profile image selector
        if (requestCode == 129 && resultCode == RESULT_OK) {
            Rect imageRect = (Rect) data.getParcelableExtra("thumbnail_sub_rectangle");
            AppPrefs.setStringPref("profile_image_uri", FileHandle.fromJson(data.getStringExtra("processed_file_handle")).toJson());
            AppPrefs.setStringPref("profile_image_rect", imageRect.flattenToString());
            setProfileImageIfAny();
        }
    }

    @Override
    public void onAlertDialogNegativeButtonClicked(String id, String extraBundle) {
        if (DIALOG_ID_REG_USERNME_SUGGESTION.equals(id)) {
            AppPrefs.setStringPref("suggested_username", "");
        } else if (DIALOG_ID_REG_SUCCESS.equals(id)) {
        } else {
            if (DIALOG_ID_REG_FAILURE.equals(id)) {
            }
        }
    }

    @Override
    public void onAlertDialogPositiveButtonClicked(String id, String extraBundle) {
        if (DIALOG_ID_REG_USERNME_SUGGESTION.equals(id)) {
            if (!isLoadingDialogShowing()) {
                showLoadingDialog();
            }
            String sugUsername = AppPrefs.getStringPref("suggested_username", "");
            this.usernameView.setText(sugUsername);
            this.usernameView.setValidationState(ValidatorView.ValidationState.VALIDATED_TRUE, null);
            AppPrefs.setStringPref("user_entered_username", sugUsername);
            register();
        } else if (DIALOG_ID_REG_SUCCESS.equals(id)) {
            AccountManager.setUsername(AppPrefs.getStringPref("user_entered_username", ""));
            LoginActivity.startLoginActivity(this, LoginActivity.LoginType.NEW_ACCOUNT_LOGIN);
            finish();
        } else if (DIALOG_ID_REG_FAILURE.equals(id)) {
        }
    }

    @Override
    public void onBackPressed() {
        if (this.countryList != null) {
            Bundle extras = new Bundle();
            extras.putParcelableArrayList("country_list", this.countryList);
            SignupCountryNumberActivity.startCountryNumberActivity(this, extras);
        } else {
            SignupCountryNumberActivity.startCountryNumberActivity(this);
        }
        finish();
    }

    @Override
    public void onConnectionStateChange(final ConnectionManager.ConnectionState state, final ConnectionManager.LoginState loginState) {
        super.onConnectionStateChange(state, loginState);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (state == ConnectionManager.ConnectionState.CONNECTED) {
                    SignupDetailsActivity.this.restartSignup();
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(AttrIds.titleBarIcon, typedValue, false);
        getSupportActionBar().setIcon(typedValue.data);
        View rootView = setScreenContent(LayoutIds.signup_details);
        applyTopMarginToProtectActionBar(ViewIds.signup_details_scroll_view);
        this.profilePicView = (ImageLoaderView) rootView.findViewById(ViewIds.signup_profile_pic);
        this.firstNameView = (TextValidatorView) rootView.findViewById(ViewIds.signup_first_name);
        this.firstNameView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(55)});
        this.lastNameView = (TextValidatorView) rootView.findViewById(ViewIds.signup_last_name);
        this.lastNameView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(55)});
        this.usernameView = (TextValidatorView) rootView.findViewById(ViewIds.signup_username);
        this.usernameView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(USERNAME_MAX_LENGTH)});
        this.genderView = (RadioValidatorView) rootView.findViewById(ViewIds.signup_gender_group);
        this.birthdayView = (DateValidatorView) rootView.findViewById(ViewIds.signup_birthday);
        this.locationView = (SpinnerValidatorView) rootView.findViewById(ViewIds.signup_location);
        this.continueBtn = (Button) rootView.findViewById(ViewIds.signup_details_continue);
        this.editImageOverlayBtn = (ImageButton) rootView.findViewById(ViewIds.image_edit_overlay);
        Bundle extras = getIntent().getBundleExtra(EXTRA_BUNDLE);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(EXTRA_REGION_LIST)) {
                this.regionList = savedInstanceState.getParcelableArrayList(EXTRA_REGION_LIST);
            }
            if (savedInstanceState.containsKey("country_list")) {
                this.countryList = savedInstanceState.getParcelableArrayList("country_list");
            }
            this.ensureLoadingFragmentNotVisible = true;
        } else if (extras != null) {
            if (extras.containsKey(EXTRA_REGION_LIST)) {
                this.regionList = extras.getParcelableArrayList(EXTRA_REGION_LIST);
            }
            if (extras.containsKey("country_list")) {
                this.countryList = extras.getParcelableArrayList("country_list");
            }
        }
        getSupportActionBar().setTitle(StringResources.title_activity_signup_details);
        this.profilePicView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProfileImageSelectorActivity.startActivityForResult(SignupDetailsActivity.this, 129, null, false);
            }
        });
        this.editImageOverlayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProfileImageSelectorActivity.startActivityForResult(SignupDetailsActivity.this, 129, null, false);
            }
        });
    }

    @Override
    public void onDateSelected(int year, int month, int dayOfMonth) {
        if (this.birthdayView != null) {
            this.birthdayView.setDate(year, month, dayOfMonth);
        }
    }

    @Override
    public void onDatePickerCanceled() {
    }

    @Override
    public void onLoadingDialogBackPressed() {
        dismissLoadingDialog();
        onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        ConnectionManager.getInstance().setLoginState(ConnectionManager.LoginState.SIGNUP);
        ConnectionManager.ConnectionState state = ConnectionManager.getInstance().getConnectionState();
        if (state == ConnectionManager.ConnectionState.DISCONNECTED) {
            connectOffMainThread();
        } else if (state == ConnectionManager.ConnectionState.CONNECTED) {
            loadSignupData();
        }
        restorePreviousValues();
    }

    @Override
    public void onResumeFragments() {
        super.onResumeFragments();
        if (this.ensureLoadingFragmentNotVisible && isLoadingDialogShowing()) {
            dismissLoadingDialog();
            this.ensureLoadingFragmentNotVisible = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (this.countryList != null) {
            savedInstanceState.putParcelableArrayList("country_list", this.countryList);
        }
        if (this.regionList != null) {
            savedInstanceState.putParcelableArrayList(EXTRA_REGION_LIST, this.regionList);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        AppPrefs.setStringPref("last_signup_screen_shown", ACTIVITY_TAG);
        prepareViews();
    }

    @Override
    @Deprecated
    public void onUnsolicitedCommand(String command, final String[] data) {
        super.onUnsolicitedCommand(command, data);
        if (command.equals("REGSLG")) {
            ArrayList<IdLabel> regionListTemp = null;
            if (data != null && data.length > 1) {
                regionListTemp = new ArrayList<>();
                // Each entry after the first holds a region code and name separated by \u0002
                for (int i = 1; i < data.length; i++) {
                    String[] params = data[i].split(String.valueOf('\u0002'));
                    regionListTemp.add(new IdLabel(params[0], params[1]));
                }
            }
            final ArrayList<IdLabel> newRegionList = regionListTemp;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SignupDetailsActivity.this.onNewRegionListReceived(newRegionList);
                }
            });
        } else if (command.equals("REGSS")) {
            final String userId = data[1];
            final String status = data[2];
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SignupDetailsActivity.this.onRegistrationSuccessful(userId, status);
                }
            });
        } else if (command.equals("REGSF")) {
            final String failureMessage = data[1];
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SignupDetailsActivity.this.onRegistrationFailure(failureMessage);
                }
            });
        } else if (command.equals("REGSFU")) {
            final String usernameSuggestion = data[1];
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SignupDetailsActivity.this.onUsernameSuggestion(usernameSuggestion);
                }
            });
        }
    }

    public class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
        private final FileHandle fileHandle;
        private final WeakReference<ImageLoaderView> imageViewReference;
        private Rect rect;

        private BitmapWorkerTask(ImageLoaderView imageView, FileHandle uri, Rect rect) {
            this.imageViewReference = new WeakReference<>(imageView);
            this.fileHandle = uri;
            this.rect = rect;
        }

        @Override
        public Bitmap doInBackground(Void... params) {
            Bitmap rawImage = null;
            if (this.fileHandle != null) {
                try {
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inPreferredConfig = Bitmap.Config.RGB_565;
                    try (InputStream in = this.fileHandle.inputStreamJvm(SignupDetailsActivity.this.getContentResolver()).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).blockingGet()) {
                        rawImage = BitmapFactory.decodeStream(in, null, bounds);
                    } catch (java.io.IOException ignored) {
                        // Closing the stream failed; the decoded image is still usable.
                    }
                } catch (OutOfMemoryError e) {
                    AppStateMonitor.getInstance().recordOutOfMemory(e, "SignupDetailsActivity, setting profile image.");
                    ViewUtils.showLowMemoryDialog(SignupDetailsActivity.this);
                    System.gc();
                } catch (RuntimeException e) {
                    ErrorLogger.logException(e);
                }
            }
            return rawImage;
        }

        @Override
        public void onPostExecute(Bitmap rawImage) {
            if (this.imageViewReference != null && rawImage != null) {
                ImageLoaderView imageView = this.imageViewReference.get();
                if (imageView == null) {
                    return;
                }
                Bitmap thumbnail = null;
                try {
                    if (this.rect == null) {
                        this.rect = ImageUtils.squareCropBounds(rawImage);
                        AppPrefs.setStringPref("profile_image_rect", this.rect.flattenToString());
                    }
                    thumbnail = ImageUtils.cropBitmap(rawImage, this.rect);
                    imageView.setImageBitmap(thumbnail);
                } catch (OutOfMemoryError e) {
                    AppStateMonitor.getInstance().recordOutOfMemory(e, "SignupDetailsActivity, setting profile image.");
                    if (thumbnail != null) {
                        thumbnail.recycle();
                    }
                    System.gc();
                    imageView.setImageBitmap(rawImage);
                }
            }
        }
    }
}
