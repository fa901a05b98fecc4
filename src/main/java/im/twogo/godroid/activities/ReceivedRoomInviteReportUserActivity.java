/*
 * Runs a two-step dialog for reporting the sender of a received room invite, returning RESULT_OK
 * once a report is sent or RESULT_CANCELED when the user backs out. The reason list fragment hands
 * the chosen code to onReasonSelected. That method either sends the report through RoomManager and
 * finishes, or swaps in the picture fragment so the user can pick a specific album image. Both
 * fragments share one container and are found again by tag, and the values read from the intent
 * feed both fragments and every report call.
 */
package im.twogo.godroid.activities;

import app.chat.room.ControlNick;
import app.chat.room.DisplayNick;
import app.chat.room.RoomManager;
import app.chat.room.RoomPath;
import app.chat.room.RoomUserKey;
import app.db.ViewUtils;
import app.db.Jid;
import app.image.ImageCacheManager;
import app.resources.LayoutIds;
import app.resources.ViewIds;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import fragments.ReceivedRoomInviteReportUserFragment;
import fragments.RenneFenReportPictureFragment;

import java.util.Objects;

public class ReceivedRoomInviteReportUserActivity extends GoDialogActivity implements RenneFenReportPictureFragment.RenneFenReportPictureFragmentListener, ReceivedRoomInviteReportUserFragment.ReceivedRoomInviteReportUserFragmentListener {
    /**
     * Reason codes received in onReasonSelected and forwarded unchanged to reportInviteSender;
     * only REPORT_ID_PORN_PHOTO (0) changes the flow in this class.
     */
    public static final int REPORT_ID_ANNOYING = 4;
    public static final int REPORT_ID_FAKE_PROFILE = 5;
    public static final int REPORT_ID_OFFENSIVE_STATUS_OR_NAME = 1;
    public static final int REPORT_ID_OTHER = 3;
    public static final int REPORT_ID_PORN_PHOTO = 0;
    public static final int REPORT_ID_SCAMMER_HACKER = 2;

    private static final String LOG_TAG = "ReceivedRoomInviteReportUserActivity";

    /**
     * Intent extra and saved-state keys; startActivity writes them and onCreate reads them back,
     * so both sides must use the same constants.
     */
    private static final String DIALOG_JID = "dialog_jid";
    private static final String DIALOG_ROOMS_USER_KEY = "dialog_rooms_user_key";
    private static final String DIALOG_ROOMS_DISPLAY_NICK = "dialog_rooms_user_display_nick";
    private static final String DIALOG_SHOW_IMAGE_REASONS_ONLY = "dialog_show_image_reasons_only";
    private static final String DIALOG_ROOMS_IMAGE_ID = "dialog_rooms_user_image_id";
    private static final String EXTRA_REASON_CODE = "dialog_report_reason_code";
    private static final String EXTRA_SPECIFIC_ALBUM_FILE_HASH = "dialog_specific_album_file_hash";
    private static final String EXTRA_SPECIFIC_ALBUM_FILE_ID = "dialog_specific_album_file_id";

    /**
     * Room path plus control nickname of the reported user, built by startActivity from its
     * separate arguments; it goes to both fragments and to every RoomManager report call.
     */
    private RoomUserKey controlNick;
    private DisplayNick displayNick;
    private Jid roomUserJid;
    private String imageId;
    /**
     * Stays -1 until a reason is chosen in full mode, then carries that code into the picture
     * fragment.
     */
    private int reasonCode;
    private boolean showImageReasonsOnly;
    private String specificFileHash;
    private String specificFileId;

    
    /**
     * Image-only mode: sets the show-image-reasons-only flag that the reason fragment receives,
     * and passes the album file id and hash that onReasonSelected uses. requestCode comes back in
     * the caller's onActivityResult.
     */
    public static void startActivity(Activity activity, Jid roomUserJid, ControlNick controlNick, DisplayNick displayNick, String imageId, RoomPath roomPath, int requestCode, String specificFileId, String specificFileHash) {
        final Intent intent = new Intent(activity, ReceivedRoomInviteReportUserActivity.class);
        intent.putExtra(DIALOG_JID, roomUserJid.toString());
        intent.putExtra(DIALOG_ROOMS_USER_KEY, new RoomUserKey(roomPath, controlNick));
        intent.putExtra(DIALOG_ROOMS_DISPLAY_NICK, displayNick);
        intent.putExtra(DIALOG_SHOW_IMAGE_REASONS_ONLY, true);
        intent.putExtra(DIALOG_ROOMS_IMAGE_ID, imageId);
        intent.putExtra(EXTRA_SPECIFIC_ALBUM_FILE_ID, specificFileId);
        intent.putExtra(EXTRA_SPECIFIC_ALBUM_FILE_HASH, specificFileHash);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Full mode: the flag is false and no album file extras are written, so specificFileId and
     * specificFileHash read as null in onCreate.
     */
    public static void startActivity(Activity activity, Jid roomUserJid, ControlNick controlNick, DisplayNick displayNick, String imageId, RoomPath roomPath, int requestCode) {
        final Intent intent = new Intent(activity, ReceivedRoomInviteReportUserActivity.class);
        intent.putExtra(DIALOG_JID, roomUserJid.toString());
        intent.putExtra(DIALOG_ROOMS_USER_KEY, new RoomUserKey(roomPath, controlNick));
        intent.putExtra(DIALOG_ROOMS_DISPLAY_NICK, displayNick);
        intent.putExtra(DIALOG_SHOW_IMAGE_REASONS_ONLY, false);
        intent.putExtra(DIALOG_ROOMS_IMAGE_ID, imageId);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setScreenContent(LayoutIds.activity_received_room_profile_report_user);

        // A missing jid extra throws NullPointerException here rather than failing later in
        // Jid.parse or a report call.
        roomUserJid = Jid.parse(Objects.requireNonNull(getIntent().getStringExtra(DIALOG_JID)));
        controlNick = getIntent().getParcelableExtra(DIALOG_ROOMS_USER_KEY);
        displayNick = getIntent().getParcelableExtra(DIALOG_ROOMS_DISPLAY_NICK);
        imageId = getIntent().getStringExtra(DIALOG_ROOMS_IMAGE_ID);
        showImageReasonsOnly = getIntent().getBooleanExtra(DIALOG_SHOW_IMAGE_REASONS_ONLY, false);
        specificFileHash = getIntent().getStringExtra(EXTRA_SPECIFIC_ALBUM_FILE_HASH);
        specificFileId = getIntent().getStringExtra(EXTRA_SPECIFIC_ALBUM_FILE_ID);

        // On recreation the saved code replaces -1; getInt yields 0 if the key is absent.
        reasonCode = -1;
        if (savedInstanceState != null) {
            reasonCode = savedInstanceState.getInt(EXTRA_REASON_CODE);
        }

        // The fragment manager restores already-added fragments after recreation, so the reason
        // list is added only on first creation; adding it again would put a second copy over the
        // restored one.
        if (savedInstanceState == null) {
            showReceivedRoomInviteReportUserFragment();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(EXTRA_REASON_CODE, reasonCode);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void profileAlbumPictureSelected(int reason, String fileId, String fileHash) {
        // Each album image picked in the picture fragment is sent as NUDITY together with that
        // file's id and hash, after which the activity closes with RESULT_OK.
        RoomManager.getInstance().reportInviteAlbumImage(controlNick, RoomInviteProfileAlbumImageReportingReasons.NUDITY, fileId, fileHash);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onProfilePictureReportCanceled() {
        // Returns to the first step: the picture fragment is removed and the reason list is added
        // again in the same container.
        dismissRenneFenReportPictureFragment();
        showReceivedRoomInviteReportUserFragment();
    }

    @Override
    public void profilePictureSelected(int reason, String imageId) {
        // Reports the sender itself, not an album file, using the reason handed back by the
        // picture fragment and no free text.
        RoomManager.getInstance().reportInviteSender(roomUserJid, controlNick.controlNickname, controlNick.roomPath, reason, null);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onReasonSelected(int reasonCode, String text) {
        // Image-only mode ends after one choice: only REPORT_ID_PORN_PHOTO sends a report, and any
        // other code finishes with RESULT_OK without a RoomManager call.
        if (showImageReasonsOnly) {
            if (reasonCode == REPORT_ID_PORN_PHOTO) {
                // A specific album file is reported only when both its id and hash are known.
                if (ViewUtils.hasLength(specificFileId) && ViewUtils.hasLength(specificFileHash)) {
                    RoomManager.getInstance().reportInviteAlbumImage(controlNick, RoomInviteProfileAlbumImageReportingReasons.NUDITY, specificFileId, specificFileHash);
                } else {
                    // Fallback when either file value is null or empty. For example, if the id is
                    // present but the hash is null, the sender is reported with code 0 and null
                    // text.
                    RoomManager.getInstance().reportInviteSender(roomUserJid, controlNick.controlNickname, controlNick.roomPath, reasonCode, null);
                }
            }
            setResult(RESULT_OK);
            finish();
            return;
        }
        // Stored before the picture fragment is created, because showRenneFenReportPictureFragment
        // passes this field to newInstance.
        this.reasonCode = reasonCode;
        // The picture step is offered only for a porn report and only when ImageCacheManager says
        // the room album is ready; otherwise even code 0 is reported directly.
        if (reasonCode == REPORT_ID_PORN_PHOTO && ImageCacheManager.getInstance().isRoomAlbumReady(controlNick)) {
            dismissReceivedRoomInviteReportUserFragment();
            showRenneFenReportPictureFragment();
        } else {
            // Direct report with the free text from the reason fragment, e.g. REPORT_ID_OTHER (3)
            // plus the user's description.
            RoomManager.getInstance().reportInviteSender(roomUserJid, controlNick.controlNickname, controlNick.roomPath, reasonCode, text);
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onReportCanceled() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void setWindowTitle(String title) {
        setTitle(title);
    }

    private void showReceivedRoomInviteReportUserFragment() {
        // Skips adding when a fragment with this tag is already registered, so going back from the
        // picture step does not stack copies.
        if (isReceivedRoomInviteReportUserFragmentShowing()) {
            return;
        }

        ReceivedRoomInviteReportUserFragment fragment = ReceivedRoomInviteReportUserFragment.newInstance(controlNick, displayNick, showImageReasonsOnly);
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        // This tag must match the one in
        // getReceivedRoomInviteReportUserFragmentFromFragmentMananger, which the show, dismiss and
        // showing checks all rely on.
        trans.add(ViewIds.fragment_container_layout, fragment, "ReceivedRoomInviteReportUserFragment");
        trans.commit();
    }

    private void showRenneFenReportPictureFragment() {
        if (isRenneFenReportPictureFragmentShowing()) {
            return;
        }

        RenneFenReportPictureFragment fragment = RenneFenReportPictureFragment.newInstance(controlNick, displayNick, imageId, reasonCode);
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.add(ViewIds.fragment_container_layout, fragment, "RenneFenReportPictureFragment");
        trans.commit();
    }

    private void dismissReceivedRoomInviteReportUserFragment() {
        if (isReceivedRoomInviteReportUserFragmentShowing()) {
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            trans.remove(getReceivedRoomInviteReportUserFragmentFromFragmentMananger());
            trans.commit();
        }
    }

    private void dismissRenneFenReportPictureFragment() {
        if (isRenneFenReportPictureFragmentShowing()) {
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            trans.remove(getRenneFenReportPictureFragmentFromFragmentManager());
            trans.commit();
        }
    }

    private ReceivedRoomInviteReportUserFragment getReceivedRoomInviteReportUserFragmentFromFragmentMananger() {
        return (ReceivedRoomInviteReportUserFragment) getSupportFragmentManager().findFragmentByTag("ReceivedRoomInviteReportUserFragment");
    }

    private RenneFenReportPictureFragment getRenneFenReportPictureFragmentFromFragmentManager() {
        return (RenneFenReportPictureFragment) getSupportFragmentManager().findFragmentByTag("RenneFenReportPictureFragment");
    }

    private boolean isReceivedRoomInviteReportUserFragmentShowing() {
        return getReceivedRoomInviteReportUserFragmentFromFragmentMananger() != null;
    }

    private boolean isRenneFenReportPictureFragmentShowing() {
        return getRenneFenReportPictureFragmentFromFragmentManager() != null;
    }

    /**
     * Album image report reasons; getValue gives the numeric code and toString returns that
     * number, so NUDITY prints as "0" rather than its name.
     */
    public enum RoomInviteProfileAlbumImageReportingReasons {
        NUDITY(0),
        OFFENSIVE(1);

        private final int value;

        private RoomInviteProfileAlbumImageReportingReasons(int value) {
            this.value = value;
        }

        /**
         * Maps a numeric code back to a constant by scanning values(), e.g. 1 gives OFFENSIVE. A
         * negative value, or one with no constant such as 2, throws IllegalArgumentException.
         */
        public static RoomInviteProfileAlbumImageReportingReasons getEnum(int value) {
            if (value < 0) {
                throw new IllegalArgumentException();
            }

            for (RoomInviteProfileAlbumImageReportingReasons code : RoomInviteProfileAlbumImageReportingReasons.values()) {
                if (value == code.getValue()) {
                    return code;
                }
            }

            throw new IllegalArgumentException();
        }

        public int getValue() {
            return value;
        }

        @Override
        public String toString() {
            return String.valueOf(getValue());
        }
    }
}
