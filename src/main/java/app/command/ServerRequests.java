/*
 * Builds the client's outgoing server commands. Most static methods turn their arguments into a
 * short command name plus ordered string arguments and pass them to CommandDispatcher, together
 * with the LoginState the command is tagged with. Many also pass a PrioritizedTask priority and
 * optional success and failure Runnables. The build*Request methods send nothing: they assemble
 * device, session, app, tracker or delta payloads with CommandDispatcher.buildPayload and return
 * them as PRE_LOGIN, HIGH_PRIORITY tasks with null callbacks for the caller to queue. sendPinChat
 * builds its Request on CommandQueue itself so it can parse the reply. The nested enums supply the
 * numeric or text codes written into arguments, and the order of values in each call is the order
 * the server receives.
 */
package app.command;

import app.playservices.PlayServicesChecker;

import app.contacts.ContactItem;
import app.contacts.ContactManager;
import app.contacts.ImageRequestQueue;
import app.db.AppPrefs;
import app.db.Jid;
import app.db.ScreenResolutionStore;
import app.db.ScreenResolution;
import app.db.ThemeUtils;
import app.db.ThreadUtils;
import app.db.TriState;
import app.db.ViewUtils;
import app.chat.room.ControlNick;
import app.chat.room.DisplayNick;
import app.chat.room.VersionedRoomId;
import androidx.core.util.Pair;
import app.resources.StringResources;
import app.auth.ConnectionManager.LoginState;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import logging.ErrorLogger;

import app.location.LocationTracker;

import im.twogo.godroid.GoApp;
import im.twogo.godroid.activities.AddFriendActivity;
import im.twogo.godroid.activities.ReceivedRoomInviteReportUserActivity;
import im.twogo.godroid.activities.RenneFenReportUserActivity;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import account.AccountManager;

/**
 * Abstract and made only of static members and nested enums, so it works as a namespace of send
 * helpers rather than as an object to create.
 */
public abstract class ServerRequests {

    /**
     * Share mode whose integer code is written into the M2-family and MDR commands, usually as the
     * first argument; DEFAULT with code 0 is the only constant.
     */
    public enum ShareMode {
        DEFAULT(0);

        public final int code;

        ShareMode(int code) {
            this.code = code;
        }

        /**
         * Builds a new array on each call, so a caller that edits the returned array cannot affect
         * later calls or the enum itself.
         */
        public static ShareMode[] allValues() {
            return new ShareMode[]{
                    DEFAULT
            };
        }

        /**
         * Maps a wire code back to a constant by a linear scan of values(). A negative code fails
         * before the scan; a non-negative code with no match, for example 1, also throws
         * IllegalArgumentException, so callers parsing server input must expect that exception.
         */
        public static ShareMode fromCode(int code) {

            if (code < 0) {
                throw new IllegalArgumentException();
            }

            for (ShareMode share : ShareMode.values()) {
                if (code == share.getCode()) return share;
            }

            throw new IllegalArgumentException();
        }

        public int getCode() {
            return code;
        }

        @Override
        public String toString() {
            // Returns the code as decimal text, so string concatenation or String.valueOf on a
            // ShareMode yields "0" rather than the constant name.
            return String.valueOf(getCode());
        }
    }

    /**
     * Outcome code reported back to the server by sendMessageDeliveryResult, sendMessageReadResult
     * and sendMessageRequest, which write it through toString, so the server sees "0", "1" or "2".
     */
    public enum SaveResult {
        SUCCESS(0),
        SAVING_FAILED_RETRY(1),
        SAVING_FAILED_ABORT(2);

        public final int code;

        SaveResult(int code) {
            this.code = code;
        }

        /**
         * Lists the three constants in declaration order in a new array on each call.
         */
        public static SaveResult[] allValues() {
            return new SaveResult[]{
                    SUCCESS,
                    SAVING_FAILED_RETRY,
                    SAVING_FAILED_ABORT
            };
        }

        public int getCode() {
            return code;
        }

        @Override
        public String toString() {
            // Gives the numeric code as text; the M2DER, M2RER and M2R sends rely on this when
            // they call toString on a SaveResult.
            return String.valueOf(getCode());
        }
    }

    /**
     * Turns the image size into the one-letter type "T" for THUMBNAIL or "M" for MAXIMISED and
     * delegates to sendImageGet with the same id, op4 and callbacks. Any other ImageSize value
     * matches no case, so nothing is sent and neither callback runs.
     */
    public static void sendImageRequestByType(String id, ImageRequestQueue.ImageSize imageSize, int op4, Runnable success, Runnable failure) {
        switch (imageSize) {
            case THUMBNAIL: {
                sendImageGet(id, "T", op4, success, failure);
                return;
            }
            case MAXIMISED: {
                sendImageGet(id, "M", op4, success, failure);
                return;
            }
        }
    }

    /**
     * Sends CWO with the Jid in its toString form, tagged LOGGED_IN and with no callbacks or
     * explicit priority.
     */
    public static void sendCloseWindowOpen(Jid key) {
        CommandDispatcher.send(
                LoginState.LOGGED_IN,
                "CWO",
                key.toString()
        );
    }

    /**
     * Sends MTS with the Jid text as its only argument, tagged LOGGED_IN, fire-and-forget like
     * sendCloseWindowOpen.
     */
    public static void sendMarkTimeStamp(Jid key) {
        CommandDispatcher.send(
                LoginState.LOGGED_IN,
                "MTS",
                key.toString()
        );
    }

    /**
     * Passes the key and the three further strings to PINT unchanged and in parameter order, with
     * no callbacks.
     */
    public static void sendPinInteraction(String key, String op2, String op3, String op4) {
        CommandDispatcher.send(
                LoginState.LOGGED_IN,
                "PINT",
                key,
                op2,
                op3,
                op4
        );
    }

    /**
     * Sends STG with the key as its only argument. Unlike most calls here it is tagged only
     * PRE_LOGIN, at LOW_PRIORITY, and reports through the given success and failure Runnables.
     */
    public static void sendSetTagGroup(String key, final Runnable success, final Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.PRE_LOGIN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "STG",
                key
        );
    }

    /**
     * Builds the request directly on CommandQueue so it can attach its own response listener. The
     * command is PC, with the fixed first argument PCR, then the key and "1" to pin or "0" to
     * unpin, tagged LOGGED_IN.
     */
    public static void sendPinChat(String key, boolean pin, final Runnable success, final Runnable failure) {
        final Request request = CommandQueue.getInstance().createDefaultRequest().setCommandName("PC").addArg("PCR").setPrefixed(true)
                .setRequiredState(LoginState.LOGGED_IN);
        request.addStringArg(key).addStringArg(pin ? "1" : "0");

        // Allows 10000 ms, ten seconds, for the reply; the timeout is set before the listener is
        // attached and before send, so it applies to this request.
        request.setTimeoutMillis(10000);

        // listens for a response
        request.setListener(new Request.DefaultCallback() {
            @Override
            public void onRequestFailed(RequestException re) {
                // Runs the default failure handling first, then posts the failure Runnable to the
                // main thread when one was given; this path shows no toast.
                super.onRequestFailed(re);

                re.getMessage();

                if (null != failure) ThreadUtils.postToMain(failure);
            }

            @Override
            public boolean onResponse(String prefix, String[] parameters) {
                // Reads the first parameter as an integer status. 0 posts success; any other
                // number posts failure plus a toast, where 2 selects the unpin-a-chat-first text
                // and every other value the generic pin-failed text. For example, parameters {"2"}
                // give the failure callback and the unpin toast.
                try {
                    // A null or empty parameter array matches neither branch, so no callback or
                    // toast runs for such a reply.
                    if (null != parameters && parameters.length > 0) {
                        int op1 = Integer.parseInt(parameters[0]);

                        if (0 == op1) {
                            if (null != success) ThreadUtils.postToMain(success);
                        } else {
                            if (null != failure) ThreadUtils.postToMain(failure);

                            if (2 == op1) {
                                // Toasts are posted to the main thread, as Android requires for
                                // showing UI, and use the application instance as their context.
                                ThreadUtils.postToMain(() -> Toast.makeText(GoApp.getAppInstance(), StringResources.toast_unpin_a_chat_first, Toast.LENGTH_SHORT).show());
                            } else {
                                ThreadUtils.postToMain(() -> Toast.makeText(GoApp.getAppInstance(), StringResources.toast_pin_failed, Toast.LENGTH_SHORT).show());
                            }
                        }
                    }
                } catch (NumberFormatException exception) {
                    // A status that is not an integer, for example "ok", is treated as failure,
                    // but no toast is shown.
                    if (null != failure) ThreadUtils.postToMain(failure);
                }

                // Returns true on every path through this method, including after a parse failure
                // or an empty reply.
                return true;
            }
        });

        // send us off...
        request.send();
    }

    /**
     * Sends MTC with the Jid text, tagged LOGGED_IN, with no callbacks.
     */
    public static void sendMuteChange(Jid jid) {
        CommandDispatcher.send(
                LoginState.LOGGED_IN,
                "MTC",
                jid.toString()
        );
    }

    /**
     * Encodes the flag as "1" or "0" as the only PNS argument; both branches use the same command
     * and login state.
     */
    public static void sendPingStatus(boolean enable) {
        if (enable) {
            CommandDispatcher.send(
                    LoginState.LOGGED_IN,
                    "PNS",
                    "1"
            );
        } else {
            CommandDispatcher.send(
                    LoginState.LOGGED_IN,
                    "PNS",
                    "0"
            );
        }
    }

    /**
     * The first PNDR argument depends on Play Services availability at call time: "5" when
     * available, "1" otherwise. The push token follows unchanged as the second argument.
     */
    public static void sendPushRegistration(String token) {
        if (PlayServicesChecker.instance.isAvailable()) {
            CommandDispatcher.send(
                    LoginState.LOGGED_IN,
                    "PNDR",
                    "5",
                    token
            );
        } else {
            CommandDispatcher.send(
                    LoginState.LOGGED_IN,
                    "PNDR",
                    "1",
                    token
            );
        }
    }

    /**
     * A null status is sent as an empty string, so STU always carries exactly one argument.
     */
    public static void sendStatusUpdate(String status) {
        if (status == null) {
            CommandDispatcher.send(
                    LoginState.LOGGED_IN,
                    "STU",
                    ""
            );
        } else {
            CommandDispatcher.send(
                    LoginState.LOGGED_IN,
                    "STU",
                    status
            );
        }
    }

    //region Other Sends
    public static String joinListWithSeparator(final List<String> elements) {
        // Joins the elements with character code 2 between them and nothing at either end. For
        // example, ["a","b","c"] becomes a, char 2, b, char 2, c. An empty list yields "", a
        // single element is returned as is, and a null element is appended as the text "null".
        final StringBuilder builder = new StringBuilder();

        for (int i = 0; i < elements.size(); i++) {
            // The separator goes before each element after the first, which avoids a leading or
            // trailing separator.
            if (i > 0)
                builder.append((char) 2);

            builder.append(elements.get(i));
        }

        return builder.toString();
    }

    /**
     * Sends CRAAIR with an empty first argument, then room, peer, op3, op4 and the reason's
     * numeric value last. The room is sent before the peer even though the peer is the first
     * parameter.
     */
    public static void sendCreateAlbumImageReport(final ControlNick peer, VersionedRoomId room, ReceivedRoomInviteReportUserActivity.RoomInviteProfileAlbumImageReportingReasons reason, String op3, String op4, Runnable success, Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "CRAAIR",
                "",
                room.toString(),
                peer.toString(),
                op3,
                op4,
                String.valueOf(reason.getValue())
        );
    }

    /**
     * Inserts the key at index 0 of the caller's own list, so the list is changed in place and
     * must be mutable. A fixed-size list from Arrays.asList or List.of throws
     * UnsupportedOperationException, and reusing the same list adds the key again.
     */
    public static void sendProfileFieldExtra(Runnable success, Runnable failure, String key, List<String> values) {
        values.add(0, key);

        CommandDispatcher.sendListWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "PFE",
                values
        );
    }

    /**
     * Sends PFW with key and value, tagged LOGGED_IN, with no callbacks.
     */
    public static void sendProfileFieldWrite(String key, String value) {
        CommandDispatcher.send(
                LoginState.LOGGED_IN,
                "PFW",
                key,
                value
        );
    }

    /**
     * Like sendProfileFieldExtra, this prepends the field number as decimal text to the caller's
     * list in place, for example field 4 with ["a"] sends ["4","a"], then sends it as PFVG.
     */
    public static void sendProfileFieldList(Runnable success, Runnable failure, int field, List<String> values) {
        values.add(0, String.valueOf(field));

        CommandDispatcher.sendListWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "PFVG",
                values
        );
    }

    /**
     * Sends op1 and then the Rect edges in the order left, top, right, bottom. A null Rect throws
     * NullPointerException before anything is handed to the dispatcher.
     */
    public static void sendProfileImageUpdate(String op1, Rect op2, Runnable success, Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "PIU",
                op1,
                String.valueOf(op2.left),
                String.valueOf(op2.top),
                String.valueOf(op2.right),
                String.valueOf(op2.bottom)
        );
    }

    /**
     * Sends CLG with no arguments, tagged PRE_LOGIN at HIGH_PRIORITY, with the given callbacks.
     */
    public static void sendCloseLogin(final Runnable success, final Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.PRE_LOGIN,
                PrioritizedTask.Priority.HIGH_PRIORITY,
                "CLG"
        );
    }

    /**
     * Sends 0L with no arguments, the same shape as sendCloseLogin: PRE_LOGIN, HIGH_PRIORITY, with
     * callbacks.
     */
    public static void sendZeroLogin(final Runnable success, final Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.PRE_LOGIN,
                PrioritizedTask.Priority.HIGH_PRIORITY,
                "0L"
        );
    }

    /**
     * Collects device details into a payload whose first field is "DH" when Play Services is
     * available and "DA" otherwise. It returns the payload as an unsent task for the caller to
     * queue.
     */
    public static PrioritizedTask buildDeviceInfoRequest() {
        String prefix;

        if (PlayServicesChecker.instance.isAvailable()) {
            prefix = "DH";
        } else {
            prefix = "DA";
        }

        String deviceMake = Build.MANUFACTURER;
        // Combines model and product, so a MODEL of "X1" with a PRODUCT of "x1eea" becomes
        // "X1(x1eea)".
        String deviceModel = Build.MODEL + "(" + Build.PRODUCT + ")";
        // Read from the JVM system properties; System.getProperty returns null if the property is
        // not set.
        String osVersion = System.getProperty("os.version");
        int sdkInt = Build.VERSION.SDK_INT;
        // Configuration.keyboard is one of Android's KEYBOARD_* integer constants, sent as its
        // number.
        int keyboard = GoApp.getInstance().getResources().getConfiguration().keyboard;

        String deviceResolution;

        // Blocks the calling thread for up to one second waiting for a resolution from the store.
        // A timeout or any other RuntimeException is logged and replaced by "0x0"; otherwise, for
        // example, width 1080 and height 2400 give "1080x2400".
        try {
            ScreenResolution screenSize = ScreenResolutionStore.observeResolution()
                    .timeout(1L, TimeUnit.SECONDS)
                    .blockingGet();

            deviceResolution = screenSize.width() + "x" + screenSize.height();
        } catch (RuntimeException e) {
            ErrorLogger.logWarning("WARNING! Reported screen resolution is 0x0. This is not allowable! Profile pictures will fail to load!");
            ErrorLogger.logException(e);
            deviceResolution = "0x0";
        }

        // Screen density in dots per inch from the current display metrics, sent as a decimal
        // string.
        int pixelsPerInch = GoApp.getInstance().getResources().getDisplayMetrics().densityDpi;

        // Six capability flags: the landscape-only flag starts at "0" and the other five start at
        // "1"; each is then flipped when the feature check disagrees.
        String template_a = "0";
        String template_b = "1";
        String template_c = "1";
        String template_d = "1";
        String template_e = "1";
        String template_f = "1";

        // template_a becomes "1" only when the device declares landscape but not portrait; a
        // device declaring both, or neither, keeps "0".
        if (ViewUtils.hasSystemFeature2(PackageManager.FEATURE_SCREEN_LANDSCAPE) && !ViewUtils.hasSystemFeature2(PackageManager.FEATURE_SCREEN_PORTRAIT))
            template_a = "1";

        // The remaining flags drop to "0" when the device does not report the feature: Wi-Fi,
        // telephony, GPS, camera and front camera, in that order.
        if (!ViewUtils.hasSystemFeature2(PackageManager.FEATURE_WIFI)) template_b = "0";
        if (!ViewUtils.hasSystemFeature2(PackageManager.FEATURE_TELEPHONY)) template_c = "0";
        if (!ViewUtils.hasSystemFeature2(PackageManager.FEATURE_LOCATION_GPS)) template_d = "0";
        if (!ViewUtils.hasSystemFeature2(PackageManager.FEATURE_CAMERA)) template_e = "0";
        if (!ViewUtils.hasSystemFeature2(PackageManager.FEATURE_CAMERA_FRONT)) template_f = "0";

        // Field order here is the order the server receives: prefix, make, model, OS version, SDK
        // level, keyboard, resolution, dpi, then the six flags, 14 fields in all.
        String info = CommandDispatcher.buildPayload(
                prefix,
                deviceMake,
                deviceModel,
                osVersion,
                String.valueOf(sdkInt),
                String.valueOf(keyboard),
                deviceResolution,
                String.valueOf(pixelsPerInch),
                template_a,
                template_b,
                template_c,
                template_d,
                template_e,
                template_f
        );

        info.replaceAll(String.valueOf((char) 0x01), " | ");
        info.replaceAll(String.valueOf((char) 0x02), ",");
        info.replaceAll(String.valueOf((char) 0x1F), "(037)");
        info.replaceAll(String.valueOf(AddFriendActivity.CONTACT_DELIMITER), "(003)");

        // Both callbacks are null, so the returned task has no success or failure handling of its
        // own.
        return new PrioritizedTask(
                info,
                LoginState.PRE_LOGIN,
                PrioritizedTask.Priority.HIGH_PRIORITY,
                null,
                null
        );
    }

    /**
     * Assembles session details under the prefix "SH" when Play Services is available and "SA"
     * otherwise. It returns an unsent PRE_LOGIN, HIGH_PRIORITY task.
     */
    public static PrioritizedTask buildSessionInfoRequest() {
        String prefix;

        if (PlayServicesChecker.instance.isAvailable()) {
            prefix = "SH";
        } else {
            prefix = "SA";
        }

        // Language of the default Locale, for example "en", not the full locale tag.
        String systemLanguage = Locale.getDefault().getLanguage();
        // Stored country code, or the literal text "null" when none is stored. placeholderPrefix
        // and placeholderPrefix2 are fixed "null" fields.
        String countryCode = AppPrefs.getStringPref("country_code", "null");
        String placeholderPrefix = "null";

        // Free external storage in MB is read only when SDK_INT is at most Q (API 29). Later
        // versions, and any exception thrown while reading, leave it at "0".
        String systemStorage = "0";

        try {
            systemStorage = (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) ? String.valueOf(ViewUtils.getExternalAvailableMb()) : "0";
        } catch (Exception ignored) { }

        // Total memory in MB from ViewUtils, sent as decimal text; it comes before storage in the
        // payload even though it is read after.
        String systemRam = String.valueOf(ViewUtils.getTotalMemoryMb());

        // Defaults to "1" when the preference is unset. buildTrackerRequest writes this
        // preference, so building the tracker request first changes what is reported here.
        String newInstall = AppPrefs.getBooleanPref("is_new_install", true) ? "1" : "0";
        String placeholderPrefix2 = "null";
        // "1" for a light theme, "0" otherwise, read at build time.
        String isLightTheme = ThemeUtils.isLightTheme() ? "1" : "0";
        String googleAccountStatus = "";

        // Maps the three-state account status to text: TRUE gives "1", FALSE gives "0", and any
        // other value gives "2". The result is only placed in the payload on the path where Play
        // Services is unavailable.
        TriState status = ViewUtils.getGoogleAccountStatus();

        switch (status) {
            case TRUE:
                googleAccountStatus = "1";
                break;
            case FALSE:
                googleAccountStatus = "0";
                break;
            default:
                googleAccountStatus = "2";
        }

        PlayServicesChecker checker = PlayServicesChecker.instance;

        // template_a reports whether Play Services is supported and template_b whether it needs an
        // update, both as "1" or "0".
        String template_a = checker.isSupported(GoApp.getAppInstance()) ? "1" : "0";
        String template_b = checker.isUpdateNeeded(GoApp.getAppInstance()) ? "1" : "0";

        String info;

        // With Play Services available, the payload has 11 fields ending with update-needed and
        // then supported. Otherwise it has 13 fields: the account status, screen width and height,
        // and only the supported flag. Both variants share the first nine fields.
        if (checker.isAvailable()) {
            info = CommandDispatcher.buildPayload(
                    prefix,
                    systemLanguage,
                    countryCode,
                    placeholderPrefix,
                    systemRam,
                    systemStorage,
                    newInstall,
                    placeholderPrefix2,
                    isLightTheme,
                    template_b,
                    template_a
            );
        } else {
            // The pair's first value is used as the width and its second as the height.
            Pair<Integer, Integer> displaySize = ViewUtils.getDisplaySize(GoApp.getAppInstance());

            int screenWidth = displaySize.first;
            int screenHeight = displaySize.second;

            info = CommandDispatcher.buildPayload(
                    prefix,
                    systemLanguage,
                    countryCode,
                    placeholderPrefix,
                    systemRam,
                    systemStorage,
                    newInstall,
                    placeholderPrefix2,
                    isLightTheme,
                    googleAccountStatus,
                    String.valueOf(screenWidth),
                    String.valueOf(screenHeight),
                    template_a
            );
        }

        info.replaceAll(String.valueOf((char) 0x01), " | ");
        info.replaceAll(String.valueOf((char) 0x02), ",");
        info.replaceAll(String.valueOf((char) 0x1F), "(037)");
        info.replaceAll(String.valueOf(AddFriendActivity.CONTACT_DELIMITER), "(003)");

        return new PrioritizedTask(
                info,
                LoginState.PRE_LOGIN,
                PrioritizedTask.Priority.HIGH_PRIORITY,
                null,
                null
        );
    }

    /**
     * Reports the installed app version under the prefix "BH" when Play Services is available and
     * "BA" otherwise, as an unsent PRE_LOGIN, HIGH_PRIORITY task.
     */
    public static PrioritizedTask buildAppInfoRequest() {
        String prefix;

        if (PlayServicesChecker.instance.isAvailable()) {
            prefix = "BH";
        } else {
            prefix = "BA";
        }

        String versionName;
        int versionCode = 0;

        // Queries the package manager for this app's own package twice, once for the name and once
        // for the code. If the lookup throws NameNotFoundException, it is logged, the name becomes
        // "unknown" and the code stays 0.
        try {
            Context context = GoApp.getInstance();

            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            ErrorLogger.logException(e);
            versionName = "unknown";
        }

        // The payload has three fields: prefix, version name and version code as decimal text.
        String info = CommandDispatcher.buildPayload(
                prefix,
                versionName,
                String.valueOf(versionCode)
        );

        info.replaceAll(String.valueOf((char) 0x01), " | ");
        info.replaceAll(String.valueOf((char) 0x02), ",");
        info.replaceAll(String.valueOf((char) 0x1F), "(037)");
        info.replaceAll(String.valueOf(AddFriendActivity.CONTACT_DELIMITER), "(003)");

        return new PrioritizedTask(
                info,
                LoginState.PRE_LOGIN,
                PrioritizedTask.Priority.HIGH_PRIORITY,
                null,
                null
        );
    }

    /**
     * Reads the stored tracker id, defaulting to the literal "null". As a side effect it sets
     * is_new_install to true exactly when that id is absent or stored as "null", and
     * buildSessionInfoRequest later reads that flag.
     */
    public static PrioritizedTask buildTrackerRequest() {
        String op1 = AppPrefs.getStringPref("tracker_id", "null");
        String placeholderPrefix = "CTID";

        AppPrefs.setBooleanPref("is_new_install", op1.equals("null"));

        // The payload is the fixed field "CTID" followed by the tracker id text.
        String info = CommandDispatcher.buildPayload(
                placeholderPrefix,
                op1
        );

        return new PrioritizedTask(
                info,
                LoginState.PRE_LOGIN,
                PrioritizedTask.Priority.HIGH_PRIORITY,
                null,
                null
        );
    }

    /**
     * Single-field payload holding the text "delta", wrapped like the other builders in a
     * PRE_LOGIN, HIGH_PRIORITY task with no callbacks.
     */
    public static PrioritizedTask buildDeltaRequest() {
        String info = CommandDispatcher.buildPayload("delta");

        return new PrioritizedTask(
                info,
                LoginState.PRE_LOGIN,
                PrioritizedTask.Priority.HIGH_PRIORITY,
                null,
                null
        );
    }

    /**
     * Sends NIU with no arguments, tagged LOGGED_IN at LOW_PRIORITY, with the given callbacks.
     */
    public static void sendNewInfoUpdate(final Runnable success, final Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "NIU"
        );
    }

    /**
     * The flag is inverted on the wire: lockOpen true sends "0" and false sends "1", after the
     * key.
     */
    public static void sendLockOpenPreference(String key, boolean lockOpen, Runnable success, Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "LOP",
                key,
                lockOpen ? "0" : "1"
        );
    }

    /**
     * ContactManager.defaultGroupName is always sent as the second argument.
     */
    public static void sendRenameDefault(String name) {
        CommandDispatcher.send(
                LoginState.LOGGED_IN,
                "RN",
                name,
                ContactManager.defaultGroupName
        );
    }

    /**
     * Uses the same RN command as sendRenameDefault, but with caller-supplied arguments,
     * HIGH_PRIORITY and callbacks.
     */
    public static void sendRename(String op1, String op2, final Runnable success, final Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.HIGH_PRIORITY,
                "RN",
                op1,
                op2
        );
    }

    /**
     * Trims a name that ViewUtils.hasText accepts; any name it rejects is sent as an empty string,
     * so GCR always carries one argument.
     */
    public static void sendGetChatRoom(String roomName) {
        String op1;

        if (ViewUtils.hasText(roomName)) {
            op1 = roomName.trim();
        } else {
            op1 = "";
        }

        CommandDispatcher.send(
                LoginState.LOGGED_IN,
                "GCR",
                op1
        );
    }

    /**
     * Sends CRA with op1 as its only argument, LOW_PRIORITY, with callbacks; note that the
     * callbacks come before op1 in this signature.
     */
    public static void sendChatRoomAction(final Runnable success, final Runnable failure, String op1) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "CRA",
                op1
        );
    }

    /**
     * Builds a fresh list, so the caller's array is not changed. The group ids are added as
     * decimal text and data is then inserted at the front; for example, data "x" with groups {3,
     * 7} sends ["x","3","7"].
     */
    public static void sendAssignGroups(Runnable success, Runnable failure, String data, int[] groups) {
        final List<String> chatGroups = new LinkedList<>();

        for (int i = 0; i < groups.length; i++)
            chatGroups.add(String.valueOf(groups[i]));

        chatGroups.add(0, data);

        CommandDispatcher.sendListWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "ASSG",
                chatGroups
        );
    }

    /**
     * With a null or empty pair list, AUCG carries only data and op2. Otherwise a third argument
     * flattens the pairs as first, char 2, second, with char 2 also between pairs, so
     * [("a","b"),("c","d")] becomes a,b,c,d joined by char 2 and the receiver must split it in
     * pairs.
     */
    public static void sendAddUserChatGroups(Runnable success, Runnable failure, String data, int op2, List<Pair<String, String>> ops) {
        if (null == ops || ops.size() == 0) {
            CommandDispatcher.sendWithCallbacks(
                    success,
                    failure,
                    LoginState.LOGGED_IN,
                    PrioritizedTask.Priority.LOW_PRIORITY,
                    "AUCG",
                    data,
                    String.valueOf(op2)
            );
        } else {
            StringBuilder op3 = new StringBuilder();
            // Set after the first pair, so the separator between pairs is written only before the
            // second and later pairs.
            boolean more = false;

            for (Pair<String, String> op : ops) {
                if (more) op3.append((char) 0x02);

                op3.append(op.first);
                op3.append((char) 0x02);
                op3.append(op.second);

                more = true;
            }

            CommandDispatcher.sendWithCallbacks(
                    success,
                    failure,
                    LoginState.LOGGED_IN,
                    PrioritizedTask.Priority.LOW_PRIORITY,
                    "AUCG",
                    data,
                    String.valueOf(op2),
                    op3.toString()
            );
        }
    }

    /**
     * Sends CRRG with no arguments and no callbacks, tagged LOGGED_IN.
     */
    public static void sendCreateRoomGroup() {
        CommandDispatcher.send(
                LoginState.LOGGED_IN,
                "CRRG"
        );
    }

    /**
     * Sends RRG with no arguments and no callbacks, tagged LOGGED_IN.
     */
    public static void sendReadRoomGroup() {
        CommandDispatcher.send(
                LoginState.LOGGED_IN,
                "RRG"
        );
    }

    /**
     * op2 is appended only when ViewUtils.hasText accepts it; otherwise CRL2 carries just the
     * number.
     */
    public static void sendCreateRoomLevel2(int op1, String op2, Runnable success, Runnable failure) {
        if (ViewUtils.hasText(op2)) {
            CommandDispatcher.sendWithCallbacks(
                    success,
                    failure,
                    LoginState.LOGGED_IN,
                    PrioritizedTask.Priority.LOW_PRIORITY,
                    "CRL2",
                    String.valueOf(op1),
                    op2
            );
        } else {
            CommandDispatcher.sendWithCallbacks(
                    success,
                    failure,
                    LoginState.LOGGED_IN,
                    PrioritizedTask.Priority.LOW_PRIORITY,
                    "CRL2",
                    String.valueOf(op1)
            );
        }
    }

    /**
     * Sends 11 arguments: op1, op2, the nick text, ops4 as a flag, five fixed "1" values, then
     * ops5 and ops6 as flags. For example, ops4 true, ops5 false and ops6 true end with
     * "1","1","1","1","1","1","0","1".
     */
    public static void sendSearchSettings(int op1, int op2, DisplayNick op3, boolean ops4, boolean ops5, boolean ops6, Runnable success, Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "SS",
                String.valueOf(op1),
                String.valueOf(op2),
                op3.toString(),
                ops4 ? "1" : "0",
                "1",
                "1",
                "1",
                "1",
                "1",
                ops5 ? "1" : "0",
                ops6 ? "1" : "0"
        );
    }

    /**
     * Sends SEG with no arguments, tagged LOGGED_IN at LOW_PRIORITY, with callbacks.
     */
    public static void sendSearchEnableGroup(Runnable success, Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "SEG"
        );
    }

    /**
     * Sends RA with the full Jid text, then its local part, then op2.
     */
    public static void sendRoomAdd(Jid op1, String op2, Runnable success, Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "RA",
                op1.toString(),
                op1.getLocalPart(),
                op2
        );
    }

    /**
     * Same RA command as the overload above, but the Jid is followed by three caller strings
     * instead of its local part and one string.
     */
    public static void sendRoomAdd(Jid op1, final String op2, final String op3, final String op4, final Runnable success, final Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "RA",
                op1.toString(),
                op2,
                op3,
                op4
        );
    }

    /**
     * Maps the location's provider name to a LocationProvider code. It then sends time
     * (milliseconds since the epoch, per Location.getTime), latitude, longitude, altitude,
     * accuracy, an empty slot, the cached flag and the provider code, at HIGH_PRIORITY.
     */
    public static void sendDeviceLocation(Location location, boolean cached, final Runnable success, final Runnable failure) {
        LocationTracker.LocationProvider provider = LocationTracker.LocationProvider.fromName(location.getProvider());

        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.HIGH_PRIORITY,
                "DL",
                String.valueOf(location.getTime()),
                String.valueOf(location.getLatitude()),
                String.valueOf(location.getLongitude()),
                String.valueOf(location.getAltitude()),
                String.valueOf(location.getAccuracy()),
                "",
                cached ? "1" : "0",
                String.valueOf(provider.getCode())
        );
    }

    /**
     * Sends SMSPOC with two numbers as decimal text and the string op3, with no callbacks.
     */
    public static void sendSmsPhoneOtpCode(int op1, int op2, String op3) {
        CommandDispatcher.send(
                LoginState.LOGGED_IN,
                "SMSPOC",
                String.valueOf(op1),
                String.valueOf(op2),
                op3
        );
    }

    /**
     * Sends PNR with no arguments and no callbacks.
     */
    public static void sendPendingRequest() {
        CommandDispatcher.send(
                LoginState.LOGGED_IN,
                "PNR"
        );
    }

    /**
     * Sends RAN with op1 as its only argument, LOW_PRIORITY, with callbacks.
     */
    public static void sendRandomChat(String op1, Runnable success, Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "RAN",
                op1
        );
    }

    /**
     * Sends PND with no arguments and no callbacks, tagged LOGGED_IN.
     */
    public static void sendPendingCount() {
        CommandDispatcher.send(
                LoginState.LOGGED_IN,
                "PND"
        );
    }

    /**
     * Sends RFRRP with only the Jid's local part and the numeric op2, two arguments in all.
     */
    public static void sendFriendRequestReportNoText(Jid op1, int op2, Runnable success, Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "RFRRP",
                op1.getLocalPart(),
                String.valueOf(op2)
        );
    }

    /**
     * Same RFRRP command but with a third argument; an op3 that ViewUtils.hasLength rejects is
     * sent as "" so the count stays at three.
     */
    public static void sendFriendRequestReport(Jid op1, int op2, String op3, Runnable success, Runnable failure) {
        if (!ViewUtils.hasLength(op3)) op3 = "";

        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "RFRRP",
                op1.getLocalPart(),
                String.valueOf(op2),
                op3
        );
    }

    /**
     * Goes through sendWithCallbacks with both callbacks null, so it carries LOW_PRIORITY, which
     * the plain send calls here do not pass.
     */
    public static void sendGiftPending() {
        CommandDispatcher.sendWithCallbacks(
                null,
                null,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "GIFP"
        );
    }

    /**
     * Sends ACS with no arguments, tagged LOGGED_IN.
     */
    public static void sendAcceptChatSession() {
        CommandDispatcher.send(LoginState.LOGGED_IN, "ACS");
    }

    /**
     * The JSON text is passed through unchanged as the only LLG argument.
     */
    public static void sendLoginLog(final Runnable success, final Runnable failure, String json) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "LLG",
                json
        );
    }

    /**
     * Sends PFNEE with type and value, tagged LOGGED_IN, with no callbacks.
     */
    public static void sendProfileFieldNotEmpty(String type, String value) {
        CommandDispatcher.send(
                LoginState.LOGGED_IN,
                "PFNEE",
                type,
                value
        );
    }

    /**
     * Arguments in order: share code, chat local part, id, audio, audioKey, duration, file size,
     * plus a trailing "1" only when transcript is set, so the list has seven or eight entries.
     */
    public static void sendMessageWithMetadata(ShareMode share, Jid chat, long id, String audio, String audioKey, long duration, long fileSize, boolean transcript, final Runnable success, final Runnable failure) {
        List<String> ops = new ArrayList<>();
        ops.add(String.valueOf(share.getCode()));
        ops.add(chat.getLocalPart());
        ops.add(String.valueOf(id));
        ops.add(audio);
        ops.add(audioKey);
        ops.add(String.valueOf(duration));
        ops.add(String.valueOf(fileSize));
        if (transcript) ops.add("1");

        CommandDispatcher.sendListWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "M2V",
                ops
        );
    }

    /**
     * A positive duration is sent as the fifth argument. Otherwise a "0" placeholder is added only
     * when transcript is set, so the transcript "1" lands in the sixth slot either way. For
     * example, duration 0 with transcript sends [...,audio,"0","1"], and duration 0 without
     * transcript sends four entries.
     */
    public static void sendMessageWithFlag(ShareMode share, Jid chat, long id, String audio, long durationMs, boolean transcript, final Runnable success, final Runnable failure) {
        List<String> ops = new ArrayList<>();
        ops.add(String.valueOf(share.getCode()));
        ops.add(chat.getLocalPart());
        ops.add(String.valueOf(id));
        ops.add(audio);
        if (durationMs > 0) ops.add(String.valueOf(durationMs));
        else if (transcript) ops.add("0");
        if (transcript) ops.add("1");

        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "M2",
                ops.toArray(new String[0])
        );
    }

    /**
     * Delegates to sendMessageWithMetadata with transcript false, so M2V goes out with exactly
     * seven arguments.
     */
    public static void sendMessageWithoutFlag(ShareMode op1, Jid op2, long op3, String op4, String op5, long op6, long op7, final Runnable success, final Runnable failure) {
        sendMessageWithMetadata(op1, op2, op3, op4, op5, op6, op7, false, success, failure);
    }
    //endregion

    //region Profile request sends

    public static void sendNewImageRequest() {
        // Sends NIR with no arguments and no callbacks.
        CommandDispatcher.send(
                LoginState.LOGGED_IN,
                "NIR"
        );
    }

    /**
     * Sends NIG with op1 as decimal text.
     */
    public static void sendNewImageGroup(int op1) {
        CommandDispatcher.send(
                LoginState.LOGGED_IN,
                "NIG",
                String.valueOf(op1)
        );
    }

    /**
     * Sends three strings, the number op4, then the Rect as left, top, right, bottom; a null Rect
     * throws before sending.
     */
    public static void sendProfileAlbumImageUpdate(String op1, String op2, String op3, int op4, Rect op5, Runnable success, Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "PAIU",
                op1,
                op2,
                op3,
                String.valueOf(op4),
                String.valueOf(op5.left),
                String.valueOf(op5.top),
                String.valueOf(op5.right),
                String.valueOf(op5.bottom)
        );

    }

    /**
     * Sends PFR with key and value, tagged PRE_LOGIN at HIGH_PRIORITY, unlike the LOGGED_IN
     * profile-field sends.
     */
    public static void sendProfileFieldRequest(String key, String value, final Runnable success, final Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.PRE_LOGIN,
                PrioritizedTask.Priority.HIGH_PRIORITY,
                "PFR",
                key,
                value
        );
    }

    /**
     * Sends PFU with op1, op2 and op3 in parameter order, LOW_PRIORITY, with callbacks.
     */
    public static void sendProfileFieldUpdate(String op1, String op2, String op3, Runnable success, Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "PFU",
                op1,
                op2,
                op3
        );
    }

    /**
     * Sends UAPC with no arguments and no callbacks.
     */
    public static void sendUserAlbumPhotoCount() {
        CommandDispatcher.send(
                LoginState.LOGGED_IN,
                "UAPC"
        );
    }

    /**
     * Mirrors sendCreateAlbumImageReport: an empty first argument, then the room (op2) before the
     * nick (op1), then op4, op5 and the reason's numeric value.
     */
    public static void sendCreateProfileAlbumImageReport(ControlNick op1, VersionedRoomId op2, RenneFenReportUserActivity.RenneFenAlbumImageReportingReasons op3, String op4, String op5, Runnable success, Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "CRPAIR",
                "",
                op2.toString(),
                op1.toString(),
                op4,
                op5,
                String.valueOf(op3.getValue())
        );
    }

    /**
     * An op4 without length is replaced by the literal "file", and the Jid contributes only its
     * local part, as the third argument.
     */
    public static void sendSuspendFile(final String op1, final String op2, Jid op3, final String op4, final Runnable success, final Runnable failure) {
        String op5 = op4;
        if (!ViewUtils.hasLength(op4)) op5 = "file";

        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "SUSF",
                op1,
                op2,
                op3.getLocalPart(),
                op5
        );
    }

    /**
     * The wire order swaps the parameters: op2 is sent before op1.
     */
    public static void sendSuspendRoom(final String op1, final String op2, final Runnable success, final Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "SUSR",
                op2,
                op1
        );
    }

    /**
     * Sends UAPD with no arguments and no callbacks.
     */
    public static void sendUserAlbumPhotoDelete() {
        CommandDispatcher.send(
                LoginState.LOGGED_IN,
                "UAPD"
        );
    }

    /**
     * Sends the Uri in its toString form through sendWithCallbacks with null callbacks, so it is
     * tagged LOW_PRIORITY.
     */
    public static void sendCreateAttachmentRequest(Uri op1) {
        CommandDispatcher.sendWithCallbacks(
                null,
                null,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "CAR",
                op1.toString()
        );
    }

    /**
     * The Jid text (op2) is sent before op1, the reverse of the parameter order.
     */
    public static void sendSuspendChat(String op1, Jid op2, Runnable success, Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "SUSC",
                op2.toString(),
                op1
        );
    }

    /**
     * Sends SUA with op1 at HIGH_PRIORITY, with callbacks.
     */
    public static void sendSuspendAccount(String op1, Runnable success, Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.HIGH_PRIORITY,
                "SUA",
                op1
        );
    }

    /**
     * Sends SUR with op1 at HIGH_PRIORITY, the same shape as sendSuspendAccount.
     */
    public static void sendSuspendUserRequest(String op1, Runnable success, Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.HIGH_PRIORITY,
                "SUR",
                op1
        );
    }

    /**
     * A null or empty feedback omits the third argument entirely rather than sending "".
     */
    public static void sendUserProfileRequest(String jidString, int rating, String feedback, final Runnable success, final Runnable failure) {
        if (TextUtils.isEmpty(feedback)) {
            CommandDispatcher.sendWithCallbacks(
                    success,
                    failure,
                    LoginState.LOGGED_IN,
                    PrioritizedTask.Priority.LOW_PRIORITY,
                    "USRP",
                    jidString,
                    String.valueOf(rating)
            );
        } else {
            CommandDispatcher.sendWithCallbacks(
                    success,
                    failure,
                    LoginState.LOGGED_IN,
                    PrioritizedTask.Priority.LOW_PRIORITY,
                    "USRP",
                    jidString,
                    String.valueOf(rating),
                    feedback
            );

        }

    }

    /**
     * The text op2 goes before the number op1 on the wire.
     */
    public static void sendSetOnlineInfo(int op1, String op2, Runnable success, Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "SOI",
                op2,
                String.valueOf(op1)
        );
    }

    /**
     * Tagged SIGNUP rather than PRE_LOGIN or LOGGED_IN; sends key and value with no callbacks.
     */
    public static void sendRegisterRecovery(String key, String value) {
        CommandDispatcher.send(
                LoginState.SIGNUP,
                "REGRC",
                key,
                value
        );
    }

    /**
     * Encodes the flag as "1" or "0" as the only REWER argument.
     */
    public static void sendRewardFlag(boolean op1, Runnable success, Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "REWER",
                op1 ? "1" : "0"
        );
    }
    //endregion

    //region Profile value sends

    public static void sendPing(Jid world, Runnable success, Runnable failure) {
        // Sends P with a literal "W" before the world Jid text; sendPresenceFor reuses the command
        // name P with a presence code instead.
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "P",
                "W",
                world.toString()
        );
    }

    /**
     * The presence's code is passed straight through as the only argument after P.
     */
    public static void sendPresenceFor(ContactItem.Presence presence, Runnable success, Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "P",
                presence.getCode()
        );
    }

    /**
     * Sends PG with the Jid text, with no callbacks.
     */
    public static void sendProfileGet(Jid op1) {
        CommandDispatcher.send(
                LoginState.LOGGED_IN,
                "PG",
                op1.toString()
        );
    }

    /**
     * Sends one argument per Jid, in call order, as Jid text. With no Jids, an empty list is
     * handed to the dispatcher. The callbacks are null.
     */
    public static void sendPresenceRefresh(Jid... jids) {
        List<String> ops = new ArrayList<>();

        for (int i = 0; i < jids.length; i++)
            ops.add(jids[i].toString());

        CommandDispatcher.sendListWithCallbacks(
                null,
                null,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "PRR",
                ops
        );
    }

    /**
     * Sends CPK with the room text and then the nick text.
     */
    public static void sendCreatePhotoKey(VersionedRoomId op1, ControlNick op2, final Runnable success, final Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "CPK",
                op1.toString(),
                op2.toString()
        );
    }

    /**
     * Sends the room text and only the Jid's local part.
     */
    public static void sendCreatePhotoInfo(VersionedRoomId op1, Jid op2, final Runnable success, final Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "CPI",
                op1.toString(),
                op2.getLocalPart()
        );
    }

    /**
     * Sends ACR with op1 and then op2 as decimal text; the callbacks come first in this signature.
     */
    public static void sendAcceptChatRequest(final Runnable success, final Runnable failure, String op1, int op2) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "ACR",
                op1,
                String.valueOf(op2)
        );

    }

    /**
     * Sends the share code, the message id and the SaveResult code, for example "0","42","1" for
     * SAVING_FAILED_RETRY.
     */
    public static void sendMessageDeliveryResult(ShareMode op1, long op2, final SaveResult op3, final Runnable success, final Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "M2DER",
                String.valueOf(op1.getCode()),
                String.valueOf(op2),
                op3.toString()
        );
    }

    /**
     * Same three-argument layout as sendMessageDeliveryResult, under M2RER.
     */
    public static void sendMessageReadResult(ShareMode op1, long op2, final SaveResult op3, final Runnable success, final Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "M2RER",
                String.valueOf(op1.getCode()),
                String.valueOf(op2),
                op3.toString()
        );

    }

    /**
     * Unlike the other M2-family sends, the share code goes second here, after op1.
     */
    public static void sendMessageGroupInfoRequest(int op1, ShareMode op2, Runnable success, Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "M2GIR",
                String.valueOf(op1),
                String.valueOf(op2.getCode())
        );
    }

    /**
     * Sends DEVIA with the key, tagged LOGGED_IN, with no callbacks.
     */
    public static void sendDeviceIdentity(String key) {
        CommandDispatcher.send(LoginState.LOGGED_IN, "DEVIA", key);
    }

    /**
     * Sends EG with the four integers as decimal text in parameter order.
     */
    public static void sendEventGroup(int op1, int op2, int op3, int op4, Runnable success, Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "EG",
                String.valueOf(op1),
                String.valueOf(op2),
                String.valueOf(op3),
                String.valueOf(op4)
        );
    }

    /**
     * Sends key, type and op2 as given, then op3 and op4 as decimal text.
     */
    public static void sendImageRequest2(String key, String type, String op2, int op3, int op4, Runnable success, Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "IG2",
                key,
                type,
                op2,
                String.valueOf(op3),
                String.valueOf(op4)
        );
    }

    /**
     * Sends IG2RER with key, type and op2; it has the same callback and priority shape as
     * sendImageRequest2.
     */
    public static void sendImageRequest2Response(String key, String type, int op2, Runnable success, Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "IG2RER",
                key,
                type,
                String.valueOf(op2)
        );
    }

    /**
     * Sends FLP with the three strings in parameter order.
     */
    public static void sendFileLoadPage(String op1, String op2, String op3, Runnable success, Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "FLP",
                op1,
                op2,
                op3
        );
    }

    /**
     * The string op2 is sent first, then op1 and op3, so the wire order differs from the parameter
     * order.
     */
    public static void sendBuyItem(int op1, String op2, int op3, Runnable success, Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "BUY",
                op2,
                String.valueOf(op1),
                String.valueOf(op3)
        );
    }

    /**
     * The array is passed as the varargs parameter, so each id becomes its own UAP argument.
     */
    public static void sendUserAddPhotos(String[] ids) {
        CommandDispatcher.send(
                LoginState.LOGGED_IN,
                "UAP",
                ids
        );
    }

    /**
     * Sends USRD with name as its only argument, LOW_PRIORITY, with callbacks.
     */
    public static void sendUserRemoveDetails(String name, Runnable success, Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "USRD",
                name
        );
    }

    /**
     * Tagged SIGNUP; sends key and status with no callbacks.
     */
    public static void sendSignupLoginStatus(String key, String status) {
        CommandDispatcher.send(
                LoginState.SIGNUP,
                "REGLS",
                key,
                status
        );
    }

    /**
     * Sends USRL with name as its only argument, LOW_PRIORITY, with callbacks.
     */
    public static void sendUserLoad(String name, Runnable success, Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "USRL",
                name
        );
    }

    /**
     * Sends RR with the Jid text and op2.
     */
    public static void sendRoomRemove(Jid op1, String op2, Runnable success, Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "RR",
                op1.toString(),
                op2
        );
    }

    /**
     * Sends RB with the Jid text only.
     */
    public static void sendRoomBlock(Jid op1, Runnable success, Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "RB",
                op1.toString()
        );
    }

    /**
     * Sends RRU with the Jid text, op2 as decimal text and op3 unchanged; op3 is not normalised
     * here.
     */
    public static void sendRoomReportUser(Jid op1, int op2, String op3, Runnable success, Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "RRU",
                op1.toString(),
                String.valueOf(op2),
                op3
        );
    }

    /**
     * Sends SL with the code as decimal text.
     */
    public static void sendSessionLoad(int code, Runnable success, Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "SL",
                String.valueOf(code)
        );
    }

    /**
     * Sends SLC with op1 as decimal text, then op2.
     */
    public static void sendSessionLoadCount(int op1, final String op2, Runnable success, Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "SLC",
                String.valueOf(op1),
                op2
        );
    }

    /**
     * The Jid contributes only its local part, followed by two strings and op4 as decimal text.
     */
    public static void sendVideoDetails(Jid op1, String op2, String op3, int op4, Runnable success, Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "VD",
                op1.getLocalPart(),
                op2,
                op3,
                String.valueOf(op4)
        );
    }

    /**
     * Sends VDER with two strings and op3 as decimal text.
     */
    public static void sendVideoDetailsResponse(String op1, String op2, int op3, Runnable success, Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "VDER",
                op1,
                op2,
                String.valueOf(op3)
        );
    }

    /**
     * Tagged PRE_LOGIN; sends op1 as decimal text, then op2 and op3.
     */
    public static void sendSmsRetryError(int op1, String op2, String op3) {
        CommandDispatcher.send(
                LoginState.PRE_LOGIN,
                "SMSRE",
                String.valueOf(op1),
                op2,
                op3
        );
    }

    /**
     * Sends SMSICRR with op1 and "0" and no code; sendSmsInviteConfirmWithCode sends "1" followed
     * by a code.
     */
    public static void sendSmsInviteConfirm(String op1) {
        CommandDispatcher.send(
                LoginState.PRE_LOGIN,
                "SMSICRR",
                op1,
                "0"
        );
    }

    /**
     * The middle "1" marks the form that carries the code, which comes third as decimal text.
     */
    public static void sendSmsInviteConfirmWithCode(String op1, int op2) {
        String[] params = new String[]{
                op1,
                "1",
                String.valueOf(op2)
        };

        CommandDispatcher.send(
                LoginState.PRE_LOGIN,
                "SMSICRR",
                params
        );
    }

    /**
     * Sends op1 and op2 as decimal text, tagged PRE_LOGIN.
     */
    public static void sendSmsRetryRequest(String op1, int op2) {
        String[] params = new String[]{
                op1,
                String.valueOf(op2)
        };

        CommandDispatcher.send(
                LoginState.PRE_LOGIN,
                "SMSRR",
                params
        );
    }

    /**
     * Sends IVD with the three strings in parameter order.
     */
    public static void sendInviteVideoDetails(String op1, String op2, String op3, Runnable success, Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "IVD",
                op1,
                op2,
                op3
        );
    }

    /**
     * Sends IVDER with two strings and op3 as decimal text.
     */
    public static void sendInviteVideoDetailsResponse(String op1, String op2, int op3, Runnable success, Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "IVDER",
                op1,
                op2,
                String.valueOf(op3)
        );
    }

    /**
     * Sends PFCILG with op1 and op2, tagged LOGGED_IN.
     */
    public static void sendProfileFieldChatLogin(String op1, String op2, Runnable success, Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "PFCILG",
                op1,
                op2
        );

    }

    /**
     * Tagged PRE_LOGIN at LOW_PRIORITY; sends RLE with op1.
     */
    public static void sendRoomLeave(String op1, final Runnable success, final Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.PRE_LOGIN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "RLE",
                op1
        );
    }

    /**
     * Tagged PRE_LOGIN, the same shape as sendRoomLeave, under LVC.
     */
    public static void sendLeaveChannel(String op1, final Runnable success, final Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.PRE_LOGIN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "LVC",
                op1
        );
    }

    /**
     * The varargs are forwarded as the UIP arguments without change, so calling with none sends
     * the bare command.
     */
    public static void sendUserInfoPage(final Runnable success, final Runnable failure, String... ops) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "UIP",
                ops
        );
    }

    /**
     * op5 becomes a fifth argument only when ViewUtils.hasLength accepts it; otherwise CRB carries
     * four arguments.
     */
    public static void sendCreateRoomBlock(String op1, ControlNick op2, String op3, VersionedRoomId op4, String op5) {
        if (ViewUtils.hasLength(op5)) {
            CommandDispatcher.send(
                    LoginState.LOGGED_IN,
                    "CRB",
                    op1,
                    op2.toString(),
                    op3,
                    op4.toString(),
                    op5
            );
        } else {
            CommandDispatcher.send(
                    LoginState.LOGGED_IN,
                    "CRB",
                    op1,
                    op2.toString(),
                    op3,
                    op4.toString()
            );
        }
    }

    /**
     * op4 is appended only when ViewUtils.hasLength accepts it, which gives CRCD either three or
     * four arguments.
     */
    public static void sendCreateRoomChatDetails(VersionedRoomId op1, String op2, int op3, String op4) {
        if (ViewUtils.hasLength(op4)) {
            CommandDispatcher.send(
                    LoginState.LOGGED_IN,
                    "CRCD",
                    op1.toString(),
                    op2,
                    String.valueOf(op3),
                    op4
            );
        } else {
            CommandDispatcher.send(
                    LoginState.LOGGED_IN,
                    "CRCD",
                    op1.toString(),
                    op2,
                    String.valueOf(op3)
            );
        }
    }

    public static void sendMessageDeleteRequest(ShareMode op2, List<Long> ops, Runnable success, Runnable failure) {
        /* Only proceed if we have some content */
        if (ops.size() == 0) return;

        /* Build our response */
        List<String> response = new ArrayList<>();
        // The share code comes first, then each id as decimal text; for example, ids [5, 9] send
        // ["0","5","9"]. A null element becomes "null" through String.valueOf(Object).
        response.add(String.valueOf(op2.getCode()));

        for (Long op : ops) {
            response.add(String.valueOf(op));
        }

        CommandDispatcher.sendListWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "MDR",
                response
        );
    }

    /**
     * Sends share code, chat local part, message id and the SaveResult code.
     */
    public static void sendMessageRequest(ShareMode op1, Jid op2, long op3, SaveResult op4, Runnable success, Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "M2R",
                String.valueOf(op1.getCode()),
                op2.getLocalPart(),
                String.valueOf(op3),
                op4.toString()
        );
    }

    /**
     * Sends the same first three arguments as sendMessageRequest, without a SaveResult.
     */
    public static void sendMessageResend(ShareMode op1, Jid op2, long op3, Runnable success, Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "M2RE",
                String.valueOf(op1.getCode()),
                op2.getLocalPart(),
                String.valueOf(op3)
        );
    }

    /**
     * Sends the Jid text and the message text at HIGH_PRIORITY.
     */
    public static void sendMessage(Jid op1, String op2, Runnable success, Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.HIGH_PRIORITY,
                "M",
                op1.toString(),
                op2
        );
    }

    /**
     * Tagged SIGNUP; sends REGCLG with op2 as its only argument.
     */
    public static void sendRegisterLogin(Runnable success, Runnable failure, String op2) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.SIGNUP,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "REGCLG",
                op2
        );
    }

    /**
     * Tagged PRE_LOGIN; sends op1 as decimal text.
     */
    public static void sendPreLoginBlockUser(int op1, final Runnable success, final Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.PRE_LOGIN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "PSBU",
                String.valueOf(op1)
        );
    }

    /**
     * Tagged PRE_LOGIN; sends PSCPI with op1 as its only argument.
     */
    public static void sendPreLoginCpi(String op1, final Runnable success, final Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.PRE_LOGIN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "PSCPI",
                op1
        );
    }

    /**
     * Tagged PRE_LOGIN; sends PSMSCPI with op1 as its only argument.
     */
    public static void sendPreLoginSmsCpi(String op1, final Runnable success, final Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.PRE_LOGIN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "PSMSCPI",
                op1
        );
    }

    /**
     * Sends Z with no arguments, tagged PRE_LOGIN at HIGH_PRIORITY.
     */
    public static void sendPreLoginPing(final Runnable success, final Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.PRE_LOGIN,
                PrioritizedTask.Priority.HIGH_PRIORITY,
                "Z"
        );
    }

    /**
     * Sends PAID with op1 and then op2 as decimal text.
     */
    public static void sendPaidPurchase(String op1, int op2, final Runnable success, final Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "PAID",
                op1,
                String.valueOf(op2)
        );
    }

    /**
     * Sends PSPUC with no arguments, tagged PRE_LOGIN.
     */
    public static void sendPreLoginPendingCheck(final Runnable success, final Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.PRE_LOGIN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "PSPUC"
        );
    }

    /**
     * Sends CRUPC with no arguments, tagged LOGGED_IN.
     */
    public static void sendCreateUserPhotoCount(Runnable success, Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "CRUPC"
        );
    }

    /**
     * Sends VPR with no arguments, tagged LOGGED_IN.
     */
    public static void sendViewPrivacy(final Runnable success, final Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "VPR"
        );
    }

    /**
     * Sends IS with the four strings in parameter order.
     */
    public static void sendInviteSend(String op1, String op2, String op3, String op4, final Runnable success, final Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "IS",
                op1,
                op2,
                op3,
                op4
        );
    }

    /**
     * The string op2 is sent before op1 and op3, both as decimal text.
     */
    public static void sendPrivacyValue(int op1, String op2, int op3, Runnable success, Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "PRV",
                op2,
                String.valueOf(op1),
                String.valueOf(op3)
        );
    }

    /**
     * Sends SPS with op1, with no callbacks.
     */
    public static void sendSetPrivacySettings(String op1) {
        CommandDispatcher.send(
                LoginState.LOGGED_IN,
                "SPS",
                op1
        );
    }

    /**
     * Sends the room text and then the ViewSource label, for example "chatWindow" for
     * ROOM_CHAT_WINDOW.
     */
    public static void sendCreateRoomP2(VersionedRoomId op1, ViewSource op2) {
        CommandDispatcher.send(
                LoginState.LOGGED_IN,
                "CRP2",
                op1.toString(),
                op2.getLabel()
        );
    }

    /**
     * Tagged PRE_LOGIN; sends op1 and the flag as "1" or "0".
     */
    public static void sendInviteChatRequest(String op1, boolean op2) {
        CommandDispatcher.send(
                LoginState.PRE_LOGIN,
                "ICR",
                op1,
                op2 ? "1" : "0"
        );
    }

    /**
     * The wire order differs from the parameter order: Jid local part, nick, op4, the normalised
     * op5, and then the room last. An op5 rejected by hasLength is sent as "".
     */
    public static void sendCreateRoomPhotoReport(Jid op1, ControlNick op2, VersionedRoomId op3, int op4, String op5, final Runnable success, final Runnable failure) {
        if (!ViewUtils.hasLength(op5)) op5 = "";

        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "CRPR",
                op1.getLocalPart(),
                op2.toString(),
                String.valueOf(op4),
                op5,
                op3.toString()
        );
    }

    /**
     * Sends room, nick, op3, an empty reason and the list joined with char 2; an empty list sends
     * "" as the last argument.
     */
    public static void sendCreateRoomUserReportNoReason(ControlNick op1, VersionedRoomId op2, int op3, List<String> op4, Runnable success, Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "CRURP",
                op2.toString(),
                op1.toString(),
                String.valueOf(op3),
                "",
                joinListWithSeparator(op4)
        );
    }

    /**
     * Same CRURP layout as the no-reason form, but with a caller reason; a reason rejected by
     * hasLength becomes "", so the argument count stays at five.
     */
    public static void sendCreateRoomUserReport(ControlNick op1, VersionedRoomId op2, int op3, String op4, List<String> op5, Runnable success, Runnable failure) {
        if (!ViewUtils.hasLength(op4))
            op4 = "";

        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "CRURP",
                op2.toString(),
                op1.toString(),
                String.valueOf(op3),
                op4,
                joinListWithSeparator(op5)
        );
    }

    /**
     * Sends RD with the Jid text.
     */
    public static void sendRoomDetails(Jid op1, Runnable success, Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "RD",
                op1.toString()
        );
    }

    /**
     * Sends room, nick and op3 as decimal text, three arguments.
     */
    public static void sendCreateRoomUpdateNoText(VersionedRoomId op1, ControlNick op2, int op3, Runnable success, Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "CRRU",
                op1.toString(),
                op2.toString(),
                String.valueOf(op3)
        );
    }

    /**
     * Same CRRU command, but an empty or rejected op4 is still sent as "", so this form has four
     * arguments where the no-text form has three.
     */
    public static void sendCreateRoomUpdate(VersionedRoomId op1, ControlNick op2, int op3, String op4, Runnable success, Runnable failure) {
        if (!ViewUtils.hasLength(op4))
            op4 = "";

        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "CRRU",
                op1.toString(),
                op2.toString(),
                String.valueOf(op3),
                op4
        );
    }

    /**
     * Sends two longs as decimal text and op3, at HIGH_PRIORITY.
     */
    public static void sendFileUploadProgress(long op1, long op2, String op3, Runnable success, Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.HIGH_PRIORITY,
                "FUP",
                String.valueOf(op1),
                String.valueOf(op2),
                op3
        );
    }

    /**
     * String.valueOf on the UploadType goes through its toString, so the numeric code is sent; for
     * example, VOICE_NOTE_GROUP_CHAT sends "101".
     */
    public static void sendFileUploadBatch(int op1, long op2, long op3, String op4, UploadType op5, Runnable success, Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.HIGH_PRIORITY,
                "FUB",
                String.valueOf(op1),
                String.valueOf(op2),
                String.valueOf(op3),
                op4,
                String.valueOf(op5)
        );
    }

    /**
     * Sends MO with no arguments at HIGH_PRIORITY.
     */
    public static void sendMessageOpen(final Runnable success, final Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.HIGH_PRIORITY,
                "MO"
        );
    }

    /**
     * Sends FUE with op1 as decimal text at HIGH_PRIORITY.
     */
    public static void sendFileUploadEnd(long op1, Runnable success, Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.HIGH_PRIORITY,
                "FUE",
                String.valueOf(op1)
        );
    }

    public static void sendImageGet(String key, String type, int op2, Runnable success, Runnable failure) {
        // Returns early when the key has no length, so nothing is sent and neither callback runs.
        // Otherwise it sends the key, the type letter and op2.
        if (!ViewUtils.hasLength(key)) return;

        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.LOGGED_IN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "IG",
                key,
                type,
                String.valueOf(op2)
        );
    }

    public static void sendCreateRoomLoginGroup(int op1, String op2, Runnable success, Runnable failure) {
        // op2 is appended only when ViewUtils.hasLength accepts it; sendCreateRoomLevel2 makes the
        // same choice with hasText.
        if (ViewUtils.hasLength(op2)) {
            CommandDispatcher.sendWithCallbacks(
                    success,
                    failure,
                    LoginState.LOGGED_IN,
                    PrioritizedTask.Priority.LOW_PRIORITY,
                    "CRRLG",
                    String.valueOf(op1),
                    op2
            );
        } else {
            CommandDispatcher.sendWithCallbacks(
                    success,
                    failure,
                    LoginState.LOGGED_IN,
                    PrioritizedTask.Priority.LOW_PRIORITY,
                    "CRRLG",
                    String.valueOf(op1)
            );
        }
    }
    //endregion

    //region Registration sends

    public static void sendRegisterSignup(String key, String op1, String op2, String op3, String op4, String op5, String op6, String op7, String op8, String op9) {
        // Sends the key and nine further strings in parameter order, tagged SIGNUP, with no
        // callbacks.
        CommandDispatcher.send(
                LoginState.SIGNUP,
                "REGS",
                key,
                op1,
                op2,
                op3,
                op4,
                op5,
                op6,
                op7,
                op8,
                op9
        );
    }

    /**
     * Tagged LOGGED_IN, unlike the SIGNUP-tagged registration sends around it.
     */
    public static void sendSignupLogin() {
        CommandDispatcher.send(
                LoginState.LOGGED_IN,
                "SUL"
        );
    }

    /**
     * Sends REGCS with key and op1, tagged SIGNUP.
     */
    public static void sendSignupCredentials(final String key, final String op1) {
        CommandDispatcher.send(
                LoginState.SIGNUP,
                "REGCS",
                key,
                op1
        );
    }

    /**
     * Sends REGCD with the key, tagged SIGNUP.
     */
    public static void sendSignupCode(String key) {
        CommandDispatcher.send(
                LoginState.SIGNUP,
                "REGCD",
                key
        );
    }

    /**
     * Sends REGSLG with the key, tagged SIGNUP.
     */
    public static void sendRegisterSignupLogin(String key) {
        CommandDispatcher.send(
                LoginState.SIGNUP,
                "REGSLG",
                key
        );
    }

    /* Used for authentication */
    public static void sendLoginRequest(final String op1, final String op2, final boolean op3, final Runnable success, final Runnable failure) {
        // Checked before anything is sent: a blank username or password throws
        // IllegalStateException, so no LI is queued. The LI arguments that follow are username,
        // password, account id and the op3 flag as "1" or "0".
        if (ViewUtils.isBlank(op1)) {
            throw new IllegalStateException("Cannot send LI with either empty username! <" + op1 + ">");
        }

        if (ViewUtils.isBlank(op2)) {
            throw new IllegalStateException("Cannot send LI with either empty password! <" + op2 + ">");
        }

        /* Get our account id */
        String accountId = AccountManager.getAccountId();

        /* If the account id is blank, replace it with null */
        if (ViewUtils.isBlank(accountId)) {
            accountId = "null";
        }

        /* Send a login request */
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.PRE_LOGIN,
                PrioritizedTask.Priority.HIGH_PRIORITY,
                "LI",
                op1,
                op2,
                accountId,
                op3 ? "1" : "0"
        );
    }

    /**
     * Sends PR with op1, tagged PRE_LOGIN at HIGH_PRIORITY.
     */
    public static void sendPreLoginRequest(String op1, final Runnable success, final Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.PRE_LOGIN,
                PrioritizedTask.Priority.HIGH_PRIORITY,
                "PR",
                op1
        );
    }

    /**
     * Sends PSQE with op1 as decimal text, tagged PRE_LOGIN at LOW_PRIORITY.
     */
    public static void sendPreLoginQueue(int op1, final Runnable success, final Runnable failure) {
        CommandDispatcher.sendWithCallbacks(
                success,
                failure,
                LoginState.PRE_LOGIN,
                PrioritizedTask.Priority.LOW_PRIORITY,
                "PSQE",
                String.valueOf(op1)
        );
    }

    public static void sendPreLoginZ2(final String op1) {
        // Sends Z2R with null callbacks at HIGH_PRIORITY, tagged PRE_LOGIN.
        CommandDispatcher.sendWithCallbacks(
                null,
                null,
                LoginState.PRE_LOGIN,
                PrioritizedTask.Priority.HIGH_PRIORITY,
                "Z2R",
                op1
        );
    }
    //endregion

    public enum ViewSource {
        /**
         * The labels are the text sendCreateRoomP2 writes through getLabel; toString returns the
         * same label rather than the constant name.
         */
        ACTIVE_CHATS("chats"),
        ROOM_CHAT_WINDOW("chatWindow"),
        JOIN_LIMIT_REACHED("joinLimitReached"),
        INTERNAL("internal");

        public final String label;

        ViewSource(String label) {
            this.label = label;
        }

        /**
         * Builds a new array of the four constants on each call, in declaration order.
         */
        public static ViewSource[] allValues() {
            return new ViewSource[]{
                    ACTIVE_CHATS,
                    ROOM_CHAT_WINDOW,
                    JOIN_LIMIT_REACHED,
                    INTERNAL
            };
        }

        public String getLabel() {
            return label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Upload kinds whose codes fall into ranges: 0 to 2 for friend-to-friend, 100 and 101 for
     * group chat, and 200 for the profile album. sendFileUploadBatch writes the code.
     */
    public enum UploadType {
        PHOTO_SHARE_FRIEND_TO_FRIEND(0),
        VOICE_NOTE_FRIEND_TO_FRIEND(1),
        VIDEO_SHARE_FRIEND_TO_FRIEND(2),
        PHOTO_SHARE_GROUP_CHAT(100),
        VOICE_NOTE_GROUP_CHAT(101),
        UPLOAD_PROFILE_ALBUM_IMAGE(200);

        public final int code;

        UploadType(int code) {
            this.code = code;
        }

        /**
         * Builds a new array on each call listing all six constants in declaration order.
         */
        public static UploadType[] allValues() {
            return new UploadType[]{
                    PHOTO_SHARE_FRIEND_TO_FRIEND,
                    VOICE_NOTE_FRIEND_TO_FRIEND,
                    VIDEO_SHARE_FRIEND_TO_FRIEND,
                    PHOTO_SHARE_GROUP_CHAT,
                    VOICE_NOTE_GROUP_CHAT,
                    UPLOAD_PROFILE_ALBUM_IMAGE
            };
        }

        public int getCode() {
            return code;
        }

        @Override
        public String toString() {
            // Returns the code as text, which is what String.valueOf(UploadType) produces in
            // sendFileUploadBatch.
            return String.valueOf(getCode());
        }
    }

}
