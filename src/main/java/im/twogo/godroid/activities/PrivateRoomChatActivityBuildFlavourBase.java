/*
 * Runs the screen for one private chat room: it reads the room path and name from the launching
 * intent or from saved state, builds the message list, input bar, emoticon keyboard and toolbar,
 * and registers with RoomManager for room events from onPostResume until onPause. Each room-state
 * callback posts its work with runOnUiThread or withResumedOnUiThread, mostly returns early when
 * the activity is not resumed, and then swaps four things together: the menu resource array, the
 * list click listeners, whether the input bar is shown and enabled, and the action-button panel
 * that replaces it. Typing "@" opens a mention list whose filter follows the text between that "@"
 * and the caret. A long press starts a multi-select action mode that can report or copy messages.
 * Chat items reach the adapter from a loader created for the current room path.
 */
package im.twogo.godroid.activities;

import adapters.MessageListAdapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.UnderlineSpan;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import fragments.MentionListFragment;

import app.chat.room.ChatItem;
import app.chat.room.ControlNick;
import app.chat.room.DisplayNick;
import rooms.RoomEventMessage;
import app.chat.room.RoomManager;
import rooms.RoomMentionListener;
import rooms.RoomMessage;
import rooms.RoomMessageRef;
import app.chat.room.RoomPath;
import rooms.RoomState;
import rooms.RoomTextMessage;
import rooms.ToastMessage;

import app.room.join.TipInformation;

import im.twogo.godroid.R;
import im.twogo.godroid.rooms.invitations.RoomMemberInvitationsActivity;
import im.twogo.godroid.toast.GoToast;

import java.util.ArrayList;
import java.util.List;

import loaders.RoomItemsLoader;
import androidx.loader.content.Loader;
import androidx.loader.app.LoaderManager;

import managers.ChatSettings;
import managers.DraftStore;
import managers.PendingNotifier;
import managers.ResumeRegistry;

import androidx.appcompat.view.ActionMode;

import app.command.ServerRequests;

import recording.Recording;

import roomdata.RoomJoinData;

import app.db.HeightAnimation;
import utils.RoomJoinError;
import app.db.ViewUtils;
import app.db.ThemeUtils;

import kotlin.Unit;

import views.ChatInputView;
import views.ConnectionWindow;
import views.EmoticonKeyboardView;
import views.GoListView;
import views.RoomAnnouncedUsersTextView;
import views.RoomChatInputView;
import views.RoomJoinPartTextView;
import views.RoomMemberJoinPressedWindow;

/**
 * The class implements many listener interfaces so that this one activity instance can be handed
 * as the listener to the input view, the adapter, the loader machinery, the mention fragment, the
 * member popup window and RoomManager.
 */
public class PrivateRoomChatActivityBuildFlavourBase extends GoActivity implements ChatInputView.ChatInputListener, RoomMentionListener, LoaderManager.LoaderCallbacks<List<ChatItem>>, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, MentionListFragment.MentionListFragmentListener, RoomJoinPartTextView.ClickListener, RoomAnnouncedUsersTextView.ClickListener, RoomMemberJoinPressedWindow.PressedListener, ChatItem.ChatItemListener<ChatItem>, RoomManager.RoomChatListener {
    protected static final String LOG_TAG = "PrivateRoomChatActivity";
    protected static final String EXTRA_ROOM_PATH = "room_path";
    protected static final String EXTRA_ROOM_NAME = "room_name";

    protected TextView noticeView;
    protected RoomChatInputView chatInputView;
    protected GoListView listView;
    protected MessageListAdapter<ChatItem> adapter;
    /**
     * Menu resources that onCreateOptionsMenu inflates in order. Each room-state callback replaces
     * this array and then calls supportInvalidateOptionsMenu, so the menu is rebuilt from the new
     * array. initialiseViews starts it with the disconnected menu.
     */
    protected int[] menuResourceIdArr;
    /**
     * Index in the input text of the "@" that opened the mention list, or -1 when no list is open.
     * showMentionListFragment sets it, dismissMentionListFragment resets it, and
     * onMessageTextChanged and onMentionChosen read it.
     */
    protected int mentionStartPosition = -1;

    /**
     * Set from the intent or the saved bundle, and read by callbacks, the loader and the report
     * flow; volatile makes a write on one thread visible to reads on other threads.
     */
    protected volatile RoomPath roomPath;
    protected String roomName;
    protected TextView roomInviteNotice;
    /**
     * Non-null while the mention list counts as open; onMessageTextChanged chooses between
     * detecting a new "@" and filtering an open list by testing this field.
     */
    protected MentionListFragment mentionListFragment;
    protected FrameLayout mentionListFragmentContainerView;
    /**
     * Non-null while multi-select is active. Tap and long-press handlers check it to switch
     * between selection and mention or popup behaviour, and onDestroyActionMode sets it back to
     * null.
     */
    protected ActionMode actionMode;
    protected ViewGroup actionsLayout;
    protected TextView messageTextView;
    protected Button positiveButton;
    protected Button negativeButton;
    /**
     * Created lazily in onPostResume, so every handler that uses it checks for null first in case
     * an event arrives before the first resume.
     */
    protected RoomMemberJoinPressedWindow memberJoinWindow;
    protected Toolbar toolbar;
    protected EmoticonKeyboardView emoKeyboardView;

    /**
     * Created on the first batch passed to onToasts and reused for later batches.
     */
    GoToast toast = null;

    /**
     * Acts only when the container holds no fragment, so typing "@" again while a list is already
     * present neither stacks a second fragment nor moves the recorded start position.
     */
    private void showMentionListFragment(int mentionPosition) {
        if (getSupportFragmentManager().findFragmentById((int) R.id.mention_list_fragment_container) == null) {
            this.mentionListFragment = MentionListFragment.newInstance(this.roomPath);
            getSupportFragmentManager().p().b((int) R.id.mention_list_fragment_container, this.mentionListFragment).j();
            this.mentionStartPosition = mentionPosition;
        }
    }

    /**
     * Animates the container from its current height to the requested one over 100 ms. It is
     * reached through adjustContainerViewHeight and does nothing before initialiseViews has looked
     * up the container.
     */
    private void adjustMentionListViewSize(int height) {
        if (this.mentionListFragmentContainerView != null) {
            Animation anim = new HeightAnimation(this.mentionListFragmentContainerView, height, this.mentionListFragmentContainerView.getHeight());
            anim.setDuration(100);
            this.mentionListFragmentContainerView.startAnimation(anim);
        }
    }

    /**
     * Called on each edit of the input. With no list open it looks for an "@" just before a
     * collapsed caret and opens the list; with a list open it dismisses the list when the recorded
     * "@" is gone, or else refilters by the text typed after the "@".
     */
    @Override
    public void onMessageTextChanged() {
        ChatInputView inputView = this.chatInputView;
        if (inputView == null) {
            return;
        }

        TextView editText = inputView.getEmoticonKeyboardEditText();
        if (editText == null) {
            return;
        }

        CharSequence text = this.chatInputView.getText();

        // if message input is empty then dismiss the mention list
        if (!ViewUtils.isNotEmpty(text)) {
            dismissMentionListFragment();
            return;
        }

        // if mention list is currently not showing check if a mention is starting at the point of the caret
        if (this.mentionListFragment == null) {
            // A selection that spans characters has no single caret point, so mention detection is
            // skipped until the selection collapses.
            int start = editText.getSelectionStart();
            if (start != editText.getSelectionEnd()) {
                return;
            }
            // Start 0 has no character before it, and this test keeps subSequence from being
            // called with -1. Example: text "hi @" with the caret at 4 reads the character at 3,
            // finds "@", and opens the list with start 3.
            if (start != 0) {
                if ("@".equals(text.subSequence(start - 1, start).toString())) {
                    showMentionListFragment(start - 1);
                }
            }
            return;
        }

        // text at the mention start position is not "@" (this could happen if we have the mention list and the user went back in history of the edittext)
        if (this.mentionStartPosition == -1
                || text.length() == 0
                || (this.mentionStartPosition >= text.length())
                || !"@".equals(text.subSequence(this.mentionStartPosition, this.mentionStartPosition + 1).toString())) {
            dismissMentionListFragment();
            return;
        }

        // adjust the filter string to the text between the "@" and the caret
        int caretPosition = editText.getSelectionStart();
        int caretPositionEnd = editText.getSelectionEnd();

        // When text is selected the filter is left unchanged until the caret collapses again.
        if (caretPosition != caretPositionEnd) {
            return;
        }

        // no filter string
        if (mentionStartPosition + 1 == caretPosition) {
            this.mentionListFragment.filterMentions(null);

            // filter string
        } else if (caretPosition > (mentionStartPosition + 1)) {

            // Example: text "hello @jo" has the "@" at 6 and the caret at 9, so the filter is
            // "jo". If the caret sits at or before the "@", neither branch runs and the previous
            // filter stays.
            String filterString = text.subSequence(mentionStartPosition + 1, caretPosition).toString();

            this.mentionListFragment.filterMentions(filterString);
        }

    }

    /**
     * Shrinks the container to height 0 over 100 ms and removes the fragment only when the
     * animation ends. Both fields are also reset straight away at the end of the method, so the
     * next text change treats the list as closed while the animation is still running.
     */
    public void dismissMentionListFragment() {
        MentionListFragment fragment = (MentionListFragment) getSupportFragmentManager().findFragmentById((int) R.id.mention_list_fragment_container);
        if (fragment != null) {
            Animation anim = new HeightAnimation(this.mentionListFragmentContainerView, 0, this.mentionListFragmentContainerView.getHeight());
            anim.setDuration(100);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Removes the fragment instance captured when the animation started, not
                    // whatever the container holds once the animation ends.
                    getSupportFragmentManager().p().r(fragment).j();

                    mentionListFragment = null;
                    mentionStartPosition = -1;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            this.mentionListFragmentContainerView.startAnimation(anim);
        }

        // This reset runs whether or not a fragment was found, so a call also clears stale mention
        // state when nothing is showing.
        mentionListFragment = null;
        mentionStartPosition = -1;
    }

    @Override
    public void onMentionChosen(DisplayNick displayNickname) {
        if (chatInputView != null) {
            int startMentionIndex = mentionStartPosition;
            int endMentionIndex = chatInputView.getSelectionEnd();

            dismissMentionListFragment();
            // Returns without editing when the caret is not past the "@", for example after the
            // user has moved the caret in front of it.
            if (endMentionIndex <= startMentionIndex) {
                return;
            }

            CharSequence inputText = chatInputView.getText();

            // delete text between start position and end position (caret)
            SpannableStringBuilder truncatedText = new SpannableStringBuilder(inputText, 0, startMentionIndex);
            // Example: "hi @jo there" with the "@" at 3 and the caret at 6 keeps "hi " and "
            // there", giving "hi  there"; the typed "@jo" is dropped before the mention is added.
            SpannableStringBuilder toAppend = new SpannableStringBuilder(inputText, endMentionIndex, inputText.length());
            truncatedText.append(toAppend);

            chatInputView.setText(truncatedText);
            // The expression reduces to startMentionIndex, so the caret lands where the "@" was (3
            // in the example above) before addMention runs.
            chatInputView.setSelection(endMentionIndex - (endMentionIndex - startMentionIndex));
            chatInputView.addMention(displayNickname);

        }
    }

    /**
     * Launches PrivateRoomChatActivity with the same extra keys that initialiseViews reads.
     * FLAG_ACTIVITY_NEW_TASK lets a non-activity context start it, and FLAG_ACTIVITY_CLEAR_TOP
     * brings an existing instance forward and clears the activities above it.
     */
    static public void startActivity(Context context, RoomPath roomPath, String roomName) {
        Intent intent = new Intent(context, PrivateRoomChatActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_ROOM_PATH, roomPath);
        intent.putExtra(EXTRA_ROOM_NAME, roomName);
        context.startActivity(intent);
    }

    /**
     * Stores the name so that onSaveInstanceState and later state callbacks reuse it, and shows it
     * as the window title.
     */
    public void updateRoomName(String roomName) {
        this.roomName = roomName;
            setTitle(roomName);
    }

    @Override
    public ConnectionWindow
    createConnectionWindow() {
        // The connection window is attached to the chat layout's parent view and built with this
        // activity's inflater.
        View view = this.findViewById(R.id.chat_layout_parent);
        ConnectionWindow window = new ConnectionWindow(view, this.getLayoutInflater());

        return window;
    }

    /**
     * Sets up every view that the callbacks use, so it has to run before any room event arrives.
     * The input starts disabled with sending and image sharing off; only onRoomJoined enables it.
     */
    @SuppressLint("InflateParams")
    public void initialiseViews(Bundle savedInstanceState) {

        this.toolbar = this.findViewById(R.id.tool_bar);
            this.setSupportActionBar(this.toolbar);

            // Turns on the toolbar's home and up affordances through the action bar that the
            // previous call installed.
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setDisplayShowHomeEnabled(true);

        this.noticeView = this.findViewById(R.id.chat_view_presence_notice);

        this.chatInputView = this.findViewById(R.id.chat_input_view);
        this.chatInputView.setChatInputListener(this);

        // The input bar background is resolved from the current theme attribute rather than set to
        // a fixed color.
        int chatInputViewSolidBackground = ThemeUtils.resolveAttrData(this,
                R.attr.chatInputViewSolidBackground, true);
            this.chatInputView.setBackgroundColor(chatInputViewSolidBackground);

        this.chatInputView.setEmoEditTextEnabled(false);
        this.chatInputView.setSendButtonEnabled(false);
        this.chatInputView.enableImageSharing(false);

        RelativeLayout bottom = this.findViewById(R.id.chat_view_bottom);
        this.emoKeyboardView = this.findViewById(R.id.emo_keyboard_view);

        this.emoKeyboardView.keepViewVisibleAtTop(bottom);
        // The emoticon keyboard is bound to the input's edit text so that it can insert into it.
        this.emoKeyboardView.registerInputEditText(chatInputView.getEditText());

        this.roomInviteNotice = findViewById(R.id.room_invite_notice);
        // The lambda reads the roomPath field when clicked, not when created, so it picks up the
        // path loaded further down in this method.
        roomInviteNotice.setOnClickListener(ignored -> RoomMemberInvitationsActivity.start(this, roomPath));

        // The adapter receives this activity as its item, mention and load listener, which routes
        // taps on items and nicknames back to the handlers below.
        this.adapter = new MessageListAdapter<>(this);
        this.adapter.setChatItemListener(this);
        this.adapter.setRoomMentionListener(this);
        this.adapter.setLoadListener(this);

        this.listView = this.findViewById(R.id.chat_list);
        // Item selection is driven by the choice mode that onItemLongClickInternal sets and
        // onDestroyActionMode clears; scrolling to the newest item happens only through
        // scrollToBottom.
        this.listView.setLogTag(LOG_TAG);
        this.listView.setTranscriptMode(GoListView.TRANSCRIPT_MODE_DISABLED);
        this.listView.setAdapter(this.adapter);
        this.registerForContextMenu(this.listView);

        // A saved bundle wins over the intent, so after recreation the values written by
        // onSaveInstanceState are used even though the original intent is still present.
        if (savedInstanceState != null) {
            this.roomPath = savedInstanceState.getParcelable(EXTRA_ROOM_PATH);
            this.roomName = savedInstanceState.getString(EXTRA_ROOM_NAME);
        } else {
            final Intent intent = getIntent();
            this.roomPath = (RoomPath) intent.getParcelableExtra(EXTRA_ROOM_PATH);
            this.roomName = intent.getStringExtra(EXTRA_ROOM_NAME);
        }

        // Applies the title now; later state callbacks call it again with the stored or
        // server-supplied name.
        this.updateRoomName(this.roomName);

        this.mentionListFragmentContainerView = this.findViewById(R.id.mention_list_fragment_container);

        // The disconnected menu stays in place until one of the room-state callbacks replaces it.
        this.menuResourceIdArr = new int[]{R.menu.room_chat_disconnected_menu};

        this.actionsLayout = (ViewGroup) findViewById(R.id.room_actions_sub_layout);
        this.messageTextView = (TextView) findViewById(R.id.message_text_view);
        this.positiveButton = (Button) findViewById(R.id.positive_button);
        this.negativeButton = (Button) findViewById(R.id.negative_button);

        // Subscribes to this room's invitation lists, which is why roomPath has to be read above
        // first. Each emitted list updates the notice with its size, and the handle is passed to
        // disposeOnDestroy.
        disposeOnDestroy(RoomManager.getInstance()
            .observeInvitations(roomPath)
            .L(io.reactivex.rxjava3.schedulers.Schedulers.computation())
            .B(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.e())
            .l(list -> updateRoomInviteNotice(list.size()))
            .G());
    }

    /**
     * When the message report screen started with request code 149 returns RESULT_OK, the action
     * mode is finished, which clears the selection through onDestroyActionMode. Other results
     * leave the selection in place.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 149) {
            if (resultCode == Activity.RESULT_OK) {
                if (this.actionMode != null) {
                    this.actionMode.finish();
                }
            }
        }
    }

    /**
     * Action mode callback that offers report and copy for the selected chat items; its
     * constructor is private, so only this activity creates it.
     */
    public final class ActionModeCallback implements ActionMode.a_2 {

        private ActionModeCallback() {
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            getMenuInflater().inflate(R.menu.chat_message_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            // Returns false because the menu inflated in onCreateActionMode is never changed
            // afterwards.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            if (item.getItemId() == R.id.menu_chat_report_messages) {
                // One snapshot of the volatile field is used for every message reference built in
                // this pass.
                final RoomPath roomPath = PrivateRoomChatActivityBuildFlavourBase.this.roomPath;
                if (roomPath == null) {
                    return false;
                }

                final SparseBooleanArray items = PrivateRoomChatActivityBuildFlavourBase.this.adapter.getSelectedItems();
                final List<ReportableRoomMessage> messages = new ArrayList<>();

                // The keys of the selection array are adapter positions; each is mapped back to
                // its chat item.
                for (int i = 0; i < items.size(); i++) {
                    final int key = items.keyAt(i);
                    final ChatItem chatItem = (ChatItem) PrivateRoomChatActivityBuildFlavourBase.this.adapter.getItem(key);

                    if (chatItem instanceof RoomTextMessage) {
                        final RoomTextMessage message = (RoomTextMessage) chatItem;
                        final ControlNick controlNick = message.getControlNickname();
                        if (controlNick != null) {
                            long messageId = message.getMessageId();
                            // Only text and event messages that have a control nickname and a
                            // message id other than -1 become reportable; any other selected item
                            // is skipped without notice.
                            if (messageId != -1) {
                                messages.add(new ReportableRoomMessage(
                                        messageId,
                                        new RoomMessageRef(
                                                roomPath,
                                                controlNick
                                        )
                                ));
                            }
                        }
                    } else if (chatItem instanceof RoomEventMessage) {
                        final RoomEventMessage message = (RoomEventMessage) chatItem;
                        final ControlNick controlNick = message.getControlNickname();
                        if (controlNick != null) {
                            long messageId = message.getMessageId();
                            if (messageId != -1) {
                                messages.add(new ReportableRoomMessage(
                                        messageId,
                                        new RoomMessageRef(
                                                roomPath,
                                                controlNick
                                        )
                                ));
                            }
                        }
                    }
                }

                // The report screen opens only when at least one message qualified, using request
                // code 149, which onActivityResult checks.
                if (messages.size() != 0) {
                    ReportRoomMessagesActivity.startActivity(PrivateRoomChatActivityBuildFlavourBase.this, messages.toArray(new ReportableRoomMessage[messages.size()]), 149);
                }

                return false;
            } else if (item.getItemId() == R.id.menu_chat_copy_message) {
                // Joins the texts of the selected items with a newline between each pair, and an
                // item with empty text still gets its separator. Example: three selected items
                // "a", "", "c" give "a\n\nc".
                final StringBuilder sb = new StringBuilder();
                final SparseBooleanArray items = PrivateRoomChatActivityBuildFlavourBase.this.adapter.getSelectedItems();

                for (int i = 0; i < items.size(); i++) {
                    int key = items.keyAt(i);
                    final ChatItem chatItem = (ChatItem) PrivateRoomChatActivityBuildFlavourBase.this.adapter.getItem(key);

                    if (ViewUtils.isNotEmpty(chatItem.getText())) {
                        sb.append(chatItem.getText());
                    }

                    if (i < PrivateRoomChatActivityBuildFlavourBase.this.adapter.getSelectedCount() - 1) {
                        sb.append("\n");
                    }
                }

                // The clipboard is written only when the joined text is non-empty, but the action
                // mode finishes either way.
                if (ViewUtils.isNotEmpty(sb)) {
                    ViewUtils.copyToClipboard(PrivateRoomChatActivityBuildFlavourBase.this, sb, PrivateRoomChatActivityBuildFlavourBase.this.getString(R.string.general_copy_message_label));
                }

                if (PrivateRoomChatActivityBuildFlavourBase.this.actionMode != null) {
                    PrivateRoomChatActivityBuildFlavourBase.this.actionMode.finish();
                }

                return true;
            }

            return false;
        }

        /**
         * Resets selection in three places, the adapter, the list's checked items and the list's
         * choice mode, and then sets actionMode to null so taps go back to mention and popup
         * behaviour.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {

            if (PrivateRoomChatActivityBuildFlavourBase.this.adapter != null) {
                PrivateRoomChatActivityBuildFlavourBase.this.adapter.clearSelection();
            }

            if (PrivateRoomChatActivityBuildFlavourBase.this.listView != null) {
                PrivateRoomChatActivityBuildFlavourBase.this.listView.clearChoices();
                PrivateRoomChatActivityBuildFlavourBase.this.listView.setChoiceMode(GoListView.CHOICE_MODE_NONE);
            }

            PrivateRoomChatActivityBuildFlavourBase.this.actionMode = null;

        }

    }

    /**
     * Toggles one position and keeps the action mode in step with the count: the first selected
     * item starts the mode and deselecting the last one finishes it. Header positions are ignored.
     */
    private void onActionModeListItemSelect(int position) {

        if (this.adapter.isHeaderPosition(position)) {
            return;
        }

        //multi-select
        this.adapter.toggleSelection(position);
        boolean hasCheckedItems = this.adapter.getSelectedCount() > 0;

        if (hasCheckedItems && this.actionMode == null) {
            // start the action mode with the ActionModeCallback
            this.actionMode = this.startSupportActionMode(new ActionModeCallback());
        } else if (!hasCheckedItems && this.actionMode != null) {
            // there are no selected items, finish the actionMode
            this.actionMode.finish();
        }

        if (this.actionMode != null) {
            // set the title of the actionMode (toolbar)
            this.actionMode.r(String.valueOf(this.adapter.getSelectedCount()));
            this.actionMode.invalidate();
        }

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return onItemLongClickInternal(position);
    }

    /**
     * Returns false, leaving the long click unconsumed, for a header, while an action mode is
     * already active, or for an item that cannot be selected. Otherwise it switches the list to
     * multiple choice and selects the item, which starts the action mode.
     */
    private boolean onItemLongClickInternal(int position) {

        if (this.adapter.isHeaderPosition(position)) {
            return false;
        }

        if (this.actionMode != null) {
            return false;
        }

        ChatItem item = (ChatItem) this.adapter.getItem(position);

        if (!item.isSelectable()) {
            return false;
        }

        this.listView.setChoiceMode(GoListView.CHOICE_MODE_MULTIPLE);
        this.onActionModeListItemSelect(position);

        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        onItemClickInternal(position);
    }

    @Override
    public void onAnyViewLongPressed(ChatItem item, View messageView) {
        // positionOf gives -1 when the item is no longer in the adapter, for example after a
        // reload replaced the items, and that press is dropped.
        int realPosition = this.adapter.positionOf(item);

        if (realPosition == -1) {
            return;
        }

        this.onItemLongClickInternal(realPosition);
    }

    @Override
    public void onAnyViewSingleTapped(ChatItem item, View messageView) {
        final int realPosition = this.adapter.positionOf(item);

        if (realPosition == -1) {
            return;
        }

        this.onItemClickInternal(realPosition);
    }

    /**
     * toggleSelected runs on the item before the branch, so it also runs outside action mode. In
     * action mode only selectable items change the selection; with no action mode the tap goes to
     * the mention handler instead.
     */
    private void onItemClickInternal(int position) {

        if (this.adapter.isHeaderPosition(position)) {
            return;
        }

        final ChatItem item = (ChatItem) this.adapter.getItem(position);
        boolean selectableItem = item.isSelectable();

        item.toggleSelected();

        if (this.actionMode != null && selectableItem) {
            onActionModeListItemSelect(position);
        } else if (this.actionMode == null) {
            onRoomMessageItemClicked(item);
        }
    }

    /**
     * Adds a mention only when the item allows it, has a nickname and the input is enabled. It is
     * skipped when the input already contains the nickname's text as a substring, so tapping "Ann"
     * does nothing if "Anna" is already typed.
     */
    private void onRoomMessageItemClicked(ChatItem item) {
        if (!item.canMention()) {
            return;
        }

        final DisplayNick displayNickname = item.getDisplayNickname();
        final String inputString = this.chatInputView.getText().toString();

        if (displayNickname != null) {
            if (this.chatInputView.getEditText().isEnabled() && !(inputString.contains(displayNickname.toString()))) {
                this.chatInputView.addMention(displayNickname);
            }
        }
    }

    @Override
    public boolean onNicknameSingleTapped(RoomPath roomPath, ControlNick controlNickname, DisplayNick displayNickname) {
        // Returns false during multi-select so that the tap is not treated as handled. Otherwise
        // it returns true even when no mention was added because the name is already present.
        if (this.actionMode != null) {
            return false;
        }

        String inputString = this.chatInputView.getText().toString();

        if (this.chatInputView.getEditText().isEnabled() && !(inputString.contains(displayNickname.toString()))) {
            this.chatInputView.addMention(displayNickname);
            // Unlike a tap on a message, a tap on the nickname also raises the soft keyboard.
            this.chatInputView.showSoftInput();
        }

        return true;
    }

    @Override
    public boolean onProfilePictureSingleTapped(RoomPath roomPath, ControlNick controlNickname, DisplayNick displayNickname, String encodedProfilePictureKey, int x, int y) {
        // Profile taps are ignored during multi-select and report false there; otherwise they
        // return true even when the popup is not created yet.
        if (this.actionMode != null) {
            return false;
        }

        if (this.memberJoinWindow != null) {
            // Closes the emoticon keyboard only when both the soft keyboard and the emoticon
            // keyboard are reported up, before the popup opens over the content view.
            if (this.emoKeyboardView.isKeyboardUp() && this.emoKeyboardView.isEmoKeyboardShowing()) {
                this.emoKeyboardView.dismissEmoKeyboard();
            }

            // Any open popup is closed first, so only one member popup shows at a time; a new one
            // opens only when there is a control nickname.
            this.memberJoinWindow.dismissWindow();

            if (controlNickname != null) {
                this.memberJoinWindow.showWindow((ViewGroup) findViewById(android.R.id.content), getLayoutInflater(), x, y, roomPath, controlNickname, displayNickname, encodedProfilePictureKey);
            }
        }

        return true;
    }

    @Override
    public void onRoomJoinClicked(RoomPath roomPath, ControlNick controlNickname, DisplayNick displayNickname, String encodedProfilePictureKey, int x, int y) {

        // Reopens the member popup at the tapped coordinates for the join-message user, closing
        // any previous one first.
        if (this.memberJoinWindow != null) {
            this.memberJoinWindow.dismissWindow();
            this.memberJoinWindow.showWindow((ViewGroup) findViewById(android.R.id.content), getLayoutInflater(), x, y, roomPath, controlNickname, displayNickname, encodedProfilePictureKey);
        }
    }

    @Override
    public void onAnnouncedUserClicked(RoomPath roomPath, ControlNick controlNickname, DisplayNick displayNickname, String encodedProfilePictureKey, int x, int y) {

        // Same reopen pattern as the join handler, applied to a user named in an announcement.
        if (this.memberJoinWindow != null) {
            this.memberJoinWindow.dismissWindow();
            this.memberJoinWindow.showWindow((ViewGroup) findViewById(android.R.id.content), getLayoutInflater(), x, y, roomPath, controlNickname, displayNickname, encodedProfilePictureKey);
        }
    }

    @Override
    public void onMentionPressed(RoomPath roomPath, DisplayNick displayNickname) {
        // An open member popup is closed, and the mention is added only when the input is enabled
        // and does not already hold the name.
        if (this.memberJoinWindow != null) {
            if (this.memberJoinWindow.isWindowShowing()) {
                this.memberJoinWindow.dismissWindow();
            }
        }

        String inputString = this.chatInputView.getText().toString();

        if (this.chatInputView.getEditText().isEnabled() && !(inputString.contains(displayNickname.toString()))) {
            this.chatInputView.addMention(displayNickname);
            this.chatInputView.showSoftInput();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Any touch anywhere on the screen closes the popup before normal dispatch, and the touch
        // still goes on to its target view.
        if (this.memberJoinWindow != null) {
            if (this.memberJoinWindow.isWindowShowing()) {
                this.memberJoinWindow.dismissWindow();
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onIgnorePressed(RoomPath roomPath, ControlNick controlNickname, DisplayNick displayNickname) {
        // Passes this activity along with the ignore request; the outcome is shown by
        // onRoomUserIgnored or onRoomUserNotIgnored.
        RoomManager.getInstance().ignoreUser(roomPath, controlNickname, displayNickname, this);
    }

    @Override
    public void onPause() {

        super.onPause();
        RoomManager.getInstance().removeChatListener(this);
        RoomManager.getInstance().setRefreshInterval(100);

        if (this.chatInputView != null) {
            DraftStore.getInstance().saveDraft(this.roomPath.toString(), this.chatInputView.getEmoticonKeyboardEditText());
        }

        if (this.memberJoinWindow != null) {
            this.memberJoinWindow.dismissWindow();
        }
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        ResumeRegistry.getInstance().register(this);

        RoomManager.getInstance().addChatListener(this);
        RoomManager.getInstance().startPolling(100, this);

        if (this.chatInputView != null) {
            if (!ViewUtils.isNotEmpty(this.chatInputView.getText())) {
                DraftStore.getInstance().restoreDraft(this.roomPath.toString(), this.chatInputView.getEmoticonKeyboardEditText());
            }
        }

        RoomManager.getInstance().refreshRoom(roomPath);

        if (this.memberJoinWindow == null) {
            this.memberJoinWindow = new RoomMemberJoinPressedWindow(getContentView(), this);
        }
    }

    /**
     * Closes the mention list before sending. The draft is cleared only when RoomManager reports
     * that the send succeeded, and that same result is returned to the input view.
     */
    @Override
    public boolean onSendMessage(CharSequence message) {
        dismissMentionListFragment();
        String text = ViewUtils.convertText(message.toString(), true);
        boolean sent = RoomManager.getInstance().sendMessage(roomPath, text);
        if (sent) {
            DraftStore.getInstance().clearDraft(roomPath.toString());
        }
        return sent;
    }

    @Override
    public void onViewProfilePressed(RoomPath roomPath, ControlNick controlNickname, DisplayNick displayNickname, String encodedProfilePictureKey) {
        RoomManager.getInstance().showProfile(this, roomPath, controlNickname);
    }

    private void scrollToBottom() {
        if (this.listView != null) {
            // Selects the last index, count minus one; with an empty list this is -1.
            this.listView.setSelection(this.listView.getCount() - 1);
        }
    }

    private void showJoiningNoticeView() {
        this.noticeView.setText(getString(R.string.chat_room_joining));
        this.noticeView.setBackgroundResource(R.color.presence_offline_banner_background);

        // 3 dp of padding is converted to pixels for the current screen density before it is
        // applied.
        final int padding = ViewUtils.dpToPx(3.0f);
        this.noticeView.setPadding(padding, padding, padding, padding);
        this.noticeView.setVisibility(View.VISIBLE);
    }

    private void hideJoiningNoticeView() {
        this.noticeView.setVisibility(View.GONE);
    }

    private void hideRoomInviteNotice() {
        this.roomInviteNotice.setVisibility(View.GONE);
    }

    private void hideActionButtons() {
        this.actionsLayout.setVisibility(View.GONE);
    }

    /**
     * Runs only while resumed, on the UI thread. The first call builds a GoToast tied to this
     * lifecycle whose callback acknowledges the shown message references for the current room, and
     * each toast text in the batch is then shown in list order.
     */
    @Override
    public void onToasts(List<ToastMessage> toasts) {
        this.withResumedOnUiThread(() -> {
            if (this.toast == null) {
                this.toast = new GoToast(this.findViewById(android.R.id.content), this.getLifecycle(), messageReferences -> {
                    RoomManager.getInstance().acknowledgeToasts(this.roomPath, messageReferences);
                    // The callback is a Kotlin function type, so it has to return the Unit value.
                    return Unit.a;
                });
            }

            for (ToastMessage toast : toasts) {
                this.toast.show(toast.text());
            }
        });
    }

    /**
     * Both texts set shows both buttons with a 14.7 dp right margin on the positive one; one text
     * shows that button and hides the other. With neither text set, the buttons keep their earlier
     * state. An empty message also leaves the earlier message text, and the panel is always shown.
     */
    private void showActionButtons(String positiveButtonText, String negativeButtonText, String message,
                                   View.OnClickListener positiveClickListener,
                                   View.OnClickListener negativeClickListener) {

        if (ViewUtils.isNotEmpty(negativeButtonText) && ViewUtils.isNotEmpty(positiveButtonText)) {
            this.positiveButton.setVisibility(View.VISIBLE);
            this.positiveButton.setOnClickListener(positiveClickListener);
            this.positiveButton.setText(positiveButtonText);

            this.negativeButton.setVisibility(View.VISIBLE);
            this.negativeButton.setOnClickListener(negativeClickListener);
            this.negativeButton.setText(negativeButtonText);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) this.positiveButton.getLayoutParams();
            int rightMarginDP = ViewUtils.dpToPx(14.7f);
            lp.rightMargin = rightMarginDP;
            this.positiveButton.setLayoutParams(lp);

        } else if (ViewUtils.isNotEmpty(positiveButtonText)) {
            this.positiveButton.setVisibility(View.VISIBLE);
            this.positiveButton.setOnClickListener(positiveClickListener);
            this.positiveButton.setText(positiveButtonText);

            this.negativeButton.setVisibility(View.GONE);

        } else if (ViewUtils.isNotEmpty(negativeButtonText)) {
            this.negativeButton.setVisibility(View.VISIBLE);
            this.negativeButton.setOnClickListener(negativeClickListener);
            this.negativeButton.setText(negativeButtonText);

            this.positiveButton.setVisibility(View.GONE);
        }

        if (ViewUtils.isNotEmpty(message)) {
            this.messageTextView.setText(message);
        }

        this.actionsLayout.setVisibility(View.VISIBLE);
        this.actionsLayout.requestLayout();
    }

    @Override
    public void showPrivateRoomInvite(RoomPath toPath, String invitedBy, String message, String positiveButtonText, View.OnClickListener positiveClickListener, String negativeButtonText, View.OnClickListener negativeClickListener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isActivityResumed()) {
                    return;
                }

                chatInputView.updateSendButtonState();
                chatInputView.setEnabled(false);
                // The emoticon keyboard is closed only when it is showing and the soft keyboard is
                // not up.
                if (emoKeyboardView.isEmoKeyboardShowing() && !emoKeyboardView.isKeyboardUp()) {
                    emoKeyboardView.dismissEmoKeyboard();
                }

                chatInputView.setVisibility(View.GONE);
                showActionButtons(positiveButtonText, negativeButtonText, message, positiveClickListener, negativeClickListener);
            }
        });
    }

    /**
     * Shows a confirmation while resumed. UNDO sends the ignoreId received here back through
     * undoIgnoreUser, and OK only closes the dialog.
     */
    @Override
    public void onRoomUserIgnored(final ControlNick controlNick, final DisplayNick displayNick, final String ignoreId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isActivityResumed()) {
                    return;
                }

                final CharSequence text = ViewUtils.formatText(getString(R.string.ignoredRoomUser_ignoreOperationConfirmed_message, displayNick.toString()));

                final AlertDialog.Builder ignoreCompletedDialog = new AlertDialog.Builder(PrivateRoomChatActivityBuildFlavourBase.this);
                ignoreCompletedDialog.setMessage(text)
                        .setNegativeButton("UNDO", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                RoomManager.getInstance().undoIgnoreUser(controlNick, displayNick, ignoreId, null);
                            }
                        })
                        .setPositiveButton(android.R.string.ok, null);
                ignoreCompletedDialog.show();

            }
        });
    }

    @Override
    public void onRoomUserNotIgnored(ControlNick controlNick, final String reason) {
        // Shows the reason text from the failed ignore in a dialog that has only an OK button.
        withResumedOnUiThread(() -> {
            AlertDialog.Builder ignoreFailedDialog = new AlertDialog.Builder(this);
            ignoreFailedDialog.setMessage(reason)
                    .setPositiveButton(android.R.string.ok, null);
            ignoreFailedDialog.show();
        });
    }

    /**
     * No image sharing happens here; initialiseViews also turns image sharing off in the input
     * view.
     */
    @Override
    public void onShareImagePressed() {
    }

    @Override
    public boolean performRecordingPermissionCheck() {
        // Always reports false to the input view for the recording permission check.
        return false;
    }

    @Override
    public void onTipInformationChanged(TipInformation tipInformation) {

    }

    /**
     * Zero invites hides the notice. Otherwise the plural resource is picked by the count and
     * formatted with it, for example 3 chooses the plural form for 3, and the text is underlined
     * from index 2 to its end.
     */
    private void updateRoomInviteNotice(int invites) {
        if (invites == 0) {
            hideRoomInviteNotice();
        } else {
            String text = getResources().getQuantityString(R.plurals.chat_room_friend_request, invites, invites);
            SpannableString spannableText = new SpannableString(text);
            final UnderlineSpan underlineSpan = new UnderlineSpan();
            spannableText.setSpan(underlineSpan, 2, text.length(), 0);
            roomInviteNotice.setText(spannableText);
            roomInviteNotice.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRoomTopicReceived(RoomPath path, String topic) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(EXTRA_ROOM_PATH, this.roomPath);
        outState.putString(EXTRA_ROOM_NAME, this.roomName);
    }

    @Override
    public void onRoomJoiningInternalClientError(final RoomPath path, final int clientError, final String errorTitle, final String errorMessage) {

        new StringBuilder()
                .append("onRoomJoiningClientError - ")
                .append(clientError);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (clientError == 1 && ViewUtils.isNotEmpty(errorTitle) && ViewUtils.isNotEmpty(errorMessage)) {
                    final RoomJoinError roomJoinError = new RoomJoinError(errorTitle, errorMessage);

                    if (!isActivityResumed()) {
                        PendingNotifier.getInstance().enqueue(roomJoinError);
                        finish();
                        return;
                    }

                    roomJoinError.show(PrivateRoomChatActivityBuildFlavourBase.this);
                    finish();
                } else {


                    if (!isActivityResumed()) {
                        return;
                    }

                    menuResourceIdArr = new int[]{R.menu.private_room_chat_disconnected_menu};
                    supportInvalidateOptionsMenu();
                    // The long-press listener stays on while the item-click listener is removed,
                    // so messages can still be selected for copy or report but cannot be tapped to
                    // mention.
                    listView.setOnItemLongClickListener(PrivateRoomChatActivityBuildFlavourBase.this);
                    listView.setOnItemClickListener(null);
                    chatInputView.updateSendButtonState();
                    chatInputView.setEnabled(false);
                    if (emoKeyboardView.isEmoKeyboardShowing() && !emoKeyboardView.isKeyboardUp()) {
                        emoKeyboardView.dismissEmoKeyboard();
                    }


                    chatInputView.setVisibility(View.GONE);

                    // Only a positive button is set, so the negative button is hidden and the
                    // panel shows a single Leave action.
                    showActionButtons(
                            getString(R.string.menu_chat_leave_room),
                            null,
                            errorMessage,
                            v -> {
                                // Leaving sends the request to RoomManager with the chat window as
                                // its view source and then closes this activity.
                                RoomManager.getInstance().leaveRoom(path, ServerRequests.ViewSource.ROOM_CHAT_WINDOW);
                                finish();
                            },
                            null);
                }
            }
        });
    }

    @Override
    public void onRoomNotCurrentlyJoinable(RoomPath path) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isActivityResumed()) {
                    return;
                }

                hideRoomInviteNotice();
                hideJoiningNoticeView();
                updateRoomName(roomName);
                chatInputView.updateSendButtonState();
                chatInputView.setEnabled(false);
                if (emoKeyboardView.isEmoKeyboardShowing() && !emoKeyboardView.isKeyboardUp()) {
                    emoKeyboardView.dismissEmoKeyboard();
                }

                menuResourceIdArr = new int[]{R.menu.private_room_chat_disconnected_menu};
                supportInvalidateOptionsMenu();
                listView.setOnItemLongClickListener(PrivateRoomChatActivityBuildFlavourBase.this);
                listView.setOnItemClickListener(null);

                chatInputView.setVisibility(View.GONE);

                String message = getString(R.string.private_room_expired_message);
                String buttonText = getString(R.string.menu_chat_leave_room);

                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RoomManager.getInstance().leaveRoom(path, ServerRequests.ViewSource.ROOM_CHAT_WINDOW);
                        finish();
                    }
                };

                showActionButtons(buttonText, null, message, onClickListener, null);
            }
        });
    }

    @Override
    public void onRoomJoiningFailed(RoomPath path, String errorTitle, String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ViewUtils.isNotEmpty(errorTitle) && ViewUtils.isNotEmpty(errorMessage)) {
                    final RoomJoinError roomJoinError = new RoomJoinError(errorTitle, errorMessage);

                    if (!isActivityResumed()) {
                        PendingNotifier.getInstance().enqueue(roomJoinError);
                        finish();
                        return;
                    }

                    roomJoinError.show(PrivateRoomChatActivityBuildFlavourBase.this);
                    finish();
                } else {
                    PrivateRoomChatActivityBuildFlavourBase.this.finish();
                }
            }
        });
    }

    /**
     * Disconnected but not expired: the input stays visible yet disabled, the action panel is
     * hidden, and the disconnected menu is used.
     */
    public void onRoomNotJoined(final RoomPath path) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isActivityResumed()) {
                    return;
                }

                hideRoomInviteNotice();
                hideJoiningNoticeView();
                updateRoomName(roomName);
                chatInputView.updateSendButtonState();
                chatInputView.setEnabled(false);
                if (emoKeyboardView.isEmoKeyboardShowing() && !emoKeyboardView.isKeyboardUp()) {
                    emoKeyboardView.dismissEmoKeyboard();
                }

                menuResourceIdArr = new int[]{R.menu.private_room_chat_disconnected_menu};
                supportInvalidateOptionsMenu();
                listView.setOnItemLongClickListener(PrivateRoomChatActivityBuildFlavourBase.this);
                listView.setOnItemClickListener(null);

                chatInputView.setVisibility(View.VISIBLE);

                hideActionButtons();
            }
        });
    }

    @Override
    public void onRoomJoining(RoomPath path) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isActivityResumed()) {
                    return;
                }

                hideRoomInviteNotice();
                showJoiningNoticeView();
                chatInputView.updateSendButtonState();
                chatInputView.setEnabled(false);
                if (emoKeyboardView.isEmoKeyboardShowing() && !emoKeyboardView.isKeyboardUp()) {
                    emoKeyboardView.dismissEmoKeyboard();
                }

                menuResourceIdArr = new int[]{R.menu.private_room_chat_disconnected_menu};
                supportInvalidateOptionsMenu();
                listView.setOnItemLongClickListener(PrivateRoomChatActivityBuildFlavourBase.this);
                listView.setOnItemClickListener(null);

                chatInputView.setVisibility(View.VISIBLE);

                hideActionButtons();
            }
        });
    }

    @Override
    public void onRoomJoined(RoomPath path, String roomName, RoomState roomState, RoomJoinData joinData, TipInformation tipInformation) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isActivityResumed()) {
                    return;
                }

                hideJoiningNoticeView();
                updateRoomName(roomName);
                chatInputView.updateSendButtonState();
                chatInputView.setEnabled(true);

                menuResourceIdArr = new int[]{R.menu.private_room_chat_menu};
                supportInvalidateOptionsMenu();
                listView.setOnItemLongClickListener(PrivateRoomChatActivityBuildFlavourBase.this);
                listView.setOnItemClickListener(PrivateRoomChatActivityBuildFlavourBase.this);

                chatInputView.setVisibility(View.VISIBLE);

                hideActionButtons();
            }
        });
    }

    @Override
    public void onIdleKickedFromRoom(RoomPath path) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isActivityResumed()) {
                    return;
                }

                hideRoomInviteNotice();
                hideJoiningNoticeView();
                updateRoomName(roomName);
                chatInputView.updateSendButtonState();
                chatInputView.setEnabled(false);
                if (emoKeyboardView.isEmoKeyboardShowing() && !emoKeyboardView.isKeyboardUp()) {
                    emoKeyboardView.dismissEmoKeyboard();
                }

                menuResourceIdArr = new int[]{R.menu.private_room_chat_kicked_menu};
                supportInvalidateOptionsMenu();
                listView.setOnItemLongClickListener(PrivateRoomChatActivityBuildFlavourBase.this);
                listView.setOnItemClickListener(null);

                chatInputView.setVisibility(View.GONE);

                String message = getString(R.string.private_room_expired_message);
                String buttonText = getString(R.string.menu_chat_leave_room);

                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RoomManager.getInstance().leaveRoom(path, ServerRequests.ViewSource.ROOM_CHAT_WINDOW);
                        finish();
                    }
                };

                showActionButtons(buttonText, null, message, onClickListener, null);
            }
        });
    }

    @Override
    public void onKickedFromRoom(RoomPath path) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isActivityResumed()) {
                    return;
                }

                hideRoomInviteNotice();
                hideJoiningNoticeView();
                updateRoomName(roomName);
                chatInputView.updateSendButtonState();
                chatInputView.setEnabled(false);
                if (emoKeyboardView.isEmoKeyboardShowing() && !emoKeyboardView.isKeyboardUp()) {
                    emoKeyboardView.dismissEmoKeyboard();
                }

                menuResourceIdArr = new int[]{R.menu.private_room_chat_kicked_menu};
                supportInvalidateOptionsMenu();
                listView.setOnItemLongClickListener(PrivateRoomChatActivityBuildFlavourBase.this);
                listView.setOnItemClickListener(null);

                chatInputView.setVisibility(View.GONE);

                String message = getString(R.string.private_room_expired_message);
                String buttonText = getString(R.string.menu_chat_leave_room);

                View.OnClickListener onClickListener = v -> {
                    RoomManager.getInstance().leaveRoom(path, ServerRequests.ViewSource.ROOM_CHAT_WINDOW);
                    finish();
                };

                showActionButtons(buttonText, null, message, onClickListener, null);
            }
        });
    }

    @Override
    public void onPrivateRoomOwnershipGiven(RoomPath path) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isActivityResumed()) {
                    return;
                }

                // Two resources are inflated in order into one menu, so owner entries are added
                // after the normal room menu.
                menuResourceIdArr = new int[]{R.menu.private_room_chat_menu, R.menu.private_room_chat_owner_menu};
                supportInvalidateOptionsMenu();
            }
        });
    }

    @Override
    public void dismissWindow(RoomPath path) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    @Override
    public void adjustContainerViewHeight(int height) {
        adjustMentionListViewSize(height);
    }

    @Override
    public RoomPath getRoomPath() {
        return roomPath;
    }

    @Override
    public boolean memberListDrawerOpen() {
        return false;
    }

    @Override
    public void moderationPrivilegesGranted(RoomPath path) {
    }

    @Override
    public void onMaxActiveRoomsReached(RoomPath path, String title, String message, String positiveButtonText,
                                        DialogInterface.OnClickListener positiveClickListener, String negativeButtonText,
                                        DialogInterface.OnClickListener negativeClickListener,
                                        DialogInterface.OnCancelListener cancelListener) {
    }

    @Override
    public boolean onMessageSingleTapped(RoomMessage message, int x, int y, View messageView) {
        // Message taps count as handled only outside multi-select; while it is active the tap is
        // left for selection handling.
        return this.actionMode == null;
    }

    @Override
    public void onOpenMemberList(RoomPath path) {
    }

    @Override
    public void onPresentVipPackage(String packageId) {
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
    public void onRecordingFinished(Recording recording, long duration) {
    }

    @Override
    public void onReportPressed(RoomPath roomPath, ControlNick controlNickname, DisplayNick displayNickname) {
        // Opens the abuse report with request code 115; onActivityResult reacts only to 149, so
        // this result changes nothing on this screen.
        ReportRoomAbuseActivity.startReportRoomAbuseActivity(this, controlNickname, displayNickname, roomPath, 115);
    }

    @Override
    public Loader<List<ChatItem>> onCreateLoader(int id) {
        // The loader is built for whatever roomPath holds when the loader is created, so the path
        // has to be set by initialiseViews before loading starts.
        return new RoomItemsLoader(id, this, roomPath);
    }

    @Override
    public void onLoaderFinished(int id, List<ChatItem> items, int reason) {
        switch (reason) {
            case 0:
                adapter.setItems(items);
                break;
            case 1:
                adapter.setItems(items);
                break;
            case 2:
                adapter.setItems(items);
                break;
            case 3:
                adapter.setItems(items);
                break;
            case 4:
                adapter.setItems(items);
                break;
            case 5:
                adapter.setItems(items);
                scrollToBottom();
                break;
            case 6:
                adapter.setItems(items);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        for (int i = 0; i < menuResourceIdArr.length; i++) {
            inflater.inflate(menuResourceIdArr[i], menu);
        }

        return true;
    }
}
