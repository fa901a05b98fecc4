/*
 * Base screen for the app's activities that ties each screen into the shared connection, command
 * and info-message machinery over its lifecycle. On create it records the screen size, schedules
 * ad setup for the main thread's first idle moment and builds an observer that handles deep links
 * once the login state reaches at least auto-login. On resume it restarts connecting, checks the
 * terms-of-service preference, then becomes the info-message launch target and a command listener;
 * pause removes the command listener and destroy resets the handler and cancels the observer.
 * Three error result codes from child screens send the user back to the login screen. Helpers
 * build and read result intents under one extra key, show toasts and create lazily evaluated views
 * and intent extras, while private permission codes are reached through the Companion getters.
 */
package im.twogo.godroid.activities;

import kotlin.Lazy;
import kotlin.LazyKt;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import app.auth.AccountState;
import app.auth.ConnectionManager;
import app.auth.StateFilter;
import app.auth.StateObserver;
import app.command.CommandQueue;
import app.command.CommandRegistry;
import app.contacts.AdsInitializer;
import app.contacts.ContactItem;
import app.contacts.InfoMessageQueue;
import app.db.AppPrefs;
import app.db.ChatAction;
import app.db.ViewUtils;
import app.db.CompatUtils;
import app.db.ScreenResolutionStore;
import app.db.ScreenResolution;
import app.menu.OptionsMenuHelper;

import deeplink.DeepLinkCallback;
import deeplink.DeepLinkHandler;
import deeplink.OpenRobotAction;
import deeplink.OpenRoomAction;

import im.twogo.godroid.GoApp;
import im.twogo.godroid.activities.dialogs.TermsOfServiceDialogActivity;

public abstract class GoActivity extends GoFragmentOverlyActivity implements CommandRegistry.UnsolicitedListener, InfoMessageQueue.InfoMessageLauncher {
    /**
     * Single instance of the Companion below; its private constructor means this field is the only
     * way to reach the permission-code getters.
     */
    public static final Companion Companion = new Companion();

    /**
     * Read in onPostResume: when false the info-message queue gets a null launch target, so no
     * queued message is launched onto this screen. Volatile so a write from another thread is seen
     * on the next resume.
     */
    protected volatile boolean allowMessageDequeuing = true;

    /**
     * One handler per screen, taken from the shared CommandQueue; this screen listens on it only
     * between onPostResume and onPause, and onDestroy resets it.
     */
    protected final CommandRegistry requestHandler = CommandQueue.getInstance().createDefaultHandler();

    /**
     * Null until checkForDynamicLink runs; kept so onDestroy can cancel the deep-link observer.
     */
    private StateObserver waitForNotSignup;


    public GoActivity() {
    }

    /**
     * Written in decimal: 120 is 0x78, which falls between ROOM_INVITE_PROFILE_VIEWED_CODE (0x77)
     * and REPORT_ROOM_INVITE_PROFILE (0x79).
     */
    public static final int PROFILE_VERIFY_CODE = 120;

    /**
     * Writers (forResult) and readers (getString, getParcelable, requireParcelable) share the one
     * EXTRA_RESULT key, so a result set by one screen is found by the caller without agreeing on a
     * key.
     */
    public static final class ResultIntent {
        public static final ResultIntent INSTANCE = new ResultIntent();
        private static final String EXTRA_RESULT = "extra_result";

        private ResultIntent() {
        }

        public static final Intent forResult(String result) {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_RESULT, result);
            return intent;
        }

        public static final Intent forResult(Parcelable result) {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_RESULT, result);
            return intent;
        }

        /**
         * Unlike getParcelable, a missing or null extra throws IllegalArgumentException instead of
         * returning null.
         */
        public static final <T extends Parcelable> T requireParcelable(Intent intent, Class<T> clazz) {
            T value = CompatUtils.getParcelableExtraCompat(intent, EXTRA_RESULT, clazz);
            if (value == null) {
                throw new IllegalArgumentException("Required value was null.");
            } else {
                return value;
            }
        }

        public static final String getString(Intent intent) {
            return intent.getStringExtra(EXTRA_RESULT);
        }

        public static final <T extends Parcelable> T getParcelable(Intent intent, Class<T> clazz) {
            return CompatUtils.getParcelableExtraCompat(intent, EXTRA_RESULT, clazz);
        }

    }

    /**
     * Equal to Activity.RESULT_FIRST_USER (1), so it does not clash with RESULT_OK (-1) or
     * RESULT_CANCELED (0).
     */
    public static final int RESULT_ERROR = 0x1;


    /**
     * These three are result codes, not request codes: onActivityResult matches them by their
     * decimal values 99, 100 and 98.
     */
    public static final int AUTHENTICATION_ERROR_CODE = 0x63;
    public static final int CONNECTION_EVENT_CODE = 0x64;
    public static final int FATAL_ERROR_CODE = 0x62;
    public static final int THEME_CHANGED_REQUEST_CODE = 0x60;

    public static final int EMOTICON_PURCHASE_COMPLETE_CODE = 0x61;
    public static final int LOGOUT_DIALOG_REQUEST_CODE = 0x70;
    public static final int EMOTICON_PACK_PURCHASED_REQUEST_CODE = 0x71;

    public static final int IMAGE_PREVIEW_CODE = 0x6F;
    public static final int FEEDBACK_SENT_CODE = 0x73;
    public static final int ENTER_GO_CREDIT_CODE = 0x74;
    public static final int ENTER_NEW_GROUP_TO_MOVE_CONTACT = 0x75;
    public static final int ENTER_NEW_NAME_FOR_EXISTING_GROUP = 0x76;
    public static final int ROOM_INVITE_PROFILE_VIEWED_CODE = 0x77;
    public static final int REPORT_ROOM_PROFILE = 0x7C;

    /**
     * A result code (130 in decimal) that a child screen returns, next to the request codes.
     */
    public static final int RESULT_DELETE = 0x82;

    public static final int EDIT_IMAGE_CODE = 0x7E;
    public static final int RELAUNCH_GALLERY_CODE = 0x7F;

    public static final int INPUT_TEXT_CODE = 0x97;

    @Override
    public boolean launchInfoMessage(ChatAction infoMessage) {
        // An enabled message returns false at once, before the resumed check.
        if (infoMessage.isEnabled()) {
            return false;
        } else if (isActivityResumed() && !isFinishing()) {
            // A finishing screen launches nothing: the message's result would go to a screen that
            // is gone, so it waits for the screen that comes next. The background path is tried
            // first. The foreground perform runs only when performInBackground returns false.
            return infoMessage.performInBackground(this) ? true : infoMessage.perform(this);
        } else {
            return false;
        }
    }

    @Override
    public void onUnsolicitedCommand(String commandName, String[] args) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Adds the shared app menu to every screen; returning true makes the menu show.
        OptionsMenuHelper.createOptionsMenu(this, menu, false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The shared helper gets the first chance, so its items win over the home check and
        // subclass handling.
        if (OptionsMenuHelper.handleOptionsItemSelected(this, item)) {
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Reset before super.onDestroy so no command result reaches a destroyed screen through
        // this handler.
        this.requestHandler.reset();
        StateObserver waitForNotSignup = this.waitForNotSignup;
        if (waitForNotSignup != null) {
            waitForNotSignup.cancel();
        }

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Authentication, connection and fatal errors send the user back to the login screen
        if (resultCode == 99) {
            this.showLoginScreenAndFinish();
        } else if (resultCode == 100) {
            this.showLoginScreenAndFinish();
        } else if (resultCode == 98) {
            this.showLoginScreenAndFinish();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resolution is stored globally on each create, so it tracks rotation or resizing that
        // recreates the screen.
        int width = ViewUtils.getActivityScreenWidth(this);
        int height = ViewUtils.getActivityScreenHeight(this);
        ScreenResolutionStore.setResolution(new ScreenResolution(width, height));
        // Initialise ads once the main thread is idle
        Looper.myQueue().addIdleHandler(() -> {
            if (!isDestroyed())
                AdsInitializer.getInstance().initSdk(GoActivity.this, null);
            return false;
        });
        // Only builds the observer; the deep link is handled later, in onStateAchieved.
        this.checkForDynamicLink();
    }


    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Any touch turns auto-away back to online, and a connection attempt is started on every
        // interaction.
        if (GoApp.getPresence() == ContactItem.Presence.AUTO_AWAY) {
            GoApp.updateOwnPresence(ContactItem.Presence.ONLINE, null, false);
        }

        ConnectionManager.getInstance().startConnect();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.requestHandler.removeListener(this);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        ConnectionManager.getInstance().startConnect();
        // The web view and the terms dialog are exempt so the terms screen can show its own
        // content without relaunching itself.
        if (!(this instanceof WebViewActivity) && !(this instanceof TermsOfServiceDialogActivity)) {
            if (!AppPrefs.getBooleanPref("terms_policy_accepted", false)) {
                TermsOfServiceDialogActivity.Companion.startActivity(this);
                // Returning here skips setting the launch target and adding the command listener,
                // so a screen whose terms are not accepted gets neither queued messages nor
                // unsolicited commands.
                return;
            }
        }
        if (this.allowMessageDequeuing) {
            // The most recently resumed screen becomes the launch target, replacing any earlier
            // one.
            InfoMessageQueue.getInstance().setLaunchTarget(this);
        } else {
            InfoMessageQueue.getInstance().setLaunchTarget(null);
        }

        this.requestHandler.addListener(this);
    }


    public final void shortToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * The int overloads take a string resource id, not a number to show.
     */
    public final void shortToast(int res) {
        Toast.makeText(this, res, Toast.LENGTH_SHORT).show();
    }

    public final void shortToast(CharSequence text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public final void longToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    public final void longToast(int res) {
        Toast.makeText(this, res, Toast.LENGTH_LONG).show();
    }

    public final void longToast(CharSequence text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Each call replaces waitForNotSignup, so onDestroy cancels only the last observer built.
     */
    public void checkForDynamicLink() {

        // Fires for any state at or beyond auto-login, so deep links are not opened while the user
        // is still before that state.
        StateFilter filter = StateFilter.FACTORY.createAtLeast(ConnectionManager.LoginState.AUTO_LOGIN);

        this.waitForNotSignup = new StateObserver(filter) {
            @Override
            public void onStateAchieved(AccountState state) {
                Intent intent = GoActivity.this.getIntent();
                // The intent is read when the state is reached, not when the observer is built, so
                // it is the screen's intent at that moment.
                if (intent == null) {
                    return;
                }
                final var handler = DeepLinkHandler.INSTANCE;
                handler.handleIntent(intent, GoActivity.this, new DeepLinkCallback() {

                    @Override
                    public void onOpenRobotAction(OpenRobotAction action) {
                        handler.openRobotChat(action, GoActivity.this);
                    }

                    @Override
                    public void onOpenRoomAction(OpenRoomAction action) {
                        handler.openRoomChat(action, GoActivity.this);
                    }

                    @Override
                    public void onNothing() {
                    }

                });
            }
        };
    }


    public void showLoginScreenAndFinish() {
        Intent logoutIntent = new Intent(this, MainActivity.class);
        // With CLEAR_TOP, screens above an existing MainActivity in the task are cleared; the
        // logout extra tells MainActivity why it was opened.
        logoutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        logoutIntent.putExtra("logout", true);
        this.startActivity(logoutIntent);
        // Finishing here closes this screen even when it is not above MainActivity in the task.
        this.finish();
    }

    public static final int IN_APP_STORE_RATING_REQUEST_CODE = 0x94;

    public static final int REPORT_ROOM_INVITE_PROFILE = 0x79;
    public static final int REPORT_INVITE_PROFILE = 0x7B;

    public static final int SELECT_CITY_CODE = 0x7D;

    public static final int DOCUMENT_CAPTURE_CODE = 0x96;


    /**
     * findViewById runs on first access and the result, null included, is cached, so the first
     * read must come after the content view is set.
     */
    public <T extends View> Lazy lazyView(int id) {
        return LazyKt.lazy(() -> findViewById(id));
    }


    /**
     * Each argument helper reads the extra from getIntent on first access and caches it; a later
     * setIntent does not change a value already read.
     */
    public final Lazy lazyBooleanArgument(String key, boolean defaultValue) {
        return LazyKt.lazy(() -> {
            // A missing extra gives defaultValue, e.g. lazyBooleanArgument("x", true) yields true
            // when "x" is absent.
            return getIntent().getBooleanExtra(key, defaultValue);
        });
    }


    public final Lazy lazyIntArgument(String key, int defaultValue) {

        return LazyKt.lazy(() -> {
            return getIntent().getIntExtra(key, defaultValue);
        });
    }

    public final Lazy lazyStringArgument(String key) {
        return LazyKt.lazy(() -> {
            return getIntent().getStringExtra(key);
        });
    }

    /**
     * Like lazyStringArgument, but a missing or null extra throws IllegalArgumentException on
     * first access rather than yielding null.
     */
    public final Lazy lazyRequireStringArgument(String key) {

        return LazyKt.lazy(() -> {
            String value = getIntent().getStringExtra(key);
            if (value == null) {
                throw new IllegalArgumentException("Required value was null.");
            } else {
                return value;
            }
        });
    }

    public final <T extends Parcelable> Lazy lazyParcelableArgument(String key, Class<T> clazz) {

        return LazyKt.lazy(() -> CompatUtils.getParcelableExtraCompat(getIntent(), key, clazz));
    }

    /**
     * Throws IllegalArgumentException on first access when the extra is missing or null.
     */
    public final <T extends Parcelable> Lazy lazyRequireParcelableArgument(String key, Class<T> clazz) {
        return LazyKt.lazy(() -> {
            T value = CompatUtils.getParcelableExtraCompat(getIntent(), key, clazz);
            if (value == null) {
                throw new IllegalArgumentException("Required value was null.");
            } else {
                return value;
            }
        });
    }


    public static final int REPORT_ROOM_MESSAGES = 0x95;


    public static final int CAMERA_CAPTURE_CODE = 0x66;
    public static final int GALLERY_CAPTURE_CODE = 0x67;
    public static final int AUDIO_CAPTURE_CODE = 0x68;
    public static final int VIDEO_CAPTURE_CODE = 0x69;
    public static final int FILE_CAPTURE_CODE = 0x6A;
    public static final int RINGTONE_CODE = 0x6B;

    public static final int VIDEO_CAMERA_CAPTURE_CODE = 0x6C;

    public static final int IMAGE_CAPTURE_REQUEST_CODE = 0x65;
    public static final int PROFILE_ALBUM_IMAGE_CAPTURE_CODE = 0x80;
    public static final int PROFILE_IMAGE_CAPTURE_CODE = 0x81;

    public static final int READ_CONTACTS_PERMISSION_REQUEST_CODE = 0x83;
    /**
     * Private permission codes; code outside this class reads them through the Companion getters.
     */
    private static final int RECORD_VOICE_NOTES_PERMISSION_REQUEST_CODE = 0x84;
    private static final int SET_WALLPAPER_PERMISSION_REQUEST_CODE = 0x85;
    private static final int SHARE_FILE_PERMISSION_REQUEST_CODE = 0x86;
    private static final int AUTO_SHARE_DOWNLOAD_PERMISSION_REQUEST_CODE = 0x87;
    private static final int AUTO_VOICE_NOTE_PERMISSION_REQUEST_CODE = 0x88;



    private static final int VIEW_IMAGE_PERMISSION_REQUEST_CODE = 0x8A;
    private static final int DOWNLOAD_SHARE_PERMISSION_REQUEST_CODE = 0x8B;
    private static final int PLAY_VOICE_NOTE_PERMISSION_REQUEST_CODE = 0x8C;

    private static final int PASSWORD_RESET_PERMISSION_REQUEST_CODE = 0x8D;

    private static final int SAVE_IMAGE_TO_FILE_REQUEST_CODE = 0x91;

    private static final int LOCATION_PERMISSION_REQUEST_CODE = 0x92;
    private static final int PROFILE_IMAGE_PERMISSION_REQUEST_CODE = 0x93;


    /**
     * Getters that return the private permission codes, reached through the static Companion
     * field.
     */
    public static final class Companion {
        public final int getRECORD_VOICE_NOTES_PERMISSION_REQUEST_CODE() {
            return GoActivity.RECORD_VOICE_NOTES_PERMISSION_REQUEST_CODE;
        }

        public final int getSET_WALLPAPER_PERMISSION_REQUEST_CODE() {
            return GoActivity.SET_WALLPAPER_PERMISSION_REQUEST_CODE;
        }

        public final int getSHARE_FILE_PERMISSION_REQUEST_CODE() {
            return GoActivity.SHARE_FILE_PERMISSION_REQUEST_CODE;
        }

        public final int getAUTO_SHARE_DOWNLOAD_PERMISSION_REQUEST_CODE() {
            return GoActivity.AUTO_SHARE_DOWNLOAD_PERMISSION_REQUEST_CODE;
        }

        public final int getAUTO_VOICE_NOTE_PERMISSION_REQUEST_CODE() {
            return GoActivity.AUTO_VOICE_NOTE_PERMISSION_REQUEST_CODE;
        }


        public final int getVIEW_IMAGE_PERMISSION_REQUEST_CODE() {
            return GoActivity.VIEW_IMAGE_PERMISSION_REQUEST_CODE;
        }

        public final int getDOWNLOAD_SHARE_PERMISSION_REQUEST_CODE() {
            return GoActivity.DOWNLOAD_SHARE_PERMISSION_REQUEST_CODE;
        }

        public final int getPLAY_VOICE_NOTE_PERMISSION_REQUEST_CODE() {
            return GoActivity.PLAY_VOICE_NOTE_PERMISSION_REQUEST_CODE;
        }


        public final int getPASSWORD_RESET_PERMISSION_REQUEST_CODE() {
            return GoActivity.PASSWORD_RESET_PERMISSION_REQUEST_CODE;
        }

        public final int getSAVE_IMAGE_TO_FILE_REQUEST_CODE() {
            return GoActivity.SAVE_IMAGE_TO_FILE_REQUEST_CODE;
        }

        public final int getLOCATION_PERMISSION_REQUEST_CODE() {
            return GoActivity.LOCATION_PERMISSION_REQUEST_CODE;
        }

        public final int getPROFILE_IMAGE_PERMISSION_REQUEST_CODE() {
            return GoActivity.PROFILE_IMAGE_PERMISSION_REQUEST_CODE;
        }

        private Companion() {
        }

        public static void getRECORD_VOICE_NOTES_PERMISSION_REQUEST_CODE$annotations() {
        }

        public static void getSET_WALLPAPER_PERMISSION_REQUEST_CODE$annotations() {
        }

        public static void getSHARE_FILE_PERMISSION_REQUEST_CODE$annotations() {
        }

        public static void getAUTO_SHARE_DOWNLOAD_PERMISSION_REQUEST_CODE$annotations() {
        }

        public static void getAUTO_VOICE_NOTE_PERMISSION_REQUEST_CODE$annotations() {
        }


        public static void getROOM_INVITE_PROFILE_VIEWED_CODE$annotations() {
        }


        public static void getVIEW_IMAGE_PERMISSION_REQUEST_CODE$annotations() {
        }

        public static void getDOWNLOAD_SHARE_PERMISSION_REQUEST_CODE$annotations() {
        }

        public static void getPLAY_VOICE_NOTE_PERMISSION_REQUEST_CODE$annotations() {
        }

        public static void getPASSWORD_RESET_PERMISSION_REQUEST_CODE$annotations() {
        }

        public static void getSAVE_IMAGE_TO_FILE_REQUEST_CODE$annotations() {
        }

        public static void getLOCATION_PERMISSION_REQUEST_CODE$annotations() {
        }

        public static void getPROFILE_IMAGE_PERMISSION_REQUEST_CODE$annotations() {
        }
    }

}
