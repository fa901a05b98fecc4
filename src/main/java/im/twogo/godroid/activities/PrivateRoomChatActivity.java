/*
 * Runs the chat screen for a private room. It tracks the room's join lifecycle and switches the
 * options menu, input bar and action buttons to match each state. Callbacks such as onRoomJoining,
 * onRoomJoined, onKickedFromRoom and the failure handlers rewrite menuResourceIdArr and call
 * supportInvalidateOptionsMenu, so onCreateOptionsMenu inflates the new set; adminUrl, set when
 * ownership is given, adds the admin menu in several of those states. onPostResume and onPause
 * pair up the RoomManager window registration, the item loader and the message draft, and
 * onPostResume also creates both popups on first use. Long-pressing your own message opens a
 * reaction picker; a tip-amount change from it goes through SetTipAmountFragment and comes back
 * through the fragment-result listener set in onCreate, while typing '@' opens a mention list that
 * filters on the text after it.
 */
package im.twogo.godroid.activities;

import loaders.RoomItemsLoader;
import androidx.loader.content.Loader;
import androidx.loader.app.LoaderManager;
import app.loader.BaseLoader;

import app.contacts.ChatModel;
import app.contacts.InfoMessageQueue;
import app.contacts.NotificationHelper;

import app.resources.Colors;
import app.resources.LayoutIds;
import app.resources.MenuIds;
import app.resources.StringIds;
import app.resources.StringResources;
import app.resources.ViewIds;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.UnderlineSpan;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;

import app.chat.room.ChatItem;
import app.chat.room.ChatMessage;
import app.chat.room.ControlNick;
import app.chat.room.DisplayNick;
import app.chat.room.RoomManager;
import app.chat.room.RoomPath;
import app.chat.room.RoomUserKey;
import app.chat.room.VersionedRoomId;

import app.command.ServerRequests;

import app.db.AlertAction;
import app.db.ViewUtils;
import app.db.HeightAnimation;
import app.db.ThreadUtils;

import app.reaction.Reaction;
import app.reaction.ReactionDetail;
import app.reaction.ReactionPickerPopup;
import app.reaction.ReactionsResult;

import app.room.join.TipInformation;

import app.share.ShareLinkData;

import vip.VipManager;

import fragments.GifPickerBottomSheetFragment;
import fragments.MentionListFragment;
import fragments.rooms.tipping.SetTipAmountFragment;

import im.twogo.godroid.rooms.invitations.RoomMemberInvitationsActivity;

import java.util.Objects;

import java.io.File;
import java.util.List;

import utils.file.FileHandle;

import views.ChatInputView;
import views.ConnectionWindow;
import views.RoomMemberJoinPressedWindow;

/**
 * The activity is the callback target for the item loader, the mention list, the member window,
 * the chat items and ignore requests, so each of these reports straight into the overrides below.
 */
public class PrivateRoomChatActivity extends RoomChatActivity implements BaseLoader.LoaderCallbacks<List<ChatItem>>,
                                                                         MentionListFragment.MentionListFragmentListener,
                                                                         RoomMemberJoinPressedWindow.PressedListener,
                                                                         ChatItem.ChatItemListener<ChatItem>, RoomManager.IgnoreUserListener {

    protected static final String LOG_TAG = "PrivateRoomChatActivity";

    /**
     * This one key is used twice: for the intent extra set by startActivity and for the
     * saved-state entry written in onSaveInstanceState. initialiseViews reads it from whichever
     * source is present.
     */
    protected static final String EXTRA_ROOM_NAME = "room_name";

    /**
     * Set from the intent or saved state in initialiseViews and reset through updateRoomName on
     * each state change. getRoomName and the kick-member menu item both require it to be non-null.
     */
    protected String roomName;

    /**
     * Created only in onPostResume, so it is null before the first resume; that is why every use
     * checks it for null first.
     */
    protected RoomMemberJoinPressedWindow memberJoinWindow;
    /**
     * Also created on first onPostResume, and null until then. Several handlers dismiss it so that
     * only one popup is showing at a time.
     */
    private ReactionPickerPopup reactionsWindowManager;

    protected TextView noticeView;
    protected TextView roomInviteNotice;

    protected MentionListFragment mentionListFragment;
    /**
     * Index in the input text of the '@' that opened the mention list, or -1 when no list is open.
     * Together with mentionListFragment it marks a mention in progress, and both fields are reset
     * together.
     */
    protected int mentionStartPosition = -1;

    /**
     * The menu resources that onCreateOptionsMenu inflates, in order. Each room-state callback
     * replaces the whole array and then invalidates the menu.
     */
    protected int[] menuResourceIdArr;

    protected ViewGroup actionsLayout;
    protected TextView messageTextView;

    protected Button positiveButton;
    protected Button negativeButton;

    protected FrameLayout mentionListFragmentContainerView;

    /**
     * Set only by onPrivateRoomOwnershipGiven. While it is non-null, the joining, joined,
     * not-joined and idle-kick states add the admin menu, and the administrate item opens this
     * URL.
     */
    private Uri adminUrl;

    /**
     * Holds the picker's tip listener between the SetTipAmountFragment being opened and its result
     * arriving in onCreate's listener. It is cleared after one successful update, so a later
     * result without a new picker request notifies nobody.
     */
    private ReactionPickerPopup.TipInformationListener reactionWindowTipAmountCallback;

    /**
     * Static accessor that the picker's reaction callback uses to reach the popup of the activity
     * that owns it.
     */
    public static ReactionPickerPopup getReactionsWindowManager(PrivateRoomChatActivity activity) {
        return activity.reactionsWindowManager;
    }

    /**
     * Static setter used from the picker's tip-change callback to store the listener on the
     * activity.
     */
    public static void setReactionWindowTipAmountCallback(PrivateRoomChatActivity activity, ReactionPickerPopup.TipInformationListener listener) {
        activity.reactionWindowTipAmountCallback = listener;
    }

    /**
     * Does nothing when the container has not been found yet. Otherwise it animates the container
     * toward the given height over 100 ms, with the container's current height as the other end.
     */
    private void adjustMentionListViewSize(int height) {
        if (mentionListFragmentContainerView == null) {
            return;
        }

        int containerHeight = mentionListFragmentContainerView.getHeight();

        HeightAnimation anim = new HeightAnimation(mentionListFragmentContainerView, height, containerHeight);
        anim.setDuration(100);
        mentionListFragmentContainerView.startAnimation(anim);
    }

    private void hideActionButtons() {
        actionsLayout.setVisibility(View.GONE);
    }

    private void hideJoiningNoticeView() {
        noticeView.setVisibility(View.GONE);
    }

    private void hideRoomInviteNotice() {
        roomInviteNotice.setVisibility(View.GONE);
    }

    /**
     * Shows the action bar with up to two buttons. Both labels non-empty gives two buttons with a
     * gap after the positive one. One label shows that button and hides the other. With no labels,
     * both buttons keep whatever visibility and listeners they had before. The layout itself is
     * made visible in every case.
     */
    private void showActionButtons(String positiveActionButton, String negativeActionButton, String message, View.OnClickListener positiveButtonListener,
                                   View.OnClickListener negativeButtonListener) {
        if (ViewUtils.hasLength(negativeActionButton) && ViewUtils.hasLength(positiveActionButton)) {
            positiveButton.setVisibility(View.VISIBLE);
            positiveButton.setOnClickListener(positiveButtonListener);
            positiveButton.setText(positiveActionButton);

            negativeButton.setVisibility(View.VISIBLE);
            negativeButton.setOnClickListener(negativeButtonListener);
            negativeButton.setText(negativeActionButton);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
            // The 14.7 dp right margin is applied only when both buttons show, so that they are
            // spaced apart.
            layoutParams.rightMargin = ViewUtils.dipToPixelsInt(getResources(), 14.7f);
            positiveButton.setLayoutParams(layoutParams);
        } else if (ViewUtils.hasLength(positiveActionButton)) {
            positiveButton.setVisibility(View.VISIBLE);
            positiveButton.setOnClickListener(positiveButtonListener);
            positiveButton.setText(positiveActionButton);

            negativeButton.setVisibility(View.GONE);

        } else if (ViewUtils.hasLength(negativeActionButton)) {
            negativeButton.setVisibility(View.VISIBLE);
            negativeButton.setOnClickListener(negativeButtonListener);
            negativeButton.setText(negativeActionButton);

            positiveButton.setVisibility(View.GONE);
        }

        // An empty or null message leaves the previous text in place; it does not clear it.
        if (ViewUtils.hasLength(message)) {
            messageTextView.setText(message);
        }

        actionsLayout.setVisibility(View.VISIBLE);
        actionsLayout.requestLayout();
    }

    /**
     * The padding is converted from dp to pixels for each side, giving the banner the same 3 dp
     * inset on all four sides on any screen density.
     */
    private void showJoiningNoticeView() {
        noticeView.setText(getString(StringResources.chat_room_joining));
        noticeView.setBackgroundResource(Colors.presence_offline_banner_background);
        noticeView.setPadding(ViewUtils.dipToPixelsInt(getResources(), 3), ViewUtils.dipToPixelsInt(getResources(), 3),
                              ViewUtils.dipToPixelsInt(getResources(), 3), ViewUtils.dipToPixelsInt(getResources(), 3));
        noticeView.setVisibility(View.VISIBLE);
    }

    /**
     * Adds the mention list only once: an existing fragment in the container means the list is
     * already open. After state is saved, commit() would throw IllegalStateException, so the
     * request is dropped instead.
     */
    private void showMentionListFragment(int startPosition) {
        MentionListFragment inFragment =
                (MentionListFragment) getSupportFragmentManager().findFragmentById(ViewIds.mention_list_fragment_container);
        if (inFragment != null) {
            return;
        }

        if (getSupportFragmentManager().isStateSaved()) {
            return;
        }

        MentionListFragment fragment = MentionListFragment.newInstance(getRoomPath());
        getSupportFragmentManager().beginTransaction().add(ViewIds.mention_list_fragment_container, fragment).commit();
        // The fragment and the '@' position are recorded together. onMessageTextChanged relies on
        // both to decide whether to filter or to dismiss.
        mentionListFragment = fragment;

        mentionStartPosition = startPosition;
    }

    /**
     * Closes any open member window or picker, then builds and shows the reaction picker for the
     * given message. The own-reaction lookup runs off the main thread, then the first VIP state is
     * awaited and handled on the main thread. Nothing happens when there is no tip information,
     * meaning the room is not joined.
     */
    private void showReactionPickerWithActions(final ChatMessage chatMessage, final View view) {
        if (memberJoinWindow != null && memberJoinWindow.isWindowShowing()) {
            memberJoinWindow.dismissWindow();
        }

        if (reactionsWindowManager != null && reactionsWindowManager.isPopupShowing()) {
            reactionsWindowManager.dismiss();
        }

        if (getTipInformation() == null) {
            return;
        }
        // The RoomManager lookup of the current user's existing reaction runs off the main thread;
        // its result becomes the picker's preselected reaction.
        ThreadUtils.runOffMainThread(() -> {
            // requireNonNull throws if the message has no nickname, so the picker never opens for
            // such a message.
            ReactionDetail detailedReaction = RoomManager.getInstance()
                    .getOwnReaction(
                            getRoomPath(),
                            Objects.requireNonNull(chatMessage.getNickname())
                    );
            final Reaction currentReaction = detailedReaction != null ? detailedReaction.getReaction() : null;

            // take(1) uses only the first VIP state emitted. Observing on the main thread lets the
            // popup and toasts touch views, and disposeOnDestroy ties the subscription to the
            // activity's lifetime.
            disposeOnDestroy(((io.reactivex.rxjava3.core.Observable<app.db.Nullable<app.model.vip.VipInformation>>) VipManager.INSTANCE.getVipFlow()).filter(vipState -> true).take(1).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.computation()).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).doOnNext(
                    vipInfo -> {
                        // The VIP state can arrive after the user has left the screen; showing a
                        // popup on a finishing activity is skipped.
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }

                        // Tip information is read again because the room may have been left
                        // between the first check and this callback. A null value shows the
                        // not-joined toast.
                        TipInformation tipInformationNow = getTipInformation();
                        if (tipInformationNow == null) {
                            Toast.makeText(PrivateRoomChatActivity.this, StringResources.reactions_change_tip_amount_not_joined,
                                           Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // A missing VIP state means customising the tip cannot be decided, so a
                        // try-later toast replaces the picker.
                        if (vipInfo.isNull()) {
                            Toast.makeText(PrivateRoomChatActivity.this, StringResources.reactions_change_tip_amount_error_try_later,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        boolean isVip = vipInfo.requireValue().hasVipStatus();

                        final ControlNick type = chatMessage.getType();
                        final DisplayNick displayNick = chatMessage.getName();

                        // Each optional action stays null when it cannot apply: mention needs a
                        // display name, copy needs text, and mark-read and report need a real
                        // message id. The picker receives these nulls as they are.
                        ReactionPickerPopup.ActionCallback replyAction = () -> showReplyBanner(chatMessage);

                        ReactionPickerPopup.ActionCallback mentionAction = null;
                        if (displayNick != null) {
                            mentionAction = () -> {
                                getChatInputView().addMention(displayNick);
                                getChatInputView().showSoftInput();
                            };
                        }

                        ReactionPickerPopup.ActionCallback copyAction = null;
                        if (ViewUtils.hasLength(chatMessage.getText())) {
                            copyAction = () -> {
                                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                if (clipboardManager != null) {
                                    clipboardManager.setPrimaryClip(ClipData.newPlainText("message", chatMessage.getText()));
                                    Toast.makeText(PrivateRoomChatActivity.this, StringResources.menu_chat_copy_message, Toast.LENGTH_SHORT).show();
                                }
                            };
                        }

                        ReactionPickerPopup.ActionCallback selectAction = () -> {
                            // The message is looked up again by position at tap time, because the
                            // adapter contents may have changed since the picker opened; a
                            // negative index means it is gone.
                            int index = getAdapter().findPosition(chatMessage);
                            if (index >= 0) {
                                ChatItem item = (ChatItem) getAdapter().getItem(index);
                                if (item != null) {
                                    startRoomMessageSelection(item);
                                }
                            }
                        };

                        ReactionPickerPopup.ActionCallback markReadAction = null;
                        // An id of -1 marks a message with no id. Neither mark-read nor report is
                        // offered for such a message, since both need an id.
                        long messageId = chatMessage.getId();
                        if (messageId != -1) {
                            markReadAction = () -> {
                                // Calls RoomManager.deleteMessages off the main thread, with an
                                // array holding only this message's id.
                                ThreadUtils.runOffMainThread(() -> RoomManager.getInstance().deleteMessages(getRoomPath(), new long[]{messageId}));
                            };
                        }

                        ReactionPickerPopup.ActionCallback reportAction = null;
                        // Reporting also requires a control nick and excludes pending messages,
                        // because the report carries the sender key and a confirmed id.
                        if (type != null && messageId != -1 && !chatMessage.isPending()) {
                            reportAction = () -> {
                                RoomUserKey reportedUser = new RoomUserKey(getRoomPath(), type);
                                ReportRoomMessagesActivity.startActivity(PrivateRoomChatActivity.this, new ReportableRoomMessage[]{
                                        new ReportableRoomMessage(messageId, reportedUser,
                                                                  chatMessage.getNickname(), chatMessage.getName() != null ? chatMessage.getName().toString() : null,
                                                                  chatMessage.getText(), chatMessage.getTimestamp())
                                }, 0);
                            };
                        }

                        // Shows the picker anchored to the pressed view. After the listener come a
                        // null argument and then the six actions, in the order reply, mention,
                        // copy, select, mark-read, report.
                        reactionsWindowManager.showReactionPicker(getLayoutInflater(), view, currentReaction, tipInformationNow, new ReactionPickerPopup.ReactionListener() {

                            @Override
                            public void onReaction(Reaction reaction) {
                                // The popup is closed before the reaction is sent, so the picker
                                // cannot be tapped twice while the send is in progress.
                                getReactionsWindowManager(PrivateRoomChatActivity.this).dismiss();
                                RoomManager.getInstance().sendReaction(chatMessage, reaction);
                            }

                            @Override
                            public void onChangeTipAmount(ReactionPickerPopup.TipInformationListener callback) {
                                // Non-VIP users get the promotion screen instead of the tip
                                // editor, and the callback is not stored.
                                if (!isVip) {
                                    VipManager.showPromotion(PrivateRoomChatActivity.this, "customTip");
                                    return;
                                }

                                // The callback must be stored before the fragment opens, because
                                // onCreate's result listener reads it when the new rate is
                                // confirmed.
                                setReactionWindowTipAmountCallback(PrivateRoomChatActivity.this, callback);

                                SetTipAmountFragment.newInstance(tipInformationNow).show(getSupportFragmentManager(), SetTipAmountFragment.getFRAGMENT_TAG());
                            }
                        }, null, replyAction, mentionAction, copyAction, selectAction, markReadAction, reportAction);
                    }
            ).subscribe());
        });
    }

    /**
     * Launches the screen for a room. The room name travels under EXTRA_ROOM_NAME, which
     * initialiseViews reads on a fresh start.
     */
    public static void startActivity(Activity context, RoomPath roomPath, String roomName) {
        Intent intent = new Intent(context, PrivateRoomChatActivity.class);
        // CLEAR_TOP together with NEW_TASK reuses an existing instance of this activity instead of
        // stacking a second chat screen for rooms.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("room_path", roomPath);
        intent.putExtra(EXTRA_ROOM_NAME, roomName);
        context.startActivity(intent);
    }

    /**
     * A count of zero hides the notice. Any other count picks the plural string for that count and
     * passes the count as the format argument too.
     */
    private void updateRoomInviteNotice(int pendingInviteCount) {
        if (pendingInviteCount == 0) {
            hideRoomInviteNotice();
            return;
        }

        Resources res = getResources();
        String text = res.getQuantityString(StringIds.chat_room_friend_request, pendingInviteCount, pendingInviteCount);
        SpannableString styledText = new SpannableString(text);
        // The underline starts at character offset 2, so the first two characters of the text stay
        // plain and the rest is underlined.
        styledText.setSpan(new UnderlineSpan(), 2, text.length(), 0);
        roomInviteNotice.setText(styledText);
        roomInviteNotice.setVisibility(View.VISIBLE);
    }

    /**
     * This function should only be called on the UI thread.
     */
    private void updateRoomName(String roomName) {
        this.roomName = roomName;
        setTitle(roomName);
    }

    @Override
    public void adjustContainerViewHeight(int height) {
        adjustMentionListViewSize(height);
    }

    @Override
    public ConnectionWindow createConnectionWindow() {
        return new ConnectionWindow(findViewById(ViewIds.chat_layout_parent), getLayoutInflater());
    }

    /**
     * Collapses the container to height 0 over 100 ms, then removes the fragment when the
     * animation ends. Both fields are reset immediately as well, so callers see the list as closed
     * right away even while the collapse is still running.
     */
    public void dismissMentionListFragment() {
        MentionListFragment inFragment =
                (MentionListFragment) getSupportFragmentManager().findFragmentById(ViewIds.mention_list_fragment_container);
        if (inFragment != null) {
            HeightAnimation anim = new HeightAnimation(mentionListFragmentContainerView, 0, mentionListFragmentContainerView.getHeight());
            anim.setDuration(100);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // By the time the animation ends, the state may already be saved; a plain
                    // commit would throw then, so the removal is allowed to be lost instead.
                    if (getSupportFragmentManager().isStateSaved()) {
                        getSupportFragmentManager().beginTransaction().remove(inFragment).commitAllowingStateLoss();
                    } else {
                        getSupportFragmentManager().beginTransaction().remove(inFragment).commit();
                    }

                    mentionListFragment = null;
                    mentionStartPosition = -1;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mentionListFragmentContainerView.startAnimation(anim);
        }

        // This runs whether or not a fragment was found, so calling it with no list open is
        // harmless and only resets the fields.
        mentionListFragment = null;
        mentionStartPosition = -1;
    }

    /**
     * The drawer check runs before the touch is dispatched, and the result from super is always
     * returned. Only ACTION_DOWN closes popups, and at most one per touch, the member window
     * first. The touch itself is never consumed here.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        dismissDrawerIfTouchEventOutside(event);

        boolean result = super.dispatchTouchEvent(event);

        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            return result;
        }

        if (memberJoinWindow != null && memberJoinWindow.isWindowShowing()) {
            memberJoinWindow.dismissWindow();

            return result;
        }

        if (reactionsWindowManager != null && reactionsWindowManager.isPopupShowing()) {
            reactionsWindowManager.dismiss();

            return result;
        }

        return result;
    }

    @Override
    public int getContentViewResourceId() {
        return LayoutIds.activity_private_room_chat_view;
    }

    @Override
    public String getRoomName() {
        // Throws if no room name came from the intent or saved state.
        return Objects.requireNonNull(roomName);
    }

    /**
     * Wires up the views, the room name and the member-list subscription. It is called from
     * onCreate before anything else reads these fields.
     */
    @SuppressLint("InflateParams")
    public void initialiseViews(Bundle savedInstanceState) {
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        noticeView = findViewById(ViewIds.chat_view_presence_notice);

        roomInviteNotice = findViewById(ViewIds.room_invite_notice);
        // Tapping the invite notice opens the invitations screen for this room.
        roomInviteNotice.setOnClickListener((view) -> RoomMemberInvitationsActivity.start(this, this.getRoomPath()));

        registerForContextMenu(getListView());

        // Saved state wins over the intent, so a name changed by later updateRoomName calls
        // survives recreation.
        if (savedInstanceState != null) {
            roomName = savedInstanceState.getString(EXTRA_ROOM_NAME);
        } else {
            roomName = getIntent().getStringExtra(EXTRA_ROOM_NAME);
        }
        updateRoomName(roomName);

        mentionListFragmentContainerView = findViewById(ViewIds.mention_list_fragment_container);

        // Starts with the disconnected menu until a room-state callback supplies the right set.
        menuResourceIdArr = new int[] {MenuIds.room_chat_disconnected_menu};

        actionsLayout = findViewById(ViewIds.room_actions_sub_layout);
        messageTextView = findViewById(ViewIds.message_text_view);

        positiveButton = findViewById(ViewIds.positive_button);
        negativeButton = findViewById(ViewIds.negative_button);

        // Each member list emission on the main thread resets the invite notice from the list's
        // size, so an empty list hides it. disposeOnDestroy stops the updates when the activity
        // ends.
        disposeOnDestroy(RoomManager.getInstance()
                .observeMemberList(getRoomPath())
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.computation())
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext((res) -> {
                    updateRoomInviteNotice(((List<?>) res).size());
                })
                .subscribe());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Ignored until the member window exists, which happens after the first onPostResume.
     * Otherwise it closes the emoticon keyboard (only when both keyboards are up) and the picker,
     * then reopens the member window at the tap point.
     */
    @Override
    public void onAnnouncedUserClicked(RoomPath roomPath, ControlNick type, DisplayNick displayNick, String imageId, int x, int y) {
        if (memberJoinWindow != null) {
            if (getEmoKeyboardView().isKeyboardUp() && getEmoKeyboardView().isEmoKeyboardShowing()) {
                getEmoKeyboardView().dismissEmoKeyboard();
            }

            if (reactionsWindowManager != null) {
                reactionsWindowManager.dismiss();
            }

            // The window is dismissed before it is shown again, so tapping a second member moves
            // it instead of stacking two windows.
            memberJoinWindow.dismissWindow();
            memberJoinWindow.showWindow((ViewGroup) findViewById(android.R.id.content), getLayoutInflater(), x, y, getRoomPath(),
                                        type, displayNick, imageId);
        }
    }

    /**
     * A swipe-to-reply gesture takes priority, and so does the selection-mode handling. Only
     * messages sent by the current user open the reaction picker, with long-press haptic feedback.
     */
    @Override
    public void onAnyViewLongPressed(ChatItem item, View view) {
        if (swipeToReplyInProgress) {
            return;
        }

        if (handleRoomItemSelectionLongPress(item)) {
            return;
        }

        ChatMessage chatMessage = extractRoomMessage(item);
        if (chatMessage != null && chatMessage.isSelf()) {
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            showReactionPickerWithActions(chatMessage, view);
        }
    }

    /**
     * When selection mode handles the tap, nothing else happens. Otherwise both popups are closed
     * if showing.
     */
    @Override
    public void onAnyViewSingleTapped(ChatItem item, View view) {
        if (handleRoomItemSelectionTap(item)) {
            return;
        }

        if (reactionsWindowManager != null && reactionsWindowManager.isPopupShowing()) {
            reactionsWindowManager.dismiss();
        }

        if (memberJoinWindow != null && memberJoinWindow.isWindowShowing()) {
            memberJoinWindow.dismissWindow();
        }
    }

    /**
     * An open picker takes the whole back press. Otherwise the drawer, the member window and a
     * standalone emoticon keyboard can all close on the same press.
     */
    @Override
    public void onBackPressed() {
        if (reactionsWindowManager != null && reactionsWindowManager.isPopupShowing()) {
            reactionsWindowManager.dismiss();
            return;
        }

        // Any of those three closing clears passDown, so the activity is finished only when back
        // had nothing else to close.
        boolean passDown = true;

        if (getDrawerLayout().isDrawerOpen(GravityCompat.END)) {
            getDrawerLayout().closeDrawer(GravityCompat.END);
            passDown = false;
        }

        if (memberJoinWindow != null && memberJoinWindow.isWindowShowing()) {
            memberJoinWindow.dismissWindow();
            passDown = false;
        }

        if (getEmoKeyboardView().isEmoKeyboardShowing() && !getEmoKeyboardView().isKeyboardUp()) {
            // emoticon keyboard is open but keyboard is not. just close the emoticon keyboard
            getEmoKeyboardView().dismissEmoKeyboard();
            passDown = false;
        }

        // An open mention list is dismissed in place of leaving the screen, whatever passDown
        // says.
        if (mentionListFragment != null) {
            dismissMentionListFragment();
        } else if (passDown) {
            super.onBackPressed();
        }
    }

    /**
     * Views must be set up before the GIF listener and the tip-result listener are registered,
     * because both use the room path and the views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initialiseViews(savedInstanceState);
        listenForPickedGifs();

        // Receives the SetTipAmountFragment result. A result that is not OK is ignored, and a
        // missing TipInformation in an OK result makes requireNonNull throw.
        setFragmentResultListener("set_tip_amount_request_key", (requestKey, resultData) -> {
            if (!SetTipAmountFragment.resultOk(resultData)) {
                return;
            }

            TipInformation tipInformation = SetTipAmountFragment.result(resultData);
            Objects.requireNonNull(tipInformation);

            // Sends the new rate to RoomManager and handles the reply on the main thread. On
            // success the picker's stored callback is told once and then cleared, and the server's
            // text is shown as a long toast. Any error shows a generic toast instead.
            disposeOnDestroy(RoomManager.getInstance().updateTipRate(this.getRoomPath(), tipInformation)
                    .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(
                            s -> {
                                ReactionPickerPopup.TipInformationListener cb = reactionWindowTipAmountCallback;
                                if (cb != null) {
                                    cb.onTipInformationChanged(tipInformation);
                                    reactionWindowTipAmountCallback = null;
                                }
                                this.longToast(((ReactionsResult) s).getText());
                            },
                            t -> this.longToast(StringResources.reactions_change_tip_unknown_error)
                    )
            );
        });
    }

    /**
     * The id given here is the one passed to initLoader, so the loader loads items for this
     * activity's room.
     */
    @Override
    public Loader<List<ChatItem>> onCreateLoader(int id) {
        return new RoomItemsLoader(id, this, getRoomPath());
    }

    /**
     * Every resource in menuResourceIdArr is inflated in order on top of whatever super added.
     * True is returned so the menu is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater menuInflater = getMenuInflater();
        for (int i = 0; i < menuResourceIdArr.length; i++) {
            menuInflater.inflate(menuResourceIdArr[i], menu);
        }

        return true;
    }

    @Override
    public void onGifButtonPressed() {
        GifPickerBottomSheetFragment bottomSheet = GifPickerBottomSheetFragment.Companion.newInstance();
        bottomSheet.show(getSupportFragmentManager(), "gif_picker");
    }

    /**
     * For an idle kick: hides the notices, keeps the menu usable only in the admin case, removes
     * the input bar and shows a single leave button with the expired-room message.
     */
    @Override
    public void onIdleKickedFromRoom(final RoomPath roomPath) {
        super.onIdleKickedFromRoom(roomPath);

        withResumed(() -> {
            hideRoomInviteNotice();
            hideJoiningNoticeView();
            updateRoomName(roomName);

            // With an admin URL the kicked and admin menus both appear; without one, only the
            // disconnected menu.
            if (adminUrl != null) {
                menuResourceIdArr = new int[] {MenuIds.private_room_chat_kicked_menu, MenuIds.private_room_chat_admin_menu};
            } else {
                menuResourceIdArr = new int[] {MenuIds.private_room_chat_disconnected_menu};
            }
            supportInvalidateOptionsMenu();

            setupRoomItemListeners();

            getChatInputView().setVisibility(View.GONE);

            String message = getString(StringResources.private_room_expired_message);

            // Show leave room button
            showActionButtons(
                    getString(StringResources.menu_chat_leave_room),
                    null,
                    message,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Leaving runs off the main thread and the screen finishes straight
                            // away, without waiting for leaveRoom to complete.
                            ThreadUtils.runOffMainThread(() -> RoomManager.getInstance().leaveRoom(getRoomPath(),
                                    ServerRequests.ViewSource.ROOM_CHAT_WINDOW));
                            finish();
                        }
                    },
                    null);

            // The member invite button is turned off in this state, as in every state other than
            // joined.
            setPrivateRoomChatMemberInviteButtonEnabled(false);
        });
    }

    @Override
    public void onIgnorePressed(RoomPath roomPath, ControlNick type, DisplayNick displayNick) {
        // Passing this activity as the listener means the outcome comes back through
        // onRoomUserIgnored or onRoomUserNotIgnored.
        RoomManager.getInstance().ignoreMember(this.getRoomPath(), type, displayNick, this);
    }

    /**
     * Similar to the idle-kick path, except that the input is disabled and a standalone emoticon
     * keyboard closed first, and the menu is always the kicked menu alone, whether or not an admin
     * URL is set.
     */
    @Override
    public void onKickedFromRoom(final RoomPath roomPath) {
        withResumed(() -> {
            hideRoomInviteNotice();
            hideJoiningNoticeView();
            updateRoomName(roomName);

            getChatInputView().updateSendButtonState();
            getChatInputView().setEnabled(false);
            if (getEmoKeyboardView().isEmoKeyboardShowing() && !getEmoKeyboardView().isKeyboardUp()) {
                getEmoKeyboardView().dismissEmoKeyboard();
            }
            menuResourceIdArr = new int[] {MenuIds.private_room_chat_kicked_menu};
            supportInvalidateOptionsMenu();

            setupRoomItemListeners();

            getChatInputView().setVisibility(View.GONE);

            String message = getString(StringResources.private_room_expired_message);

            // Show leave room button
            showActionButtons(
                    getString(StringResources.menu_chat_leave_room),
                    null,
                    message,
                    (v) -> {
                        ThreadUtils.runOffMainThread(() -> RoomManager.getInstance().leaveRoom(getRoomPath(),
                                ServerRequests.ViewSource.ROOM_CHAT_WINDOW));
                        finish();
                    },
                    null);

            setPrivateRoomChatMemberInviteButtonEnabled(false);
        });
    }

    /**
     * Replaces the typed '@' and filter text with the chosen nick. Nothing changes when the cursor
     * is not past the '@'.
     */
    @Override
    public void onMentionChosen(DisplayNick displayNickname) {
        if (getChatInputView() == null) {
            // the chat window is not yet created
            return;
        }

        // Both values are read before dismissMentionListFragment, which resets
        // mentionStartPosition to -1.
        int mentionStart = mentionStartPosition;
        int cursorPos = getChatInputView().getSelectionEnd();
        dismissMentionListFragment();

        if (cursorPos > mentionStart) {
            CharSequence editTextStr = getChatInputView().getText();
            // Example: text "hi @jo there" with '@' at 3 and cursor at 6 keeps "hi " and " there",
            // giving "hi  there". The cursor is then placed at 3, and addMention inserts the nick
            // there.
            SpannableStringBuilder ssb = new SpannableStringBuilder(editTextStr, 0, mentionStart);
            ssb.append(new SpannableStringBuilder(editTextStr, cursorPos, editTextStr.length()));
            getChatInputView().setText(ssb);
            // The expression simplifies to mentionStart, placing the cursor where the '@' used to
            // be.
            getChatInputView().setSelection(cursorPos - (cursorPos - mentionStart));
            getChatInputView().addMention(displayNickname);
        }
    }

    /**
     * Closes the member window, then adds the mention only when the input is enabled and its text
     * does not already contain the nick as a substring.
     */
    @Override
    public void onMentionPressed(RoomPath roomPath, DisplayNick displayNick) {
        if (memberJoinWindow != null && memberJoinWindow.isWindowShowing()) {
            memberJoinWindow.dismissWindow();
        }

        String currentMessage = getChatInputView().getText().toString();
        if (getChatInputView().getEditText().isEnabled() && !currentMessage.contains(displayNick.toString())) {
            getChatInputView().addMention(displayNick);
            getChatInputView().showSoftInput();
        }
    }

    /**
     * In selection mode it returns false so the tap goes to selection. Otherwise it closes one
     * open popup, the member window first. It returns true in every other case.
     */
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

            return true;
        }

        return true;
    }

    /**
     * Keeps the mention list in step with the input: it opens the list when the character before
     * the cursor is '@', and while the list is open it filters on the text between the '@' and the
     * cursor.
     */
    @Override
    public void onMessageTextChanged() {
        if (getChatInputView() == null) {
            return;
        }

        TextView editText = getChatInputView().getEmoticonKeyboardEditText();
        if (editText == null) {
            // the chat window is not yet created
            return;
        }

        CharSequence editTextStr = getChatInputView().getText();
        // Empty input closes any mention list, since there is no '@' left to complete.
        if (!ViewUtils.hasLength(editTextStr)) {
            dismissMentionListFragment();
            return;
        }

        String lastCharStr;
        if (mentionListFragment != null) {
            // The list is closed when the recorded '@' is out of range or the character at that
            // index is no longer '@', for example after the user deleted it.
            if (mentionStartPosition == -1 || editTextStr.length() == 0 ||
                    mentionStartPosition >= editTextStr.length() ||
                    !"@".equals(editTextStr.subSequence(mentionStartPosition, mentionStartPosition + 1).toString())) {
                dismissMentionListFragment();
            } else {
                int selStart = editText.getSelectionStart();
                int selEnd = editText.getSelectionEnd();
                // A range selection says nothing about a partial nick, so the filter is left as it
                // is.
                if (selStart != selEnd) {
                    // we have selected something
                    return;
                }

                // With the cursor right after the '@' the filter is cleared and all members show.
                // Example: '@' at 3 and cursor at 6 in "hi @jo" filters on "jo". A cursor before
                // the '@' changes nothing.
                if (mentionStartPosition + 1 == selEnd) {
                    mentionListFragment.filterMentions(null);
                } else if ((selEnd > mentionStartPosition + 1)) {
                    // filter out that mentions list
                    String mentionCriterion = editTextStr.subSequence(mentionStartPosition + 1, selEnd).toString();
                    mentionListFragment.filterMentions(mentionCriterion);
                }
            }
        } else {
            int selStart = editText.getSelectionStart();
            int selEnd = editText.getSelectionEnd();
            // Only a collapsed cursor past position 0 is checked. Example: typing "@" into empty
            // input gives selStart 1, the character before it is '@', and the list opens with
            // start position 0.
            if (selStart == selEnd && selStart != 0) {
                lastCharStr = editTextStr.subSequence(selStart - 1, selStart).toString();
                if ("@".equals(lastCharStr)) {
                    showMentionListFragment(selStart - 1);
                }
            }
        }
    }

    /**
     * Tapping a nickname closes both popups and adds a mention under the same enabled and
     * not-already-present rule as onMentionPressed. In selection mode it returns false.
     */
    @Override
    public boolean onNicknameSingleTapped(RoomPath roomPath, ControlNick controlNick, DisplayNick displayNick) {
        if (isRoomMessageSelectionModeActive()) {
            return false;
        }

        if (reactionsWindowManager != null) {
            reactionsWindowManager.dismiss();
        }

        if (memberJoinWindow != null) {
            memberJoinWindow.dismissWindow();
        }

        String currentMessage = getChatInputView().getText().toString();
        if (getChatInputView().getEditText().isEnabled() && !currentMessage.contains(displayNick.toString())) {
            getChatInputView().addMention(displayNick);
            getChatInputView().showSoftInput();
        }

        return true;
    }

    /**
     * The administrate item is consumed even when no admin URL is set; in that case it simply does
     * nothing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ViewIds.menu_chat_add_someone) {
            openDrawer();
            return true;
        } else if (item.getItemId() == ViewIds.menu_chat_close_chat) {
            leaveAndFinish();
            return true;
        } else if (item.getItemId() == ViewIds.menu_chat_kick_member) {
            // requireNonNull throws if the room name is missing.
            UserListActivity.startUserListForKicking(this, getRoomPath(), Objects.requireNonNull(roomName));

            return true;
        } else if (item.getItemId() == ViewIds.menu_chat_administrate) {
            if (adminUrl != null) {
                WebViewActivity.startActivity(this, adminUrl.toString());
            }

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Mirrors onPostResume: it unregisters the window, destroys loader 100 and saves the input as
     * the room's draft. Both popups are dismissed so none outlives the visible screen.
     */
    @Override
    public void onPause() {
        super.onPause();

        RoomManager.getInstance().onRoomWindowClosed(this);
        // The id must match the one passed to initLoader in onPostResume.
        RoomManager.getInstance().destroyLoader(100);

        // The room path's string form is the draft key, and the same key is used by restoreDraft.
        ChatModel.getInstance().saveDraft(getRoomPath().toString(), getChatInputView().getEmoticonKeyboardEditText());

        if (memberJoinWindow != null) {
            memberJoinWindow.dismissWindow();
        }

        if (reactionsWindowManager != null) {
            reactionsWindowManager.dismiss();
        }
    }

    /**
     * Runs after the activity is fully resumed. It clears this screen's private-room invite
     * notifications, registers the window, starts the item loader and restores the draft.
     */
    @Override
    public void onPostResume() {
        super.onPostResume();

        NotificationHelper.getInstance().clearPrivateRoomInvites(this);

        RoomManager.getInstance().onRoomWindowOpened(this, null);
        RoomManager.getInstance().initLoader(100, this);

        // The draft is restored only into empty input, so text already typed is not overwritten.
        if (!ViewUtils.hasText(getChatInputView().getText())) {
            ChatModel.getInstance().restoreDraft(getRoomPath().toString(), getChatInputView().getEmoticonKeyboardEditText());
        }

        RoomManager.getInstance().clearNotifications(getRoomPath());

        // The popups are created once and then reused across later resumes.
        if (memberJoinWindow == null) {
            memberJoinWindow = new RoomMemberJoinPressedWindow(getContentView(), this);
        }

        if (reactionsWindowManager == null) {
            reactionsWindowManager = new ReactionPickerPopup(getContentView());
        }
    }

    /**
     * Records the admin URL, which the later state handlers also check, and shows the owner menus
     * including the kick-member menu. The admin menu is added only when a URL was given.
     */
    @Override
    public void onPrivateRoomOwnershipGiven(RoomPath path, Uri adminUrl) {
        String logMessage = Objects.toString(adminUrl);

        withResumed(() -> {
            this.adminUrl = adminUrl;

            if (adminUrl != null) {
                menuResourceIdArr = new int[] {MenuIds.private_room_chat_menu, MenuIds.private_room_chat_kicker_menu,
                                               MenuIds.private_room_chat_admin_menu};
            } else {
                menuResourceIdArr = new int[] {MenuIds.private_room_chat_menu, MenuIds.private_room_chat_kicker_menu};
            }
            supportInvalidateOptionsMenu();
        });
    }

    /**
     * Returns false in selection mode. Otherwise both popups close and the member's profile opens.
     * The current user's own nick is mapped to their member id, because the tapped type may not
     * identify them; a null type opens nothing.
     */
    @Override
    public boolean onProfilePictureSingleTapped(RoomPath roomPath, ControlNick type, DisplayNick displayNick, String imageId, int x, int y) {
        if (isRoomMessageSelectionModeActive()) {
            return false;
        }

        if (reactionsWindowManager != null) {
            reactionsWindowManager.dismiss();
        }

        if (memberJoinWindow != null) {
            memberJoinWindow.dismissWindow();
        }

        if (RoomManager.getInstance().isOwnNick(displayNick)) {
            type = RoomManager.getInstance().getOwnMemberId();
        }

        if (type != null) {
            RoomManager.getInstance().showMemberProfile(this, roomPath, type);
        }

        return true;
    }

    @Override
    public void onRecordingFinished(FileHandle fileHandle, long seconds) {}

    /**
     * The report screen is started with request code 115 and this activity's room path, not the
     * path passed in.
     */
    @Override
    public void onReportPressed(RoomPath roomPath, ControlNick type, DisplayNick displayNick) {
        ReportRoomAbuseActivity.startReportRoomAbuseActivity(this, type, displayNick, this.getRoomPath(),
                                                             115);
    }

    /**
     * Returns false during a swipe-to-reply, for a position outside the adapter, or for a missing
     * item. Selection mode handles the press first. Only the current user's own messages open the
     * picker.
     */
    @Override
    public boolean onRoomItemLongClick(View view, int position) {
        if (swipeToReplyInProgress) {
            return false;
        }

        // Positions can be stale when the list changes under the press, so they are range-checked
        // before getItem.
        if (position < 0 || position >= getAdapter().getItemCount()){
            return false;
        }

        if (handleRoomItemSelectionLongPress(position)) {
            return true;
        }

        ChatItem item = (ChatItem) getAdapter().getItem(position);
        if (item == null) {
            return false;
        }

        ChatMessage chatMessage = extractRoomMessage(item);
        if (chatMessage != null && chatMessage.isSelf()) {
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            showReactionPickerWithActions(chatMessage, view);
            return true;
        }
        return false;
    }

    @Override
    public void onRoomJoinClicked(RoomPath roomPath, ControlNick type, DisplayNick displayNick, String imageId, int x, int y) {
        if (memberJoinWindow != null) {
            if (getEmoKeyboardView().isKeyboardUp() && getEmoKeyboardView().isEmoKeyboardShowing()) {
                getEmoKeyboardView().dismissEmoKeyboard();
            }

            if (reactionsWindowManager != null) {
                reactionsWindowManager.dismiss();
            }

            memberJoinWindow.dismissWindow();
            memberJoinWindow.showWindow((ViewGroup) findViewById(android.R.id.content), getLayoutInflater(), x, y, getRoomPath(),
                                        type, displayNick, imageId);
        }
    }

    /**
     * After super, it hides the joining banner, enables and shows the input, restores the joined
     * menus and hides the action buttons. Only this state turns the member invite button on.
     */
    @Override
    public void onRoomJoined(final RoomPath roomPath, final String roomName, VersionedRoomId currentVersionedRoomId,
                             ShareLinkData shareLinkData, TipInformation tipInformation, boolean activeVipFlg) {
        super.onRoomJoined(roomPath, roomName, currentVersionedRoomId, shareLinkData, tipInformation, activeVipFlg);

        withResumed(() -> {
            hideJoiningNoticeView();
            updateRoomName(roomName);

            getChatInputView().updateSendButtonState();
            getChatInputView().setEnabled(true);

            // The joined menu set gains the admin menu only when an admin URL was received
            // earlier.
            if (adminUrl != null) {
                menuResourceIdArr = new int[] {MenuIds.private_room_chat_menu, MenuIds.private_room_chat_admin_menu};
            } else {
                menuResourceIdArr = new int[] {MenuIds.private_room_chat_menu};
            }
            supportInvalidateOptionsMenu();
            getChatInputView().setVisibility(View.VISIBLE);

            hideActionButtons();

            setPrivateRoomChatMemberInviteButtonEnabled(true);
        });
    }

    /**
     * Shows the joining banner and the disconnected menu while keeping the input bar visible.
     * Action buttons left from a kick or error are hidden.
     */
    @Override
    public void onRoomJoining(final RoomPath roomPath) {
        super.onRoomJoining(roomPath);
        withResumed(() -> {

            hideRoomInviteNotice();
            showJoiningNoticeView();

            if (adminUrl != null) {
                menuResourceIdArr = new int[] {MenuIds.private_room_chat_disconnected_menu, MenuIds.private_room_chat_admin_menu};
            } else {
                menuResourceIdArr = new int[] {MenuIds.private_room_chat_disconnected_menu};
            }
            supportInvalidateOptionsMenu();

            getChatInputView().setVisibility(View.VISIBLE);

            hideActionButtons();

            setPrivateRoomChatMemberInviteButtonEnabled(false);
        });
    }

    /**
     * Shows an alert only when both messages are non-empty, then finishes the screen whatever
     * happens.
     */
    @Override
    public void onRoomJoiningFailed(RoomPath roomPath, String shortMessage, String longMessage) {
        withResumed(() -> {
            setPrivateRoomChatMemberInviteButtonEnabled(false);

            if (ViewUtils.hasLength(shortMessage) && ViewUtils.hasLength(longMessage)) {
                AlertAction alert = new AlertAction(shortMessage, longMessage);
                alert.perform(this);
            }

            finish();
        });
    }

    /**
     * An errorType of 1 with both messages present shows an alert and finishes; when the activity
     * is not resumed, the alert is queued in InfoMessageQueue instead of shown. Any other error,
     * when resumed, switches to the disconnected menu and replaces the input with a leave button
     * carrying the long message.
     */
    @Override
    public void onRoomJoiningInternalClientError(final RoomPath roomPath, int errorType, String shortMessage, String longMessage) {
        super.onRoomJoiningInternalClientError(roomPath, errorType, shortMessage, longMessage);

        withResumed(() -> {
            if (errorType == 1 &&
                    ViewUtils.hasLength(shortMessage) && ViewUtils.hasLength(longMessage)) {
                AlertAction alert = new AlertAction(shortMessage, longMessage);

                // AlertAction.perform needs the activity on screen; when it is not, the queue
                // shows the alert later, and the screen finishes in both branches.
                if (!isActivityResumed()) {
                    InfoMessageQueue.getInstance().enqueue(alert);
                    finish();
                } else {
                    alert.perform(this);
                    finish();
                }
            } else {
                // If not resumed, the non-fatal branch makes no UI change and the screen stays
                // open.
                if (!isActivityResumed()) {
                    return;
                }

                if (adminUrl != null) {
                    menuResourceIdArr = new int[]{MenuIds.private_room_chat_disconnected_menu, MenuIds.private_room_chat_admin_menu};
                } else {
                    menuResourceIdArr = new int[]{MenuIds.private_room_chat_disconnected_menu};
                }
                supportInvalidateOptionsMenu();
                getChatInputView().setVisibility(View.GONE);

                showActionButtons(getString(StringResources.menu_chat_leave_room), null, longMessage,
                                  (v) -> {
                                      ThreadUtils.runOffMainThread(() -> RoomManager.getInstance()
                                              .leaveRoom(getRoomPath(), ServerRequests.ViewSource.ROOM_CHAT_WINDOW));
                                      finish();
                                  }, null);

                setPrivateRoomChatMemberInviteButtonEnabled(false);
            }
        });
    }

    /**
     * Unlike onRoomNotJoined, this leaves the input bar and action buttons untouched and never
     * adds the admin menu.
     */
    @Override
    public void onRoomNotCurrentlyJoinable(final RoomPath roomPath) {
        super.onRoomNotCurrentlyJoinable(roomPath);

        withResumed(() -> {
            hideRoomInviteNotice();
            hideJoiningNoticeView();
            updateRoomName(roomName);

            menuResourceIdArr = new int[]{MenuIds.private_room_chat_disconnected_menu};
            supportInvalidateOptionsMenu();

            setPrivateRoomChatMemberInviteButtonEnabled(false);
        });
    }

    /**
     * Resets to the disconnected menus with the input shown and the action buttons hidden, so the
     * user can see they are not joined.
     */
    @Override
    public void onRoomNotJoined(final RoomPath roomPath) {
        super.onRoomNotJoined(roomPath);

        withResumed(() -> {
            hideRoomInviteNotice();
            hideJoiningNoticeView();
            updateRoomName(roomName);

            if (adminUrl != null) {
                menuResourceIdArr = new int[] {MenuIds.private_room_chat_disconnected_menu, MenuIds.private_room_chat_admin_menu};
            } else {
                menuResourceIdArr = new int[] {MenuIds.private_room_chat_disconnected_menu};
            }
            supportInvalidateOptionsMenu();

            getChatInputView().setVisibility(View.VISIBLE);

            hideActionButtons();

            setPrivateRoomChatMemberInviteButtonEnabled(false);
        });
    }

    /**
     * Posted to the UI thread and dropped when the activity is not resumed. The confirmation uses
     * HTML formatting of the nick, and UNDO calls unignoreMember with the same ignore id and no
     * listener.
     */
    @Override
    public void onRoomUserIgnored(ControlNick type, DisplayNick displayNick, String ignoreId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isActivityResumed()) {
                    return;
                }

                String htmlMessage =
                        getString(StringResources.ignoredRoomUser_ignoreOperationConfirmed_message, displayNick.toString());

                CharSequence styledMessage = ViewUtils.formatText(htmlMessage);

                AlertDialog.Builder builder = new AlertDialog.Builder(PrivateRoomChatActivity.this);
                builder.setMessage(styledMessage).setNegativeButton("UNDO",
                                                                    new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                            RoomManager.getInstance().unignoreMember(type, displayNick, ignoreId,
                                                                                                                       null);
                                                                        }
                                                                    }).setPositiveButton(android.R.string.ok, null);
                builder.show();
            }
        });
    }

    /**
     * The server's error message is shown as is in a dialog with a single OK button.
     */
    @Override
    public void onRoomUserNotIgnored(ControlNick type, String errorMessage) {
        withResumedOnUiThread(
                () -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(PrivateRoomChatActivity.this);
                    builder.setMessage(errorMessage).setPositiveButton(android.R.string.ok, null);
                    builder.show();
                }
        );
    }

    /**
     * Stores the current room name under the same key that initialiseViews reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(EXTRA_ROOM_NAME, roomName);
    }

    /**
     * Any open mention list is closed before the message is handed to super to send.
     */
    @Override
    public void onSendMessage(CharSequence message, final ChatInputView.MessageSentListener listener) {
        dismissMentionListFragment();
        super.onSendMessage(message, listener);
    }

    @Override
    public void onViewProfilePressed(RoomPath roomPath, ControlNick type, DisplayNick displayNick, String imageId) {
        RoomManager.getInstance().showMemberProfile(this, this.getRoomPath(), type);
    }

    /**
     * Disables and hides the input, closes a standalone emoticon keyboard, then shows the caller's
     * accept and decline buttons with the invite message.
     */
    @Override
    public void showPrivateRoomInvite(RoomPath roomPath, String inviterName, String longMessage,
                                      String b1Text, View.OnClickListener b1Listener,
                                      String b2Text, View.OnClickListener b2Listener) {
        withResumed(() -> {
            getChatInputView().updateSendButtonState();
            getChatInputView().setEnabled(false);
            if (getEmoKeyboardView().isEmoKeyboardShowing() && !getEmoKeyboardView().isKeyboardUp()) {
                getEmoKeyboardView().dismissEmoKeyboard();
            }
            getChatInputView().setVisibility(View.GONE);

            showActionButtons(b1Text, b2Text, longMessage, b1Listener, b2Listener);
        });
    }

    /**
     * Puts loader results into the adapter. Whether it scrolls depends on the update type and on
     * how close the list is to its end.
     */
    @Override
    public void onLoaderFinished(int loader, List<ChatItem> data, int updateType) {

        // Counts the items below the last visible one. Example: 50 items with position 47 last
        // visible gives 2, so the list counts as near the bottom and doScroll is true.
        final int numVisibleItems = (getListView().getCount() - 1) - getListView().getLastVisiblePosition();
        final boolean doScroll = numVisibleItems <= 2 || PrivateRoomChatActivity.super.autoScrollToBottomOnNewMessages;

        // Types 0, 2, 4 and 6 only replace the data. Types 1 and 3 scroll only when near the
        // bottom or when auto-scroll is on. Type 5 always restores or scrolls. Any other value
        // leaves the adapter unchanged.
        switch (updateType) {
            case 0:
            case 2:
            case 4:
            case 6:
                getAdapter().setData(data);
                break;
            case 1:
            case 3:
                getAdapter().setData(data);
                if (doScroll) {
                    if (!restoreListPosition()) {
                        scrollToBottom();
                    }
                }
                break;
            // A saved list position is preferred; only when none is restored does the list jump to
            // the bottom.
            case 5:
                getAdapter().setData(data);
                if (!restoreListPosition()) {
                    scrollToBottom();
                }
                break;
        }
    }

    /**
     * Both permission checks return false, and the recording, selfie, quote and share callbacks
     * below do nothing on this screen.
     */
    @Override
    public boolean performCameraPermissionCheck() {
        return false;
    }

    @Override
    public boolean performRecordingPermissionCheck() {
        return false;
    }

    @Override
    public void onRecordButtonRelease() {
    }

    @Override
    public void onRecordButtonPressed() {
    }

    /**
     * No image id is supplied from this screen.
     */
    @Override
    public String getRenneFenImageId() {
        return null;
    }

    @Override
    public void onSelfieVideoCompleted(File file) {
        // Do nothing
    }

    @Override
    public void onRecordingCancelled() {
        // Do nothing
    }

    @Override
    public void onQuoteBubbleClicked(String text) {

    }

    @Override
    public void onShareImagePressed() {
    }
}
