/*
 * Runs the chat screen for one public room. RoomManager callbacks drive the room's join state into
 * the toolbar menu, the notice banners and the input field. Room items arrive through a loader and
 * replace the list adapter's data, with auto-scroll decided from the scroll position measured
 * before each update. Typing "@" opens a mention search fragment whose anchor index lives in
 * mentionStartPosition, and long-pressing your own message opens a reaction picker whose tip
 * changes come back through a fragment result. onCreate reads the intent or saved state first;
 * onPostResume then opens the room window and starts loader 100, and onPause closes the window,
 * destroys the loader, saves the draft and gives up the banner ad slot that onRoomJoined
 * registered.
 */
package im.twogo.godroid.activities;

import androidx.loader.content.Loader;
import androidx.loader.app.LoaderManager;
import app.loader.BaseLoader;
import loaders.RoomItemsLoader;

import app.contacts.AdManager;
import app.contacts.AdsInitializer;
import app.contacts.ChatModel;
import app.contacts.EmoticonModel;

import app.share.ShareLinkData;

import app.chat.room.ChatItem;
import app.chat.room.ChatMessage;
import app.chat.room.ControlNick;
import app.chat.room.DisplayNick;
import app.chat.room.GifItem;
import app.chat.room.RoomListingManager;
import app.chat.room.RoomListingSet;
import app.chat.room.RoomManager;
import app.chat.room.RoomPath;
import app.chat.room.RoomUserKey;
import app.chat.room.VersionedRoomId;

import app.db.AlertAction;
import app.db.ChatAction;
import app.db.ViewUtils;
import app.db.HeightAnimation;
import app.db.Nullable;
import app.db.ThemeUtils;
import app.db.ThreadUtils;

import app.model.vip.VipInformation;

import app.reaction.Reaction;
import app.reaction.ReactionDetail;
import app.reaction.ReactionPickerPopup;
import app.reaction.ReactionsResult;

import app.resources.AttrIds;
import app.resources.Colors;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.MenuIds;
import app.resources.StringIds;
import app.resources.StringResources;
import app.resources.StringIds;
import app.resources.ViewIds;

import app.room.join.TipInformation;

import fragments.ChooseImageSourceDialogFragment;
import fragments.GifPickerBottomSheetFragment;
import fragments.MentionListFragment;
import fragments.rooms.tipping.SetTipAmountFragment;

import im.twogo.godroid.activities.permissions.GoPermissionsActivity;
import im.twogo.godroid.rooms.invitations.RoomMemberInvitationsActivity;

import java.util.Objects;

import utils.file.FileHandle;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import vip.VipManager;

import views.ChatInputView;
import views.ConnectionWindow;
import views.EmoticonUpdatingTextView;
import views.GoBannerAdManagerView;
import views.GoRecyclerView;
import views.RoomMemberJoinPressedWindow;

/**
 * The chat activity behind the chat screen.
 */
public final class PublicRoomChatActivity extends RoomChatActivity implements BaseLoader.LoaderCallbacks<List<ChatItem>>,
        MentionListFragment.MentionListFragmentListener, RoomMemberJoinPressedWindow.PressedListener,
        ChatItem.ChatItemListener<ChatItem>, RoomManager.IgnoreUserListener, AdManager.BannerSlotHandler {

    private static final String LOG_TAG = "RoomChatActivity";

    /**
     * These keys serve both as intent extras written by startActivity and as saved-state keys
     * written by onSaveInstanceState, so initialiseViews reads the same key from whichever bundle
     * applies.
     */
    private static final String EXTRA_ROOM_NAME = "room_name";
    private static final String EXTRA_ROOM_PROFILE_IMAGE_ID = "room_profile_image";
    private static final String EXTRA_ROOM_JOIN_ORIGIN = "room_join_origin";
    /**
     * The mention anchor index is saved so an open mention search can be checked again after the
     * activity is recreated.
     */
    private static final String SAVED_STATE_MENTION_START = "mention_start";
    /**
     * The camera output Uri is saved as a string, and only when it is non-null; initialiseViews
     * parses it back only if the string has text.
     */
    private static final String SAVED_STATE_CAMERA_CAPTURE_URI = "camera_capture_uri";

    /**
     * onCreateOptionsMenu emits every inflated menu here. A PublishSubject replays nothing, so a
     * subscriber only sees menus built after it subscribed.
     */
    private final io.reactivex.rxjava3.subjects.PublishSubject<Menu> menuPublishSubject = io.reactivex.rxjava3.subjects.PublishSubject.create();
    /**
     * Set when the user opens the tip-amount dialog from the reaction picker. The tip result
     * listener calls it once after a successful update and then clears it; a failed update leaves
     * it in place.
     */
    private ReactionPickerPopup.TipInformationListener reactionWindowTipAmountCallback;
    private ReactionPickerPopup reactionsWindowManager;
    private RoomMemberJoinPressedWindow memberJoinWindow;
    private MentionListFragment mentionListFragment;
    /**
     * The index in the input text of the "@" that began the current mention search, or -1 when no
     * search is active. showMentionListFragment sets it and dismissMentionListFragment resets it
     * to -1.
     */
    private int mentionStartPosition = -1;

    private String roomName;
    private String renneFenImageId;
    /**
     * onPostResume requires this to be non-null, so a launch without the join origin extra throws
     * when the screen resumes.
     */
    private volatile RoomListingSet joinOrigin;
    /**
     * Holds the share data from the last onRoomJoined; the share menu item passes it through
     * requireNonNull.
     */
    private ShareLinkData shareInformation;

    /**
     * The menu resources that onCreateOptionsMenu inflates, in order. Each room-state callback
     * replaces the whole array and then invalidates the menu so the toolbar matches the new state.
     */
    private int[] menuResourceIdArray;
    private TextView noticeView;
    private TextView roomInviteNotice;
    private FrameLayout mentionListFragmentContainerView;
    private EmoticonUpdatingTextView roomTopicView;
    private GoBannerAdManagerView bannerAdView;
    /**
     * The output location handed to the camera intent. It is kept across recreation so the capture
     * target is still known after the camera activity returns.
     */
    private Uri cameraShareUri = null;
    /**
     * Guards registerForAds and deregisterForAds so a registration and its removal are each
     * applied only once per pairing.
     */
    private volatile boolean registeredForBannerAd;
    /**
     * Read by getSuggestedTargetingKeyValues; it is set on register and cleared on deregister, and
     * it is volatile so reads on other threads see the latest value.
     */
    private volatile VersionedRoomId roomIdForAdTargeting;

    /**
     * Packs the room path, name, image id and join origin into extras. FLAG_ACTIVITY_CLEAR_TOP
     * makes an instance already in the task come to the front, closing any activities stacked
     * above it.
     */
    public static void startActivity(Context context, RoomPath roomPath, String roomName, String renneFenImageId,
            RoomListingSet joinOrigin) {
        Intent intent = new Intent(context, PublicRoomChatActivity.class);
        intent.putExtra("room_path", roomPath);
        intent.putExtra(EXTRA_ROOM_NAME, roomName);
        intent.putExtra(EXTRA_ROOM_PROFILE_IMAGE_ID, renneFenImageId);
        intent.putExtra(EXTRA_ROOM_JOIN_ORIGIN, joinOrigin);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Binds the views and restores room name, image id, join origin, mention anchor and camera
     * Uri, taking the saved bundle when there is one and otherwise the launch intent. A fresh
     * launch resets the mention anchor to -1 and clears the camera Uri. It then starts two
     * subscriptions, each disposed on destroy: a toolbar image lookup, run only when no image id
     * is known, and the member-list observer that drives the invite notice.
     */
    @SuppressLint("InflateParams")
    public void initialiseViews(Bundle savedInstanceState) {

        roomTopicView = findViewById(ViewIds.room_topic_text_view);
        noticeView = findViewById(ViewIds.chat_view_presence_notice);
        roomInviteNotice = findViewById(ViewIds.room_invite_notice);
        // Tapping the invite notice opens the invitations screen for this room's path.
        roomInviteNotice.setOnClickListener(v -> RoomMemberInvitationsActivity.start(this, getRoomPath()));
        registerForContextMenu(getListView());

        final Intent intent;
        // The saved bundle comes first because roomName may have been replaced by a join title
        // after launch, and that newer value is what onSaveInstanceState stored.
        if (savedInstanceState != null) {
            this.roomName = savedInstanceState.getString(EXTRA_ROOM_NAME);
            renneFenImageId = savedInstanceState.getString(EXTRA_ROOM_PROFILE_IMAGE_ID);
            this.joinOrigin = savedInstanceState.getParcelable(EXTRA_ROOM_JOIN_ORIGIN);
            this.mentionStartPosition = savedInstanceState.getInt(SAVED_STATE_MENTION_START);
            String uri = savedInstanceState.getString(SAVED_STATE_CAMERA_CAPTURE_URI);
            if (ViewUtils.hasText(uri)) {
                cameraShareUri = Uri.parse(uri);
            }
        } else {
            intent = getIntent();
            this.roomName = intent.getStringExtra(EXTRA_ROOM_NAME);
            renneFenImageId = intent.getStringExtra(EXTRA_ROOM_PROFILE_IMAGE_ID);
            this.joinOrigin = intent.getParcelableExtra(EXTRA_ROOM_JOIN_ORIGIN);
            mentionStartPosition = -1;
            cameraShareUri = null;
        }

        // An empty or null name falls back to the name part of the room path, so the title is set
        // in both cases.
        if (!ViewUtils.hasLength(roomName)) {
            updateRoomName(getRoomPath().getName());
        } else {
            updateRoomName(roomName);
        }

        mentionListFragmentContainerView = findViewById(ViewIds.mention_list_fragment_container);

        // Initial state is disconnected, but may get overridden when joining the room.
        menuResourceIdArray = new int[] {
            MenuIds.room_chat_disconnected_menu
        };

        // With an image id, the toolbar gets it straight away; without one, the lookup result is
        // applied later on the main thread.
        if (ViewUtils.hasText(renneFenImageId)) {
            getToolbar().setNavigationIconImage(renneFenImageId, 0);
            getToolbar().setBackgroundImage(renneFenImageId);
        } else {
            // If we don't know the room's profile image, try to fetch it from the RoomListingManager.
            disposeOnDestroy(
                ((io.reactivex.rxjava3.core.Maybe<Nullable<String>>) RoomListingManager.getInstance().fetchRoomTitle(getRoomPath()))
                    .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.computation())
                    .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                    .doOnSuccess((Nullable<String> roomTitleNull) -> {
                        // A null lookup result resets the toolbar to the default room icon and
                        // removes its background; otherwise the returned string is used for both
                        // icon and background.
                        if (roomTitleNull.isNull()) {
                            getToolbar().setDefaultRoomNavigationIcon(0);
                            getToolbar().setBackground(null);
                        } else {
                            String roomTitle = roomTitleNull.requireValue();
                            getToolbar().setNavigationIconImage(roomTitle, 0);
                            getToolbar().setBackgroundImage(roomTitle);
                        }
                    })
                    .subscribe()
            );
        }

        // The size of the list that observeMemberList returns sets the invitation notice; a size
        // of 0 hides it.
        disposeOnDestroy(
            RoomManager.getInstance().observeMemberList(getRoomPath())
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.computation())
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext(invitesList -> updateRoomInviteNotice(((List<?>) invitesList).size()))
                .subscribe()
        );
    }

    /**
     * Does nothing unless a registration is active. The targeting id is cleared before the slot
     * handler is removed, so later targeting requests return null.
     */
    private void deregisterForAds() {
        if (!registeredForBannerAd) {
            return;
        }

        registeredForBannerAd = false;
        roomIdForAdTargeting = null;

        AdsInitializer.getInstance().unregisterBannerSlotHandler(1, this);
    }

    /**
     * Only the first call after a deregistration takes effect. A second join while still
     * registered keeps the earlier room id until onPause deregisters.
     */
    private void registerForAds(VersionedRoomId roomId) {
        if (registeredForBannerAd) {
            return;
        }

        registeredForBannerAd = true;
        roomIdForAdTargeting = roomId;

        AdsInitializer.getInstance().registerBannerSlotHandler(1, this);
    }

    private void hideJoiningNoticeView() {
        noticeView.setVisibility(View.GONE);
    }

    private void hideRoomInviteNotice() {
        roomInviteNotice.setVisibility(View.GONE);
    }

    /**
     * The topic view is hidden so the joining notice takes its place. The 3dp padding is converted
     * to pixels for the current screen density.
     */
    private void showJoiningNoticeView() {
        roomTopicView.setVisibility(View.GONE);
        noticeView.setText(getString(StringResources.chat_room_joining));
        noticeView.setBackgroundResource(Colors.presence_offline_banner_background);
        int padding = ViewUtils.dipToPixelsInt(getResources(), 3.0f);
        noticeView.setPadding(padding, padding, padding, padding);
        noticeView.setVisibility(View.VISIBLE);
    }

    /**
     * A count of 0 hides the notice; any other count picks the plural form of the string for that
     * count and shows it. For a count of 3, getQuantityString gets 3 both to pick the plural form
     * and to fill its placeholder.
     */
    private void updateRoomInviteNotice(int invitationCount) {
        if (invitationCount == 0) {
            hideRoomInviteNotice();
            return;
        }

        String noticeText = getResources()
                .getQuantityString(StringIds.chat_room_friend_request, invitationCount, invitationCount);
        // Underline everything after the leading count.
        SpannableString underlinedText = new SpannableString(noticeText);
        // The underline always starts at character index 2, whatever the number of digits in the
        // count, and runs to the end of the text.
        underlinedText.setSpan(new UnderlineSpan(), 2, noticeText.length(), 0);
        roomInviteNotice.setText(underlinedText);
        roomInviteNotice.setVisibility(View.VISIBLE);
    }

    /**
     * Keeps roomName in step with the title shown, so later saves and the "no change" calls in the
     * disconnect callbacks use this value.
     */
    private void updateRoomName(final String roomName) {
        this.roomName = roomName;
        setTitle(roomName);
    }

    @Override
    public int getContentViewResourceId() {
        return LayoutIds.activity_room_chat_view;
    }

    @Override
    public void onPostResume() {
        super.onPostResume();

        RoomManager.getInstance().onRoomWindowOpened(this, Objects.requireNonNull(joinOrigin));
        // Loader id 100 must match the destroyLoader call in onPause.
        RoomManager.getInstance().initLoader(100, this);

        if (!ViewUtils.hasText(getChatInputView().getText())) {
            ChatModel.getInstance().restoreDraft(getRoomPath().toString(), getChatInputView().getEmoticonKeyboardEditText());
        }

        RoomManager.getInstance().onRoomViewed(getRoomPath());
        if (memberJoinWindow == null) {
            memberJoinWindow = new RoomMemberJoinPressedWindow(getContentView(), this);
        }

        if (reactionsWindowManager == null) {
            reactionsWindowManager = new ReactionPickerPopup(getContentView());
        }
    }

    @Override
    public void onBackPressed() {

        boolean callSuperBackPress = true;

        if (reactionsWindowManager != null && reactionsWindowManager.isPopupShowing()) {
            reactionsWindowManager.dismiss();
            return;
        }

        if (getDrawerLayout().isDrawerOpen(Gravity.END)) {
            getDrawerLayout().closeDrawer(Gravity.END);
            callSuperBackPress = false;
        }

        if (memberJoinWindow != null && memberJoinWindow.isWindowShowing()) {
            memberJoinWindow.dismissWindow();
            callSuperBackPress = false;
        }

        // The emoticon keyboard is closed here only while the soft keyboard is down, so with the
        // soft keyboard up the press falls through to the next checks.
        if (getEmoKeyboardView().isEmoKeyboardShowing() && !getEmoKeyboardView().isKeyboardUp()) {
            getEmoKeyboardView().dismissEmoKeyboard();
            callSuperBackPress = false;
        }

        if (mentionListFragment != null) {
            dismissMentionListFragment();
            callSuperBackPress = false;
        }

        if (callSuperBackPress) {
            super.onBackPressed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        bannerAdView.onPause();

        deregisterForAds();

        RoomManager.getInstance().onRoomWindowClosed(this);
        RoomManager.getInstance().destroyLoader(100);

        ChatModel.getInstance().saveDraft(getRoomPath().toString(), getChatInputView().getEmoticonKeyboardEditText());

        if (memberJoinWindow != null) {
            memberJoinWindow.dismissWindow();
        }

        if (reactionsWindowManager != null) {
            reactionsWindowManager.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        bannerAdView.onResume(this);
    }

    @Override
    public void onResumeFragments() {
        super.onResumeFragments();

        if (mentionListFragment == null) {
            mentionListFragment = (MentionListFragment) getSupportFragmentManager()
                    .findFragmentById(ViewIds.mention_list_fragment_container);
        }

        if (mentionListFragment != null && getChatInputView() != null) {
            TextView editor = getChatInputView().getEmoticonKeyboardEditText();
            CharSequence editorText = getChatInputView().getText();

            if (!ViewUtils.hasLength(editorText)) {
                dismissMentionListFragment();
                return;
            }

            // The search stays open only when the anchor is set, lies inside the text and still
            // points at an "@". Example: for text "hi @bo", anchor 3 and cursor 6, the filter is
            // "bo"; with the cursor at 4 the filter is null.
            if ((mentionStartPosition != -1)
                    && (editorText.length() != 0)
                    && (mentionStartPosition < editorText.length())
                    && ("@".equals(editorText.subSequence(mentionStartPosition, mentionStartPosition + 1).toString()) == true)) {
                // Equal selection start and end mean a plain cursor. When a range is selected
                // neither branch runs and the list keeps its previous filter.
                int mentionEnd = editor.getSelectionStart();
                int mentionEndNoSelection = editor.getSelectionEnd();

                // Search depending on new token location.
                if ((mentionEnd == mentionEndNoSelection) && (mentionStartPosition + 1 == mentionEnd)) {
                    // We're freshly starting a new mention, so search with empty filter.
                    mentionListFragment.filterMentions(null);
                } else if ((mentionEnd == mentionEndNoSelection) && (mentionEnd > mentionStartPosition + 1)) {
                    // We're still within the current token, so search with corrected input.
                    String mentionToken = editorText.subSequence(mentionStartPosition + 1, mentionEnd).toString();
                    mentionListFragment.filterMentions(mentionToken);
                }
            } else {
                dismissMentionListFragment();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        if (item.getItemId() == ViewIds.menu_chat_fake_online_invite) {
            RoomManager.getInstance().sendFakeOnlineInvite(Objects.requireNonNull(getRoomPath()));
            return true;
        } else if (item.getItemId() == ViewIds.menu_chat_share_room) {
            ViewUtils.shareLink(Objects.requireNonNull(shareInformation), this);
            return true;
        } else if (item.getItemId() == ViewIds.menu_chat_add_someone) {
            openDrawer();
            return true;
        } else if (item.getItemId() == ViewIds.menu_chat_rejoin_room) {
            // Rejoining reuses the join origin this screen was opened or restored with.
            RoomManager.getInstance().openPublicRoom(getRoomPath(), joinOrigin);
            return true;
        } else if (item.getItemId() == ViewIds.menu_chat_report_abuse) {

            // mutate gives this drawable its own state, so the tint does not change other users of
            // the same resource. The tint is white in night mode and 0xFF333333 otherwise.
            Drawable d = androidx.core.content.ContextCompat.getDrawable(this, DrawableIds.action_warning);
            if (d != null) {
                d.mutate();
                int rgb = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES ? Color.WHITE : 0xFF333333;
                androidx.core.graphics.drawable.DrawableCompat.setTint(d, rgb);
            }

            new AlertDialog.Builder(this)
                    .setTitle(getString(StringResources.contacts_report_abuse))
                    .setIcon(d)
                    .setMessage(getString(StringResources.report_abuse_help))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return true;
        } else if (item.getItemId() == ViewIds.menu_chat_ban_user) {
            UserListActivity.startUserListForBanning(this, getRoomPath(), roomName);
            return true;
        } else if (item.getItemId() == ViewIds.menu_chat_dump_conversation) {
            RoomFeedbackDialogActivity.sendFeedback(this, null, null, getRoomPath(), 2);
            return true;
        } else if (item.getItemId() == ViewIds.menu_chat_close_chat) {
            leaveAndFinish();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            // The home button opens the room's profile image using the stored name and image id.
            ImageViewerActivity.viewProfileImage(this, roomName, renneFenImageId, false);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);

        if (menuResourceIdArray == null) {
            return true;
        }

        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();

        for (int menuResourceId : menuResourceIdArray) {
            inflater.inflate(menuResourceId, menu);
        }

        menuPublishSubject.onNext(menu);

        return true;
    }

    @Override
    public void onMentionChosen(DisplayNick mention) {
        if (getChatInputView() == null) {
            return;
        }

        int tokenStart = this.mentionStartPosition;
        int tokenEnd = getChatInputView().getSelectionEnd();

        dismissMentionListFragment();

        try {
            // With an anchor of -1 and a cursor at or past 0, this guard passes but the anchor
            // check below skips the edit.
            if (getChatInputView().getText() == null
                    || getChatInputView().getText().length() <= 0
                    || tokenEnd <= tokenStart) {
                // sanity check input length
                return;
            }

            CharSequence editorText = getChatInputView().getText();
            if (tokenStart != -1) {
                // Keep text before @ sign, and after end of mention token.
                SpannableStringBuilder newText = new SpannableStringBuilder(editorText, 0, tokenStart);
                newText.append(new SpannableStringBuilder(editorText, tokenEnd, editorText.length()));

                // Use setText to replace the entire string including spans.
                getChatInputView().setText(newText);
                // Update selection.
                int newTokenEnd = tokenEnd - (tokenEnd - tokenStart);
                getChatInputView().setSelection(newTokenEnd);

                // Add the mention span.
                getChatInputView().addMention(mention);
            }
        } catch (StringIndexOutOfBoundsException e) {
            // The stored mention position no longer fits the text; the mention is not inserted.
            if (getChatInputView().getText() != null) {
                int length = getChatInputView().getText().length();
            }
        }
    }

    @Override
    public void onMessageTextChanged() {
        // React to mention searches the user may type while writing a message.
        if (getChatInputView() == null) {
            return;
        }
        TextView emoticonEditor = getChatInputView().getEmoticonKeyboardEditText();
        CharSequence editorText = getChatInputView().getText();
        if (ViewUtils.isBlank(editorText)) {
            // Deleted everything if present, no need for search dialog, make sure it's removed.
            dismissMentionListFragment();
            return;
        }

        // The field may be null after recreation while the fragment still sits in the container.
        if (mentionListFragment == null) {
            // We didn't store the fragment, look it up.
            mentionListFragment = (MentionListFragment) getSupportFragmentManager()
                    .findFragmentById(ViewIds.mention_list_fragment_container);
        }

        if (mentionListFragment != null) {
            if ((mentionStartPosition != -1)
                    && (editorText.length() != 0)
                    && (mentionStartPosition < editorText.length())
                    && ("@".equals(editorText.subSequence(mentionStartPosition, mentionStartPosition + 1).toString()) == true)) {
                int mentionEnd = emoticonEditor.getSelectionStart();
                int mentionEndNoSelection = emoticonEditor.getSelectionEnd();

                // Search depending on new token location.
                if ((mentionEnd == mentionEndNoSelection) && (mentionStartPosition + 1 == mentionEnd)) {
                    // We're freshly starting a new mention, so search with empty filter.
                    mentionListFragment.filterMentions(null);
                } else if ((mentionEnd == mentionEndNoSelection) && (mentionEnd > mentionStartPosition + 1)) {
                    // We're still within the current token, so search with corrected input.
                    String mentionToken = editorText.subSequence(mentionStartPosition + 1, mentionEnd).toString();
                    mentionListFragment.filterMentions(mentionToken);
                }
            } else {
                dismissMentionListFragment();
            }
        } else {
            // No mention fragment, check if we need to show.
            int mentionEndNoSelection = emoticonEditor.getSelectionStart();
            if ((mentionEndNoSelection == emoticonEditor.getSelectionEnd())
                    && (mentionEndNoSelection != 0)
                    && ("@".equals(editorText.subSequence(mentionEndNoSelection - 1, mentionEndNoSelection).toString()) == true)) {
                // Remember the position of the "@" for filtering later on.
                int mentionStart = mentionEndNoSelection - 1;
                showMentionListFragment(mentionStart);
            }
        }
    }

    /**
     * A new fragment is added only when the container is empty and the fragment manager has not
     * saved its state, since commit after a state save throws IllegalStateException. When it is
     * skipped, the anchor keeps its old value.
     */
    private void showMentionListFragment(int mentionStart) {
        MentionListFragment mentionTest =
                (MentionListFragment) getSupportFragmentManager().findFragmentById(ViewIds.mention_list_fragment_container);
        if ((mentionTest == null) && (getSupportFragmentManager().isStateSaved() == false)) {
            MentionListFragment mentionListFragment = MentionListFragment.newInstance(getRoomPath());
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(ViewIds.mention_list_fragment_container, mentionListFragment)
                    .commit();

            this.mentionListFragment = mentionListFragment;
            this.mentionStartPosition = mentionStart;
        }
    }

    /**
     * The fields are reset at once at the end of the method, so callers see no active search right
     * away; the removal itself waits for the animation. The animation is built with 0 and the
     * container's current height, and it lasts 100ms.
     */
    private void dismissMentionListFragment() {
        MentionListFragment fragment =
                (MentionListFragment) getSupportFragmentManager().findFragmentById(ViewIds.mention_list_fragment_container);

        if (fragment != null) {
            final Animation animation = new HeightAnimation(mentionListFragmentContainerView,
                    0, mentionListFragmentContainerView.getHeight());
            animation.setDuration(100);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // If state was saved while the animation ran, commitAllowingStateLoss removes
                    // the fragment without the exception a plain commit would throw.
                    if (getSupportFragmentManager().isStateSaved()) {
                        getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                    } else {
                        getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                    }

                    mentionListFragment = null;
                    mentionStartPosition = -1;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
            mentionListFragmentContainerView.startAnimation(animation);
        }

        mentionListFragment = null;
        mentionStartPosition = -1;
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {

        boolean bIsUpEvent = false;

        dismissDrawerIfTouchEventOutside(ev);

        boolean bReturn = super.dispatchTouchEvent(ev);

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            bIsUpEvent = true;
        }

        if (bIsUpEvent) {
            if (memberJoinWindow != null && memberJoinWindow.isWindowShowing()) {
                memberJoinWindow.dismissWindow();
                return bReturn;
            }

            if (reactionsWindowManager != null && reactionsWindowManager.isPopupShowing()) {
                reactionsWindowManager.dismiss();
            }
        }

        return bReturn;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialiseViews(savedInstanceState);

        bannerAdView = findViewById(ViewIds.ad_view);
        bannerAdView.setExplainerTextPositionedAtTop(false);

        setFragmentResultListener(
            "choose_image_source_request_key",
            (requestKey, args) -> {
                // A chosen value of 2 starts the camera and 1 starts the gallery, each behind the
                // storage permission flow. Other values and cancelled results do nothing.
                if (ChooseImageSourceDialogFragment.resultOk(args)) {
                    int chosen = ChooseImageSourceDialogFragment.result(args);
                    if (chosen == 2) {
                        // Open the camera and save the image.
                        runActionWithExternalStoragePermissionRequestFlow(() -> captureImageFromCamera(),
                                                                          StringResources.permission_fileShare_preExplainer,
                                                                          StringResources.permission_fileShare_postExplainer,
                                                                          StringResources.permission_snackbar_fileShare);
                    } else if (chosen == 1) {
                        // Open the gallery then.
                        runActionWithExternalStoragePermissionRequestFlow(() -> captureImageFromGallery(),
                                                                          StringResources.permission_fileShare_preExplainer,
                                                                          StringResources.permission_fileShare_postExplainer,
                                                                          StringResources.permission_snackbar_fileShare);
                    }
                }
            }
        );

        setFragmentResultListener(
            "set_tip_amount_request_key",
            (requestKey, args) -> {
                // Cancelled tip dialogs are ignored; an accepted one must carry tip information,
                // or requireNonNull throws.
                if (!SetTipAmountFragment.resultOk(args)) {
                    return;
                }

                TipInformation tipInformation = SetTipAmountFragment.result(args);
                Objects.requireNonNull(tipInformation);

                disposeOnDestroy(
                        RoomManager.getInstance().updateTipRate(getRoomPath(), tipInformation)
                                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                                .subscribe(
                                        logSuccess -> {
                                            // The picker callback is called at most once per
                                            // dialog, because it is cleared right after use.
                                            if (this.reactionWindowTipAmountCallback != null) {
                                                this.reactionWindowTipAmountCallback.onTipInformationChanged(tipInformation);
                                                this.reactionWindowTipAmountCallback = null;
                                            }

                                            // Show message.
                                            this.longToast(((ReactionsResult) logSuccess).getText());
                                        },
                                        t -> {
                                            // Any error from the tip update shows the same generic
                                            // message.
                                            this.longToast(StringResources.reactions_change_tip_unknown_error);
                                        }
                                )
                );
            }
        );

        listenForPickedGifs();

    }

    @Override
    public void onDestroy() {
        bannerAdView.onDestroy();
        super.onDestroy();
    }

    @Override
    public ConnectionWindow createConnectionWindow() {
        return new ConnectionWindow(findViewById(ViewIds.chat_layout_parent), getLayoutInflater());
    }

    @Override
    public boolean isBannerAdViewConfiguredForAd(int slotId) {
        return bannerAdView.isBannerAdViewConfigured();
    }

    @Override
    public void adjustContainerViewHeight(int adIncrement) {
        adjustMentionListViewSize(adIncrement);
    }

    @Override
    public void destroyBannerAdSlot(int slotId) {
        runOnUiThread(() -> withResumed(() -> bannerAdView.removeBannerAdd()));
    }

    /**
     * Nothing happens before initialiseViews has found the container. The animation is built with
     * the increment and the current height and lasts 100ms, like the dismiss animation.
     */
    private void adjustMentionListViewSize(final int heightIncrement) {

        if (mentionListFragmentContainerView != null) {
            final Animation animation = new HeightAnimation(mentionListFragmentContainerView,
                    heightIncrement, mentionListFragmentContainerView.getHeight());
            animation.setDuration(100);
            mentionListFragmentContainerView.startAnimation(animation);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(EXTRA_ROOM_NAME, roomName);
        outState.putString(EXTRA_ROOM_PROFILE_IMAGE_ID, renneFenImageId);
        outState.putParcelable(EXTRA_ROOM_JOIN_ORIGIN, joinOrigin);
        outState.putInt(SAVED_STATE_MENTION_START, mentionStartPosition);
        if (cameraShareUri != null) {
            outState.putString(SAVED_STATE_CAMERA_CAPTURE_URI, cameraShareUri.toString());
        }
    }

    @Override
    public boolean performRecordingPermissionCheck() {
        return false;
    }

    @Override
    public boolean performCameraPermissionCheck() {
        return false;
    }

    @Override
    public void onRecordButtonPressed() {
    }

    @Override
    public void onRecordButtonRelease() {
    }

    @Override
    public void onRecordingCancelled() {
    }

    @Override
    public void onRecordingFinished(FileHandle fileHandle, long durationMs) {
    }

    @Override
    public void onSelfieVideoCompleted(File file) {
    }

    @Override
    public void onShareImagePressed() {
        ChooseImageSourceDialogFragment.newInstance(true, true).show(getSupportFragmentManager(),
                "ImageTypeDialogFragment");
    }

    @Override
    public void onGifButtonPressed() {
        GifPickerBottomSheetFragment.Companion.newInstance()
            .show(getSupportFragmentManager(), "gif_picker");
    }

    @Override
    public void onLoaderFinished(
            int loaderID,
            List<ChatItem> items,
            int reason
    ) {
        int listSize = getListView().getCount();
        int lastvisible = getListView().getLastVisiblePosition();
        int visibleItemCount = lastvisible - getListView().getFirstVisiblePosition();

        // Rows from the bottom within which the list still follows new messages.
        final int NEAR_BOTTOM_ROWS = 2;

        boolean allowAutoSrollOnNewMessage =
                (listSize - 1 - lastvisible) <= Math.max(NEAR_BOTTOM_ROWS, visibleItemCount)
                || autoScrollToBottomOnNewMessages;

        // Every listed reason replaces the adapter data. Reason 1 scrolls to the bottom only when
        // near the bottom and no saved position was restored. Reason 5 scrolls unless a position
        // was restored, wherever the user was. Any other value leaves the adapter untouched.
        switch (reason) {
            case 0:
            case 2:
            case 4:
            case 6:
                getAdapter().setData(items);
                break;
            case 1:
                getAdapter().setData(items);
                if (allowAutoSrollOnNewMessage && !restoreListPosition()) {
                    scrollToBottom();
                }
                break;
            case 3:
                getAdapter().setData(items);
                break;
            case 5:
                getAdapter().setData(items);
                if (!restoreListPosition()) {
                    scrollToBottom();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public Loader<List<ChatItem>> onCreateLoader(int id) {
        return new RoomItemsLoader(id, this, getRoomPath());
    }

    @Override
    @SuppressLint("CheckResult")
    public void onRoomJoined(
            RoomPath roomPath,
            String title,
            VersionedRoomId versionedRoomId,
            ShareLinkData shareLinkData,
            TipInformation tipInformation,
            boolean bGiftAlreadyReceived
    ) {
        super.onRoomJoined(roomPath, title, versionedRoomId, shareLinkData, tipInformation, bGiftAlreadyReceived);

        withResumed(() -> {
            // Kept for the share menu item. Null is acceptable.
            shareInformation = shareLinkData;

            hideJoiningNoticeView();
            updateRoomName(title);
            getChatInputView().updateSendButtonState();
            getChatInputView().setEnabled(true);

            this.menuResourceIdArray = new int[] {
                MenuIds.room_chat_menu
            };

            // The observer subscribes after invalidation is requested and takes only menus emitted
            // from then on. firstElement stops after one match, and the subscription is handed to
            // disposeOnDestroy.
            invalidateAndGetOptionsMenu()
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .filter((Menu m) -> {
                    // This method will only emit if the menu item was found.
                    return m.findItem(ViewIds.menu_chat_share_room) != null;
                })
                .firstElement()
                .subscribe(new io.reactivex.rxjava3.core.MaybeObserver<Menu>() {
                    @Override
                    public void onSubscribe(io.reactivex.rxjava3.disposables.Disposable d) {
                        disposeOnDestroy(d);
                    }

                    @Override
                    public void onSuccess(Menu menu) {
                        // A null share link, or one that is not shareable, hides the item.
                        boolean shareInformationFound = shareLinkData != null && shareLinkData.isShareable();
                        menu.findItem(ViewIds.menu_chat_share_room).setVisible(shareInformationFound);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Irrelevant.
                    }

                    @Override
                    public void onComplete() {
                        // Irrelevant.
                    }
                });

            registerForAds(versionedRoomId);
        });
    }

    @Override
    public void onRoomJoiningInternalClientError(RoomPath roomPath, int nError, String title, String message) {
        super.onRoomJoiningInternalClientError(roomPath, nError, title, message);

        withResumed(() -> {
            if (nError == 1) {
                // Show an alert first, then finish.
                if (ViewUtils.hasLength(title) != false && ViewUtils.hasLength(message) != false) {
                    new AlertAction(title, message).perform(this);
                }

                finish();
            } else {
                hideJoiningNoticeView();

                this.menuResourceIdArray = new int[] {
                    MenuIds.room_chat_disconnected_menu
                };

                supportInvalidateOptionsMenu();
            }
        });
    }

    @Override
    public void onRoomJoining(RoomPath roomPath) {
        super.onRoomJoining(roomPath);
        withResumed(() -> {
            updateRoomInviteNotice(0);
            showJoiningNoticeView();

            this.menuResourceIdArray = new int[] {
                MenuIds.room_chat_disconnected_menu
            };

            supportInvalidateOptionsMenu();
        });
    }

    @Override
    public void onRoomJoiningFailed(RoomPath roomPath, String title, String message) {
        withResumed(() -> {
            if (ViewUtils.hasLength(title) != false && ViewUtils.hasLength(message) != false) {
                new AlertAction(title, message).perform(this);
                finish();
            } else {
                finish();
            }
        });
    }

    @Override
    public void onRoomNotJoined(RoomPath roomPath) {
        super.onRoomNotJoined(roomPath);
        withResumed(() -> {
            updateRoomInviteNotice(0);
            hideJoiningNoticeView();
            updateRoomName(roomName);

            this.menuResourceIdArray = new int[] {
                    MenuIds.room_chat_disconnected_menu
            };

            this.supportInvalidateOptionsMenu();
        });

    }

    @Override
    public void onRoomNotCurrentlyJoinable(RoomPath roomPath) {
        super.onRoomNotCurrentlyJoinable(roomPath);
        withResumed(() -> {
            updateRoomInviteNotice(0);
            hideJoiningNoticeView();
            updateRoomName(roomName);

            menuResourceIdArray = new int[] {
                MenuIds.room_chat_disconnected_menu
            };

            supportInvalidateOptionsMenu();
        });
    }

    @Override
    public void onRoomTopicReceived(RoomPath roomPath, String topic) {
        withResumed(() -> {
            roomTopicView.setTextAndFormat(topic, true, false, false, false, EmoticonModel.getInstance());
            hideJoiningNoticeView();
            roomTopicView.setVisibility(View.VISIBLE);
        });
    }

    @Override
    public void onKickedFromRoom(RoomPath roomPath) {
        withCreated(() -> finish());
    }

    @Override
    public void moderationPrivilegesGranted(RoomPath roomPath) {
        // This can change the way the menu behaves.
        withResumed(() -> {
            menuResourceIdArray = new int[] {
                MenuIds.room_chat_menu,
                MenuIds.room_chat_moderator_menu
            };

            supportInvalidateOptionsMenu();
        });
    }

    @Override
    public void onIdleKickedFromRoom(RoomPath roomPath) {
        super.onIdleKickedFromRoom(roomPath);
        withResumed(() -> {
            updateRoomInviteNotice(0);
            hideJoiningNoticeView();
            updateRoomName(roomName);

            this.menuResourceIdArray = new int[] {
                MenuIds.room_chat_kicked_menu
            };

            this.supportInvalidateOptionsMenu();
        });
    }

    @Override
    public void onRoomUserIgnored(ControlNick controlNick, DisplayNick displayNick, String userId) {
        withResumed(() -> {
            String text = getString(StringResources.ignoredRoomUser_ignoreOperationConfirmed_message, displayNick.toString());
            CharSequence message = ViewUtils.formatText(text);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message)
                .setNegativeButton("UNDO",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                RoomManager.getInstance().unignoreMember(controlNick, displayNick, userId, null);
                            }
                        })
                .setPositiveButton(android.R.string.ok, null);
            builder.show();
        });
    }

    @Override
    public void onRoomUserNotIgnored(ControlNick nick, String message) {
        withResumed(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, null);
            builder.show();
        });
    }

    @Override
    public void onViewProfilePressed(RoomPath roomPath, ControlNick controlNick, DisplayNick displayNick, String avatarid) {
        RoomManager.getInstance().showMemberProfile(this, roomPath, controlNick);
    }

    @Override
    public void onIgnorePressed(RoomPath roomPath, ControlNick controlNick, DisplayNick displayNick) {
        RoomManager.getInstance().ignoreMember(roomPath, controlNick, displayNick, this);
    }

    @Override
    public void onRoomJoinClicked(
            RoomPath roomPath,
            ControlNick controlNick,
            DisplayNick displayNick,
            String avatarId,
            int x,
            int y
    ) {
        if (memberJoinWindow != null) {
            if (getEmoKeyboardView().isKeyboardUp() && getEmoKeyboardView().isEmoKeyboardShowing()) {
                getEmoKeyboardView().dismissEmoKeyboard();
            }

            if (reactionsWindowManager != null) {
                reactionsWindowManager.dismiss();
            }

            memberJoinWindow.dismissWindow();
            memberJoinWindow.showWindow(
                (ViewGroup) findViewById(android.R.id.content),
                getLayoutInflater(),
                x,
                y,
                roomPath,
                controlNick,
                displayNick,
                avatarId
            );
        }
    }

    @Override
    public void onReportPressed(RoomPath roomPath, ControlNick controlNick, DisplayNick displayNick) {
        // Opens the abuse report screen for this member and passes request code 115.
        ReportRoomAbuseActivity.startReportRoomAbuseActivity(this, controlNick, displayNick, roomPath, 115);
    }

    @Override
    public void onMentionPressed(
            RoomPath roomPath,
            DisplayNick displayNick
    ) {
        if (memberJoinWindow != null && memberJoinWindow.isWindowShowing()) {
            memberJoinWindow.dismissWindow();
        }
        // Also adds a mention whenever possible.
        String mEditTextString = getChatInputView().getText().toString();
        if (getChatInputView().getEditText().isEnabled() && (!mEditTextString.contains(displayNick.toString()))) {
            getChatInputView().addMention(displayNick);
            // Display the keyboard in case we lost focus.
            getChatInputView().showSoftInput();
        }
    }

    @Override
    public void onAnnouncedUserClicked(
            RoomPath roomPath,
            ControlNick controlNick,
            DisplayNick displayNick,
            String avatarId,
            int x,
            int y
    ) {
        if (memberJoinWindow != null) {

            if (getEmoKeyboardView().isKeyboardUp() && getEmoKeyboardView().isEmoKeyboardShowing()) {
                getEmoKeyboardView().dismissEmoKeyboard();
            }

            if (reactionsWindowManager != null) {
                reactionsWindowManager.dismiss();
            }

            memberJoinWindow.dismissWindow();
            memberJoinWindow.showWindow(
                (ViewGroup) findViewById(android.R.id.content),
                getLayoutInflater(),
                x,
                y,
                roomPath,
                controlNick,
                displayNick,
                avatarId
            );
        }
    }


    @Override
    public void onAnyViewSingleTapped(ChatItem item, View view) {
        if (handleRoomItemSelectionTap(item)) {
            // Selection tap consumed; don't process further or dismiss popups.
            return;
        }

        if (reactionsWindowManager != null && reactionsWindowManager.isPopupShowing()) {
            reactionsWindowManager.dismiss();
        }

        if (memberJoinWindow != null && memberJoinWindow.isWindowShowing()) {
            memberJoinWindow.dismissWindow();
        }
    }

    @Override
    public void onAnyViewLongPressed(ChatItem item, View view) {
        if (swipeToReplyInProgress) {
            return;
        }

        if (handleRoomItemSelectionLongPress(item)) {
            // Long-press started selection mode; nothing else to do.
            return;
        }

        ChatMessage message = extractRoomMessage(item);
        if (message != null) {
            if (message.isSelf()) {
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                showReactionPickerWithActions(message, view);
            }
        }
    }

    @Override
    public boolean onRoomItemLongClick(View view, int position) {
        if (swipeToReplyInProgress) {
            return false;
        }

        if (position < 0 || position >= getAdapter().getItemCount()) {
            return false;
        }

        if (handleRoomItemSelectionLongPress(position)) {
            return true;
        }

        ChatItem item = (ChatItem) getAdapter().getItem(position);
        if (item == null) {
            return false;
        }

        ChatMessage message = extractRoomMessage(item);

        if (message != null && message.isSelf()) {
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            showReactionPickerWithActions(message, view);
            return true;
        }

        // Otherwise allow selection mode where possible.
        if (message != null
                && message.isPending()
                && item.isSelectable()) {
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            startRoomMessageSelection(item);
            return true;
        }

        return false;
    }

    @Override
    public boolean onMessageSingleTapped(ChatMessage message, int x, int y, View view) {
        if (isRoomMessageSelectionModeActive()) {
            return false;
        }

        if (memberJoinWindow != null && memberJoinWindow.isWindowShowing()) {
            memberJoinWindow.dismissWindow();
            return true;
        }

        if (reactionsWindowManager != null && reactionsWindowManager.isPopupShowing()) {
            reactionsWindowManager.dismiss();
        }

        return true;
    }

    @Override
    public boolean onNicknameSingleTapped(
            RoomPath roomPath,
            ControlNick controlNick,
            DisplayNick displayNick
    ) {
        if (isRoomMessageSelectionModeActive()) {
            return false;
        }

        if (reactionsWindowManager != null) {
            reactionsWindowManager.dismiss();
        }

        if (memberJoinWindow != null) {
            memberJoinWindow.dismissWindow();
        }

        Editable editorText = getChatInputView().getText();
        // A null editor text counts as not mentioned, so the nick can still be added.
        boolean mentioned = editorText != null ? editorText.toString().contains(displayNick.toString()) : false;

        // Also adds a mention whenever possible.
        if (getChatInputView().getEditText().isEnabled() && !mentioned) {
            getChatInputView().addMention(displayNick);
            // Display the keyboard in case we lost focus.
            getChatInputView().showSoftInput();
        }

        return true;
    }

    @Override
    public boolean onProfilePictureSingleTapped(
            RoomPath roomPath,
            ControlNick controlNick,
            DisplayNick displayNick,
            String avatarId,
            int x,
            int y
    ) {
        if (isRoomMessageSelectionModeActive()) {
            return false;
        }

        if (reactionsWindowManager != null) {
            reactionsWindowManager.dismiss();
        }

        if (memberJoinWindow != null) {
            memberJoinWindow.dismissWindow();
        }

        // For the own display nick, use the own control nick.
        if (RoomManager.getInstance().isOwnNick(displayNick)) {
            controlNick = RoomManager.getInstance().getOwnMemberId();
        }

        if (controlNick != null) {
            RoomManager.getInstance().showMemberProfile(this, roomPath, controlNick);
        }

        return true;
    }

    @Override
    public void onQuoteBubbleClicked(String messageKey) {
        // Scroll to the quoted message and briefly highlight it.
        ThreadUtils.runOffMainThread(() -> {
            int position = RoomManager.getInstance().getMessagePosition(getRoomPath(), messageKey);
            if (position < 0) {
                return;
            }

            runOnUiThread(() -> {
                GoRecyclerView listView = getListView();
                if (listView == null) {
                    return;
                }

                listView.setSelectionFromTop(position, ViewUtils.dpToPx(60.0f));
                listView.postDelayed(() -> {
                    RecyclerView.ViewHolder holder = listView.findViewHolderForAdapterPosition(position);
                    if (holder != null) {
                        View itemView = holder.itemView;
                        itemView.setBackgroundColor(ThemeUtils.resolveAttr(this, AttrIds.itemSelectedBackgroundColour));
                        itemView.postDelayed(() -> itemView.setBackgroundColor(Color.TRANSPARENT), 1500L);
                    }
                }, 200L);
            });
        });
    }

    @Override
    public void onMaxActiveRoomsReached(
            RoomPath roomPath,
            String title,
            String message,
            String firstButtonText,
            DialogInterface.OnClickListener firstButtonClick,
            String secondButtonText,
            DialogInterface.OnClickListener secondButtonClick,
            DialogInterface.OnCancelListener cancelButtonClick
    ) {
        withResumed(() -> {
            CharSequence formattedMessage = ViewUtils.formatText(message);
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(PublicRoomChatActivity.this);
            alertBuilder.setTitle(title);
            alertBuilder.setMessage(formattedMessage);
            alertBuilder.setPositiveButton(firstButtonText, firstButtonClick);
            alertBuilder.setNegativeButton(secondButtonText, secondButtonClick);
            alertBuilder.setOnCancelListener(cancelButtonClick);
            alertBuilder.show();
        });
    }

    @Override
    public boolean launchInfoMessage(ChatAction chatAction) {
        if (chatAction.isEnabled() != false) {
            return false;
        }

        if (!isActivityResumed()) {
            return false;
        }

        if (chatAction.performInBackground(this)) {
            return true;
        }

        if (chatAction.perform(this)) {
            return true;
        }

        if (chatAction.performWithData(this, getRoomPath())) {
            return true;
        }

        return false;
    }

    /**
     * Closes any open popups, then needs tip information to go on; without it nothing is shown.
     * Off the main thread it looks up your current reaction by the message nickname, then waits
     * for one VIP status emission and builds the picker on the main thread.
     */
    private void showReactionPickerWithActions(final ChatMessage roomMessage, final View view) {
        if (memberJoinWindow != null && memberJoinWindow.isWindowShowing()) {
            memberJoinWindow.dismissWindow();
        }

        if (reactionsWindowManager != null && reactionsWindowManager.isPopupShowing()) {
            reactionsWindowManager.dismiss();
        }

        if (getTipInformation() == null) {
            return;
        }

        ThreadUtils.runOffMainThread(() -> {
            RoomManager roomManager = RoomManager.getInstance();

            String nick = Objects.requireNonNull(roomMessage.getNickname());

            ReactionDetail reactionDetail = roomManager.getOwnReaction(getRoomPath(), nick);

            Reaction currentReaction = null;
            if (reactionDetail != null) {
                currentReaction = reactionDetail.getReaction();
            }

            final Reaction shownReaction = currentReaction;

            // filter passes every value and take(1) keeps only the first, so the picker is built
            // at most once per long-press. The subscription is handed to disposeOnDestroy.
            disposeOnDestroy(
                    ((io.reactivex.rxjava3.core.Observable<Nullable<VipInformation>>) VipManager.INSTANCE.getVipFlow()).filter(nullableValue -> true).take(1).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.computation()).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).doOnNext(
                    (Nullable<VipInformation> nullableVipInformation) -> {
                        // The VIP emission can come after the screen closed, so building the
                        // picker then is skipped.
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }

                        // Tip information is read again on the main thread because the room may
                        // have been left since the first check.
                        TipInformation tipInformation = getTipInformation();
                        if (tipInformation == null) {
                            Toast.makeText(this, StringResources.reactions_change_tip_amount_not_joined, Toast.LENGTH_SHORT).show();

                            return;
                        }

                        if (nullableVipInformation.isNull()) {
                            // Shouldn't happen.
                            Toast.makeText(this, StringResources.reactions_change_tip_amount_error_try_later, Toast.LENGTH_SHORT).show();

                            return;
                        }

                        VipInformation vipInformation = nullableVipInformation.requireValue();

                        boolean hasMinimumVipLevel = vipInformation.hasVipStatus();

                        ControlNick controlNick = roomMessage.getType();
                        DisplayNick displayNick = roomMessage.getName();

                        // Each optional action is passed as null when it does not apply: mention
                        // needs a display nick, copy needs text, and the read action needs a
                        // message id other than -1.
                        ReactionPickerPopup.ActionCallback replyAction = () -> showReplyBanner(roomMessage);

                        ReactionPickerPopup.ActionCallback mentionAction = null;
                        if (displayNick != null) {
                            mentionAction = () -> {
                                getChatInputView().addMention(displayNick);
                                getChatInputView().showSoftInput();
                            };
                        }

                        ReactionPickerPopup.ActionCallback copyAction = null;
                        if (ViewUtils.hasLength(roomMessage.getText())) {
                            copyAction = () -> {
                                ClipboardManager clipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
                                if (clipboard != null) {
                                    clipboard.setPrimaryClip(ClipData.newPlainText("message", roomMessage.getText()));
                                    Toast.makeText(this, StringResources.menu_chat_copy_message, Toast.LENGTH_SHORT).show();
                                }
                            };
                        }

                        ReactionPickerPopup.ActionCallback selectAction = () -> {
                            int selectPosition = getAdapter().findPosition(roomMessage);
                            if (selectPosition >= 0) {
                                ChatItem selectItem = (ChatItem) getAdapter().getItem(selectPosition);
                                if (selectItem != null) {
                                    startRoomMessageSelection(selectItem);
                                }
                            }
                        };

                        long messageId = roomMessage.getId();
                        ReactionPickerPopup.ActionCallback markReadAction = null;
                        if (messageId != -1L) {
                            // Runs deleteMessages for this single message id off the main thread.
                            markReadAction = () -> {
                                ThreadUtils.runOffMainThread(() -> {
                                    RoomManager.getInstance().deleteMessages(getRoomPath(), new long[]{messageId});
                                });
                            };
                        }

                        ReactionPickerPopup.ActionCallback reportAction = null;
                        // Reporting also needs a control nick and must not be offered for a
                        // message that is still pending.
                        if (controlNick != null && messageId != -1L && !roomMessage.isPending()) {
                            reportAction = () -> {
                                RoomUserKey roomUserKey = new RoomUserKey(getRoomPath(), controlNick);
                                ReportableRoomMessage reportableRoomMessage = new ReportableRoomMessage(
                                        messageId, roomUserKey,
                                        roomMessage.getNickname(),
                                        roomMessage.getName() != null ? roomMessage.getName().toString() : null,
                                        roomMessage.getText(), roomMessage.getTimestamp());
                                ReportRoomMessagesActivity.startActivity(
                                        this, new ReportableRoomMessage[]{reportableRoomMessage}, 0);
                            };
                        }

                        this.reactionsWindowManager.showReactionPicker(
                                this.getLayoutInflater(),
                                view,
                                shownReaction,
                                tipInformation,
                                new ReactionPickerPopup.ReactionListener() {
                                    @Override
                                    public void onReaction(Reaction chosenReaction) {
                                        PublicRoomChatActivity.this.reactionsWindowManager.dismiss();
                                        RoomManager.getInstance().sendReaction(roomMessage, chosenReaction);
                                    }

                                    @Override
                                    public void onChangeTipAmount(
                                            ReactionPickerPopup.TipInformationListener tipInformationListener
                                    ) {
                                        // Without VIP status the custom tip opens a promotion
                                        // instead. With it, the picker's listener is stored for
                                        // the tip result handler in onCreate, and the tip dialog
                                        // opens with the current tip information.
                                        if (!hasMinimumVipLevel) {
                                            VipManager.showPromotion(PublicRoomChatActivity.this, "customTip");
                                            return;
                                        }

                                        PublicRoomChatActivity.this.reactionWindowTipAmountCallback = tipInformationListener;
                                        SetTipAmountFragment
                                                .newInstance(tipInformation)
                                                .show(
                                                        PublicRoomChatActivity.this.getSupportFragmentManager(),
                                                        SetTipAmountFragment.getFRAGMENT_TAG()
                                                );
                                    }
                                },
                                null,
                                replyAction,
                                mentionAction,
                                copyAction,
                                selectAction,
                                markReadAction,
                                reportAction
                        );
                    }
            ).subscribe());
        });
    }

    @Override
    public void onSendMessage(CharSequence message, ChatInputView.MessageSentListener listener) {
        dismissMentionListFragment();
        super.onSendMessage(message, listener);
    }

    /**
     * Wraps the action in the standard permission flow, using the given explainer and snackbar
     * strings; the action runs only through that flow.
     */
    private void runActionWithExternalStoragePermissionRequestFlow(Runnable action, int preExplainerResId,
            int postExplainerResId, int snackbarResId) {
        requestExternalStoragePermission(new GoPermissionsActivity.DefaultPermissionsRequestFlowCallbacks(action,
                preExplainerResId, postExplainerResId, snackbarResId));
    }

    @SuppressLint("MissingPermission")
    private void captureImageFromCamera() {
        disposeOnDestroy(FileHandle.forCameraJvm(this, getContentResolver())
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSuccess((FileHandle fh) -> {
                    cameraShareUri = fh.getUri();

                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraShareUri);
                    takePictureIntent.addFlags(
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    startActivityForResult(takePictureIntent, 102);
                })
                .subscribe()
        );

    }

    /**
     * ACTION_GET_CONTENT is the chooser's main intent and ACTION_PICK on the external images
     * collection is offered as an extra initial choice. Both are limited to image types, and the
     * request code is 103.
     */
    private void captureImageFromGallery() {
        Intent selectImageIntent = new Intent(Intent.ACTION_GET_CONTENT);
        selectImageIntent.setType("image/*");

        Intent pickImageIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickImageIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

        Intent chooserIntent = Intent.createChooser(selectImageIntent, getString(StringResources.media_capture_select_source));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { pickImageIntent });
        startActivityForResult(chooserIntent, 103);
    }

    /**
     * Requests a menu rebuild and returns the subject behind hide(), so callers can only subscribe
     * and cannot push menus themselves.
     */
    private io.reactivex.rxjava3.core.Observable<Menu> invalidateAndGetOptionsMenu() {
        supportInvalidateOptionsMenu();
        return menuPublishSubject.hide();
    }

    @Override
    public String getRenneFenImageId() {
        return renneFenImageId;
    }

    @Override
    public String getRoomName() {
        return Objects.requireNonNull(roomName);
    }

    @Override
    public List<androidx.core.util.Pair> getSuggestedTargetingKeyValues(int slotId) {
        VersionedRoomId targetRoomId = roomIdForAdTargeting;
        if (targetRoomId != null) {
            List<androidx.core.util.Pair> suggestions = new LinkedList<>();
            suggestions.add(androidx.core.util.Pair.create("roomId", targetRoomId.toString()));
            return suggestions;
        }
        return null;
    }

    @Override
    public void initialiseBannerAdSlot(int slotId, String slotName, List<androidx.core.util.Pair> targetingTags, long allowedLoadAgeMillis, AdManager.AdProvider chosenProvider) {
        runOnUiThread(() -> withResumed(() -> bannerAdView.showBannerAdd(slotId, slotName, targetingTags, allowedLoadAgeMillis, chosenProvider, this)));
    }

    public void updateAdLogging(int adSlotId, int heightDp, int widthDp, int x, int y, long allowedLoadAgeMillis, int tlsVersion) {
        // Do nothing.
    }

}
