/*
 * Runs the profile edit form: ten validator views hold the user's values, and a singleton
 * ProfileEditModel loads the current profile and accepts the submitted changes. Whenever any field
 * finishes validating, onViewValidated rebuilds changesMap through changesMade and enables submit
 * only when something changed and the user is logged in. submit then checks for blanks, pending
 * validation and failed validation, and either asks for confirmation or hands changesMap to the
 * model. The model reports its progress through onProfileEditStateChanged while the activity is
 * registered as its listener, between onResumeFragments and onPause. A login-state observer marks
 * an in-flight submission as interrupted and disables submit.
 */
package im.twogo.godroid.activities;

import app.contacts.City;
import app.contacts.ProfileEditModel;

import app.resources.ArrayIds;
import app.resources.LayoutIds;
import app.resources.StringResources;
import app.resources.ViewIds;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import androidx.fragment.app.DialogFragment;

import app.auth.AccountState;
import app.auth.ConnectionManager;

import app.db.AlertAction;
import app.db.ViewUtils;
import app.db.IdLabel;
import app.db.ThemeUtils;

import fragments.AlertDialogFragment;
import fragments.DatePickerDialogFragment;
import fragments.LoadingDialogFragment;

import androidx.appcompat.app.ActionBar;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import views.CityValidatorView;
import views.DateValidatorView;
import views.RadioValidatorView;
import views.SpinnerValidatorView;
import views.SwitchValidatorView;
import views.TextValidatorView;
import views.ValidatorView;

/**
 * Activity that handles functionality related to editing the user's profile.
 */
public class ProfileEditActivity extends GoActivity implements LoadingDialogFragment.LoadingDialogListener,
        AlertDialogFragment.AlertDialogListener, DatePickerDialogFragment.DatePickerDialogListener,
        ProfileEditModel.ProfileEditListener {
    private static final String LOG_TAG = "ProfileEditActivity";

    /**
     * Bundle keys that onSaveInstanceState writes each field's value under and
     * restorePreviousValues reads back; a string, city or IdLabel is only written when the field
     * holds a non-empty or non-null value.
     */
    public static final String EXTRA_DISPLAY_NAME = "displayName";
    public static final String EXTRA_PROFILE_PIC_VISIBILITY = "profilePicVisibility";
    public static final String EXTRA_OFFLINE_PROFILE_VISIBILITY = "offlineProfileVisibility";
    public static final String EXTRA_GENDER = "gender";
    public static final String EXTRA_BIRTHDAY = "birthday";
    public static final String EXTRA_LOCATION = "location";
    public static final String EXTRA_CITY = "city";
    public static final String EXTRA_REL_STATUS = "relStatus";
    public static final String EXTRA_LF_STATUS = "lfStatus";
    public static final String EXTRA_ROOMS_NICK = "extraControlNick";
    /**
     * Key read back into regionList when state is restored; onRegionListLoaded replaces that value
     * once the model's state options arrive.
     */
    public static final String EXTRA_REGION_LIST = "regionList";

    /**
     * Dialog ids given to AlertDialogFragment and handed back to
     * onAlertDialogPositiveButtonClicked, which switches on them to decide what confirming does;
     * the empty-fields and invalid-input ids have no case there, so confirming those dialogs
     * leaves the user on the form.
     */
    private static final String CONFIRMATION_DIALOG_ID = "confirmationDialog";
    private static final String SUCCESS_DIALOG_ID = "successDialog";
    private static final String FAILURE_DIALOG_ID = "failureDialog";
    private static final String INTERRUPTED_DIALOG_ID = "interruptedDialog";
    private static final String DIALOG_ID_EMPTY_FIELDS = "emptyFields";
    private static final String DIALOG_ID_INVALID_INPUT = "invalidInput";
    /**
     * Request code for the city search screen; onActivityResult only takes a city when a result
     * carries this code together with RESULT_OK.
     */
    private static final int SELECT_CITY_REQUEST_CODE = 125;

    private TextValidatorView displayNameView;
    private TextValidatorView roomsNickView;
    private SwitchValidatorView profilePicVisibilityView;
    private SwitchValidatorView hideProfileInOfflineRooms;
    private RadioValidatorView genderView;
    private DateValidatorView birthdayView;
    private SpinnerValidatorView locationView;
    private CityValidatorView cityView;
    private SpinnerValidatorView relStatusView;
    private SpinnerValidatorView lfStatusView;
    private Button submitBtn;
    private ProgressBar loadingSpinner;
    private ScrollView fieldsContainer;
    /**
     * Field name to current value, rebuilt from scratch by every changesMade call; both the direct
     * submit and the confirmation dialog's positive button pass this snapshot to the model, so it
     * holds whatever the views contained at the last changesMade call.
     */
    private Map<String, Object> changesMap;
    /**
     * Per-field entries from the model, assigned when the state reaches EDITING; while it is null
     * or empty, initialiseBlankFields does nothing, and updateFieldsEditability reads it without a
     * check, so it must be set first.
     */
    private Map<String, ProfileEditModel.FieldEntry> validationValues;
    private List<IdLabel> regionList;
    /**
     * Set by submit when a field is still validating. The next onViewValidated that finds no field
     * validating clears it and calls submit again, so a tap made during validation still takes
     * effect.
     */
    private boolean waitingForValidation = false;
    /**
     * True when the model supplied no state options; the blank and validated checks then accept an
     * empty, unvalidated state field.
     */
    private boolean noStateListAvailable = false;
    /**
     * Set on EDITING to the negation of isStateSelected; when true the state field is optional in
     * the blank and validated checks.
     */
    private boolean disregardState = false;
    /**
     * Set on EDITING to the negation of isLocationSet; when true an empty or unvalidated city does
     * not block submission.
     */
    private boolean disregardCity = false;

    /**
     * Checks if all fields have at least some value.
     */
    private boolean checkAllViewsHaveText() {
        // Short-circuits at the first empty field. Example: with noStateListAvailable true, an
        // empty state field still passes, but an empty city fails unless disregardCity is also
        // true.
        return ViewUtils.hasLength(displayNameView.getText())
                && ViewUtils.hasLength(roomsNickView.getText())
                && ViewUtils.hasLength(profilePicVisibilityView.getText())
                && ViewUtils.hasLength(hideProfileInOfflineRooms.getText())
                && ViewUtils.hasLength(genderView.getText())
                && ViewUtils.hasLength(birthdayView.getText())
                && (ViewUtils.hasLength(locationView.getText()) || noStateListAvailable || disregardState)
                && (ViewUtils.hasLength(cityView.getText()) || disregardCity)
                && ViewUtils.hasLength(relStatusView.getText())
                && ViewUtils.hasLength(lfStatusView.getText());
    }

    /**
     * Checks if all fields have been validated.
     */
    private boolean checkAllViewsValidated() {
        // Every field must report isValidatedTrue, except the state and city, which pass under the
        // same optional flags used by checkAllViewsHaveText.
        return displayNameView.isValidatedTrue()
                && roomsNickView.isValidatedTrue()
                && profilePicVisibilityView.isValidatedTrue()
                && hideProfileInOfflineRooms.isValidatedTrue()
                && genderView.isValidatedTrue()
                && birthdayView.isValidatedTrue()
                && (locationView.isValidatedTrue() || noStateListAvailable || disregardState)
                && (cityView.isValidatedTrue() || disregardCity)
                && relStatusView.isValidatedTrue()
                && lfStatusView.isValidatedTrue();
    }

    /**
     * Checks if any of the fields are still being validated.
     */
    private boolean checkIfViewsAreValidating() {
        // Unlike the two checks above, state and city count here even when optional, so a pending
        // check on either still defers submit.
        return displayNameView.isValidating()
                || roomsNickView.isValidating()
                || profilePicVisibilityView.isValidating()
                || hideProfileInOfflineRooms.isValidating()
                || genderView.isValidating()
                || birthdayView.isValidating()
                || locationView.isValidating()
                || cityView.isValidating()
                || relStatusView.isValidating()
                || lfStatusView.isValidating();
    }

    /**
     * Dismisses the loading dialog.
     */
    private void dismissLoadingDialog() {
        // Posted to the UI thread so callers on any thread can use it; when the activity is not
        // resumed nothing happens and the loading dialog stays.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isActivityResumed()) {
                    // Looked up by the same tag that showLoadingDialog shows it under.
                    DialogFragment loading
                            = (LoadingDialogFragment) getSupportFragmentManager().findFragmentByTag("LoadingDialogFragment");
                    if (loading != null) {
                        loading.dismiss();
                    }
                }
            }
        });
    }

    /**
     * Handles the application's login state.
     */
    private void handleApplicationState(ConnectionManager.LoginState state) {
        // Called from onResumeFragments with the current login state and from the connection
        // observer whenever the login state changes.
        switch (state) {
            case LOGGED_IN:
                // A load starts only from MODEL_NOT_INITIALISED, so returning to the screen during
                // a load or an edit does not restart it.
                if (ProfileEditModel.getInstance().getState()
                        == ProfileEditModel.ProfileEditState.MODEL_NOT_INITIALISED) {
                    ProfileEditModel.getInstance().loadProfileFields();
                }
                break;
            // Every non-logged-in state: a submission already sent is marked UPDATE_INTERRUPTED in
            // the model, and submit is disabled; only onViewValidated can enable it again, and
            // only once the login state is LOGGED_IN.
            case LOGGED_OUT:
            case LOGGING_IN:
            case SIGNUP:
            case PRE_LOGIN:
            case AUTO_LOGIN:
                if (ProfileEditModel.getInstance().getState() ==
                        ProfileEditModel.ProfileEditState.SUBMITTED_CHANGES) {
                    ProfileEditModel.getInstance().updateState(
                            ProfileEditModel.ProfileEditState.UPDATE_INTERRUPTED);
                }
                runOnUiThread(() -> submitBtn.setEnabled(false));
                break;
        }
    }

    /**
     * Checks if the loading dialog is currently showing.
     * @return true if the loading dialog is visible, false otherwise.
     */
    private boolean isLoadingDialogShowing() {
        // The fragment must exist and already hold a dialog; a fragment found by tag with no
        // dialog counts as not showing.
        DialogFragment loading
                = (LoadingDialogFragment) getSupportFragmentManager().findFragmentByTag("LoadingDialogFragment");
        return loading != null && loading.getDialog() != null;
    }

    /**
     * Runs after any field finishes validating. Example: the user edits the display name and taps
     * submit while its check is still running; submit sets waitingForValidation and returns, and
     * when the check ends with changes present and the user logged in, this method clears the flag
     * and calls submit again. Without changes or without a login the button is disabled and a
     * waiting submit stays pending.
     */
    private void onViewValidated() {
        if (changesMade() && ConnectionManager.getInstance().getLoginState() ==
                ConnectionManager.LoginState.LOGGED_IN) {
            submitBtn.setEnabled(true);
            if (waitingForValidation && !checkIfViewsAreValidating()) {
                waitingForValidation = false;
                submit();
            }
        } else {
            submitBtn.setEnabled(false);
        }
    }

    /**
     * Initialises all view listeners.
     */
    private void prepareViews() {
        // Called from onStart, so these listeners are set on every start; all validation listeners
        // funnel into onViewValidated, which keeps the submit button in step with the form.
        displayNameView.setOnInputValidatedListener(new ValidatorView.OnValidationCompletedListener() {
            @Override
            public void onInputValidated() {
                onViewValidated();
            }
        });
        roomsNickView.setOnInputValidatedListener(new ValidatorView.OnValidationCompletedListener() {
            @Override
            public void onInputValidated() {
                onViewValidated();
            }
        });
        profilePicVisibilityView.setOnInputValidatedListener(new ValidatorView.OnValidationCompletedListener() {
            @Override
            public void onInputValidated() {
                onViewValidated();
            }
        });
        hideProfileInOfflineRooms.setOnInputValidatedListener(new ValidatorView.OnValidationCompletedListener() {
            @Override
            public void onInputValidated() {
                onViewValidated();
            }
        });
        genderView.setOnInputValidatedListener(new ValidatorView.OnValidationCompletedListener() {
            @Override
            public void onInputValidated() {
                onViewValidated();
            }
        });
        birthdayView.setOnInputValidatedListener(new ValidatorView.OnValidationCompletedListener() {
            @Override
            public void onInputValidated() {
                onViewValidated();
            }
        });
        // Tapping the birthday field opens the date picker; the chosen date comes back through
        // onDateSelected.
        birthdayView.setDateFieldOnCickListener(new DateValidatorView.DateFieldOnCickListener() {
            @Override
            public void onDateFieldClick() {
                DatePickerDialogFragment.newInstance().show(getSupportFragmentManager(), "DatePickerDialogFragment");
            }
        });
        locationView.setOnInputValidatedListener(new ValidatorView.OnValidationCompletedListener() {
            @Override
            public void onInputValidated() {
                onViewValidated();
            }
        });
        cityView.setOnInputValidatedListener(new ValidatorView.OnValidationCompletedListener() {
            @Override
            public void onInputValidated() {
                onViewValidated();
            }
        });
        // Tapping the city field opens the city search for a result; the picked city arrives in
        // onActivityResult under SELECT_CITY_REQUEST_CODE.
        cityView.setCityFieldOnCickListener(new CityValidatorView.CityFieldOnCickListener() {
            @Override
            public void onCityFieldClick() {
                SearchCityActivity.startActivity(ProfileEditActivity.this, SELECT_CITY_REQUEST_CODE);
            }
        });
        relStatusView.setOnInputValidatedListener(new ValidatorView.OnValidationCompletedListener() {
            @Override
            public void onInputValidated() {
                onViewValidated();
            }
        });
        lfStatusView.setOnInputValidatedListener(new ValidatorView.OnValidationCompletedListener() {
            @Override
            public void onInputValidated() {
                onViewValidated();
            }
        });

        // A tap runs the same submit path that onViewValidated re-runs after a deferred submit.
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    /**
     * Forces the display name, rooms nick and birthday fields to validate again.
     */
    private void resendValidationRequests() {
        // Used on VALIDATION_FAILURE right after the failure dialog is queued; only these three
        // fields are checked again, and the work is posted to the UI thread because it touches
        // views.
        runOnUiThread(() -> {
            displayNameView.forceValidate();
            roomsNickView.forceValidate();
            birthdayView.forceValidate();
        });
    }

    /**
     * Restores entered values when the screen orientation changes.
     * @param savedInstanceState The saved instance state. Can be null.
     */
    private void restorePreviousValues(Bundle savedInstanceState) {
        // On a first launch the bundle is null and nothing is restored; the fields are then filled
        // from the model by initialiseBlankFields once the model reaches EDITING.
        if (savedInstanceState != null) {
            // Restored here before the spinners get their adapters; onRegionListLoaded later sets
            // it to the model's options.
            regionList = savedInstanceState.getParcelableArrayList(EXTRA_REGION_LIST);

            String displayName = savedInstanceState.getString(EXTRA_DISPLAY_NAME);
            // Only non-empty strings are put back, so a field that was blank at save time stays
            // blank and can still be filled from the model.
            if (ViewUtils.hasLength(displayName)) {
                displayNameView.setText(displayName);
            }
            String roomsNick = savedInstanceState.getString(EXTRA_ROOMS_NICK);
            if (ViewUtils.hasLength(roomsNick)) {
                roomsNickView.setText(roomsNick);
            }

            String profilePicVis = savedInstanceState.getString(EXTRA_PROFILE_PIC_VISIBILITY);
            if (ViewUtils.hasLength(profilePicVis)) {
                profilePicVisibilityView.setText(profilePicVis);
            }
            String hideProfileInOfflineRoomsString = savedInstanceState.getString(EXTRA_OFFLINE_PROFILE_VISIBILITY);
            if (ViewUtils.hasLength(hideProfileInOfflineRoomsString)) {
                hideProfileInOfflineRooms.setText(hideProfileInOfflineRoomsString);
            }

            String gender = savedInstanceState.getString(EXTRA_GENDER);
            if (ViewUtils.hasLength(gender)) {
                genderView.setText(gender);
            }

            String bday = savedInstanceState.getString(EXTRA_BIRTHDAY);
            if (ViewUtils.hasLength(bday)) {
                birthdayView.setText(bday);
            }

            // Parcelable values come back as objects; a missing key means nothing was selected
            // when the state was saved, and the field is left untouched.
            IdLabel location = savedInstanceState.getParcelable(EXTRA_LOCATION);
            if (location != null) {
                locationView.setItem(location);
            }

            City city = savedInstanceState.getParcelable(EXTRA_CITY);
            if (city != null) {
                cityView.setCity(city);
            }

            IdLabel relStatus = savedInstanceState.getParcelable(EXTRA_REL_STATUS);
            if (relStatus != null) {
                relStatusView.setItem(relStatus);
            }

            IdLabel lfStatus = savedInstanceState.getParcelable(EXTRA_LF_STATUS);
            if (lfStatus != null) {
                lfStatusView.setItem(lfStatus);
            }
        }
    }

    /**
     * Marks blank fields as invalid. This is used when the submit button is clicked
     * and there are blank fields.
     */
    private void setBlankViewsAsInvalid() {
        // Mirrors checkAllViewsHaveText field by field, so each field that made that check fail is
        // marked with its own error text.
        if (!ViewUtils.hasLength(displayNameView.getText())) {
            displayNameView.setValidationState(
                    ValidatorView.ValidationState.VALIDATED_FALSE,
                    getString(StringResources.validation_detail_error_display_name)
            );
        }
        if (!ViewUtils.hasLength(roomsNickView.getText())) {
            roomsNickView.setValidationState(
                    ValidatorView.ValidationState.VALIDATED_FALSE,
                    getString(StringResources.validation_detail_error_rooms_nick)
            );
        }
        if (!ViewUtils.hasLength(profilePicVisibilityView.getText())) {
            profilePicVisibilityView.setValidationState(
                    ValidatorView.ValidationState.VALIDATED_FALSE,
                    getString(StringResources.validation_detail_error_rooms_profile_pic_visibility)
            );
        }
        if (!ViewUtils.hasLength(hideProfileInOfflineRooms.getText())) {
            hideProfileInOfflineRooms.setValidationState(
                    ValidatorView.ValidationState.VALIDATED_FALSE,
                    getString(StringResources.validation_detail_error_rooms_profile_pic_visibility)
            );
        }
        if (!ViewUtils.hasLength(genderView.getText())) {
            genderView.setValidationState(
                    ValidatorView.ValidationState.VALIDATED_FALSE,
                    getString(StringResources.signup_detail_error_gender)
            );
        }
        if (!ViewUtils.hasLength(birthdayView.getText())) {
            birthdayView.setValidationState(
                    ValidatorView.ValidationState.VALIDATED_FALSE,
                    getString(StringResources.signup_detail_error_birthday)
            );
        }
        // State and city follow the same optional rules as checkAllViewsHaveText; an optional
        // blank one is not marked.
        if (!ViewUtils.hasLength(locationView.getText()) && !noStateListAvailable && !disregardState) {
            locationView.setValidationState(
                    ValidatorView.ValidationState.VALIDATED_FALSE,
                    getString(StringResources.signup_detail_error_location)
            );
        }
        if (!ViewUtils.hasLength(cityView.getText()) && !disregardCity) {
            cityView.setValidationState(
                    ValidatorView.ValidationState.VALIDATED_FALSE,
                    getString(StringResources.signup_detail_error_city)
            );
        }
        if (!ViewUtils.hasLength(relStatusView.getText())) {
            relStatusView.setValidationState(
                    ValidatorView.ValidationState.VALIDATED_FALSE,
                    getString(StringResources.validation_detail_error_rel_status)
            );
        }
        if (!ViewUtils.hasLength(lfStatusView.getText())) {
            lfStatusView.setValidationState(
                    ValidatorView.ValidationState.VALIDATED_FALSE,
                    getString(StringResources.validation_detail_error_lf_status)
            );
        }
    }

    /**
     * Shows the loading dialog.
     */
    private void showLoadingDialog() {
        // Guarded by isLoadingDialogShowing so repeated SUBMITTED_CHANGES calls do not stack
        // dialogs; nothing is shown while the activity is not resumed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isActivityResumed() && !isLoadingDialogShowing()) {
                    LoadingDialogFragment.newInstance(
                            ProfileEditActivity.this,
                            StringResources.edit_profile_progressbar_title,
                            StringResources.edit_profile_progressbar_text
                    ).show(getSupportFragmentManager(), "LoadingDialogFragment");
                }
            }
        });
    }

    /**
     * Starts the ProfileEditActivity.
     * @param context The calling context.
     */
    public static void startProfileEditActivity(Context context) {
        // No extras are passed; the form's data comes from the ProfileEditModel singleton and any
        // saved instance state.
        Intent intent = new Intent(context, ProfileEditActivity.class);
        context.startActivity(intent);
    }

    /**
     * Submits the entered data to the {@linkplain ProfileEditModel ProfileEditModel}
     * if all fields are filled and valid.
     * <p/>
     * If the model asks for it, a dialog asking for confirmation from
     * the user is displayed first.
     */
    private void submit() {
        // Checks run in this order: blanks first, then pending validation, then validation
        // results. A form with an empty field therefore shows the empty-fields dialog even while
        // other fields are still validating.
        if (checkAllViewsHaveText()) {
            if (checkIfViewsAreValidating()) {
                // Deferred rather than refused: onViewValidated calls submit again once no field
                // is validating.
                waitingForValidation = true;
                return;
            }

            if (checkAllViewsValidated()) {
                // With throttled changes the user must confirm first; the dialog's positive button
                // then submits the same changesMap.
                if (ProfileEditModel.getInstance().hasThrottledChanges()) {
                    showConfirmationDialog();
                } else {
                    // Sends the snapshot from the last changesMade call; the model moves to
                    // SUBMITTED_CHANGES and the rest of the flow runs through
                    // onProfileEditStateChanged.
                    ProfileEditModel.getInstance().submitChanges(changesMap);
                }
            } else {
                // Every field has text but at least one failed validation; any loading dialog is
                // closed so the alert is not hidden behind it.
                if (isLoadingDialogShowing()) {
                    dismissLoadingDialog();
                }
                AlertDialogFragment dialog = AlertDialogFragment.newInstance(
                        this,
                        StringResources.signup_empty_fields_title,
                        StringResources.signup_empty_fields_message,
                        true,
                        false,
                        DIALOG_ID_INVALID_INPUT
                );
                dialog.show(getSupportFragmentManager(), "AlertDialogFragment");
            }
        } else {
            // Each missing field is marked before the dialog appears, so after closing it the user
            // can see which fields still need a value.
            setBlankViewsAsInvalid();
            AlertDialogFragment dialog = AlertDialogFragment.newInstance(
                    this,
                    StringResources.signup_empty_fields_title,
                    StringResources.signup_empty_fields_message,
                    true,
                    false,
                    DIALOG_ID_EMPTY_FIELDS
            );
            dialog.show(getSupportFragmentManager(), "AlertDialogFragment");
        }
    }

    /**
     * Checks if any changes have been made.
     * @return true if a change has been made, false otherwise.
     */
    public boolean changesMade() {
        // A fresh map is built on every call. Text fields store strings, the spinners store
        // IdLabel items and city stores a City. The items and the city may be null when
        // nothing is selected.
        changesMap = new HashMap<>();
        // Keys are the model's field names at each index, the same keys that validationValues and
        // updateFieldsEditability use.
        changesMap.put(ProfileEditModel.FIELD_NAMES[ProfileEditModel.NAME_INDEX],
                displayNameView.getText());
        changesMap.put(ProfileEditModel.FIELD_NAMES[ProfileEditModel.ROOM_NICK_INDEX],
                roomsNickView.getText());
        changesMap.put(ProfileEditModel.FIELD_NAMES[ProfileEditModel.SHOW_PICTURE_INDEX],
                profilePicVisibilityView.getText());
        changesMap.put(ProfileEditModel.FIELD_NAMES[ProfileEditModel.SHOW_OFFLINE_INDEX],
                hideProfileInOfflineRooms.getText());
        changesMap.put(ProfileEditModel.FIELD_NAMES[ProfileEditModel.GENDER_INDEX],
                genderView.getText());
        changesMap.put(ProfileEditModel.FIELD_NAMES[ProfileEditModel.BIRTHDAY_INDEX],
                birthdayView.getText());
        changesMap.put(ProfileEditModel.FIELD_NAMES[ProfileEditModel.STATE_INDEX],
                locationView.getItem());
        changesMap.put(ProfileEditModel.FIELD_NAMES[ProfileEditModel.CITY_INDEX],
                cityView.getCity());
        changesMap.put(ProfileEditModel.FIELD_NAMES[ProfileEditModel.RELATIONSHIP_INDEX],
                relStatusView.getItem());
        changesMap.put(ProfileEditModel.FIELD_NAMES[ProfileEditModel.LOOKING_FOR_INDEX],
                lfStatusView.getItem());
        // The model compares this map with the profile it loaded; onViewValidated uses the result
        // to enable or disable submit.
        return ProfileEditModel.getInstance().hasChangedFields(changesMap);
    }

    /**
     * Initialises blank fields if the user has not specified any value for them.
     */
    public void initialiseBlankFields() {
        // Does nothing until EDITING has set validationValues. Only blank fields are filled, so
        // values restored from a saved bundle or already typed by the user win over the model's
        // values.
        if (validationValues != null && !validationValues.isEmpty()) {
            runOnUiThread(() -> {
                // Text is trimmed first, so a field holding only spaces counts as blank and is
                // overwritten with the model's value.
                if (!ViewUtils.hasLength(displayNameView.getText().trim())) {
                    String value = (String) validationValues
                            .get(ProfileEditModel.FIELD_NAMES[ProfileEditModel.NAME_INDEX])
                            .getValue();
                    displayNameView.setText(value);
                }
                if (!ViewUtils.hasLength(roomsNickView.getText().trim())) {
                    String value = (String) validationValues
                            .get(ProfileEditModel.FIELD_NAMES[ProfileEditModel.ROOM_NICK_INDEX])
                            .getValue();
                    roomsNickView.setText(value);
                }
                if (!ViewUtils.hasLength(profilePicVisibilityView.getText().trim())) {
                    String value = (String) validationValues
                            .get(ProfileEditModel.FIELD_NAMES[ProfileEditModel.SHOW_PICTURE_INDEX])
                            .getValue();
                    profilePicVisibilityView.setText(value);
                }
                if (!ViewUtils.hasLength(hideProfileInOfflineRooms.getText().trim())) {
                    String value = (String) validationValues
                            .get(ProfileEditModel.FIELD_NAMES[ProfileEditModel.SHOW_OFFLINE_INDEX])
                            .getValue();
                    hideProfileInOfflineRooms.setText(value);
                }
                if (!ViewUtils.hasLength(genderView.getText().trim())) {
                    String value = (String) validationValues
                            .get(ProfileEditModel.FIELD_NAMES[ProfileEditModel.GENDER_INDEX])
                            .getValue();
                    genderView.setText(value);
                }
                if (!ViewUtils.hasLength(birthdayView.getText().trim())) {
                    String value = (String) validationValues
                            .get(ProfileEditModel.FIELD_NAMES[ProfileEditModel.BIRTHDAY_INDEX])
                            .getValue();
                    birthdayView.setText(value);
                }
                // Spinners and the city count as blank when nothing is selected; the spinners are
                // set even when the model's value is null.
                if (locationView.getItem() == null) {
                    IdLabel value = (IdLabel) validationValues
                            .get(ProfileEditModel.FIELD_NAMES[ProfileEditModel.STATE_INDEX])
                            .getValue();
                    locationView.setItem(value);
                }
                if (cityView.getCity() == null) {
                    City value = (City) validationValues
                            .get(ProfileEditModel.FIELD_NAMES[ProfileEditModel.CITY_INDEX])
                            .getValue();
                    // A null city from the model is skipped, so an existing empty city field stays
                    // as it is.
                    if (value != null) {
                        cityView.setCity(value);
                    }
                }
                if (relStatusView.getItem() == null) {
                    IdLabel value = (IdLabel) validationValues
                            .get(ProfileEditModel.FIELD_NAMES[ProfileEditModel.RELATIONSHIP_INDEX])
                            .getValue();
                    relStatusView.setItem(value);
                }
                if (lfStatusView.getItem() == null) {
                    IdLabel value = (IdLabel) validationValues
                            .get(ProfileEditModel.FIELD_NAMES[ProfileEditModel.LOOKING_FOR_INDEX])
                            .getValue();
                    lfStatusView.setItem(value);
                }
            });
        }
    }

    @Override
    public EdgeToEdgeInsets needsAdjustedInsetsForEdgeToEdge() {
        return EdgeToEdgeInsets.ONLY_NAVIGATION_BAR;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        
        // Other request codes and cancelled searches are ignored, leaving the current city in
        // place.
        if (requestCode == SELECT_CITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // The picked City is read as a parcelable from the "result_city_id" extra.
            City city = intent.getParcelableExtra("result_city_id");
            cityView.setCity(city);
        }
    }

    /**
     * Nothing happens on the negative button; for the confirmation dialog that means the changes
     * are not submitted and the form stays open.
     */
    @Override
    public void onAlertDialogNegativeButtonClicked(String dialogId, String extraData) {}

    /**
     * Confirming the success, failure or interrupted dialog resets the model and closes the
     * screen; confirming the throttle warning submits the changesMap taken before it was shown.
     */
    @Override
    public void onAlertDialogPositiveButtonClicked(String dialogId, String extraData) {
        switch (dialogId) {
            case INTERRUPTED_DIALOG_ID:
                ProfileEditModel.getInstance().reset();
                finish();
                break;
            case CONFIRMATION_DIALOG_ID:
                ProfileEditModel.getInstance().submitChanges(changesMap);
                break;
            case SUCCESS_DIALOG_ID:
                ProfileEditModel.getInstance().reset();
                finish();
                break;
            case FAILURE_DIALOG_ID:
                ProfileEditModel.getInstance().reset();
                finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate and before the layout is set, the order needed for a theme
        // to affect the inflated views.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.profile_edit_view);
        applyTopMarginToProtectActionBar(ViewIds.edit_profile_content_id);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        displayNameView = findViewById(ViewIds.edit_profile_display_name);
        roomsNickView = findViewById(ViewIds.edit_profile_rooms_nick);
        profilePicVisibilityView = findViewById(ViewIds.edit_profile_picure_visibility);
        hideProfileInOfflineRooms = findViewById(ViewIds.edit_offline_profile_visibility);
        genderView = findViewById(ViewIds.edit_profile_gender_group);
        birthdayView = findViewById(ViewIds.edit_profile_birthday);
        locationView = findViewById(ViewIds.edit_profile_location);
        cityView = findViewById(ViewIds.edit_profile_city);
        relStatusView = findViewById(ViewIds.edit_profile_change_rel_status);
        lfStatusView = findViewById(ViewIds.edit_profile_change_lf_status);
        submitBtn = findViewById(ViewIds.edit_profile_submit_button);
        loadingSpinner = findViewById(ViewIds.edit_profile_loading_spinner);
        fieldsContainer = findViewById(ViewIds.edit_profile_fields_container);

        // The display name keyboard capitalises the start of each sentence.
        displayNameView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        // Restored values go in before the model is consulted, so initialiseBlankFields later
        // treats those fields as filled and keeps them.
        restorePreviousValues(savedInstanceState);

        // Each option becomes an IdLabel whose id is its index in the string array written as
        // text; example: the third option gets id "2". Reordering the array changes which id each
        // label carries.
        String[] relStatusOptions = getResources().getStringArray(ArrayIds.profile_relationship_array);
        ArrayList<IdLabel> relationshipList = new ArrayList<>();
        for (int i = 0; i < relStatusOptions.length; i++) {
            relationshipList.add(new IdLabel(i + "", relStatusOptions[i]));
        }
        ArrayAdapter<IdLabel> relSpinnerAdapter = new ArrayAdapter<>(
                this, android.R.layout.select_dialog_singlechoice, relationshipList
        );
        relStatusView.setAdapter(relSpinnerAdapter);

        // Same index-as-id scheme as the relationship options.
        String[] lfStatusOptions = getResources().getStringArray(ArrayIds.profile_looking_for_array);
        ArrayList<IdLabel> lookingForList = new ArrayList<>();
        for (int i = 0; i < lfStatusOptions.length; i++) {
            lookingForList.add(new IdLabel(i + "", lfStatusOptions[i]));
        }
        ArrayAdapter<IdLabel> lfSpinnerAdapter = new ArrayAdapter<>(
                this, android.R.layout.select_dialog_singlechoice, lookingForList
        );
        lfStatusView.setAdapter(lfSpinnerAdapter);

        ProfileEditModel.getInstance().resetIfStale();

        // The subscription is handed to disposeOnDestroy. Events are observed on the Android main
        // thread, and only those flagged as a login-state change reach handleApplicationState.
        disposeOnDestroy(
            ConnectionManager.getInstance().getStateObservable()
                .observeOn(AndroidSchedulers.mainThread()).subscribe(state -> {
                    if (((AccountState) state).isLoginStateChanged()) {
                        handleApplicationState(((AccountState) state).getLoginState());
                    }
                })
        );
    }

    @Override
    public void onDateSelected(int year, int month, int day) {
        // The date is applied only once the birthday view has been bound; the picker's values are
        // passed on unchanged.
        if (birthdayView != null) {
            birthdayView.setDate(year, month, day);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The model listener is held only between onResumeFragments, which registers it, and this
        // call, which clears it.
        ProfileEditModel.getInstance().clearListener();
    }

    /**
     * Every state change from the model arrives here; view work in each branch is posted to the UI
     * thread, either directly or through the dialog helpers.
     */
    @Override
    public void onProfileEditStateChanged(ProfileEditModel.ProfileEditState state) {
        switch (state) {
            // While loading, the form is hidden behind the spinner and submit is disabled so
            // nothing can be sent before the fields are known.
            case MODEL_NOT_INITIALISED:
            case LOADING_FIELD_DATA:
                dismissLoadingDialog();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        submitBtn.setEnabled(false);
                        fieldsContainer.setVisibility(View.GONE);
                        loadingSpinner.setVisibility(View.VISIBLE);
                    }
                });
                break;
            case EDITING:
                dismissLoadingDialog();
                // Both optional flags are set before the fields are filled, so the blank and
                // validated checks already reflect what the loaded profile holds.
                disregardCity = !ProfileEditModel.getInstance().isLocationSet();
                disregardState = !ProfileEditModel.getInstance().isStateSelected();
                // Must be assigned before the next two calls, which both read it.
                validationValues = ProfileEditModel.getInstance().getFieldEntries();
                updateFieldsEditability();
                initialiseBlankFields();
                // A null or empty list makes the state field optional and disables it.
                onRegionListLoaded(ProfileEditModel.getInstance().getStateOptions());

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingSpinner.setVisibility(View.GONE);
                        fieldsContainer.setVisibility(View.VISIBLE);
                    }
                });
                break;
            case SUBMITTED_CHANGES:
                // Shows the loading dialog while the submission is in flight; the success,
                // failure, validation and confirmation dialogs dismiss it.
                showLoadingDialog();
                break;
            case UPDATE_FAILURE:
                showUpdateFailureDialog();
                break;
            case VALIDATION_FAILURE:
                // The failure dialog keeps the user on the form, and the display name, rooms nick
                // and birthday are validated again.
                showValidationFailureDialog();
                resendValidationRequests();
                break;
            case SUCCESS:
                showSuccessDialog();
                break;
            case UPDATE_INTERRUPTED:
                // Submit stays disabled; confirming the dialog resets the model and closes the
                // screen.
                showInterruptedDialog();
                runOnUiThread(() -> submitBtn.setEnabled(false));
                break;
            default:
                break;
        }
    }

    /**
     * Runs on the UI thread. With options, the state spinner gets an adapter and the field is
     * required again; with null or no options, the field is disabled, cleared and made optional,
     * and tapping its result image explains why.
     */
    public void onRegionListLoaded(List<IdLabel> options) {
        runOnUiThread(() -> {
            regionList = options;
            if (options != null && !options.isEmpty()) {
                ArrayAdapter<IdLabel> stateSpinnerAdapter = new ArrayAdapter<>(
                        ProfileEditActivity.this, android.R.layout.select_dialog_singlechoice, options);
                locationView.setAdapter(stateSpinnerAdapter);
                noStateListAvailable = false;
            } else {
                locationView.setEnabled(false);
                locationView.setResultImageOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new AlertAction(
                                getString(StringResources.edit_profile_no_region_list_title),
                                getString(StringResources.edit_profile_no_region_list_text)
                        ).perform(ProfileEditActivity.this);
                    }
                });
                noStateListAvailable = true;
                // Clearing the selection means changesMade sends a null state.
                locationView.setItem(null);
            }
        });
    }

    /**
     * Fragments are resumed by this point, so dialog fragments shown from the resulting callbacks
     * can be committed. The current login state is applied on each resume, since the observer only
     * acts on changes.
     */
    @Override
    public void onResumeFragments() {
        super.onResumeFragments();
        ProfileEditModel.getInstance().registerListener(this);
        handleApplicationState(ConnectionManager.getInstance().getLoginState());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only non-empty strings and non-null items are saved, matching what restorePreviousValues
        // checks for when it reads them back.
        super.onSaveInstanceState(outState);
        if (ViewUtils.hasLength(displayNameView.getText())) {
            outState.putString(EXTRA_DISPLAY_NAME, displayNameView.getText());
        }
        if (ViewUtils.hasLength(roomsNickView.getText())) {
            outState.putString(EXTRA_ROOMS_NICK, roomsNickView.getText());
        }
        if (ViewUtils.hasLength(profilePicVisibilityView.getText())) {
            outState.putString(EXTRA_PROFILE_PIC_VISIBILITY, profilePicVisibilityView.getText());
        }
        if (ViewUtils.hasLength(hideProfileInOfflineRooms.getText())) {
            outState.putString(EXTRA_OFFLINE_PROFILE_VISIBILITY, hideProfileInOfflineRooms.getText());
        }
        if (ViewUtils.hasLength(birthdayView.getText())) {
            outState.putString(EXTRA_BIRTHDAY, birthdayView.getText());
        }
        if (ViewUtils.hasLength(genderView.getText())) {
            outState.putString(EXTRA_GENDER, genderView.getText());
        }
        if (locationView.getItem() != null) {
            outState.putParcelable(EXTRA_LOCATION, locationView.getItem());
        }
        if (cityView.getCity() != null) {
            outState.putParcelable(EXTRA_CITY, cityView.getCity());
        }
        if (relStatusView.getItem() != null) {
            outState.putParcelable(EXTRA_REL_STATUS, relStatusView.getItem());
        }
        if (lfStatusView.getItem() != null) {
            outState.putParcelable(EXTRA_LF_STATUS, lfStatusView.getItem());
        }
        // Runs after the values above were written to the bundle, so anything it fills is not part
        // of the saved state.
        initialiseBlankFields();
    }

    /**
     * Back presses on the loading dialog are ignored, so it stays until a result state dismisses
     * it.
     */
    @Override
    public void onLoadingDialogBackPressed() {}

    @Override
    public void onStart() {
        super.onStart();
        // Listeners are attached on every start, after onCreate has bound the views.
        prepareViews();
    }

    /**
     * Shows a dialog asking the user to confirm the submission of the changes.
     */
    public void showConfirmationDialog() {
        // When the activity is not resumed nothing is shown, and the changes are not submitted
        // until submit runs again.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isActivityResumed()) {
                    dismissLoadingDialog();
                    AlertDialogFragment dialog = AlertDialogFragment.newInstance(
                            getString(StringResources.edit_profile_confirmation_dialog_title),
                            getString(StringResources.edit_profile_confirmation_dialog_text),
                            true,
                            true,
                            CONFIRMATION_DIALOG_ID
                    );
                    dialog.show(getSupportFragmentManager(), "AlertDialogFragment");
                }
            }
        });
    }

    @Override
    public void onDatePickerCanceled() {}

    /**
     * Shows a dialog informing the user that the update had been interrupted.
     */
    public void showInterruptedDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Unlike the success and failure dialogs, this one does not dismiss the loading
                // dialog first.
                if (isActivityResumed()) {
                    AlertDialogFragment dialog = AlertDialogFragment.newInstance(
                            getString(StringResources.general_error),
                            getString(StringResources.edit_profile_interrupted_text),
                            true,
                            false,
                            INTERRUPTED_DIALOG_ID
                    );
                    dialog.show(getSupportFragmentManager(), "AlertDialogFragment");
                }
            }
        });
    }

    /**
     * Shows a dialog informing the user that the update had been successful.
     */
    public void showSuccessDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // When the activity is not resumed no dialog is shown and the model is not reset
                // by this path.
                if (isActivityResumed()) {
                    dismissLoadingDialog();
                    AlertDialogFragment dialog = AlertDialogFragment.newInstance(
                            getString(StringResources.edit_profile_success_title),
                            getString(StringResources.edit_profile_success_text),
                            true,
                            false,
                            SUCCESS_DIALOG_ID
                    );
                    dialog.show(getSupportFragmentManager(), "AlertDialogFragment");
                }
            }
        });
    }

    /**
     * Shows a dialog informing the user that the update had failed.
     */
    public void showUpdateFailureDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Confirming this dialog goes through the SUCCESS_DIALOG_ID case, which resets the
                // model and finishes the activity.
                if (isActivityResumed()) {
                    dismissLoadingDialog();
                    AlertDialogFragment dialog = AlertDialogFragment.newInstance(
                            getString(StringResources.general_error),
                            getString(StringResources.edit_profile_update_failure_text),
                            true,
                            false,
                            SUCCESS_DIALOG_ID
                    );
                    dialog.show(getSupportFragmentManager(), "AlertDialogFragment");
                }
            }
        });
    }

    /**
     * Shows a non-cancelable dialog informing the user that the submitted values failed validation.
     */
    public void showValidationFailureDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isActivityResumed()) {
                    dismissLoadingDialog();
                    // Keyed DIALOG_ID_INVALID_INPUT, so confirming it keeps the user on the form to
                    // fix the fields. Because it is non-cancelable, that button is the only way to
                    // close it.
                    DialogFragment dialog = AlertDialogFragment.newInstance(
                            getString(StringResources.general_error),
                            getString(StringResources.edit_profile_validation_failure_text),
                            true,
                            false,
                            DIALOG_ID_INVALID_INPUT
                    );
                    dialog.setCancelable(false);
                    dialog.show(getSupportFragmentManager(), "AlertDialogFragment");
                }
            }
        });
    }

    /**
     * Updates the edit-ability of the fields.
     * <p/>
     * Each field shows the model's warning message, if any. Fields that cannot be edited
     * are disabled; where the model gives a title and text for this, tapping the field's
     * result image shows them. Fields that do not apply are hidden.
     */
    public void updateFieldsEditability() {
        // Reads validationValues, so it can only run after EDITING has set it; posted to the UI
        // thread because it changes views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each model field name is matched to its view by comparing it with FIELD_NAMES at
                // the known indexes; a name that matches none leaves view null and gets no warning
                // message.
                for (String key : ProfileEditModel.FIELD_NAMES) {
                    ProfileEditModel.FieldEntry entry = validationValues.get(key);
                    ValidatorView view = null;

                    if (key.equals(ProfileEditModel.FIELD_NAMES[ProfileEditModel.NAME_INDEX])) {
                        view = displayNameView;
                    } else if (key.equals(ProfileEditModel.FIELD_NAMES[ProfileEditModel.ROOM_NICK_INDEX])) {
                        view = roomsNickView;
                    } else if (key.equals(ProfileEditModel.FIELD_NAMES[ProfileEditModel.SHOW_PICTURE_INDEX])) {
                        view = profilePicVisibilityView;
                    } else if (key.equals(ProfileEditModel.FIELD_NAMES[ProfileEditModel.SHOW_OFFLINE_INDEX])) {
                        view = hideProfileInOfflineRooms;
                    } else if (key.equals(ProfileEditModel.FIELD_NAMES[ProfileEditModel.GENDER_INDEX])) {
                        view = genderView;
                    } else if (key.equals(ProfileEditModel.FIELD_NAMES[ProfileEditModel.BIRTHDAY_INDEX])) {
                        view = birthdayView;
                    } else if (key.equals(ProfileEditModel.FIELD_NAMES[ProfileEditModel.STATE_INDEX])) {
                        view = locationView;
                    } else if (key.equals(ProfileEditModel.FIELD_NAMES[ProfileEditModel.CITY_INDEX])) {
                        view = cityView;
                    } else if (key.equals(ProfileEditModel.FIELD_NAMES[ProfileEditModel.RELATIONSHIP_INDEX])) {
                        view = relStatusView;
                    } else if (key.equals(ProfileEditModel.FIELD_NAMES[ProfileEditModel.LOOKING_FOR_INDEX])) {
                        view = lfStatusView;
                    }

                    if (view != null) {
                        String label = entry.getLabel();
                        // An empty or null label clears any warning left from an earlier update.
                        if (ViewUtils.hasLength(label)) {
                            view.setWarningMessage(label);
                        } else {
                            view.setWarningMessage(null);
                        }
                    }

                    switch (entry.getPermission()) {
                        case EDITABLE:
                            if (view != null) {
                                view.setEnabled(true);
                            }
                            break;
                        // These three permissions lock the field; the entry's placeholder and
                        // description become the title and text of the alert shown when the result
                        // image is tapped.
                        case NOT_ENOUGH_GOCREDITS:
                        case THROTTLED:
                        case NOT_VERIFIED:
                            if (view != null) {
                                String editabilityTitle = entry.getPlaceholder();
                                final String editabilityText = entry.getDescription();
                                view.setEnabled(false);
                                view.setResultImageOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        new AlertAction(editabilityTitle, editabilityText)
                                                .perform(ProfileEditActivity.this);
                                    }
                                });
                            }
                            break;
                        case NOT_IMPLEMENTED:
                            view.setEnabled(false);
                            break;
                        // The field is disabled and removed from the layout, taking no space.
                        case NOT_APPLICABLE:
                            view.setEnabled(false);
                            view.setVisibility(View.GONE);
                            break;
                    }
                    ViewUtils.swapViews(fieldsContainer, loadingSpinner);
                }
            }
        });
    }
}
