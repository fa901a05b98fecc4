package app.contacts;

import app.model.vip.ProfileRepository;
import app.command.ServerRequests;
import app.resources.ArrayIds;
import app.chat.room.DisplayNick;
import app.chat.room.RoomListingManager;
import app.chat.room.RoomManager;
import app.db.AppPrefs;
import app.db.ViewUtils;
import app.db.IdLabel;

import android.os.Handler;
import android.os.Looper;

import im.twogo.godroid.GoApp;

import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import text.ColorParser;

public final class ProfileEditModel {

    public static final class FieldEntry {
        private final String key;
        private String description;
        private String helpText;
        private String label;

        private EditPermission permission;
        private String placeholder;
        private Object value;

        public FieldEntry(String key, EditPermission editPermission, String helpText, String label, String placeholder, String description) {
            this.key = key;
            this.permission = editPermission;
            this.label = label;
            this.description = description;
            this.helpText = helpText;
            this.placeholder = placeholder;
        }

        public void setHelpText(String str) {
            this.helpText = str;
        }

        public Object getValue() {
            return this.value;
        }

        public void setValue(Object obj) {
            this.value = obj;
        }

        public EditPermission getPermission() {
            return this.permission;
        }

        public String getDescription() {
            return this.description;
        }

        public void setDescription(String str) {
            this.description = str;
        }

        public String getPlaceholder() {
            return this.placeholder;
        }

        public void setPlaceholder(String str) {
            this.placeholder = str;
        }

        public String getLabel() {
            return this.label;
        }

        public void setLabel(String str) {
            this.label = str;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof FieldEntry)) {
                return false;
            }
            return this.value.equals(((FieldEntry) obj).getValue());
        }

        @Override
        public int hashCode() {
            return ((17 * 31) + this.value.hashCode()) * 31 + this.key.hashCode();
        }
    }
    public static int NAME_INDEX = 0;
    public static int ROOM_NICK_INDEX = 1;
    public static int SHOW_PICTURE_INDEX = 2;
    public static int GENDER_INDEX = 3;
    public static int BIRTHDAY_INDEX = 4;
    public static int STATE_INDEX = 5;
    public static int CITY_INDEX = 6;
    public static int RELATIONSHIP_INDEX = 7;
    public static int LOOKING_FOR_INDEX = 8;
    public static int ROOMS_LANGUAGE_INDEX = 9;
    public static int SHOW_OFFLINE_INDEX = 10;
    public enum EditPermission {
        EDITABLE,
        EDITABLE_NOT_YET_THROTTLED,
        NOT_ENOUGH_GOCREDITS,
        THROTTLED,
        NOT_VERIFIED,
        NOT_APPLICABLE,
        NOT_IMPLEMENTED
    }

    public enum ProfileEditState {
        MODEL_NOT_INITIALISED,
        LOADING_FIELD_DATA,
        EDITING,
        SUBMITTED_CHANGES,
        SUCCESS,
        UPDATE_FAILURE,
        UPDATE_INTERRUPTED,
        VALIDATION_FAILURE
    }

    public interface ProfileEditListener {
        void onProfileEditStateChanged(ProfileEditState profileEditState);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());

    public static Handler getHandler(ProfileEditModel profileEditModel) {
        return profileEditModel.handler;
    }
    public static final String[] FIELD_NAMES = {"name", "roomNick", "showProfilePictureInRooms", "gender", "birthday", "state",
            "city", "relationship", "lookingFor", "roomsLanguage", "showOfflineProfiles"};

    private static final ProfileEditModel INSTANCE = new ProfileEditModel();

    private final Map<String, FieldEntry> fieldEntries = new ConcurrentHashMap(8, 0.9f, 2);

    private volatile boolean fieldsLoaded;

    private final List<NamePair> roomLanguages = Collections.synchronizedList(new LinkedList());

    private final Map<String, Boolean> pendingUpdates = new ConcurrentHashMap(8, 0.9f, 2);

    private final List<IdLabel> stateOptions = Collections.synchronizedList(new ArrayList());

    private volatile boolean noRoomLanguages = false;

    private volatile ProfileEditListener listener;

    private volatile ProfileEditState state = ProfileEditState.MODEL_NOT_INITIALISED;

    private volatile boolean updateFailed;

    private volatile boolean validationFailed;

    private volatile boolean locationSet = false;

    private volatile boolean roomsNickChanged = false;

    private volatile boolean hasThrottledChange = false;

    private volatile int requestId;

    private volatile boolean stateSelected = false;

    private volatile boolean languageSelected = false;

    private volatile String pendingLanguage = null;

    private static final AtomicInteger requestCounter = new AtomicInteger(11);

    private ProfileEditModel() {
    }

    public static ProfileEditModel getInstance() {
        return INSTANCE;
    }

    public void initFields(String... permissions) {
        for (int i = 0; i < permissions.length; i++) {
            EditPermission editPermission = EditPermission.values()[Integer.valueOf(permissions[i]).intValue()];
            this.fieldEntries.put(FIELD_NAMES[i], new FieldEntry(FIELD_NAMES[i], editPermission, "", "", "", ""));
            switch (editPermission) {
                case EDITABLE_NOT_YET_THROTTLED:
                    this.pendingUpdates.put(FIELD_NAMES[i], Boolean.valueOf(false));
                    break;
                case NOT_ENOUGH_GOCREDITS:
                case THROTTLED:
                case NOT_VERIFIED:
                case NOT_APPLICABLE:
                    this.pendingUpdates.put(FIELD_NAMES[i], Boolean.valueOf(false));
                    ServerRequests.sendProfileFieldNotEmpty("", FIELD_NAMES[i]);
                    break;
                default:
                    break;
            }
            ServerRequests.sendProfileFieldWrite("", FIELD_NAMES[i]);
        }
        this.requestId = requestCounter.getAndIncrement();
        ServerRequests.sendProfileFieldList(null, null, this.requestId, new ArrayList(Arrays.asList(FIELD_NAMES)));
        if (this.pendingUpdates.isEmpty() && isReadyToSave()) {
            updateState(ProfileEditState.EDITING);
        }
    }


    public void setLocationTexts(String fieldName, String placeholder, String description) {
        boolean stillLoading = true;
        this.fieldEntries.get(fieldName).setPlaceholder(placeholder);
        this.fieldEntries.get(fieldName).setDescription(description);
        this.pendingUpdates.put(fieldName, Boolean.valueOf(true));
        if (consumePendingUpdates()) {
            boolean stateOptionsPending;
            if (this.stateOptions != null && this.stateOptions.isEmpty()) {
                stateOptionsPending = !this.noRoomLanguages;
                ServerRequests.sendRegisterSignupLogin("");
            } else {
                stateOptionsPending = false;
            }
            if (this.roomLanguages != null && this.roomLanguages.isEmpty()) {
                ServerRequests.sendLoginLog(null, null, "");
            } else {
                stillLoading = stateOptionsPending;
            }
            if (stillLoading) {
                return;
            }
        }
        if (isReadyToSave()) {
            updateState(ProfileEditState.EDITING);
        }
    }

    public void setSecondaryTexts(String fieldName, String helpText, String label) {
        boolean stillLoading = true;
        this.fieldEntries.get(fieldName).setHelpText(helpText);
        this.fieldEntries.get(fieldName).setLabel(label);
        this.pendingUpdates.put(fieldName, Boolean.valueOf(true));
        if (consumePendingUpdates()) {
            boolean stateOptionsPending;
            if (this.stateOptions != null && this.stateOptions.isEmpty()) {
                stateOptionsPending = !this.noRoomLanguages;
                ServerRequests.sendRegisterSignupLogin("");
            } else {
                stateOptionsPending = false;
            }
            if (this.roomLanguages != null && this.roomLanguages.isEmpty()) {
                ServerRequests.sendLoginLog(null, null, "");
            } else {
                stillLoading = stateOptionsPending;
            }
            if (stillLoading) {
                return;
            }
        }
        if (isReadyToSave()) {
            updateState(ProfileEditState.EDITING);
        }
    }

    public boolean consumePendingUpdates() {
        for (String fieldName : this.pendingUpdates.keySet()) {
            if (!this.pendingUpdates.get(fieldName).booleanValue()) {
                return false;
            }
        }
        this.pendingUpdates.clear();
        return true;
    }

    public boolean hasChangedFields(Map<String, Object> values) {
        boolean changed = false;
        boolean throttledChange = false;
        for (String fieldName : values.keySet()) {
            Object newValue = values.get(fieldName);
            if (!(newValue == null || this.fieldEntries.get(fieldName) == null || newValue.equals(this.fieldEntries.get(fieldName).getValue()))) {
                if (this.fieldEntries.get(fieldName).getPermission() == EditPermission.EDITABLE_NOT_YET_THROTTLED) {
                    throttledChange = true;
                }
                changed = true;
            }
        }
        this.hasThrottledChange = throttledChange;
        return changed;
    }

    public boolean isLocationSet() {
        return this.locationSet;
    }

    public void reset() {
        this.fieldEntries.clear();
        this.pendingUpdates.clear();
        if (this.stateOptions != null) {
            this.stateOptions.clear();
        }
        if (this.roomLanguages != null) {
            this.roomLanguages.clear();
        }
        this.pendingLanguage = null;
        this.locationSet = false;
        this.languageSelected = false;
        this.handler.removeCallbacksAndMessages(null);
        this.hasThrottledChange = false;
        this.validationFailed = false;
        this.updateFailed = false;
        this.fieldsLoaded = false;
        updateState(ProfileEditState.MODEL_NOT_INITIALISED);
    }

    public void requestOfflineProfilesUpdate() {
        List arrayList = new ArrayList();
        arrayList.add(FIELD_NAMES[SHOW_OFFLINE_INDEX]);
        ServerRequests.sendProfileFieldList(null, null, SHOW_OFFLINE_INDEX, arrayList);
    }

    public void requestPictureUpdate() {
        List arrayList = new ArrayList();
        arrayList.add(FIELD_NAMES[SHOW_PICTURE_INDEX]);
        ServerRequests.sendProfileFieldList(null, null, SHOW_PICTURE_INDEX, arrayList);
    }

    public void clearListener() {
        this.listener = null;
    }
    /**
     * Moves to the given state and notifies the listener if the state changed.
     *
     * @param newState - ProfileEditState
     */
    public void updateState(ProfileEditState newState) {
        if (this.state != newState) {
            state = newState;
            if (listener != null) {
                listener.onProfileEditStateChanged(newState);
            }
        }
    }

    public boolean isStateSelected() {
        return this.stateSelected;
    }

    public ProfileEditState getState() {
        return this.state;
    }

    public List<IdLabel> getStateOptions() {
        return new ArrayList(this.stateOptions);
    }

    public Map<String, FieldEntry> getFieldEntries() {
        return this.fieldEntries;
    }

    public void resetIfStale() {
        switch (this.state) {
            case UPDATE_FAILURE:
            case VALIDATION_FAILURE:
            case SUCCESS:
            case UPDATE_INTERRUPTED:
            case SUBMITTED_CHANGES:
            case EDITING:
                reset();
            default:
        }
    }

    public List<NamePair> getRoomLanguages() {
        return new ArrayList(this.roomLanguages);
    }

    public boolean hasPendingLanguage() {
        return this.languageSelected;
    }

    /**
     * Makes an API request via ServerRequests to load the user's profile info.
     */
    public void loadProfileFields() {
        ServerRequests.sendProfileFieldExtra(null, null, "", new ArrayList(Arrays.asList(FIELD_NAMES)));
    }

    public void onFieldsUpdated(int id, String[] values) {
        if (id == SHOW_OFFLINE_INDEX && values.length == 1) {
            ProfileSettings.setShowOfflineProfile(!"0".equals(values[0]));
        } else if (id == SHOW_PICTURE_INDEX && values.length == 1) {
            ProfileSettings.setOwnProfilePrivate("0".equals(values[0]));
        } else if (id == this.requestId) {
            for (int index = 0; index < values.length; index++) {
                String value;
                if (index == ROOMS_LANGUAGE_INDEX) {
                    value = values[index];
                    String parse = ColorParser.parse(value);
                    if (parse == null) {
                        this.languageSelected = false;
                    } else {
                        this.pendingLanguage = parse;
                        if (!(this.roomLanguages == null || this.roomLanguages.size() == 0)) {
                            for (NamePair namePair : this.roomLanguages) {
                                if (namePair.getKey().equals(parse)) {
                                    this.fieldEntries.get(FIELD_NAMES[index]).setValue(new NamePair(parse, namePair.getValue()));
                                    this.pendingLanguage = null;
                                    break;
                                }
                            }
                        }
                        this.languageSelected = true;
                    }
                } else if (index == CITY_INDEX) {
                    value = values[index];
                    String locationName = AppPrefs.getStringPref("locationDisplayName", "");
                    value = ColorParser.parse(value);
                    locationName = ColorParser.parse(locationName);
                    if (value == null || locationName == null) {
                        this.locationSet = false;
                    } else {
                        this.fieldEntries.get(FIELD_NAMES[index]).setValue(new City(value, locationName));
                        this.locationSet = true;
                    }
                } else if (index == STATE_INDEX) {
                    value = ColorParser.parse(values[index]);
                    if (value == null) {
                        this.stateSelected = false;
                        this.fieldEntries.get(FIELD_NAMES[index]).setValue(new IdLabel(value, ""));
                    } else {
                        if (!(this.stateOptions == null || this.stateOptions.size() == 0)) {
                            for (IdLabel idLabel : this.stateOptions) {
                                if (idLabel.getKey().equals(value)) {
                                    this.fieldEntries.get(FIELD_NAMES[index]).setValue(new IdLabel(value, idLabel.getLabel()));
                                    break;
                                }
                            }
                        } else {
                            this.fieldEntries.get(FIELD_NAMES[index]).setValue(new IdLabel(value, ""));
                        }
                        this.stateSelected = true;
                    }
                } else if (index == RELATIONSHIP_INDEX) {
                    this.fieldEntries.get(FIELD_NAMES[index]).setValue(new IdLabel(values[index], GoApp.getInstance().getResources().getStringArray(ArrayIds.profile_relationship_array)[Integer.valueOf(values[index]).intValue()]));
                } else if (index == LOOKING_FOR_INDEX) {
                    this.fieldEntries.get(FIELD_NAMES[index]).setValue(new IdLabel(values[index], GoApp.getInstance().getResources().getStringArray(ArrayIds.profile_looking_for_array)[Integer.valueOf(values[index]).intValue()]));
                } else if (index == SHOW_PICTURE_INDEX) {
                    if ("0".equals(values[index])) {
                        ProfileSettings.setOwnProfilePrivate(true);
                        value = "1";
                    } else {
                        ProfileSettings.setOwnProfilePrivate(false);
                        value = "0";
                    }
                    this.fieldEntries.get(FIELD_NAMES[index]).setValue(value);
                } else if (index == SHOW_OFFLINE_INDEX) {
                    if ("0".equals(values[index])) {
                        ProfileSettings.setShowOfflineProfile(false);
                        value = "1";
                    } else {
                        ProfileSettings.setShowOfflineProfile(true);
                        value = "0";
                    }
                    this.fieldEntries.get(FIELD_NAMES[index]).setValue(value);
                } else {
                    this.fieldEntries.get(FIELD_NAMES[index]).setValue(values[index]);
                }
            }
            this.fieldsLoaded = true;
            if (isReadyToSave()) {
                updateState(ProfileEditState.EDITING);
            }
        }
    }

    public void onRoomLanguagesLoaded(List<NamePair> list) {
        this.roomLanguages.clear();
        this.roomLanguages.addAll(list);
        if (ViewUtils.hasLength(this.pendingLanguage)) {
            for (NamePair namePair : list) {
                if (namePair.getKey().equals(this.pendingLanguage)) {
                    this.fieldEntries.get(FIELD_NAMES[ROOMS_LANGUAGE_INDEX]).setValue(namePair);
                    this.pendingLanguage = null;
                    break;
                }
            }
        }
        if (isReadyToSave()) {
            updateState(ProfileEditState.EDITING);
        }
    }

    /**
     * Handles the server's result for one submitted field.
     *
     * @param fieldName field name
     * @param result 0 is a success, 1 a validation failure, 3 to 6 an update failure
     * @param str2 unused
     * @param str3 unused
     */
    public void onFieldUpdateResult(String fieldName, int result, String str2, String str3) {
        this.pendingUpdates.put(fieldName, Boolean.valueOf(true));
        switch (result) {
            case 0:
                this.roomsNickChanged = true;
                if (fieldName.equals(FIELD_NAMES[ROOM_NICK_INDEX])) {
                    str2 = AppPrefs.getStringPref("rooms_nick_buffer", "");
                    ChatRoomSettings.setNick(ViewUtils.hasLength(str2) ? new DisplayNick(str2) : null);
                    break;
                } else if (fieldName.equals(FIELD_NAMES[SHOW_PICTURE_INDEX])) {
                    RoomManager.getInstance().resetAllMembers();
                    requestPictureUpdate();
                    break;
                } else if (fieldName.equals(FIELD_NAMES[ROOMS_LANGUAGE_INDEX])) {
                    RoomListingManager.getInstance().retryRecommended();
                    break;
                } else if (fieldName.equals(FIELD_NAMES[SHOW_OFFLINE_INDEX])) {
                    requestOfflineProfilesUpdate();
                    break;
                }
                break;
            case 1:
                this.validationFailed = true;
                break;
            case 2:
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                this.updateFailed = true;
                break;
            default:
                break;
        }
        if (consumePendingUpdates()) {
            this.handler.removeCallbacksAndMessages(null);
            if (this.roomsNickChanged) {
                this.roomsNickChanged = false;
                ProfileRepository.INSTANCE.refreshProfile();
            }
            if (this.updateFailed) {
                this.updateFailed = false;
                updateState(ProfileEditState.UPDATE_FAILURE);
            } else if (this.validationFailed) {
                this.validationFailed = false;
                updateState(ProfileEditState.VALIDATION_FAILURE);
            } else {
                updateState(ProfileEditState.SUCCESS);
            }
        }
    }

    public void onStateOptionsLoaded(String... entries) {
        ArrayList arrayList;
        if (entries == null || entries.length <= 1) {
            arrayList = null;
        } else {
            arrayList = new ArrayList();
            for (int i = 1; i < entries.length; i++) {
                String[] split = entries[i].split(String.valueOf('\u0002'));
                IdLabel idLabel = new IdLabel(split[0], split[1]);
                if (this.fieldEntries.containsKey(FIELD_NAMES[STATE_INDEX]) && this.fieldEntries.get(FIELD_NAMES[STATE_INDEX]).getValue() != null && (this.fieldEntries.get(FIELD_NAMES[STATE_INDEX]).getValue() instanceof IdLabel) && split[0].equals(((IdLabel) this.fieldEntries.get(FIELD_NAMES[STATE_INDEX]).getValue()).getKey())) {
                    this.fieldEntries.get(FIELD_NAMES[STATE_INDEX]).setValue(idLabel);
                }
                arrayList.add(idLabel);
            }
        }
        this.stateOptions.clear();
        if (arrayList != null) {
            this.stateOptions.addAll(arrayList);
            this.noRoomLanguages = false;
        } else {
            this.noRoomLanguages = true;
        }
        if (isReadyToSave()) {
            updateState(ProfileEditState.EDITING);
        }
    }

    public boolean isReadyToSave() {
        if (!consumePendingUpdates() || !this.fieldsLoaded || (this.pendingLanguage != null && this.languageSelected)) {
            return false;
        }
        if (this.roomLanguages != null && this.roomLanguages.isEmpty()) {
            return false;
        }
        if (this.stateOptions != null && this.stateOptions.isEmpty() && !this.noRoomLanguages) {
            return false;
        }
        if (this.fieldEntries.isEmpty()) {
            return false;
        }
        return true;
    }

    public void registerListener(ProfileEditListener profileEditListener) {
        this.listener = profileEditListener;
        profileEditListener.onProfileEditStateChanged(this.state);
        switch (this.state) {
            case MODEL_NOT_INITIALISED:
                updateState(ProfileEditState.LOADING_FIELD_DATA);
                loadProfileFields();
                return;
        }
    }

    public void submitChanges(Map<String, Object> map) {
        for (String str : map.keySet()) {
            Object obj = map.get(str);
            if (obj != null && this.fieldEntries.containsKey(str) && !obj.equals(this.fieldEntries.get(str).getValue())) {
                Runnable startInterruptTimer = new Runnable() {
                    @Override
                    public void run() {
                        // Marks the update as interrupted unless all results arrive within 30 minutes.
                        ProfileEditModel.getHandler(ProfileEditModel.this).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ProfileEditModel.this.updateState(ProfileEditState.UPDATE_INTERRUPTED);
                            }
                        }, 1800000L);
                    }
                };
                Runnable failUpdate = new Runnable() {
                    @Override
                    public void run() {
                        ProfileEditModel.this.updateState(ProfileEditState.UPDATE_FAILURE);
                    }
                };
                // Pending before it is sent: its result may arrive (on the dispatch thread) before the send returns.
                this.pendingUpdates.put(str, Boolean.valueOf(false));
                if (obj instanceof NamePair) {
                    ServerRequests.sendProfileFieldUpdate("", str, ((NamePair) obj).getKey(), startInterruptTimer, failUpdate);
                } else if (obj instanceof City) {
                    ServerRequests.sendProfileFieldUpdate("", str, ((City) obj).getKey(), startInterruptTimer, failUpdate);
                } else if (obj instanceof IdLabel) {
                    ServerRequests.sendProfileFieldUpdate("", str, ((IdLabel) obj).getKey(), startInterruptTimer, failUpdate);
                } else if (obj instanceof String) {
                    if (str.equals(FIELD_NAMES[ROOM_NICK_INDEX])) {
                        AppPrefs.setStringPref("rooms_nick_buffer", obj.toString());
                        ServerRequests.sendProfileFieldUpdate("", str, obj.toString(), startInterruptTimer, failUpdate);
                    } else {
                        if (str.equals(FIELD_NAMES[SHOW_PICTURE_INDEX])) {
                            ServerRequests.sendProfileFieldUpdate("", str, "0".equals(obj.toString()) ? "1" : "0", startInterruptTimer, failUpdate);
                        } else {
                            ServerRequests.sendProfileFieldUpdate("", str, obj.toString(), startInterruptTimer, failUpdate);
                        }
                    }
                } else {
                    this.pendingUpdates.remove(str);
                    continue;
                }
            }
        }
        if (!this.pendingUpdates.isEmpty()) {
            getInstance().updateState(ProfileEditState.SUBMITTED_CHANGES);
        }
    }

    public boolean hasThrottledChanges() {
        return this.hasThrottledChange;
    }
}
