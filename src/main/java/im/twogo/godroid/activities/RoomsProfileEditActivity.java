/*
 * Lets the user edit their chat-room profile. The rooms nick, the two hide-profile switches and
 * the rooms language go to the shared ProfileEditModel. The text colour and the two profile-photo
 * switches are written straight to ChatRoomSettings. The model drives the screen through
 * onProfileEditStateChanged: it loads field data once the login state is LOGGED_IN, hands back
 * field entries with warnings and permissions, and reports the progress and outcome of a
 * submission, shown as a spinner, loading dialog or alert. Every field view reports its validation
 * to onViewValidated, which rebuilds the change map and sets the submit button; submit then
 * checks, defers, confirms or sends. Listeners are attached on resume and removed in onPause, and
 * UI work goes through runOnUiThread so callbacks from the model, feature flags and connection
 * manager can come from any thread.
 */
package im.twogo.godroid.activities;

import static app.db.ViewUtils.hasLength;

import app.auth.ConnectionManager;
import app.contacts.ChatRoomSettings;
import app.contacts.FeatureFlags;
import app.contacts.NamePair;
import app.contacts.ProfileEditModel;
import app.contacts.ProfileSettings;
import app.db.AlertAction;
import app.db.ViewUtils;
import app.db.IdLabel;
import app.db.ThemeUtils;
import app.resources.LayoutIds;
import app.resources.StringResources;
import app.resources.ViewIds;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import androidx.appcompat.app.ActionBar;

import fragments.AlertDialogFragment;
import fragments.LoadingDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import views.LanguageValidatorView;
import views.SwitchValidatorView;
import views.TextColourValidatorView;
import views.TextValidatorView;
import views.ValidatorView;

/**
 * Implements the listener interfaces for the loading and alert dialogs, the profile edit model,
 * feature flags and profile settings; most feature and profile callbacks are empty because only
 * the two chat-room photo flags, own-profile privacy and the model state affect this screen.
 */
public class RoomsProfileEditActivity extends GoActivity
        implements
        LoadingDialogFragment.LoadingDialogListener, AlertDialogFragment.AlertDialogListener,
        ProfileEditModel.ProfileEditListener, FeatureFlags.FeatureListener, ProfileSettings.ProfileListener {

    /**
     * Bundle keys used by onSaveInstanceState and restorePreviousValues; the language is stored as
     * a parcelable NamePair and the other three values as strings.
     */
    public static final String EXTRA_LANGUAGE = "roomsLanguage";
    public static final String EXTRA_OFFLINE_PROFILE_VISIBILITY = "offlineProfileVisibility";
    public static final String EXTRA_PROFILE_PIC_VISIBILITY = "profilePicVisibility";
    public static final String EXTRA_ROOMS_NICK = "extraControlNick";

    /**
     * Each AlertDialogFragment carries one of these ids, and onAlertDialogPositiveButtonClicked
     * picks its action by id: the confirmation id sends the pending changes, the other three reset
     * the model and close the screen.
     */
    private static final String CONFIRMATION_DIALOG_ID = "confirmationDialog",
            SUCCESS_DIALOG_ID = "successDialog",
            FAILURE_DIALOG_ID = "failureDialog",
            INTERRUPTED_DIALOG_ID = "interruptedDialog";

    /**
     * These two ids have no branch in the positive-button handler, so their dialogs only inform
     * the user and leave the screen open.
     */
    private static final String DIALOG_ID_EMPTY_FIELDS = "emptyFields";
    private static final String DIALOG_ID_INVALID_INPUT = "invalidInput";

    // Editable fields
    private TextValidatorView roomsNickView;
    /**
     * Switch views hold their state as text, "1" or "0"; a "1" here is what initialiseBlankFields
     * and submit treat as the profile being hidden in rooms.
     */
    private SwitchValidatorView hideProfileInRooms;
    private SwitchValidatorView hideProfileInOfflineRooms;
    private LanguageValidatorView languageView;
    /**
     * The text colour is read and written as an index through ChatRoomSettings, never through the
     * profile edit model, so it is not part of changesMap.
     */
    private TextColourValidatorView textColourView;
    private SwitchValidatorView   listingPhotosView;
    private SwitchValidatorView   messagePhotosView;

    // Button
    private Button submitBtn;
    /**
     * Rows wrapping the two photo switches; each is hidden while its feature flag is off.
     */
    private ViewGroup listingPhotosContainerView;
    private ViewGroup messagePhotosContainerView;

    /**
     * Set when submit is pressed while a field is still validating; the next onViewValidated that
     * finds no field validating clears it and calls submit again.
     */
    private boolean waitingForValidation = false;
    /**
     * True when the model reports no pending language; the has-text and validated checks and
     * setBlankViewsAsInvalid then skip the language field.
     */
    private boolean disregardLanguage = false;

    // Loading elements
    private ProgressBar loadingSpinner;
    /**
     * Swapped with loadingSpinner: the spinner shows while field data loads, and this container
     * shows once the model is EDITING.
     */
    private ScrollView fieldsContainer;

    /**
     * Field entries from the model, keyed by ProfileEditModel.FIELD_NAMES; null until the model
     * reaches EDITING.
     */
    private Map<String, ProfileEditModel.FieldEntry> validationValues;
    /**
     * Snapshot of the four profile fields built by changesMade(). Submit and the confirmation
     * dialog send whatever the last call left here, so it must be rebuilt after the user's last
     * edit.
     */
    private Map<String, Object> changesMap;

    // Flag to indicate if any fields in the editable view have been changed by the user, and as a
    // result the button to submit the changes should be enabled
    private boolean changesMade = false;

    /**
     * Requires non-empty text in the nick and both switch views, and in the language view unless
     * disregardLanguage is set; for example, an empty language with disregardLanguage true still
     * passes when the other three have text.
     */
    private boolean checkAllViewsHaveText() {
        return hasLength(roomsNickView.getText()) && hasLength(hideProfileInRooms.getText()) &&
                hasLength(hideProfileInOfflineRooms.getText())
                && (hasLength(languageView.getText()) || disregardLanguage);
    }

    /**
     * Checks the same four fields as checkAllViewsHaveText, but asks each view whether its
     * validation ended as true, again skipping language when disregardLanguage is set.
     */
    private boolean checkAllViewsValidated() {
        return roomsNickView.isValidatedTrue() && hideProfileInRooms.isValidatedTrue()
                && hideProfileInOfflineRooms.isValidatedTrue()
                && (languageView.isValidatedTrue() || disregardLanguage);
    }

    /**
     * Checks all four profile fields, including language even when disregardLanguage is set, so a
     * language validation in progress still makes submit wait.
     */
    private boolean checkIfViewsAreValidating() {
        return roomsNickView.isValidating() || hideProfileInRooms.isValidating()
                || hideProfileInOfflineRooms.isValidating() ||
                languageView.isValidating();
    }

    /**
     * Sets up the listing and message photo switches for the given hidden state. For each feature
     * flag that is on, the row is shown and the switch takes the stored ChatRoomSettings value.
     * When the profile is hidden, the switch is instead disabled and forced to "0", and a tap on
     * its result image explains why. A flag that is off hides the row.
     */
    private void configureProfileHiddenDependentViews(boolean profileIsHiddenInRooms) {
        if (FeatureFlags.isChatRoomListingUserProfilePhotosEnabled()) {
            boolean listingPhotosEnabled = ChatRoomSettings.getShowListingPhotos();

            if (profileIsHiddenInRooms) {
                listingPhotosView.setEnabled(false);

                final String title = getString(StringResources.edit_profile_chatRoomListing_userProfilePhotos_title);
                final String message = getString(StringResources.edit_profile_chatRoomListing_userProfilePhotos_notEditable_summary);
                // The title and message are captured above so the tap shows the not-editable
                // explanation for this switch.
                listingPhotosView.setResultImageOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertAction action = new AlertAction(title, message);
                        action.perform(RoomsProfileEditActivity.this);
                    }
                });

                // Shown as off while hidden, whatever ChatRoomSettings holds; the stored value
                // itself is not changed here.
                listingPhotosEnabled = false;
            } else {
                listingPhotosView.setEnabled(true);
            }
            // Switch views take their value as text, so the boolean is written as "1" or "0".
            listingPhotosView.setText(listingPhotosEnabled ? "1" : "0");
            listingPhotosView.setMessageText(getString(StringResources.edit_profile_chatRoomListing_userProfilePhotos_summary));

            listingPhotosContainerView.setVisibility(View.VISIBLE);
        } else {
            listingPhotosContainerView.setVisibility(View.GONE);
        }

        // Same handling as the listing switch, applied to the message photo switch with its own
        // flag and strings.
        if (FeatureFlags.isChatRoomMessageUserProfilePhotosEnabled()) {
            boolean messagePhotosEnabled = ChatRoomSettings.getShowMessagePhotos();

            if (profileIsHiddenInRooms) {
                messagePhotosView.setEnabled(false);

                final String title = getString(StringResources.edit_profile_chatRoomMessage_userProfilePhotos_title);
                final String message = getString(StringResources.edit_profile_chatRoomMessage_userProfilePhotos_notEditable_summary);
                messagePhotosView.setResultImageOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertAction action = new AlertAction(title, message);
                        action.perform(RoomsProfileEditActivity.this);
                    }
                });
                messagePhotosEnabled = false;
            } else {
                messagePhotosView.setEnabled(true);
            }
            messagePhotosView.setText(messagePhotosEnabled ? "1" : "0");
            messagePhotosView.setMessageText(getString(StringResources.edit_profile_chatRoomMessage_userProfilePhotos_summary));

            messagePhotosContainerView.setVisibility(View.VISIBLE);
        } else {
            messagePhotosContainerView.setVisibility(View.GONE);
        }

        // Re-evaluates the submit button, since the values just written to the photo switches can
        // now differ from ChatRoomSettings.
        onViewValidated();
    }

    /**
     * Runs on the UI thread and only while isActivityResumed() is true; the tag must match the one
     * showLoadingDialog uses.
     */
    private void dismissLoadingDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isActivityResumed()) {
                    LoadingDialogFragment loadingDialogFragment =
                            (LoadingDialogFragment)getSupportFragmentManager().findFragmentByTag(
                            "LoadingDialogFragment");
                    if (loadingDialogFragment != null) {
                        loadingDialogFragment.dismiss();
                    }
                }
            }
        });
    }

    /**
     * Applies a login state. Once logged in, it asks the model to load field data if the model is
     * not initialised yet. In each of the listed non-logged-in states, it marks a submission in
     * flight as interrupted and disables submit. Called from onResumeFragments and from connection
     * state changes.
     */
    private void handleApplicationState(ConnectionManager.LoginState state) {
        switch (state) {
            case LOGGED_IN:
                if (ProfileEditModel.getInstance().getState() ==
                        ProfileEditModel.ProfileEditState.MODEL_NOT_INITIALISED)
                    ProfileEditModel.getInstance().loadProfileFields();
                break;
            case LOGGED_OUT:
            case LOGGING_IN:
            case SIGNUP:
            case PRE_LOGIN:
            case AUTO_LOGIN:
                // Only SUBMITTED_CHANGES becomes UPDATE_INTERRUPTED; a model that is loading or
                // editing keeps its state.
                if (ProfileEditModel.getInstance().getState() ==
                        ProfileEditModel.ProfileEditState.SUBMITTED_CHANGES)
                    ProfileEditModel.getInstance().updateState(ProfileEditModel.ProfileEditState.UPDATE_INTERRUPTED);
                // Submit stays disabled until a later validation callback runs onViewValidated
                // again.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        submitBtn.setEnabled(false);
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Counts the dialog as showing only when the fragment exists and its Dialog has been created.
     */
    private boolean isLoadingDialogShowing() {
        LoadingDialogFragment loadingDialogFragment = (LoadingDialogFragment)
                getSupportFragmentManager().findFragmentByTag("LoadingDialogFragment");
        return (loadingDialogFragment != null && loadingDialogFragment.getDialog() != null);
    }

    /**
     * Central callback for every field validation and photo-switch setup. It rebuilds changesMap
     * through changesMade(). When profile fields changed and the user is logged in, it enables
     * submit and resumes a deferred submit once nothing is validating. Otherwise submit is enabled
     * only if the photo switches or text colour differ from ChatRoomSettings.
     */
    private void onViewValidated() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The method of the same name also replaces changesMap, so the map and this flag
                // always come from the same moment.
                changesMade = changesMade();
                if (changesMade &&
                        ConnectionManager.getInstance().getLoginState()
                                == ConnectionManager.LoginState.LOGGED_IN) {
                    submitBtn.setEnabled(true);

                    // A deferred submit resumes only when no field is still validating; if one
                    // field finishes while another is still validating, the submit keeps waiting.
                    if (waitingForValidation && !checkIfViewsAreValidating()) {
                        waitingForValidation = false;
                        submit();
                    }
                } else {
                    // Example: no profile field changed, the stored text colour is 2 and the
                    // colour view is at 5; 2 differs from 5, so submit is enabled to save the
                    // colour alone.
                    boolean currentlyListingPhotos = ChatRoomSettings.getShowListingPhotos();
                    boolean currentlyMessagePhotos = ChatRoomSettings.getShowMessagePhotos();
                    int currentTextColour = ChatRoomSettings.getTextColour();

                    // The switches are compared by text, so a disabled switch forced to "0" counts
                    // as off here.
                    boolean newListingPhotosSetting = listingPhotosView.getText().equals("1");
                    boolean newMessagePhotosSetting = messagePhotosView.getText().equals("1");
                    int newTextColour = textColourView.getTextColourIndex();

                    if ( (currentlyListingPhotos == newListingPhotosSetting) &&
                            (currentlyMessagePhotos  == newMessagePhotosSetting) &&
                            (currentTextColour       == newTextColour) )
                        submitBtn.setEnabled(false);
                    else
                        submitBtn.setEnabled(true);
                }
            }
        });
    }

    /**
     * Connects every field view's validation-completed callback to onViewValidated and the button
     * to submit; it is called from onStart, so the listeners are set again on each start.
     */
    private void prepareViews() {
        roomsNickView.setOnInputValidatedListener(new ValidatorView.OnValidationCompletedListener() {
            @Override
            public void onInputValidated() {
                onViewValidated();
            }
        });
        hideProfileInRooms.setOnInputValidatedListener(new ValidatorView.OnValidationCompletedListener() {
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
        languageView.setOnInputValidatedListener(new ValidatorView.OnValidationCompletedListener() {
            @Override
            public void onInputValidated() {
                onViewValidated();
            }
        });
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });
        textColourView.setOnInputValidatedListener(new ValidatorView.OnValidationCompletedListener() {
            @Override
            public void onInputValidated() {
                onViewValidated();
            }
        });
        listingPhotosView.setOnInputValidatedListener(new ValidatorView.OnValidationCompletedListener() {
            @Override
            public void onInputValidated() {
                onViewValidated();
            }
        });
        messagePhotosView.setOnInputValidatedListener(new ValidatorView.OnValidationCompletedListener() {
            @Override
            public void onInputValidated() {
                onViewValidated();
            }
        });
    }

    /**
     * Forces the rooms nick to be validated again, so that its error or warning message is
     * shown after an update of the profile has failed.
     */
    private void resendValidationRequests() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                roomsNickView.forceValidate();
            }
        });
    }

    /**
     * Restores the values saved by onSaveInstanceState. Missing or empty values are skipped, so
     * those fields stay blank and initialiseBlankFields can later fill them from the model.
     */
    private void restorePreviousValues(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            String roomsNick = savedInstanceState.getString(EXTRA_ROOMS_NICK);
            if (hasLength(roomsNick))
                roomsNickView.setText(roomsNick);

            String showPictureFlag = savedInstanceState.getString(EXTRA_PROFILE_PIC_VISIBILITY);
            if (hasLength(showPictureFlag))
                hideProfileInRooms.setText(showPictureFlag);

            String showOfflineFlag = savedInstanceState.getString(EXTRA_OFFLINE_PROFILE_VISIBILITY);
            if (hasLength(showOfflineFlag))
                hideProfileInOfflineRooms.setText(showOfflineFlag);

            // The language comes back as the NamePair parcelable stored under EXTRA_LANGUAGE.
            NamePair language = (NamePair) savedInstanceState.getParcelable(EXTRA_LANGUAGE);
            if (language != null)
                languageView.setLanguage(language);
        }
    }

    /**
     * Marks each required field that is still empty as VALIDATED_FALSE with its own error text;
     * both hide switches share one error string, and the language is skipped when
     * disregardLanguage is set.
     */
    private void setBlankViewsAsInvalid() {
        if (!hasLength(roomsNickView.getText()))
            roomsNickView.setValidationState(ValidatorView.ValidationState.VALIDATED_FALSE,
                    getString(StringResources.validation_detail_error_rooms_nick));

        if (!hasLength(hideProfileInRooms.getText()))
            hideProfileInRooms.setValidationState(ValidatorView.ValidationState.VALIDATED_FALSE,
                    getString(StringResources.validation_detail_error_rooms_profile_pic_visibility));

        if (!hasLength(hideProfileInOfflineRooms.getText()))
            hideProfileInOfflineRooms.setValidationState(ValidatorView.ValidationState.VALIDATED_FALSE,
                    getString(StringResources.validation_detail_error_rooms_profile_pic_visibility));

        if (!hasLength(languageView.getText()) && !disregardLanguage)
            languageView.setValidationState(ValidatorView.ValidationState.VALIDATED_FALSE,
                    getString(StringResources.validation_detail_error_rooms_preferred_language));
    }

    /**
     * Shows at most one loading dialog, found by the same tag dismissLoadingDialog uses, and only
     * while the activity is resumed.
     */
    private void showLoadingDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isActivityResumed() && !isLoadingDialogShowing()) {
                    LoadingDialogFragment loadingDialogFragment =
                            LoadingDialogFragment.newInstance(RoomsProfileEditActivity.this,
                                StringResources.edit_profile_progressbar_title,
                                StringResources.edit_profile_progressbar_text);
                    loadingDialogFragment.show(getSupportFragmentManager(), "LoadingDialogFragment");
                }
            }
        });
    }

    /**
     * Starts this screen with an explicit intent and no extras; the screen loads its state from
     * the model and ChatRoomSettings.
     */
    public static void startActivity(Context context) {
        Intent intent = new Intent(context, RoomsProfileEditActivity.class);
        context.startActivity(intent);
    }

    /**
     * Writes the text colour and photo switches to ChatRoomSettings first, so they are saved even
     * when no profile field changed, and then finishes if changesMade is false. Otherwise it flags
     * blank fields, defers while any field validates, and alerts on invalid input. It asks for
     * confirmation when the model reports throttled changes, and otherwise sends changesMap to the
     * model.
     */
    private void submit() {
        boolean listingPhotosEnabled = listingPhotosView.getText().equals("1");
        boolean messagePhotosEnabled = messagePhotosView.getText().equals("1");
        int     textColour           = textColourView.getTextColourIndex();

        // When the profile is hidden in rooms only the text colour is saved; otherwise the
        // photo settings are saved along with it.
        if ("1".equals(hideProfileInRooms.getText())) {
            // Example: the hide switch is "1", so only the colour index is stored and the two
            // photo values read above are not written.
            ChatRoomSettings.setTextColour(textColour);
        } else {
            ChatRoomSettings.updateSettings(textColour, listingPhotosEnabled, messagePhotosEnabled);
        }

        // This is the value stored by the last onViewValidated, not a fresh check; changesMap
        // comes from the same call.
        if (!changesMade) {
            finish();
            return;
        }

        if (checkAllViewsHaveText()) {
            // Example: the nick is still validating when the button is pressed; submit returns
            // here, and the nick's validation callback calls it again through onViewValidated.
            if (checkIfViewsAreValidating()) {
                waitingForValidation = true;
                return;
            }

            if (checkAllViewsValidated()) {
                // Throttled changes need the user's consent; the confirmation dialog's positive
                // button sends the same changesMap.
                if (ProfileEditModel.getInstance().hasThrottledChanges()) {
                    showConfirmationDialog();
                    return;
                }

                ProfileEditModel.getInstance().submitChanges(changesMap);
            } else {
                if (isLoadingDialogShowing())
                    dismissLoadingDialog();
                AlertDialogFragment fragment = AlertDialogFragment.newInstance(this,
                        StringResources.signup_empty_fields_title,
                        StringResources.signup_empty_fields_message, true, false, DIALOG_ID_INVALID_INPUT);
                fragment.show(getSupportFragmentManager(), "AlertDialogFragment");
            }
        } else {
            // Empty fields are flagged one by one before the shared empty-fields alert is shown.
            setBlankViewsAsInvalid();
            AlertDialogFragment fragment = AlertDialogFragment.newInstance(this,
                            StringResources.signup_empty_fields_title,
                            StringResources.signup_empty_fields_message, true, false, DIALOG_ID_EMPTY_FIELDS);
            fragment.show(getSupportFragmentManager(), "AlertDialogFragment");
        }
    }

    /**
     * Rebuilds changesMap from the current nick, both hide switches and, when one is selected, the
     * language. It then returns the model's hasChangedFields answer for that map. Each call
     * replaces changesMap, which later submissions send.
     */
    public boolean changesMade() {
        // Collects the current field values and lets the model check them for changes
        changesMap = new HashMap<String, Object>();
        changesMap.put(ProfileEditModel.FIELD_NAMES[ProfileEditModel.ROOM_NICK_INDEX], roomsNickView.getText());
        changesMap.put(ProfileEditModel.FIELD_NAMES[ProfileEditModel.SHOW_PICTURE_INDEX], hideProfileInRooms.getText());
        changesMap.put(ProfileEditModel.FIELD_NAMES[ProfileEditModel.SHOW_OFFLINE_INDEX],
                hideProfileInOfflineRooms.getText());
        // A null language is left out of the map rather than stored as null.
        if (languageView.getLanguage() != null)
            changesMap.put(ProfileEditModel.FIELD_NAMES[ProfileEditModel.ROOMS_LANGUAGE_INDEX],
                    languageView.getLanguage());
        return ProfileEditModel.getInstance().hasChangedFields(changesMap);
    }

    /**
     * Fills only the fields that are still blank from the model's field entries, so values
     * restored from a saved state take precedence; whitespace-only text counts as blank. Returns
     * at once until validationValues has entries.
     */
    public void initialiseBlankFields() {
        if (validationValues == null || validationValues.isEmpty())
            return;
        if (!hasLength(roomsNickView.getText().trim())) {
            ProfileEditModel.FieldEntry entry =
                    validationValues.get(ProfileEditModel.FIELD_NAMES[ProfileEditModel.ROOM_NICK_INDEX]);
            String nick = (String)entry.getValue();
            roomsNickView.setText(nick);
        }
        if (!hasLength(hideProfileInRooms.getText().trim())) {
            ProfileEditModel.FieldEntry entry =
                    validationValues.get(ProfileEditModel.FIELD_NAMES[ProfileEditModel.SHOW_PICTURE_INDEX]);
            String showPicture = (String)entry.getValue();
            hideProfileInRooms.setText(showPicture);
            // The hide switch just received its stored value, so the photo switches are set up
            // again for that state; a restored switch value does not reach this call.
            configureProfileHiddenDependentViews("1".equals(hideProfileInRooms.getText()));
        }
        if (!hasLength(hideProfileInOfflineRooms.getText().trim())) {
            ProfileEditModel.FieldEntry entry =
                    validationValues.get(ProfileEditModel.FIELD_NAMES[ProfileEditModel.SHOW_OFFLINE_INDEX]);
            String showOffline = (String)entry.getValue();
            hideProfileInOfflineRooms.setText(showOffline);
        }
        // Unlike the text fields, the language is tested for null rather than for empty text.
        if (languageView.getLanguage() == null) {
            ProfileEditModel.FieldEntry entry =
                    validationValues.get(
                    ProfileEditModel.FIELD_NAMES[ProfileEditModel.ROOMS_LANGUAGE_INDEX]);
            NamePair language = (NamePair)entry.getValue();
            languageView.setLanguage(language);
        }
    }

    //----------------------------------------------------------------------------------------------
    // Alert Dialog Fragment Listener Implementation
    //----------------------------------------------------------------------------------------------

    @Override
    public EdgeToEdgeInsets needsAdjustedInsetsForEdgeToEdge() {
        return EdgeToEdgeInsets.ONLY_NAVIGATION_BAR;
    }

    /**
     * Picks the action by dialog id. A confirmed throttled update sends the stored changesMap.
     * Success, failure and interrupted dialogs reset the model and then close the screen. Other
     * ids, such as the empty-field and invalid-input alerts, do nothing here.
     */
    @Override
    public void onAlertDialogPositiveButtonClicked(String dialogId, String inputValue) {
        if (dialogId.equals(CONFIRMATION_DIALOG_ID)) {
            ProfileEditModel.getInstance().submitChanges(changesMap);
        } else if (dialogId.equals(SUCCESS_DIALOG_ID)) {
            ProfileEditModel.getInstance().reset();
            finish();
        } else if (dialogId.equals(FAILURE_DIALOG_ID)) {
            ProfileEditModel.getInstance().reset();
            finish();
        } else if (dialogId.equals(INTERRUPTED_DIALOG_ID)) {
            ProfileEditModel.getInstance().reset();
            finish();
        }
    }

    /**
     * Negative buttons change nothing; dismissing the confirmation leaves the changes unsent and
     * the screen open.
     */
    @Override
    public void onAlertDialogNegativeButtonClicked(String dialogId, String inputValue) {
        // Do nothing here
    }

    //----------------------------------------------------------------------------------------------
    // Application State Listener Implementation
    //----------------------------------------------------------------------------------------------

    @Override
    public void onApplicationStateChange(final ConnectionManager.ConnectionState connectionState,
                                         final ConnectionManager.LoginState loginState) {
        // Lets the base activity handle the change first, then applies the login state on the UI
        // thread.
        super.onApplicationStateChange(connectionState, loginState);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleApplicationState(loginState);
            }
        });
    }

    //----------------------------------------------------------------------------------------------
    // Feature Changed Listener Implementation
    //----------------------------------------------------------------------------------------------

    @Override
    public void onAccountDeactivationFeatureStatusChanged(boolean enabled) {
        // Do nothing
    }

    @Override
    public void onAccountDeletionFeatureStatusChanged(boolean enabled) {
        // Do nothing
    }

    @Override
    public void onAirtimeFeaturesOneChanged(boolean enabled) {
        // Do nothing
    }

    @Override
    public void onAirtimeFeaturesTwoChanged(boolean enabled) {
        // Do nothing
    }

    @Override
    public void onSmsIntentsFeatureStatusChanged(boolean enabled) {
        // Do nothing
    }

    /**
     * Shows or hides the listing photo row when the flag changes while the screen is open, loading
     * the switch value from ChatRoomSettings.
     */
    @Override
    public void onChatRoomListingUserProfilePhotosFeatureStatusChanged(final boolean enabled) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (enabled) {
                    boolean currentSetting = ChatRoomSettings.getShowListingPhotos();

                    listingPhotosContainerView.setVisibility(View.VISIBLE);
                    listingPhotosView.setText(currentSetting ? "1" : "0");
                } else {
                    listingPhotosContainerView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Same as the listing handler, for the message photo row and its stored setting.
     */
    @Override
    public void onChatRoomMessageUserProfilePhotosFeatureStatusChanged(final boolean enabled) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (enabled) {
                    boolean currentSetting = ChatRoomSettings.getShowMessagePhotos();

                    messagePhotosContainerView.setVisibility(View.VISIBLE);
                    messagePhotosView.setText(currentSetting ? "1" : "0");
                } else {
                    messagePhotosContainerView.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onChatWindowNewIntroScreenFeatureStatusChanged(boolean enabled) {
        // No action required
    }

    @Override
    public void onChatRoomSlidingProfilesFeatureStatusChanged(boolean enabled) {
        // No action required
    }

    @Override
    public void onChatRenneFenAlbumPhotosFeatureStatusChanged(boolean enabled) {
        // Do nothing
    }

    //----------------------------------------------------------------------------------------------
    // Profile Listener Implementation
    //----------------------------------------------------------------------------------------------

    @Override
    public void onModeratorStatusConfirmed(boolean isModerator) {
        // Do nothing
    }

    @Override
    public void onShowOfflineProfileConfirmed(boolean showOffline) {
        // Do nothing
    }

    //----------------------------------------------------------------------------------------------
    // Loading Dialog Listener Implementation
    //----------------------------------------------------------------------------------------------

    @Override
    public void onLoadingDialogBackPressed() {
        // Do not dismiss loading dialog here
    }

    //----------------------------------------------------------------------------------------------
    // Activity Lifecycle
    //----------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate so the layout set below is inflated with it.
        ThemeUtils.applyTheme(this);

        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.rooms_profile_edit_view);

        applyTopMarginToProtectActionBar(ViewIds.edit_profile_fields_content_id);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        roomsNickView = findViewById(ViewIds.edit_profile_rooms_nick);
        hideProfileInRooms = findViewById(ViewIds.edit_profile_picure_visibility);
        hideProfileInOfflineRooms = findViewById(ViewIds.edit_offline_profile_visibility);
        submitBtn = findViewById(ViewIds.edit_profile_submit_button);
        loadingSpinner = findViewById(ViewIds.edit_profile_loading_spinner);
        fieldsContainer = findViewById(ViewIds.edit_profile_fields_container);
        languageView = findViewById(ViewIds.edit_profile_langauge);
        textColourView = findViewById(ViewIds.edit_text_colour);
        listingPhotosView = findViewById(ViewIds.edit_chat_room_listing_photos);
        messagePhotosView = findViewById(ViewIds.edit_chat_room_message_photos_photos);
        listingPhotosContainerView = (ViewGroup)findViewById(ViewIds.edit_chat_room_listing_photos_divider_container);
        messagePhotosContainerView = (ViewGroup)findViewById(ViewIds.edit_chat_room_message_photos_container);

        // Saved values are restored before the model is consulted, so initialiseBlankFields leaves
        // them alone later.
        restorePreviousValues(savedInstanceState);

        ProfileEditModel.getInstance().resetIfStale();

        // The text colour always starts from ChatRoomSettings, not from the saved state.
        int currentTextColour = ChatRoomSettings.getTextColour();
        textColourView.setTextColourIndex(currentTextColour);
        // Starts with the photo switches treated as hidden until a later call supplies the real
        // state.
        configureProfileHiddenDependentViews(true);

        // Each toggle of the hide switch locks or unlocks the photo switches, passing the new
        // switch value as the hidden state.
        hideProfileInRooms.setOnSwitchToggledListener(new SwitchValidatorView.OnSwitchToggledListener() {
            @Override
            public void onSwitchToggled(boolean toggledSwitchValue) {
                configureProfileHiddenDependentViews(toggledSwitchValue);
            }
        });

        // validationValues is still null in a new instance, so this returns at once; the fields
        // are filled when the model reaches EDITING.
        initialiseBlankFields();
    }

    @Override
    public void onOwnProfilePrivateConfirmed(boolean isPrivate) {
        // The dependent photo settings are locked while the user is private and hidden in rooms
        runOnUiThread(() -> {
            // Example: a private profile with the switch at "1" passes true and locks both photo
            // switches; a profile that is not private passes false and unlocks them whatever the
            // switch shows.
            boolean isShowingInRooms = "1".equals(hideProfileInRooms.getText());
            configureProfileHiddenDependentViews(isPrivate && isShowingInRooms);
        });
    }
    
    @Override
    public void onPause() {
        // Removes the profile and feature listeners added in onPostResume and the model listener
        // registered in onResumeFragments, so these callbacks stop while the screen is paused.
        super.onPause();

        ProfileSettings.removeListener(this);
        FeatureFlags.removeListener(this);

        ProfileEditModel.getInstance().clearListener();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();

        // Added after resume so profile and feature callbacks reach the screen only while it is in
        // the foreground.
        ProfileSettings.addListener(this);
        FeatureFlags.addListener(this);
    }

    /**
     * Maps each model state to the screen. The loading states show the spinner and disable submit.
     * EDITING fills the language list, the fields and their permissions. SUBMITTED_CHANGES shows
     * the loading dialog, and each outcome state shows its dialog.
     */
    @Override
    public void onProfileEditStateChanged(final ProfileEditModel.ProfileEditState state) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (state) {
                    case MODEL_NOT_INITIALISED:
                    case LOADING_FIELD_DATA:
                        dismissLoadingDialog();
                        submitBtn.setEnabled(false);
                        fieldsContainer.setVisibility(View.GONE);
                        loadingSpinner.setVisibility(View.VISIBLE);
                        break;
                    case EDITING:
                        // The languages become IdLabel items built from each NamePair's key and
                        // value; a null or empty list keeps the adapter the view already has.
                        List<NamePair> languages = ProfileEditModel.getInstance().getRoomLanguages();
                        if (languages != null && languages.size() > 0) {
                            List<IdLabel> labels = new ArrayList<IdLabel>();
                            for (NamePair language : languages)
                                labels.add(new IdLabel(language.getKey(), language.getValue()));

                            languageView.setAdapter(new ArrayAdapter<IdLabel>(RoomsProfileEditActivity.this,
                                    android.R.layout.select_dialog_singlechoice, labels));
                        }

                        dismissLoadingDialog();
                        // validationValues must be assigned before initialiseBlankFields and
                        // updateFieldsEditability, since both read it.
                        disregardLanguage = !ProfileEditModel.getInstance().hasPendingLanguage();
                        validationValues =
                                ProfileEditModel.getInstance().getFieldEntries();
                        initialiseBlankFields();
                        updateFieldsEditability();
                        loadingSpinner.setVisibility(View.GONE);
                        fieldsContainer.setVisibility(View.VISIBLE);
                        break;
                    case SUBMITTED_CHANGES:
                        showLoadingDialog();
                        break;
                    case UPDATE_FAILURE:
                        showUpdateFailureDialog();
                        break;
                    case VALIDATION_FAILURE:
                        showValidationFailureDialog();
                        resendValidationRequests();
                        break;
                    case SUCCESS:
                        showSuccessDialog();
                        break;
                    case UPDATE_INTERRUPTED:
                        showInterruptedDialog();
                        // An interrupted update cannot be resent from here; the dialog's positive
                        // button resets the model and closes the screen.
                        submitBtn.setEnabled(false);
                        break;
                }
            }
        });
    }

    @Override
    public void onResumeFragments() {
        super.onResumeFragments();
        // Registers with the model and replays the current login state each time fragments resume,
        // so an uninitialised model starts loading here.
        ProfileEditModel.getInstance().registerListener(this);
        handleApplicationState(ConnectionManager.getInstance().getLoginState());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves only non-empty values; the text colour and photo switches are not saved, because
        // onCreate reads them from ChatRoomSettings.
        if (hasLength(roomsNickView.getText()))
            outState.putString(EXTRA_ROOMS_NICK, roomsNickView.getText());
        if (hasLength(hideProfileInRooms.getText()))
            outState.putString(EXTRA_PROFILE_PIC_VISIBILITY, hideProfileInRooms.getText());
        if (hasLength(hideProfileInOfflineRooms.getText()))
            outState.putString(EXTRA_OFFLINE_PROFILE_VISIBILITY, hideProfileInOfflineRooms.getText());
        if (languageView.getLanguage() != null)
            outState.putParcelable(EXTRA_LANGUAGE, languageView.getLanguage());
    }

    @Override
    public void onStart() {
        super.onStart();

        // prepareViews runs on each start, after onCreate has found the views.
        prepareViews();
    }

    //----------------------------------------------------------------------------------------------
    // Profile Edit Dialog Methods
    //----------------------------------------------------------------------------------------------

    public void showConfirmationDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skipped entirely when the activity is not resumed; any loading dialog is
                // dismissed before the confirmation is shown.
                if (isActivityResumed()) {
                    dismissLoadingDialog();
                    AlertDialogFragment fragment = AlertDialogFragment.newInstance(
                            getString(StringResources.edit_profile_confirmation_dialog_title),
                            getString(StringResources.edit_profile_confirmation_dialog_text),
                            true, true, CONFIRMATION_DIALOG_ID);
                    fragment.show(getSupportFragmentManager(), "AlertDialogFragment");
                }
            }
        });
    }

    public void showInterruptedDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Unlike the other outcome dialogs, this one leaves any loading dialog in place.
                if (isActivityResumed()) {
                    AlertDialogFragment fragment = AlertDialogFragment.newInstance(
                            getString(StringResources.general_error),
                            getString(StringResources.edit_profile_interrupted_text), true,
                            false, INTERRUPTED_DIALOG_ID);
                    fragment.show(getSupportFragmentManager(), "AlertDialogFragment");
                }
            }
        });
    }

    public void showSuccessDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isActivityResumed()) {
                    dismissLoadingDialog();
                    AlertDialogFragment fragment = AlertDialogFragment.newInstance(
                            getString(StringResources.edit_profile_success_title),
                            getString(StringResources.edit_profile_success_text), true,
                            false, SUCCESS_DIALOG_ID);
                    fragment.show(getSupportFragmentManager(), "AlertDialogFragment");
                }
            }
        });
    }

    public void showUpdateFailureDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isActivityResumed()) {
                    dismissLoadingDialog();
                    AlertDialogFragment fragment = AlertDialogFragment.newInstance(
                            getString(StringResources.general_error),
                            getString(StringResources.edit_profile_update_failure_text),
                            true, false, SUCCESS_DIALOG_ID);
                    fragment.show(getSupportFragmentManager(), "AlertDialogFragment");
                }
            }
        });
    }

    public void showValidationFailureDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isActivityResumed()) {
                    dismissLoadingDialog();
                    AlertDialogFragment fragment = AlertDialogFragment.newInstance(
                            getString(StringResources.general_error),
                            getString(StringResources.edit_profile_validation_failure_text),
                            true, false, DIALOG_ID_INVALID_INPUT);
                    // Don't allow dismissal by touch outside of the dialog as users may miss reading
                    // the validation error message
                    fragment.setCancelable(false);
                    fragment.show(getSupportFragmentManager(), "AlertDialogFragment");
                }
            }
        });
    }

    /**
     * For each field name, finds the matching view and applies the model's entry: a non-empty
     * label becomes a warning, and the permission decides whether the view is editable. A field
     * disabled for a stated reason shows an alert when its result image is tapped, titled by the
     * entry's placeholder and worded by its description.
     */
    public void updateFieldsEditability() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for(String key: ProfileEditModel.FIELD_NAMES) {
                    ProfileEditModel.FieldEntry entry = validationValues.get(key);
                    // Field names with no matching view here keep view null and are skipped by the
                    // check below.
                    ValidatorView view = null;
                    if (key.equals(ProfileEditModel.FIELD_NAMES[ProfileEditModel.ROOM_NICK_INDEX]))
                        view = roomsNickView;
                    else if (key.equals(ProfileEditModel.FIELD_NAMES[ProfileEditModel.SHOW_PICTURE_INDEX]))
                        view = hideProfileInRooms;
                    else if (key.equals(ProfileEditModel.FIELD_NAMES[ProfileEditModel.SHOW_OFFLINE_INDEX]))
                        view = hideProfileInOfflineRooms;
                    else if (key.equals(ProfileEditModel.FIELD_NAMES[ProfileEditModel.ROOMS_LANGUAGE_INDEX]))
                        view = languageView;

                    if (view != null) {
                        String warning = entry.getLabel();
                        if (hasLength(warning)) {
                            view.setWarningMessage(warning);

                            // The language field is marked as valid whenever it carries a warning
                            if (key.equals(ProfileEditModel.FIELD_NAMES[ProfileEditModel.ROOMS_LANGUAGE_INDEX]))
                                view.setValidationState(
                                        ValidatorView.ValidationState.VALIDATED_TRUE, warning);

                        } else {
                            view.setWarningMessage(null);
                        }

                        // NOT_IMPLEMENTED disables the field without an explanation; a permission
                        // not listed leaves the enabled state unchanged.
                        switch (entry.getPermission()) {
                            case EDITABLE:
                                view.setEnabled(true);
                                break;
                            case THROTTLED:
                            case NOT_VERIFIED:
                            case NOT_ENOUGH_GOCREDITS:
                            case NOT_APPLICABLE:
                                final String title = entry.getPlaceholder();
                                final String message = entry.getDescription();
                                view.setEnabled(false);
                                view.setResultImageOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AlertAction action = new AlertAction(title, message);
                                        action.perform(RoomsProfileEditActivity.this);
                                    }
                                });
                                break;
                            case NOT_IMPLEMENTED:
                                view.setEnabled(false);
                                break;
                            default:
                                break;
                        }
                    }

                    ViewUtils.swapViews(fieldsContainer, loadingSpinner);
                }
            }
        });
    }
}
