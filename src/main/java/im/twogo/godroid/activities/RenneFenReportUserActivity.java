/*
 * Hosts a two-step report flow for a room member in a dialog-style activity. A reason picker
 * fragment comes first, and for the two photo reasons it can be swapped for a picture picker
 * fragment. Callers start it through one of two startActivityForResult overloads, which pack the
 * member key, display nick, image id and the image-reasons-only flag into the intent. onCreate
 * unpacks these into fields that the callbacks from both fragments read. Reports go out through
 * RoomManager, and the activity then finishes with RESULT_OK; cancelling finishes it with
 * RESULT_CANCELED.
 */
package im.twogo.godroid.activities;

import app.resources.LayoutIds;
import app.resources.ViewIds;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import app.image.ImageCacheManager;

import app.chat.room.ControlNick;
import app.chat.room.DisplayNick;
import app.chat.room.RoomPath;
import app.chat.room.RoomManager;
import app.chat.room.RoomUserKey;

import fragments.RenneFenReportPictureFragment;
import fragments.RenneFenReportUserFragment;

import app.db.ViewUtils;

public class RenneFenReportUserActivity extends GoDialogActivity implements
        RenneFenReportUserFragment.RenneFenReportUserFragmentListener,
        RenneFenReportPictureFragment.RenneFenReportPictureFragmentListener {

    /**
     * Album image report reasons, each with a fixed int code; toString gives that code as decimal
     * text, so OFFENSIVE prints as "1".
     */
    public enum RenneFenAlbumImageReportingReasons {
        NUDITY(0),
        OFFENSIVE(1);

        private final int value;

        private RenneFenAlbumImageReportingReasons(int value) {
            this.value = value;
        }

        /**
         * Maps a code back to its constant by a linear scan over values(). A negative code, or one
         * that matches no constant such as 2, throws IllegalArgumentException.
         */
        public static RenneFenAlbumImageReportingReasons getEnum(int value) {
            if (value >= 0) {
                for (RenneFenAlbumImageReportingReasons reporter : RenneFenAlbumImageReportingReasons
                        .values()) {
                    if (value == reporter.getValue()) {
                        return reporter;
                    }
                }

                throw new IllegalArgumentException();
            } else {
                throw new IllegalArgumentException();
            }
        }

        public int getValue() {
            return value;
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }
    }

    /**
     * Reason codes handed back by the reason fragment. Only 1 and 2 count as photo reasons, which
     * lead to the picture fragment or to an album image report.
     */
    public static final int REASON_ANNOYING = 0;
    public static final int REASON_PORNOGRAPHIC_PHOTO = 1;
    public static final int REASON_OFFENSIVE_PHOTO = 2;
    public static final int REASON_SCAMMER = 3;
    public static final int REASON_FAKE_PROFILE = 4;
    public static final int REASON_OTHER = 5;

    private static final String LOG_TAG = "RenneFenReportUserActivity";

    private static final String EXTRA_REASON_CODE = "dialog_report_reason_code";
    private static final String DIALOG_ROOMS_USER_KEY = "dialog_rooms_user_key";
    private static final String DIALOG_ROOMS_DISPLAY_NICK = "dialog_rooms_display_nick";
    private static final String DIALOG_ROOMS_IMAGE_ID = "dialog_rooms_image_id";
    private static final String DIALOG_SHOW_IMAGE_REASONS_ONLY = "dialog_show_image_reasons_only";
    private static final String EXTRA_SPECIFIC_ALBUM_FILE_HASH = "dialog_specific_album_file_hash";
    private static final String EXTRA_SPECIFIC_ALBUM_FILE_ID = "dialog_specific_album_file_id";

    /**
     * Set when a reason is picked in the full flow and passed to the picture fragment when that
     * fragment is created. It is -1 before any pick and is kept in the saved state.
     */
    private int reasonCode;
    private RoomUserKey roomUser;
    private DisplayNick displayNick;
    private String imageId;
    /**
     * True only when the eight-argument starter was used; a picked reason then ends the flow at
     * once instead of opening the picture fragment.
     */
    private boolean showImageReasonsOnly;
    /**
     * Id and hash of one album file to report directly. Only the eight-argument starter sets them,
     * and both must be non-empty for an album image report to be sent.
     */
    private String specificFileId;
    private String specificFileHash;

    /**
     * Does nothing when no fragment carries the tag, so it can be called without checking first.
     */
    private void dismissRenneFenReportPictureFragment() {
        if (isRenneFenReportPictureFragmentShowing()) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.remove(getRenneFenReportPictureFragmentFromFragmentManager());
            ft.commit();
        }
    }

    private void dismissRenneFenReportUserFragment() {
        if (isRenneFenReportUserFragmentShowing()) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.remove(getRenneFenReportUserFragmentFromFragmentMananger());
            ft.commit();
        }
    }

    /**
     * Fragments are found by the same tag strings used when they are added, so these tags and
     * those in the show methods must stay equal.
     */
    private RenneFenReportPictureFragment getRenneFenReportPictureFragmentFromFragmentManager() {
        return (RenneFenReportPictureFragment) getSupportFragmentManager().findFragmentByTag(
                "RenneFenReportPictureFragment");
    }

    private RenneFenReportUserFragment getRenneFenReportUserFragmentFromFragmentMananger() {
        return (RenneFenReportUserFragment) getSupportFragmentManager().findFragmentByTag(
                "RenneFenReportUserFragment");
    }

    private boolean isRenneFenReportPictureFragmentShowing() {
        return getRenneFenReportPictureFragmentFromFragmentManager() != null;
    }

    private boolean isRenneFenReportUserFragmentShowing() {
        return getRenneFenReportUserFragmentFromFragmentMananger() != null;
    }

    /**
     * Returns early if a fragment with this tag is already attached, so repeated calls never stack
     * two copies in the container.
     */
    private void showRenneFenReportPictureFragment() {
        if (isRenneFenReportPictureFragmentShowing()) {
            return;
        }
        RenneFenReportPictureFragment fragment = RenneFenReportPictureFragment.newInstance(
                roomUser, displayNick, imageId, reasonCode);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(ViewIds.fragment_container_layout, fragment,
                "RenneFenReportPictureFragment");
        ft.commit();
    }

    /**
     * Passes showImageReasonsOnly to the fragment, and adds the fragment only when no copy is
     * attached.
     */
    private void showRenneFenReportUserFragment() {
        if (isRenneFenReportUserFragmentShowing()) {
            return;
        }
        RenneFenReportUserFragment fragment = RenneFenReportUserFragment.newInstance(roomUser,
                displayNick, showImageReasonsOnly);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(ViewIds.fragment_container_layout, fragment,
                "RenneFenReportUserFragment");
        ft.commit();
    }

    /**
     * Starts the flow for one album file. The image-reasons-only flag is set to true and the file
     * id and hash are added, so onReasonSelected can report that file directly.
     */
    public static void startActivityForResult(Activity activity, ControlNick controlNick,
            DisplayNick displayNick, String imageId, RoomPath roomPath, int requestCode,
            String specificFileId, String specificFileHash) {
        Intent intent = new Intent(activity, RenneFenReportUserActivity.class);
        intent.putExtra(DIALOG_ROOMS_USER_KEY, new RoomUserKey(roomPath, controlNick));
        intent.putExtra(DIALOG_ROOMS_DISPLAY_NICK, displayNick);
        intent.putExtra(DIALOG_SHOW_IMAGE_REASONS_ONLY, true);
        intent.putExtra(EXTRA_SPECIFIC_ALBUM_FILE_ID, specificFileId);
        intent.putExtra(EXTRA_SPECIFIC_ALBUM_FILE_HASH, specificFileHash);
        intent.putExtra(DIALOG_ROOMS_IMAGE_ID, imageId);

        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Starts the full flow. The flag is false and no file id or hash is added, so a photo reason
     * can lead to the picture fragment.
     */
    public static void startActivityForResult(Activity activity, ControlNick controlNick,
            DisplayNick displayNick, String imageId, RoomPath roomPath, int requestCode) {
        Intent intent = new Intent(activity, RenneFenReportUserActivity.class);
        intent.putExtra(DIALOG_ROOMS_USER_KEY, new RoomUserKey(roomPath, controlNick));
        intent.putExtra(DIALOG_ROOMS_DISPLAY_NICK, displayNick);
        intent.putExtra(DIALOG_SHOW_IMAGE_REASONS_ONLY, false);
        intent.putExtra(DIALOG_ROOMS_IMAGE_ID, imageId);

        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Offers Back first to the reason fragment, then to the picture fragment. The activity handles
     * it itself only when neither fragment exists or both decline.
     */
    @Override
    public void onBackPressed() {
        RenneFenReportUserFragment fragment = getRenneFenReportUserFragmentFromFragmentMananger();
        if (fragment == null || !fragment.onBackPressed()) {
            RenneFenReportPictureFragment fragment2 = getRenneFenReportPictureFragmentFromFragmentManager();
            if (fragment2 == null || !fragment2.onBackPressed()) {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setScreenContent(LayoutIds.activity_room_profile_report_user);

        // The extras are read again on every creation, including after recreation, because only
        // the reason code is kept in the saved state.
        roomUser = getIntent().getParcelableExtra(DIALOG_ROOMS_USER_KEY);
        displayNick = getIntent().getParcelableExtra(DIALOG_ROOMS_DISPLAY_NICK);
        imageId = getIntent().getStringExtra(DIALOG_ROOMS_IMAGE_ID);
        showImageReasonsOnly = getIntent().getBooleanExtra(DIALOG_SHOW_IMAGE_REASONS_ONLY, false);
        specificFileHash = getIntent().getStringExtra(EXTRA_SPECIFIC_ALBUM_FILE_HASH);
        specificFileId = getIntent().getStringExtra(EXTRA_SPECIFIC_ALBUM_FILE_ID);

        reasonCode = -1;
        if (savedInstanceState != null) {
            reasonCode = savedInstanceState.getInt(EXTRA_REASON_CODE);
        }

        // The reason fragment is added only on first creation; after recreation the fragment
        // manager restores whichever fragment was showing.
        if (savedInstanceState == null) {
            showRenneFenReportUserFragment();
        }
    }

    /**
     * Swaps the picture fragment back to the reason fragment so the user can choose another
     * reason.
     */
    @Override
    public void onProfilePictureReportCanceled() {
        dismissRenneFenReportPictureFragment();
        showRenneFenReportUserFragment();
    }

    /**
     * In image-only mode, reason 1 with a file id and hash sends a NUDITY album report for that
     * file, while reason 1 without them sends a member profile report with no details. Reason 0
     * sends nothing but still finishes with RESULT_OK. In the full flow, a photo reason opens the
     * picture fragment only when the member's room album is ready; otherwise the reason and its
     * details are reported at once.
     */
    @Override
    public void onReasonSelected(int reasonCode, String detailedInformation) {
        if (showImageReasonsOnly) {
            if (reasonCode == REASON_PORNOGRAPHIC_PHOTO || reasonCode == REASON_OFFENSIVE_PHOTO) {
                if (ViewUtils.hasLength(specificFileId) && ViewUtils.hasLength(specificFileHash)) {
                    if (reasonCode == REASON_PORNOGRAPHIC_PHOTO) {
                        RoomManager.getInstance().reportProfileAlbumImage(roomUser,
                                RenneFenAlbumImageReportingReasons.NUDITY, specificFileId,
                                specificFileHash);
                    } else if (reasonCode == REASON_OFFENSIVE_PHOTO) {
                        RoomManager.getInstance().reportProfileAlbumImage(roomUser,
                                RenneFenAlbumImageReportingReasons.OFFENSIVE, specificFileId,
                                specificFileHash);
                    }
                } else {
                    RoomManager.getInstance().reportMemberProfile(roomUser, reasonCode, null);
                }
            }

            setResult(Activity.RESULT_OK);
            finish();
        } else {
            // Stored before the picture fragment is created, because
            // showRenneFenReportPictureFragment reads it.
            this.reasonCode = reasonCode;

            if ((reasonCode == REASON_PORNOGRAPHIC_PHOTO || reasonCode == REASON_OFFENSIVE_PHOTO)
                    && ImageCacheManager.getInstance().isRoomAlbumReady(roomUser)) {
                dismissRenneFenReportUserFragment();
                showRenneFenReportPictureFragment();
            } else {
                RoomManager.getInstance().reportMemberProfile(roomUser, reasonCode,
                        detailedInformation);

                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    }

    /**
     * Finishing with RESULT_CANCELED lets the caller tell a cancel apart from a sent report.
     */
    @Override
    public void onReportCanceled() {
        setResult(Activity.RESULT_CANCELED);

        finish();
    }

    /**
     * Only the reason code is saved here; the other fields are read back from the intent in
     * onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(EXTRA_REASON_CODE, reasonCode);

        super.onSaveInstanceState(outState);
    }

    /**
     * Receives a chosen album picture and its checksum. Reason 1 maps to NUDITY and reason 2 to
     * OFFENSIVE; any other reason sends nothing but still finishes with RESULT_OK.
     */
    @Override
    public void profileAlbumPictureSelected(int reason, String pictureId, String md5CheckSum) {
        if (reason == REASON_PORNOGRAPHIC_PHOTO) {
            RoomManager.getInstance().reportProfileAlbumImage(roomUser,
                    RenneFenAlbumImageReportingReasons.NUDITY, pictureId, md5CheckSum);
        } else if (reason == REASON_OFFENSIVE_PHOTO) {
            RoomManager.getInstance().reportProfileAlbumImage(roomUser,
                    RenneFenAlbumImageReportingReasons.OFFENSIVE, pictureId, md5CheckSum);
        }

        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Reports the member profile with the given reason and no details; pictureId is not sent.
     */
    @Override
    public void profilePictureSelected(int reason, String pictureId) {
        RoomManager.getInstance().reportMemberProfile(roomUser, reason, null);

        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void setWindowTitle(String title) {
        setTitle(title);
    }
}
