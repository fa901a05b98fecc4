/*
 * Shows one image full screen: either a profile image fetched by id through ImageCacheManager, or
 * a shared chat image read from a FileHandle. Depending on which intent extras were supplied, it
 * offers saving, forwarding, editing, reporting, or a react/reply hand-back. The static view* and
 * viewImageShareForResult helpers write the extras, onCreate reads them into fields and derives
 * the isRenneFen and isRoomInviteProfile flags, and onPostResume then loads the image. The menu
 * depends on imageLoaded, which the loader callback sets, and on a chrome-visibility flag that
 * taps toggle and that survives recreation. Saving goes through a storage-permission flow, runs on
 * TaskScheduler and reports its outcome with a toast.
 */
package im.twogo.godroid.activities;

import account.AccountManager;
import app.chat.list.ChatItem;
import app.chat.list.ChatList;
import app.chat.room.ControlNick;
import app.chat.room.DisplayNick;
import app.chat.room.RoomPath;
import app.contacts.ChatModel;
import app.contacts.ContactItem;
import app.contacts.ContactManager;
import app.db.AppPrefs;
import app.db.Jid;
import app.db.TaskScheduler;
import app.db.ThemeUtils;
import app.db.TimeFormatter;
import app.db.ViewUtils;
import app.image.ImageCacheManager;
import app.resources.AppStateMonitor;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.MenuIds;
import app.resources.StringResources;
import app.resources.ViewIds;
import utils.file.FileHandle;

import androidx.appcompat.app.AlertDialog;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Layout;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import im.twogo.godroid.activities.permissions.PermissionsRequestFlow;
import im.twogo.godroid.activities.permissions.PermissionsRequestFlowCallbacks;
import permissions.PermissionResults;

import java.util.Objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import views.PhotoView;
import views.ZoomLoaderView;

/**
 * Helpers such as requestExternalStoragePermission, showAlertDialog, withResumed and
 * applyTopMarginToProtectActionBar are called unqualified and are not defined here, so they come
 * from the superclass chain.
 */
public class ImageViewerActivity extends GoActivity {
    /**
     * Intent extra keys, written by setIntentExtras and the static launch helpers and read back in
     * onCreate. Changing a key on one side only would make onCreate silently fall back to its
     * defaults.
     */
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_PROFILE_IMAGE_ID = "profile_image_id";
    private static final String EXTRA_ROOM_PATH = "room_path";
    private static final String EXTRA_OWNER_CONTROL_NICK = "control_rooms_nick";
    private static final String EXTRA_OWNER_DISPLAY_NICK = "display_rooms_nick";
    private static final String EXTRA_OWNER_JID = "owner_jid";
    private static final String EXTRA_IS_MY_PROFILE = "my_profile";
    private static final String EXTRA_SHARE_IMAGE_FILE_HANDLE = "share_image_file_handle";
    private static final String EXTRA_SHARE_IMAGE_CAPTION = "share_image_caption";
    private static final String EXTRA_SHARE_IMAGE_TIMESTAMP = "share_image_timestamp";
    private static final String EXTRA_SHARE_IMAGE_SOURCE_CHAT_ID = "share_image_source_chat_id";
    private static final String EXTRA_SHARE_IMAGE_SOURCE_MESSAGE_ID = "share_image_source_message_id";
    private static final String EXTRA_SHARE_IMAGE_HASH = "share_image_hash";
    private static final String EXTRA_SHARE_IMAGE_FILE_METADATA_ID = "share_image_file_metadata_id";
    private static final String EXTRA_SHARE_IMAGE_FILE_SIZE = "share_image_file_size";
    private static final String EXTRA_SHARE_IMAGE_MEDIA_WIDTH = "share_image_media_width";
    private static final String EXTRA_SHARE_IMAGE_MEDIA_HEIGHT = "share_image_media_height";
    private static final String EXTRA_SHARE_IMAGE_THUMBNAIL_FILE_METADATA_ID = "share_image_thumbnail_file_metadata_id";
    private static final String EXTRA_SHARE_IMAGE_THUMBNAIL_HASH = "share_image_thumbnail_hash";
    private static final String EXTRA_ALLOW_SAVING = "allow_saving";
    /**
     * These are saved-instance keys, not intent extras: they carry the caption expansion and the
     * chrome visibility across recreation through onSaveInstanceState and onCreate.
     */
    private static final String STATE_SHARE_IMAGE_CAPTION_EXPANDED = "share_image_caption_expanded";
    private static final String STATE_SHARE_IMAGE_VIEWER_CHROME_VISIBLE = "share_image_viewer_chrome_visible";

    /**
     * Line cap for the collapsed caption. updateShareCaptionToggleVisibility checks for an
     * ellipsis on the last of these lines, so changing this value moves that check as well.
     */
    private static final int COLLAPSED_CAPTION_MAX_LINES = 2;

    /**
     * Action codes placed in EXTRA_IMAGE_VIEWER_RETURN_ACTION by returnToSourceChatWithAction. Of
     * the three codes, only REACT and REPLY are sent from this class.
     */
    public static final int IMAGE_VIEWER_RETURN_ACTION_NONE = 0;
    public static final int IMAGE_VIEWER_RETURN_ACTION_REACT = 1;
    public static final int IMAGE_VIEWER_RETURN_ACTION_REPLY = 2;
    /**
     * Keys of the result intent returned to the caller of viewImageShareForResult. The message id
     * returned is the imageShareSourceMessageId that the caller passed in.
     */
    public static final String EXTRA_IMAGE_VIEWER_RETURN_ACTION = "image_viewer_return_action";
    public static final String EXTRA_IMAGE_VIEWER_RETURN_MESSAGE_ID = "image_viewer_return_message_id";

    private String title;
    private String profileImageId;

    private RoomPath roomPath;
    private ControlNick imageOwnerControlNick;
    private DisplayNick imageOwnerDisplayNick;
    private Jid imageOwnerJid;
    /**
     * True when the intent carried both a room path and a control nick, as the viewRenneFenImage
     * and viewRoomInviteProfileImage launches do. It gates the title, the room menu and the report
     * action.
     */
    private boolean isRenneFen;
    /**
     * Set only when isRenneFen also holds and an owner jid was supplied, so every invite profile
     * also counts as an isRenneFen profile.
     */
    private boolean isRoomInviteProfile;
    private boolean isMyProfileImage;
    /**
     * Non-null exactly when the share-image extra was a non-empty string. This field alone
     * switches the screen into shared-image mode throughout the class.
     */
    private FileHandle imageShareFileHandle;
    private String imageShareCaption;
    private long imageShareTimestamp;
    private String imageShareSourceChatId;
    /**
     * Zero, the intent default, means there is no source message. That hides the react and reply
     * bar via canReactOrReplyToImageShare.
     */
    private long imageShareSourceMessageId;
    private String imageShareHash;
    /**
     * Must be positive, along with a source chat id and an image hash, for forwarding to be
     * offered.
     */
    private long imageShareFileMetadataId;
    private long imageShareFileSize;
    private int imageShareMediaWidth;
    private int imageShareMediaHeight;
    private long imageShareThumbnailFileMetadataId;
    private String imageShareThumbnailHash;
    /**
     * Defaults to true when the extra is missing, so the share launch helpers, which never write
     * it, always allow saving.
     */
    private boolean allowImageSaving;

    /**
     * Stays false until the loader reports a loaded image, and onCreateOptionsMenu adds no items
     * before that.
     */
    private boolean imageLoaded = false;
    private boolean shareCaptionExpanded = false;
    /**
     * Starts true on a fresh launch. Taps on the photo flip it, and while it is false the bottom
     * overlay and the menu items are hidden.
     */
    private boolean shareImageViewerChromeVisible = true;

    private ZoomLoaderView loaderView;

    private LinearLayout imageShareBottomChromeContainer;
    private LinearLayout imageShareCaptionOverlay;
    private LinearLayout imageShareActionBar;
    private TextView imageShareCaptionTimestampView;
    private TextView imageShareCaptionView;
    private TextView imageShareCaptionToggleView;
    private View imageShareReactButton;
    private View imageShareReplyButton;

    @Override
    public EdgeToEdgeInsets needsAdjustedInsetsForEdgeToEdge() {
        return EdgeToEdgeInsets.ONLY_NAVIGATION_BAR;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // pass the result on so that calling activities can act accordingly
        if ((requestCode == 124 || requestCode == 121) && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }

        // Request 129 is the code the edit item passes to ProfileImageSelectorActivity. Its result
        // carries the processed image as FileHandle JSON plus a thumbnail rectangle, and both are
        // handed to ImageCacheManager for upload before this screen closes.
        if (requestCode == 129 && resultCode == RESULT_OK) {
            final Rect thumbnailSubRectangle = data.getParcelableExtra("thumbnail_sub_rectangle");
            final String processedFileHandleAsString = data.getStringExtra("processed_file_handle");
            // A missing processed handle throws here rather than starting an upload with nothing.
            Objects.requireNonNull(processedFileHandleAsString);

            ImageCacheManager.getInstance().startImageUpload("ImageViewerActivity+onActivityResult", FileHandle.fromJson(processedFileHandleAsString), thumbnailSubRectangle);

            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that the window is created with it.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.image_view);
        applyTopMarginToProtectActionBar(ViewIds.image_view_parent);
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        loaderView = findViewById(ViewIds.imageView1);
        imageShareBottomChromeContainer = findViewById(ViewIds.image_share_bottom_chrome_container);
        imageShareCaptionOverlay = findViewById(ViewIds.image_share_caption_overlay);
        imageShareActionBar = findViewById(ViewIds.image_share_action_bar);
        imageShareCaptionTimestampView = findViewById(ViewIds.image_share_caption_timestamp);
        imageShareCaptionView = findViewById(ViewIds.image_share_caption_text);
        imageShareCaptionToggleView = findViewById(ViewIds.image_share_caption_toggle);
        imageShareReactButton = findViewById(ViewIds.image_share_react_button);
        imageShareReplyButton = findViewById(ViewIds.image_share_reply_button);
        // Setting imageLoaded and invalidating the menu is what makes the save, forward and
        // profile items appear once the image is on screen.
        loaderView.setOnImageLoadedListener(image -> {
            imageLoaded = true;
            supportInvalidateOptionsMenu();
        });

        final Intent intent = getIntent();
        title = intent.getStringExtra(EXTRA_TITLE);
        profileImageId = intent.getStringExtra(EXTRA_PROFILE_IMAGE_ID);
        isMyProfileImage = intent.getBooleanExtra(EXTRA_IS_MY_PROFILE, false);
        final String imageShareFileHandleAsString = intent.getStringExtra(EXTRA_SHARE_IMAGE_FILE_HANDLE);
        // An empty or missing handle leaves imageShareFileHandle null, so the activity stays in
        // profile-image mode.
        if (ViewUtils.hasLength(imageShareFileHandleAsString)) {
            imageShareFileHandle = FileHandle.fromJson(imageShareFileHandleAsString);
        }
        imageShareCaption = intent.getStringExtra(EXTRA_SHARE_IMAGE_CAPTION);
        // Numeric extras default to zero when they are absent. The shorter share overloads pass
        // zeros and nulls explicitly, and the can* checks then reject those values.
        imageShareTimestamp = intent.getLongExtra(EXTRA_SHARE_IMAGE_TIMESTAMP, 0);
        imageShareSourceChatId = intent.getStringExtra(EXTRA_SHARE_IMAGE_SOURCE_CHAT_ID);
        imageShareSourceMessageId = intent.getLongExtra(EXTRA_SHARE_IMAGE_SOURCE_MESSAGE_ID, 0L);
        imageShareHash = intent.getStringExtra(EXTRA_SHARE_IMAGE_HASH);
        imageShareFileMetadataId = intent.getLongExtra(EXTRA_SHARE_IMAGE_FILE_METADATA_ID, 0L);
        imageShareFileSize = intent.getLongExtra(EXTRA_SHARE_IMAGE_FILE_SIZE, 0L);
        imageShareMediaWidth = intent.getIntExtra(EXTRA_SHARE_IMAGE_MEDIA_WIDTH, 0);
        imageShareMediaHeight = intent.getIntExtra(EXTRA_SHARE_IMAGE_MEDIA_HEIGHT, 0);
        imageShareThumbnailFileMetadataId = intent.getLongExtra(EXTRA_SHARE_IMAGE_THUMBNAIL_FILE_METADATA_ID, 0L);
        imageShareThumbnailHash = intent.getStringExtra(EXTRA_SHARE_IMAGE_THUMBNAIL_HASH);
        // A fresh launch starts with the caption collapsed and the chrome shown; only a restored
        // instance takes the saved values.
        shareCaptionExpanded = savedInstanceState != null && savedInstanceState.getBoolean(STATE_SHARE_IMAGE_CAPTION_EXPANDED, false);
        shareImageViewerChromeVisible = savedInstanceState == null || savedInstanceState.getBoolean(STATE_SHARE_IMAGE_VIEWER_CHROME_VISIBLE, true);

        allowImageSaving = intent.getBooleanExtra(EXTRA_ALLOW_SAVING, true);
        roomPath = intent.getParcelableExtra(EXTRA_ROOM_PATH);
        imageOwnerControlNick = intent.getParcelableExtra(EXTRA_OWNER_CONTROL_NICK);
        imageOwnerDisplayNick = intent.getParcelableExtra(EXTRA_OWNER_DISPLAY_NICK);
        final String ownerJidAsString = intent.getStringExtra(EXTRA_OWNER_JID);
        // Only viewRoomInviteProfileImage writes the owner-jid extra, so that launch is the one
        // that sets imageOwnerJid.
        if (ViewUtils.hasLength(ownerJidAsString)) {
            imageOwnerJid = Jid.parse(ownerJidAsString);
        }
        // Share mode: clears the title, shows the logo drawable until onPostResume loads the real
        // image, wires up the caption and the react/reply bar, and lets a tap on the inner
        // PhotoView toggle the chrome.
        if (imageShareFileHandle != null) {
            getSupportActionBar().setTitle("");
            loaderView.setImageResource(DrawableIds.splash_screen_logo_light);
            bindShareCaptionOverlay();
            bindShareConversationActionBar();
            ((PhotoView) loaderView.findViewById(ViewIds.image_view)).setOnViewTapListener((view, x, y) -> {
                toggleShareImageViewerChrome();
            });
            // Posted rather than called directly, so the first visibility pass, which may apply a
            // restored hidden state, runs after onCreate has finished.
            loaderView.post(this::applyShareImageViewerChromeVisibility);
        }

        // Derived only after all extras are read. For example, viewRenneFenImage supplies a room
        // path and a control nick but no jid, which makes isRenneFen true and isRoomInviteProfile
        // false.
        isRenneFen = roomPath != null && imageOwnerControlNick != null;
        isRoomInviteProfile = isRenneFen && imageOwnerJid != null;
        // Other modes keep the title set elsewhere: share mode cleared it above, and any launch
        // with a profile id sets it in onPostResume.
        if (isMyProfileImage || isRenneFen) {
            getSupportActionBar().setTitle(title);
        }

        // Counting only fresh launches keeps a rotation from recording the same view twice.
        if (savedInstanceState == null) {
            AppStateMonitor.getInstance().recordImageViewed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // With the chrome hidden in share mode, no items are added.
        // applyShareImageViewerChromeVisibility invalidates the menu, so the items return once the
        // chrome is shown again.
        if (!shareImageViewerChromeVisible && imageShareFileHandle != null) {
            return true;
        }
        final MenuInflater inflater = getMenuInflater();
        // Nothing is inflated until the image has loaded, so no action can target an image that is
        // not yet on screen.
        if (imageLoaded) {
            // Share mode starts from the full share menu and removes what does not apply: download
            // when saving is off, and forward when canForwardImageShare fails.
            if (imageShareFileHandle != null) {
                inflater.inflate(MenuIds.image_share_viewer_menu, menu);
                if (!allowImageSaving) {
                    menu.removeItem(ViewIds.menu_download);
                }
                if (!canForwardImageShare()) {
                    menu.removeItem(ViewIds.menu_forward);
                }
            } else if (allowImageSaving) {
                inflater.inflate(MenuIds.image_viewer_menu, menu);
            }
            // The profile menu is for the user's own image outside rooms, and the room menu is for
            // someone else's room or invite image. One condition requires isMyProfileImage and the
            // other its negation, so the two can never both hold.
            if (isMyProfileImage && !isRenneFen) {
                inflater.inflate(MenuIds.profile_image_viewer_menu, menu);
            }
            if ((isRenneFen || isRoomInviteProfile) && !isMyProfileImage) {
                inflater.inflate(MenuIds.room_profile_image_viewer_menu, menu);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        final int itemId = item.getItemId();
        // Download picks its source by mode: the shared file when one is present, otherwise the
        // profile image id, which must then be non-null.
        if (itemId == ViewIds.menu_download) {
            if (imageShareFileHandle != null) {
                attemptImageShareDownloadWithPreEmptivePermissionRequestFlow(imageShareFileHandle);
            } else {
                Objects.requireNonNull(profileImageId);
                attemptProfileImageDownloadWithPreEmptivePermissionRequestFlow(profileImageId);
            }
            return true;
        }
        if (itemId == ViewIds.menu_forward) {
            // Forwarding still requires canForwardImageShare to pass; when it fails, the item is
            // consumed without any feedback.
            if (canForwardImageShare()) {
                showForwardContactPickerForImageShare();
            }
            return true;
        }
        if (itemId == ViewIds.menu_edit) {
            // Request code 129 is matched in onActivityResult, which uploads the edited image and
            // closes this screen.
            ProfileImageSelectorActivity.startActivityForResult(this, 129, null, false);
            return true;
        }
        if (itemId == ViewIds.action_report) {
            // The invite check must come before the room check, because an invite profile also
            // satisfies isRenneFen. The request codes 121 and 124 are the ones onActivityResult
            // treats as a successful report.
            if (isRoomInviteProfile) {
                ReceivedRoomInviteReportUserActivity.startActivity(this, imageOwnerJid, imageOwnerControlNick, imageOwnerDisplayNick, profileImageId, roomPath, 121, null, null);
            } else if (isRenneFen) {
                RenneFenReportUserActivity.startActivityForResult(this, imageOwnerControlNick, imageOwnerDisplayNick, profileImageId, roomPath, 124, null, null);
            }
            return true;
        }
        // Any other id returns false, whatever the superclass call returned.
        return false;
    }

    /**
     * Forwarding hands the stored hash and metadata ids to ChatModel.sendImageShare, so all of
     * them and a source chat id must be present. The shorter viewImageShare overloads pass null
     * and zero for these, which fail this check.
     */
    private boolean canForwardImageShare() {
        return imageShareFileHandle != null
                && ViewUtils.hasLength(imageShareSourceChatId)
                && ViewUtils.hasLength(imageShareHash)
                && imageShareFileMetadataId > 0;
    }

    /**
     * React and reply need a message to point at in the source chat, so a missing chat id or a
     * message id of zero or less disables them.
     */
    private boolean canReactOrReplyToImageShare() {
        return imageShareFileHandle != null
                && ViewUtils.hasLength(imageShareSourceChatId)
                && imageShareSourceMessageId > 0;
    }

    /**
     * Fills the caption overlay once, from onCreate. An empty caption hides the overlay and skips
     * the toggle wiring entirely.
     */
    private void bindShareCaptionOverlay() {
        if (!ViewUtils.hasLength(imageShareCaption)) {
            imageShareCaptionOverlay.setVisibility(View.GONE);
            return;
        }
        imageShareCaptionOverlay.setVisibility(View.VISIBLE);
        imageShareCaptionView.setText(imageShareCaption);
        // A timestamp of zero, the default, hides the timestamp line.
        if (imageShareTimestamp > 0) {
            imageShareCaptionTimestampView.setText(TimeFormatter.formatRelativeTime(imageShareTimestamp));
            imageShareCaptionTimestampView.setVisibility(View.VISIBLE);
        } else {
            imageShareCaptionTimestampView.setVisibility(View.GONE);
        }
        // Each tap flips the state, reapplies max lines and ellipsis, and rechecks whether the
        // toggle should stay visible.
        imageShareCaptionToggleView.setOnClickListener(v -> {
            shareCaptionExpanded = !shareCaptionExpanded;
            applyShareCaptionExpansionState();
            updateShareCaptionToggleVisibility();
        });
        applyShareCaptionExpansionState();
        // Posted because getLayout can be null, and ellipsis counts are not yet known, until the
        // text view has laid out the new text.
        imageShareCaptionView.post(this::updateShareCaptionToggleVisibility);
    }

    /**
     * Hides the bar when canReactOrReplyToImageShare fails. Otherwise each button ends the viewer
     * with its own action code.
     */
    private void bindShareConversationActionBar() {
        if (!canReactOrReplyToImageShare()) {
            imageShareActionBar.setVisibility(View.GONE);
            return;
        }

        imageShareActionBar.setVisibility(View.VISIBLE);
        imageShareReactButton.setOnClickListener(v -> returnToSourceChatWithAction(IMAGE_VIEWER_RETURN_ACTION_REACT));
        imageShareReplyButton.setOnClickListener(v -> returnToSourceChatWithAction(IMAGE_VIEWER_RETURN_ACTION_REPLY));
    }

    /**
     * Returns RESULT_OK with the action and the source message id, so a caller that used
     * viewImageShareForResult can act on that message. A launch made with plain startActivity
     * receives no result.
     */
    private void returnToSourceChatWithAction(int action) {
        final Intent result = new Intent();
        result.putExtra(EXTRA_IMAGE_VIEWER_RETURN_ACTION, action);
        result.putExtra(EXTRA_IMAGE_VIEWER_RETURN_MESSAGE_ID, imageShareSourceMessageId);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Collapsed means two lines, an end ellipsis, and help_more on the toggle. Expanded means
     * unlimited lines, no ellipsis, and help_less on the toggle.
     */
    private void applyShareCaptionExpansionState() {
        imageShareCaptionView.setMaxLines(shareCaptionExpanded ? Integer.MAX_VALUE : COLLAPSED_CAPTION_MAX_LINES);
        imageShareCaptionView.setEllipsize(shareCaptionExpanded ? null : TextUtils.TruncateAt.END);
        imageShareCaptionToggleView.setText(shareCaptionExpanded ? StringResources.help_less : StringResources.help_more);
    }

    /**
     * The toggle shows when the caption is expanded, so it can be collapsed again, or when the
     * last visible collapsed line is ellipsized. Example: if getLineCount reports 5, min gives 2
     * and line index 1 is checked; a one-line caption checks index 0, finds no ellipsis, and the
     * toggle hides.
     */
    private void updateShareCaptionToggleVisibility() {
        final Layout layout = imageShareCaptionView.getLayout();
        final int lineCount = Math.min(imageShareCaptionView.getLineCount(), COLLAPSED_CAPTION_MAX_LINES);
        // A null layout or zero lines counts as not truncated, so the toggle stays hidden until a
        // later check.
        final boolean hasTruncatedLine = layout != null && lineCount > 0 && layout.getEllipsisCount(lineCount - 1) > 0;
        final boolean showToggle = shareCaptionExpanded || hasTruncatedLine;
        imageShareCaptionToggleView.setVisibility(showToggle ? View.VISIBLE : View.GONE);
    }

    /**
     * Sends on TaskScheduler to the chosen jid, reusing the stored hash, metadata ids, size and
     * dimensions. A null thumbnail hash is sent as an empty string, and the toast goes through
     * withResumed after sendImageShare returns.
     */
    private void forwardCurrentImageShare(final String recipientJid) {
        TaskScheduler.getInstance().execute(() -> {
            ChatModel.getInstance().sendImageShare(
                    recipientJid,
                    Objects.requireNonNull(imageShareHash),
                    imageShareFileMetadataId,
                    imageShareFileSize,
                    imageShareMediaWidth,
                    imageShareMediaHeight,
                    imageShareThumbnailFileMetadataId,
                    imageShareThumbnailHash == null ? "" : imageShareThumbnailHash,
                    0L,
                    imageShareCaption,
                    true
            );
            withResumed(() -> Toast.makeText(this, StringResources.forwarded_label, Toast.LENGTH_SHORT).show());
        });
    }

    /**
     * Only share mode has chrome to toggle; outside it, the flag stays unchanged.
     */
    private void toggleShareImageViewerChrome() {
        if (imageShareFileHandle == null) {
            return;
        }
        shareImageViewerChromeVisible = !shareImageViewerChromeVisible;
        applyShareImageViewerChromeVisibility();
    }

    /**
     * The bottom container shows when either child would show. Example: with visible chrome and a
     * caption but a source message id of zero, the caption overlay is shown, the action bar is
     * hidden, and the container stays visible.
     */
    private void applyShareImageViewerChromeVisibility() {
        final boolean showCaptionOverlay = shareImageViewerChromeVisible && ViewUtils.hasLength(imageShareCaption);
        final boolean showActionBar = shareImageViewerChromeVisible && canReactOrReplyToImageShare();
        final boolean showBottomChrome = showCaptionOverlay || showActionBar;

        imageShareBottomChromeContainer.setVisibility(showBottomChrome ? View.VISIBLE : View.GONE);
        imageShareCaptionOverlay.setVisibility(showCaptionOverlay ? View.VISIBLE : View.GONE);
        imageShareActionBar.setVisibility(showActionBar ? View.VISIBLE : View.GONE);

        // The action bar itself is always kept shown; only its home and up affordances follow the
        // flag, and the menu is rebuilt so that its items follow it too.
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowHomeEnabled(shareImageViewerChromeVisible);
            actionBar.setDisplayHomeAsUpEnabled(shareImageViewerChromeVisible);
        }
        supportInvalidateOptionsMenu();
    }

    /**
     * Writes the extras shared by every launch. The file handle is serialised to JSON so onCreate
     * can rebuild it with FileHandle.fromJson, and a null handle becomes a null string, which
     * onCreate treats as profile mode.
     */
    private static void setIntentExtras(Intent intent, CharSequence title, String profileImageId, boolean isMyProfileImage, FileHandle imageShareFileHandle, String imageShareCaption, long imageShareTimestamp) {
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_PROFILE_IMAGE_ID, profileImageId);
        intent.putExtra(EXTRA_IS_MY_PROFILE, isMyProfileImage);
        intent.putExtra(EXTRA_SHARE_IMAGE_FILE_HANDLE, imageShareFileHandle != null ? imageShareFileHandle.toJson() : null);
        intent.putExtra(EXTRA_SHARE_IMAGE_CAPTION, imageShareCaption);
        intent.putExtra(EXTRA_SHARE_IMAGE_TIMESTAMP, imageShareTimestamp);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        if (ViewUtils.hasLength(profileImageId)) {
            getSupportActionBar().setTitle(title);
            ImageCacheManager.getInstance().setProfileImage(profileImageId, loaderView, 1);
        } else if (imageShareFileHandle != null){
            setImageFromShareWithPreEmptivePermissionRequestFlow(imageShareFileHandle);
        } else {
            finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only these two flags are saved; the image and the menu are rebuilt from the intent
        // extras.
        outState.putBoolean(STATE_SHARE_IMAGE_CAPTION_EXPANDED, shareCaptionExpanded);
        outState.putBoolean(STATE_SHARE_IMAGE_VIEWER_CHROME_VISIBLE, shareImageViewerChromeVisible);
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds the forward picker from full contacts, excluding the chat the image came from, and
     * ranks contacts that have an open private chat first.
     */
    private void showForwardContactPickerForImageShare() {
        final ArrayList<ContactItem> contacts = ContactManager.getInstance().getContacts();
        final Set<String> chatListJids = new HashSet<>();
        // Only private chat ids are collected, so group or room chats never move a contact up the
        // list.
        for (ChatItem chat : ChatList.getInstance().getSortedChats()) {
            if (chat.getType() == ChatItem.ChatType.PRIVATE) {
                chatListJids.add(chat.getChatId());
            }
        }

        final List<ContactItem> normalContacts = new ArrayList<>();
        for (ContactItem contact : contacts) {
            // Comparing the jid string with the source chat id drops the contact the image was
            // received from.
            if (contact.getContactType() == ContactItem.ContactType.FULL && !contact.getJid().toString().equals(imageShareSourceChatId)) {
                normalContacts.add(contact);
            }
        }

        // contacts with an open private chat come first, then alphabetical order
        Collections.sort(normalContacts, (firstContact, secondContact) -> {
            final boolean firstInChatList = chatListJids.contains(firstContact.getJid().toString());
            final boolean secondInChatList = chatListJids.contains(secondContact.getJid().toString());
            // Example: if only contact B has an open private chat, the contacts A, B, C sort as B,
            // A, C.
            if (firstInChatList != secondInChatList) {
                return firstInChatList ? -1 : 1;
            }
            return firstContact.getDisplayName().compareToIgnoreCase(secondContact.getDisplayName());
        });

        // An empty list shows a toast instead of opening an empty dialog.
        if (normalContacts.isEmpty()) {
            Toast.makeText(this, "No contacts to forward to", Toast.LENGTH_SHORT).show();
            return;
        }

        // Dialog rows are display names in sorted order, so the clicked index maps straight back
        // into normalContacts.
        final String[] contactNames = new String[normalContacts.size()];
        for (int i = 0; i < normalContacts.size(); i++) {
            contactNames[i] = normalContacts.get(i).getDisplayName();
        }

        new AlertDialog.Builder(this)
                .setTitle(StringResources.forward_title)
                .setItems(contactNames, (dialog, which) -> forwardCurrentImageShare(normalContacts.get(which).getJid().toString()))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Runs from TaskScheduler after the permission flow. Each Rx call is subscribed on the io
     * scheduler and awaited in turn: read the source name, create a share-image target with that
     * name, then copy into it. The message starts as the failure text and switches to the success
     * text only after the copy completes.
     */
    private void attemptImageShareDownload(FileHandle imageShareFileHandle) {
        int dialogTextId = StringResources.image_viewer_unable_to_save_image;
        FileHandle file = null;
        try {
            final ContentResolver contentResolver = getContentResolver();
            final String filename = imageShareFileHandle.nameJvm(contentResolver).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).blockingGet();
            // file is assigned before the copy so the catch block can delete a target that was
            // created but not fully written.
            file = FileHandle.forShareImageJvm(contentResolver, filename).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).blockingGet();
            FileHandle.copyJvm(contentResolver, imageShareFileHandle, file).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).blockingAwait();
            dialogTextId = StringResources.image_viewer_save;
        } catch (final Throwable throwable) {
            // remove the partly written copy
            if (file != null) {
                try {
                    file.deleteJvm(getContentResolver()).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).blockingGet();
                } catch (final Throwable ignoredException) {
                }
            }
        }
        // Copied into a final local so the lambda can capture it.
        final int finalDialogTextId = dialogTextId;
        withResumed(() -> Toast.makeText(ImageViewerActivity.this, finalDialogTextId, Toast.LENGTH_LONG).show());
    }

    /**
     * Saving a profile image is a single ImageCacheManager call, and its boolean result picks the
     * success or the failure toast.
     */
    private void attemptProfileImageDownload(final String profileImageId) {
        boolean exportSuccess = ImageCacheManager.getInstance().saveImageToPublicStorage(profileImageId);
        int dialogTextId = exportSuccess ? StringResources.image_viewer_save : StringResources.image_viewer_unable_to_save_image;
        withResumed(() -> Toast.makeText(ImageViewerActivity.this, dialogTextId, Toast.LENGTH_LONG).show());
    }

    /**
     * Runs the storage-permission flow before loading, on every resume. A rationale dialog
     * continues the flow from its button, and the file is loaded into the loader view only when
     * all denials are irrelevant. A denial with a rationale shows an explainer, a permanent denial
     * shows a snackbar, and in either case the logo from onCreate stays on screen.
     */
    private void setImageFromShareWithPreEmptivePermissionRequestFlow(final FileHandle fileHandle) {
        requestExternalStoragePermission(new PermissionsRequestFlowCallbacks() {
            @Override
            public void onShowPreRequestRationale(PermissionResults permissionResults, PermissionsRequestFlow flow) {
                showAlertDialog(StringResources.permission_viewImage_preExplainer, (dialog, which) -> flow.next());
            }

            @Override
            public void onPermissionsResult(final PermissionResults results) {
                if (results.allDenialsIrrelevant()) {

                    ImageCacheManager.getInstance().setLocalImage(null, fileHandle, getLoaderView(ImageViewerActivity.this), 1);

                } else if (results.hasRationale()) {
                    showAlertDialog(StringResources.permission_viewImage_postExplainer, null);
                } else if (results.hasPermanentlyDenied()) {
                    showPostPermissionRequestPermanentlyDeniedSnackBar(StringResources.permission_snackbar_viewImage);
                }
            }
        });
    }

    /**
     * Same permission branching as the view flow, with save-specific texts. Once permission is
     * granted, the copy runs on TaskScheduler through startImageShareDownload.
     */
    private void attemptImageShareDownloadWithPreEmptivePermissionRequestFlow(final FileHandle fileHandle) {
        requestExternalStoragePermission(new PermissionsRequestFlowCallbacks() {
            @Override
            public void onShowPreRequestRationale(PermissionResults permissionResults, PermissionsRequestFlow flow) {
                showAlertDialog(StringResources.permission_saveImage_preExplainer, (dialog, which) -> flow.next());
            }

            @Override
            public void onPermissionsResult(PermissionResults results) {
                if (results.allDenialsIrrelevant()) {
                    TaskScheduler.getInstance().execute(() -> startImageShareDownload(ImageViewerActivity.this, fileHandle));
                } else if (results.hasRationale()) {
                    showAlertDialog(StringResources.permission_saveImage_postExplainer, null);
                } else if (results.hasPermanentlyDenied()) {
                    showPostPermissionRequestPermanentlyDeniedSnackBar(StringResources.permission_snackbar_saveImage);
                }
            }
        });
    }

    /**
     * Profile-image counterpart of the share save flow: identical branching, then
     * startProfileImageDownload on TaskScheduler.
     */
    private void attemptProfileImageDownloadWithPreEmptivePermissionRequestFlow(final String profileImageId) {
        requestExternalStoragePermission(new PermissionsRequestFlowCallbacks() {
            @Override
            public void onShowPreRequestRationale(PermissionResults permissionResults, PermissionsRequestFlow flow) {
                showAlertDialog(StringResources.permission_saveImage_preExplainer, (dialog, which) -> flow.next());
            }

            @Override
            public void onPermissionsResult(PermissionResults results) {
                if (results.allDenialsIrrelevant()) {
                    TaskScheduler.getInstance().execute(() -> startProfileImageDownload(ImageViewerActivity.this, profileImageId));
                } else if (results.hasRationale()) {
                    showAlertDialog(StringResources.permission_saveImage_postExplainer, null);
                } else if (results.hasPermanentlyDenied()) {
                    showPostPermissionRequestPermanentlyDeniedSnackBar(StringResources.permission_snackbar_saveImage);
                }
            }
        });
    }

    /**
     * Static wrappers called from the permission callbacks. Each forwards to the matching private
     * save method on the given activity.
     */
    public static void startProfileImageDownload(ImageViewerActivity activity, String profileImageId) {
        activity.attemptProfileImageDownload(profileImageId);
    }

    public static void startImageShareDownload(ImageViewerActivity activity, FileHandle fileHandle) {
        activity.attemptImageShareDownload(fileHandle);
    }

    /**
     * Convenience overloads for a share with no caption or no conversation data. Both end in the
     * full overload with nulls and zeros, so forwarding, react and reply stay off.
     */
    public static void viewImageShare(Context context, FileHandle fileHandle) {
        viewImageShare(context, fileHandle, null, 0L);
    }

    public static void viewImageShare(Context context, FileHandle fileHandle, String caption, long timestamp) {
        viewImageShare(context, fileHandle, caption, timestamp, null, 0L, null, 0L, 0L, 0, 0, 0L, null);
    }

    /**
     * Writes the same extras as the full viewImageShare overload but launches for a result, so the
     * react and reply buttons can hand an action back to the calling activity under requestCode.
     */
    public static void viewImageShareForResult(
            GoActivity activity,
            int requestCode,
            FileHandle fileHandle,
            String caption,
            long timestamp,
            String sourceChatId,
            long sourceMessageId,
            String imageHash,
            long fileMetadataId,
            long fileSize,
            int mediaWidth,
            int mediaHeight,
            long thumbnailFileMetadataId,
            String thumbnailHash
    ) {
        Intent intent = new Intent(activity, ImageViewerActivity.class);
        setIntentExtras(intent, "", "", false, fileHandle, caption, timestamp);
        intent.putExtra(EXTRA_SHARE_IMAGE_SOURCE_CHAT_ID, sourceChatId);
        intent.putExtra(EXTRA_SHARE_IMAGE_SOURCE_MESSAGE_ID, sourceMessageId);
        intent.putExtra(EXTRA_SHARE_IMAGE_HASH, imageHash);
        intent.putExtra(EXTRA_SHARE_IMAGE_FILE_METADATA_ID, fileMetadataId);
        intent.putExtra(EXTRA_SHARE_IMAGE_FILE_SIZE, fileSize);
        intent.putExtra(EXTRA_SHARE_IMAGE_MEDIA_WIDTH, mediaWidth);
        intent.putExtra(EXTRA_SHARE_IMAGE_MEDIA_HEIGHT, mediaHeight);
        intent.putExtra(EXTRA_SHARE_IMAGE_THUMBNAIL_FILE_METADATA_ID, thumbnailFileMetadataId);
        intent.putExtra(EXTRA_SHARE_IMAGE_THUMBNAIL_HASH, thumbnailHash);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Plain-launch counterpart of viewImageShareForResult. Any result set by
     * returnToSourceChatWithAction is not delivered to the caller.
     */
    public static void viewImageShare(
            Context context,
            FileHandle fileHandle,
            String caption,
            long timestamp,
            String sourceChatId,
            long sourceMessageId,
            String imageHash,
            long fileMetadataId,
            long fileSize,
            int mediaWidth,
            int mediaHeight,
            long thumbnailFileMetadataId,
            String thumbnailHash
    ) {
        Intent intent = new Intent(context, ImageViewerActivity.class);
        setIntentExtras(intent, "", "", false, fileHandle, caption, timestamp);
        intent.putExtra(EXTRA_SHARE_IMAGE_SOURCE_CHAT_ID, sourceChatId);
        intent.putExtra(EXTRA_SHARE_IMAGE_SOURCE_MESSAGE_ID, sourceMessageId);
        intent.putExtra(EXTRA_SHARE_IMAGE_HASH, imageHash);
        intent.putExtra(EXTRA_SHARE_IMAGE_FILE_METADATA_ID, fileMetadataId);
        intent.putExtra(EXTRA_SHARE_IMAGE_FILE_SIZE, fileSize);
        intent.putExtra(EXTRA_SHARE_IMAGE_MEDIA_WIDTH, mediaWidth);
        intent.putExtra(EXTRA_SHARE_IMAGE_MEDIA_HEIGHT, mediaHeight);
        intent.putExtra(EXTRA_SHARE_IMAGE_THUMBNAIL_FILE_METADATA_ID, thumbnailFileMetadataId);
        intent.putExtra(EXTRA_SHARE_IMAGE_THUMBNAIL_HASH, thumbnailHash);
        context.startActivity(intent);
    }

    public static void viewMyProfileImage(Context context, String profileImageId, boolean allowImageSaving) {
        // The title is the stored displayName preference, with the account username passed as the
        // default.
        String myDisplayNick = AppPrefs.getStringPref("displayName", AccountManager.getUsername());

        final Intent intent = new Intent(context, ImageViewerActivity.class);
        intent.putExtra(EXTRA_ALLOW_SAVING, allowImageSaving);
        setIntentExtras(intent, myDisplayNick, profileImageId, true, null, null, 0);
        context.startActivity(intent);
    }
    /**
     * Someone else's image outside rooms: no room extras are written, so isRenneFen stays false
     * and no room menu appears.
     */
    public static void viewProfileImage(Context context, CharSequence title, String profileImageId, boolean allowImageSaving) {
        final Intent intent = new Intent(context, ImageViewerActivity.class);
        intent.putExtra(EXTRA_ALLOW_SAVING, allowImageSaving);
        setIntentExtras(intent, title, profileImageId, false, null, null, 0);
        context.startActivity(intent);
    }

    /**
     * Room image: saving is forced off, and the room path plus the control nick make onCreate set
     * isRenneFen, which enables the title and the report path.
     */
    public static void viewRenneFenImage(Context context, CharSequence title, String profileImageId, RoomPath roomPath, ControlNick controlNick, DisplayNick displayNick, boolean isMyProfileImage) {
        final Intent intent = new Intent(context, ImageViewerActivity.class);
        intent.putExtra(EXTRA_ALLOW_SAVING, false);
        intent.putExtra(EXTRA_OWNER_CONTROL_NICK, controlNick);
        intent.putExtra(EXTRA_OWNER_DISPLAY_NICK, displayNick);
        intent.putExtra(EXTRA_ROOM_PATH, roomPath);
        setIntentExtras(intent, title, profileImageId, isMyProfileImage, null, null, 0);
        context.startActivity(intent);
    }

    /**
     * Invite profile: the jid is stored as a string and parsed back in onCreate, which then also
     * sets isRoomInviteProfile. ownerJid must be non-null because toString is called on it.
     */
    public static void viewRoomInviteProfileImage(Context context, CharSequence title, String profileImageId, Jid ownerJid, RoomPath roomPath, ControlNick controlNick, boolean isMyProfileImage) {
        final Intent intent = new Intent(context, ImageViewerActivity.class);
        intent.putExtra(EXTRA_ALLOW_SAVING, false);
        intent.putExtra(EXTRA_OWNER_CONTROL_NICK, controlNick);
        intent.putExtra(EXTRA_OWNER_JID, ownerJid.toString());
        intent.putExtra(EXTRA_ROOM_PATH, roomPath);
        setIntentExtras(intent, title, profileImageId, isMyProfileImage, null, null, 0);
        context.startActivity(intent);
    }

    /**
     * Used by the view permission callback to hand the loader view to
     * ImageCacheManager.setLocalImage.
     */
    public static ZoomLoaderView getLoaderView(ImageViewerActivity activity) {
        return activity.loaderView;
    }
}
