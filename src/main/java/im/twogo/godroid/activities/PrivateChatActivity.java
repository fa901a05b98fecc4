package im.twogo.godroid.activities;

import account.AccountManager2;

import adapters.MessageAdapter;

import app.chat.GroupHistoryFetcher;
import app.chat.MessageState;
import app.chat.list.ChatList;
import app.command.ServerRequests;
import app.contacts.ChatImageItem;
import app.contacts.ChatModel;
import app.contacts.ChatShareItem;
import app.contacts.ChatVideoItem;
import app.contacts.ContactItem;
import app.contacts.ContactManager;
import app.contacts.EmoticonModel;
import app.contacts.GifMessageItem;
import app.contacts.NotificationHelper;
import app.contacts.PrivateChatMessage;
import app.contacts.VoiceNoteMessage;
import app.content.ContentChangeEvent;
import app.content.ContentChangeListener;
import app.db.ChatDatabase;
import app.db.HeartbeatMonitor;
import app.db.Jid;
import app.db.ThemeUtils;
import app.db.ThreadUtils;
import app.db.ViewUtils;
import app.items.ChatItem;
import app.resources.LayoutIds;
import app.resources.MenuIds;
import app.resources.StringResources;
import app.resources.ViewIds;

import utils.file.FileHandle;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import fragments.ShareConfirmationDialogFragment;

import im.twogo.godroid.activities.permissions.PermissionsUseCases;

import views.ChatInputCallbacks;
import views.ChatInputView;
import views.EmoticonKeyboardView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

/**
 * The 1:1 chat with a contact or a robot: shows the stored conversation (the newest page first,
 * earlier pages from the server's history (GCH) when scrolled to the top), sends text messages
 * (M2) and recorded voice notes (M2V) under ids of the message id range (a message written while
 * no id is at hand waits for the next range), sends picked media and recorded selfie videos as
 * file shares (SUSF, FLP), tells the peer while the user is typing (MTS / MTC), shows the peer's
 * typing and marks incoming messages read (M2RE). Media rows open the image, video and GIF
 * viewers, downloading the file first; a long press on a message opens its menu.
 */
public class PrivateChatActivity extends GoActivity implements ChatInputView.ChatInputListener,
        ContentChangeListener, MessageAdapter.ShareDispatcher, MessageAdapter.OnIdSelectedListener,
        ShareConfirmationDialogFragment.ShareConfirmationDialogListener {

    private static final String LOG_TAG = "PrivateChatActivity";

    private static final String EXTRA_JID = "jid";
    private static final String EXTRA_NAME = "name";
    private static final String EXTRA_SHARE_TEXT = "share_text";
    private static final String EXTRA_SHARE_TYPE = "share_type";
    private static final String EXTRA_BOT_PROMPT = "bot_prompt";
    private static final String EXTRA_UNREAD_COUNT = "unread_count";

    /** Messages loaded from the database per page. */
    private static final int PAGE_SIZE = 50;

    /**
     * The uptime of the notification tap that opened this chat, set by MainActivity for launches
     * from a push; 0 otherwise. The first shown conversation logs the time since the tap and
     * clears it.
     */
    public static volatile long pushOpenTapUptimeMillis;

    private Jid peer;
    private String chatId;
    private String name;

    private Toolbar toolbar;
    private RecyclerView listView;
    private ChatInputView chatInputView;
    private ImageView backgroundView;
    private View emptyView;
    private View loadingView;

    private MessageAdapter adapter;
    private LinearLayoutManager layoutManager;

    private int messageLimit = PAGE_SIZE;
    private int loadedCount;
    /** The number of message loads begun, and that of the latest one shown. */
    private int loadsBegun;
    private int loadShown;
    private boolean firstLoadDone;
    private boolean historyLoading;
    private boolean hasMoreHistory = true;
    private int unreadOnOpen;
    private boolean resumed;
    private boolean composing;

    /** Server ids of the incoming messages whose read receipt was already sent. */
    private final Set<Long> readReceiptsSent = new HashSet<>();

    private List<MessageState> messages = new ArrayList<>();

    /** The server id of the message the next send replies to, 0 for none. */
    private long replyToMessageId;
    /** The sent message whose text the next send replaces, or null. */
    private PrivateChatMessage editedMessage;
    /** The message whose menu is open, and the menu (an action mode over the toolbar). */
    private ChatItem selectedMessage;
    private ActionMode messageActionMode;

    /**
     * Opens the chat with jid. imageId is the contact's profile image id the callers have at hand;
     * the screen shows the contact's name and presence only.
     */
    public static void startActivity(Context context, String jid, String name, String imageId) {
        startActivity(context, jid, name, imageId, null, null, null, null, 0);
    }

    /** Opens the chat with text (shared from another app) ready in the input field. */
    public static void startActivity(Context context, String jid, String name, String imageId, String text) {
        startActivity(context, jid, name, imageId, null, null, text, null, 0);
    }

    /**
     * Opens the chat to share the media at shareUri (of kind shareType) with the contact: the chat
     * hands it to its capture and preview (MediaCaptureActivity), and sends what that returns.
     */
    public static void startActivity(Context context, String jid, String name, String imageId,
                                     ChatShareItem.ShareType shareType, Uri shareUri) {
        startActivity(context, jid, name, imageId, shareType, shareUri, null, null, 0);
    }

    /** Opens the chat with a robot; botPrompt is put in the input field for the user to send. */
    public static void startActivity(Context context, String jid, String name, String imageId,
                                     ChatShareItem.ShareType shareType, Uri shareUri, String text,
                                     String botPrompt) {
        startActivity(context, jid, name, imageId, shareType, shareUri, text, botPrompt, 0);
    }

    /**
     * The full form. unreadCount is the number of unread messages the caller knows of; the
     * conversation opens with the first of them in view.
     */
    public static void startActivity(Context context, String jid, String name, String imageId,
                                     ChatShareItem.ShareType shareType, Uri shareUri, String text,
                                     String botPrompt, int unreadCount) {
        Intent intent = new Intent(context, PrivateChatActivity.class);
        intent.putExtra(EXTRA_JID, jid);
        intent.putExtra(EXTRA_NAME, name);
        intent.putExtra(EXTRA_SHARE_TEXT, text);
        intent.putExtra(EXTRA_BOT_PROMPT, botPrompt);
        intent.putExtra(EXTRA_UNREAD_COUNT, unreadCount);
        intent.putExtra(EXTRA_SHARE_TYPE, shareType);
        intent.setData(shareUri);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout brings its own toolbar, so the theme has no action bar.
        ThemeUtils.applyThemeNoActionBar(this);
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_private_chat_view);

        peer = Jid.parse(getIntent().getStringExtra(EXTRA_JID));
        chatId = peer.toString();
        name = getIntent().getStringExtra(EXTRA_NAME);
        unreadOnOpen = getIntent().getIntExtra(EXTRA_UNREAD_COUNT, 0);

        toolbar = findViewById(ViewIds.tool_bar);
        listView = findViewById(ViewIds.chat_list);
        chatInputView = findViewById(ViewIds.chat_input_view);
        backgroundView = findViewById(ViewIds.background);
        emptyView = findViewById(ViewIds.new_convo_message_view);
        loadingView = findViewById(ViewIds.chat_loading_spinner);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        TextView emptyTitle = findViewById(ViewIds.new_convo_title_view);
        emptyTitle.setText(getString(StringResources.chat_new_convo_with) + " " + getDisplayName());
        updateToolbar();

        adapter = new MessageAdapter(this, this);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setStackFromEnd(true);
        listView.setLayoutManager(layoutManager);
        listView.setAdapter(adapter);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy < 0 && !recyclerView.canScrollVertically(-1)) {
                    loadEarlierMessages();
                }
            }
        });
        final GestureDetector tapDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                View row = listView.findChildViewUnder(e.getX(), e.getY());
                return row != null && openMedia(adapter.getItemAt(listView.getChildAdapterPosition(row)));
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View row = listView.findChildViewUnder(e.getX(), e.getY());
                if (row != null) {
                    showMessageMenu(listView.getChildAdapterPosition(row));
                }
            }
        });
        listView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
                tapDetector.onTouchEvent(e);
                return false;
            }
        });

        // The text is put in before the listener is set, so it does not count as typing.
        if (savedInstanceState == null) {
            ChatModel.getInstance().restoreDraft(chatId, chatInputView.getEmoticonKeyboardEditText());
            String text = getIntent().getStringExtra(EXTRA_BOT_PROMPT);
            if (text == null) {
                text = getIntent().getStringExtra(EXTRA_SHARE_TEXT);
            }
            if (ViewUtils.hasLength(text)) {
                chatInputView.setText(text);
            }
        }
        chatInputView.setLifecycleOwner(this);
        chatInputView.setChatInputListener(this);
        // The input's emoticon button opens the emoticon keyboard below it, as in rooms; the field
        // takes touches once enabled.
        EmoticonKeyboardView emoKeyboardView = findViewById(ViewIds.emo_keyboard_view);
        emoKeyboardView.keepViewVisibleAtTop(chatInputView);
        emoKeyboardView.registerInputEditText(chatInputView.getEditText());
        chatInputView.setEmoEditTextEnabled(true);
        // Photos, videos, audio, documents and selfie videos go out as file shares (the share
        // button's menu, the selfie button), and recorded voice notes as M2V. No request sends a
        // GIF (M2G) to a friend: that input stays off.
        chatInputView.enableGifPicker(false);
        chatInputView.enableAudioRecording(true);
        chatInputView.enableSelfieVideo(true);

        fetchHistory(Long.MAX_VALUE);
        if (savedInstanceState == null && getIntent().getData() != null) {
            MediaCaptureActivity.startMediaShareCaptureForResult(this, GALLERY_CAPTURE_CODE,
                    (ChatShareItem.ShareType) getIntent().getSerializableExtra(EXTRA_SHARE_TYPE), getIntent().getData());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        MessageAdapter.setSelectionListener(this);
        ChatModel.getInstance().attachActiveChat(chatId);
        ChatModel.getInstance().addChangeListener(this);
        ContactManager.getInstance().addListener(this);
        showWallpaper();
        updateToolbar();
        adapter.updateFooterState(ChatModel.getInstance().isTyping(peer), getTypingText());
        // Messages may have arrived while the screen was away.
        loadMessages();
    }

    @Override
    public void onPause() {
        resumed = false;
        ChatModel.getInstance().detachActiveChat();
        ChatModel.getInstance().removeChangeListener(this);
        ContactManager.getInstance().removeListener(this);
        setComposing(false);
        ChatModel.getInstance().saveDraft(chatId, chatInputView.getEmoticonKeyboardEditText());
        super.onPause();
    }

    @Override
    public void onDestroy() {
        chatInputView.clearChatInputListener();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(isRobot() ? MenuIds.private_chat_robot_menu : MenuIds.private_chat_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == ViewIds.menu_chat_view_profile) {
            ContactProfileCardActivity.showContactProfile(this, peer);
        } else if (itemId == ViewIds.menu_chat_chat_wallpaper) {
            MediaCaptureActivity.startImageCaptureForResult(this, IMAGE_CAPTURE_REQUEST_CODE,
                    MediaCaptureActivity.CHAT_BACKGROUND_IMAGE_CAPTURE_CODE);
        } else if (itemId == ViewIds.menu_chat_clear) {
            ThreadUtils.runOffMainThread(() -> {
                ChatDatabase.deleteChatMessages(chatId);
                ChatList.getInstance().refreshDetailsOf(chatId);
                ThreadUtils.runOnMainThread(this::loadMessages);
            });
        } else if (itemId == ViewIds.menu_chat_remove_friend) {
            ContactManager.getInstance().removeContactAsync(peer);
            finish();
        } else if (itemId == ViewIds.menu_chat_report_abuse) {
            ReportAbuseActivity.startActivity(this, peer);
        } else if (itemId == ViewIds.menu_chat_close_chat) {
            ChatList.getInstance().removeChat(chatId);
            finish();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * New or changed messages of this chat are loaded again; the peer's typing shows as the
     * list's typing row; a change of the contact updates the toolbar. Events arrive on any thread.
     */
    @Override
    public void onContentChanged(ContentChangeEvent<?> event) {
        final ContentChangeEvent.Type type = event.getType();
        final boolean thisChat = chatId.equals(String.valueOf(event.getValue()));
        ThreadUtils.runOnMainThread(() -> {
            if (isDestroyed()) {
                return;
            }
            if (type == ContentChangeEvent.Type.MESSAGE_PRIVATE && thisChat) {
                loadMessages();
            } else if ((type == ContentChangeEvent.Type.TYPING_START || type == ContentChangeEvent.Type.TYPING_STOP) && thisChat) {
                adapter.updateFooterState(type == ContentChangeEvent.Type.TYPING_START, getTypingText());
            } else if (type == ContentChangeEvent.Type.CONTACT) {
                updateToolbar();
            }
        });
    }

    /**
     * Loads the newest messageLimit messages of the chat off the main thread and shows them. Loads
     * run side by side and may end in another order: one that began before a later one already
     * shown read older rows, and is not shown.
     */
    private void loadMessages() {
        final int limit = messageLimit;
        final int load = ++loadsBegun;
        ThreadUtils.runOffMainThread(() -> {
            // Lines a push brought (and the server has not yet sent) join the chat first.
            ChatModel.getInstance().loadPendingMessages(chatId);
            final List<MessageState> loaded = new ArrayList<>();
            Cursor cursor = ChatDatabase.getMessageCursor(chatId, limit);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        MessageState message = ChatModel.messageFromCursor(cursor);
                        if (message != null) {
                            loaded.add(message);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
            ThreadUtils.runOnMainThread(() -> {
                if (load > loadShown) {
                    loadShown = load;
                    onMessagesLoaded(loaded);
                }
            });
        });
    }

    private void onMessagesLoaded(List<MessageState> loaded) {
        if (isDestroyed()) {
            return;
        }
        boolean atBottom = !listView.canScrollVertically(1);
        boolean grew = loaded.size() > messages.size();
        messages = loaded;
        loadedCount = loaded.size();
        adapter.setData(new ArrayList<>(loaded));
        loadingView.setVisibility(View.GONE);
        emptyView.setVisibility(loaded.isEmpty() ? View.VISIBLE : View.GONE);

        boolean firstLoad = !firstLoadDone;
        if (firstLoad) {
            firstLoadDone = true;
            // With unread messages the first of them is put at the top of the view; otherwise the
            // list rests at the bottom.
            int firstUnread = loaded.size() - unreadOnOpen;
            if (unreadOnOpen > 0 && firstUnread >= 0) {
                layoutManager.scrollToPositionWithOffset(firstUnread, 0);
            } else {
                scrollToBottom();
            }
            long tapUptime = pushOpenTapUptimeMillis;
            if (tapUptime > 0) {
                pushOpenTapUptimeMillis = 0;
                Log.d(LOG_TAG, "chat shown " + (SystemClock.uptimeMillis() - tapUptime) + " ms after the notification tap");
            }
        } else if (atBottom && grew) {
            scrollToBottom();
        }
        if (resumed) {
            markRead(loaded, firstLoad);
        }
    }

    private void scrollToBottom() {
        if (adapter.getItemCount() > 0) {
            listView.scrollToPosition(adapter.getItemCount() - 1);
        }
    }

    /**
     * Sends the read receipt (M2RE) of every incoming unread message shown, marks the chat's
     * stored messages and conversation read and clears its unread count; always when the chat is
     * first shown, else when something was unread.
     */
    private void markRead(List<MessageState> shown, boolean opening) {
        final List<Long> unreadIds = new ArrayList<>();
        for (MessageState message : shown) {
            long serverId = 0;
            if (message instanceof PrivateChatMessage
                    && ((PrivateChatMessage) message).getState() == MessageState.ChatItemListener.INCOMING_UNREAD) {
                serverId = ((PrivateChatMessage) message).getMessageId();
            } else if (message instanceof ChatImageItem
                    && ((ChatImageItem) message).getState() == MessageState.ChatItemListener.INCOMING_UNREAD) {
                serverId = ((ChatImageItem) message).getMessageId();
            }
            if (serverId > 0 && readReceiptsSent.add(serverId)) {
                unreadIds.add(serverId);
            }
        }
        final boolean countedUnread = ChatModel.getInstance().getUnreadCount(chatId) > 0;
        if (unreadIds.isEmpty() && !countedUnread && !opening) {
            return;
        }
        ThreadUtils.runOffMainThread(() -> {
            for (long serverId : unreadIds) {
                ServerRequests.sendMessageResend(ServerRequests.ShareMode.DEFAULT, peer, serverId, null, null);
            }
            ChatDatabase.markChatMessagesRead(chatId);
            ChatDatabase.markConversationRead(chatId);
            ChatModel.getInstance().setUnreadCount(chatId, 0);
            NotificationHelper.getInstance().clearMessageNotifications(this);
            ChatList.getInstance().resetChat(chatId);
        });
    }

    /**
     * At the top of the list: shows a longer stretch of the stored messages when more are stored,
     * else asks the server for the messages before the oldest one shown.
     */
    private void loadEarlierMessages() {
        if (historyLoading || !firstLoadDone) {
            return;
        }
        if (loadedCount >= messageLimit) {
            messageLimit += PAGE_SIZE;
            loadMessages();
        } else if (hasMoreHistory) {
            long oldest = messages.isEmpty() ? Long.MAX_VALUE : messages.get(0).getTimestamp();
            shortToast(StringResources.chat_loading_history);
            fetchHistory(oldest);
        } else {
            shortToast(StringResources.chat_loading_history_none);
        }
    }

    /**
     * Fetches a page of the chat's history before endTimestamp (GCH); the stored result is shown
     * with one more page of room in the list.
     */
    private void fetchHistory(long endTimestamp) {
        historyLoading = true;
        GroupHistoryFetcher.HistoryCallback callback = new GroupHistoryFetcher.HistoryCallback() {
            @Override
            public void onHistoryFetchFailed(String error) {
                ThreadUtils.runOnMainThread(() -> historyLoading = false);
            }

            @Override
            public void onHistoryFetched(int insertedCount, boolean hasMore, long floor, long nextCursor) {
                ThreadUtils.runOnMainThread(() -> {
                    historyLoading = false;
                    hasMoreHistory = hasMore;
                    if (insertedCount > 0) {
                        messageLimit = Math.max(messageLimit, loadedCount + insertedCount);
                        loadMessages();
                    }
                });
            }
        };
        if (endTimestamp == Long.MAX_VALUE) {
            GroupHistoryFetcher.getInstance().fetchHistory(peer.getLocalPart(), PAGE_SIZE, callback);
        } else {
            GroupHistoryFetcher.getInstance().fetchHistorySince(peer.getLocalPart(), endTimestamp, callback);
        }
    }

    @Override
    public void onSendMessage(CharSequence message, ChatInputView.MessageSentListener messageSentListener) {
        final String text = ViewUtils.resolveTokens(EmoticonModel.getInstance(), message.toString());
        final long replyTo = replyToMessageId;
        final PrivateChatMessage edited = editedMessage;
        replyToMessageId = 0;
        editedMessage = null;
        ThreadUtils.runOffMainThread(() -> {
            final boolean sent = edited != null ? editMessage(edited, text) : sendTextMessage(text, replyTo);
            ThreadUtils.runOnMainThread(() -> {
                messageSentListener.onMessageSent(sent);
                if (sent) {
                    ChatModel.getInstance().removeDraft(chatId);
                    loadMessages();
                } else {
                    shortToast(StringResources.send_failed);
                }
            });
        });
    }

    /**
     * Stores text (replying to the message with server id replyTo, 0 for none) as an unsent
     * message without an id and has the messages waiting for an id sent (M2): at once under the
     * next ids of the message id range, or when a new range arrives. The server's report (M2R)
     * marks it sent. Returns false when nothing was stored.
     */
    private boolean sendTextMessage(String text, long replyTo) {
        Jid localUser = AccountManager2.getLocalUserId();
        if (localUser == null) {
            return false;
        }
        PrivateChatMessage message = new PrivateChatMessage(chatId, localUser, text, System.currentTimeMillis(),
                ChatModel.MessageType.CHAT_SENT, MessageState.ChatItemListener.OUTGOING_UNSENT);
        message.setQuoteId(replyTo);
        if (ChatDatabase.insertChatMessage(0L, message) < 0) {
            return false;
        }
        ChatModel.getInstance().sendPendingMessages();
        ThreadUtils.runOnMainThread(() -> composing = false);
        ChatDatabase.saveActiveChat(chatId);
        ChatList.getInstance().getOrCreatePrivateChat(chatId);
        ChatList.getInstance().refreshDetailsOf(chatId);
        return true;
    }

    /**
     * Replaces the stored text of a sent message and marks it edited. Only this device's copy
     * changes: no request tells the peer of an edit.
     */
    private boolean editMessage(PrivateChatMessage message, String text) {
        if (!ChatDatabase.editMessage(chatId, message.getMessageId(), text, System.currentTimeMillis())) {
            return false;
        }
        ChatList.getInstance().refreshDetailsOf(chatId);
        return true;
    }

    /** Tells the peer that the user started (MTS) or stopped (MTC) writing a message. */
    private void setComposing(boolean isComposing) {
        if (composing == isComposing) {
            return;
        }
        composing = isComposing;
        if (isComposing) {
            ServerRequests.sendMarkTimeStamp(peer);
        } else {
            ServerRequests.sendMuteChange(peer);
        }
    }

    @Override
    public void onMessageTextChanged() {
        setComposing(!ViewUtils.isBlank(chatInputView.getText()));
    }

    /**
     * Opens the viewer of a tapped image, video or GIF row; false for any other row. A photo or
     * video the device does not hold yet is downloaded from the server first (IG2), then opened.
     */
    private boolean openMedia(Object item) {
        if (item instanceof ChatImageItem) {
            ChatImageItem image = (ChatImageItem) item;
            openDownloaded(image.getFileId(), image.getMediaKey(), "jpg", file -> viewImage(image, file));
            return true;
        } else if (item instanceof ChatVideoItem && !((ChatVideoItem) item).isSelfie()) {
            // Selfie videos play in their row.
            ChatVideoItem video = (ChatVideoItem) item;
            openDownloaded(video.getFileId(), video.getFileKey(), "mp4",
                    file -> VideoPlayerActivity.playVideo(this, file, video.getCaption(), video.getTimestamp()));
            return true;
        } else if (item instanceof GifMessageItem) {
            GifViewerActivity.viewGif(this, ((GifMessageItem) item).getKey());
            return true;
        }
        return false;
    }

    /** Opens a message's media file, once downloaded from the server when the device does not hold it. */
    private void openDownloaded(long fileId, String key, String extension, Consumer<File> open) {
        File file = ChatModel.mediaFile(fileId, extension);
        if (file.exists()) {
            open.accept(file);
            return;
        }
        shortToast(StringResources.chat_downloading);
        ChatModel.getInstance().downloadMedia(chatId, fileId, key, extension, downloaded -> ThreadUtils.runOnMainThread(() -> {
            if (!isDestroyed()) {
                open.accept(downloaded);
            }
        }));
    }

    /** Opens a photo in the image viewer with its message's ids, so that the viewer offers to forward it. */
    private void viewImage(ChatImageItem image, File file) {
        ImageViewerActivity.viewImageShare(this, new FileHandle(file.getAbsolutePath()), image.getCaption(),
                image.getTimestamp(), chatId, image.getMessageId(), image.getMediaKey(), image.getFileId(),
                image.getMediaSize(), image.getWidth(), image.getHeight(), image.getThumbFileId(), image.getCacheKey());
    }

    /** Shows the chat wallpaper the user chose, if any. */
    private void showWallpaper() {
        ThreadUtils.runOffMainThread(() -> {
            final FileHandle wallpaper = ChatDatabase.getChatBackground();
            ThreadUtils.runOnMainThread(() -> {
                if (isDestroyed()) {
                    return;
                }
                if (wallpaper != null) {
                    Glide.with(this).load(wallpaper.getUri()).into(backgroundView);
                } else {
                    backgroundView.setImageDrawable(null);
                }
            });
        });
    }

    private ContactItem getContact() {
        return ContactManager.getInstance().getContact(peer);
    }

    private boolean isRobot() {
        ContactItem contact = getContact();
        return contact != null && contact.getContactType() == ContactItem.ContactType.ROBOT;
    }

    private String getDisplayName() {
        ContactItem contact = getContact();
        if (contact != null) {
            return contact.getNonEmptyName();
        }
        return ViewUtils.hasLength(name) ? name : peer.getLocalPart();
    }

    private String getTypingText() {
        return getDisplayName() + " " + getString(StringResources.chat_is_typing);
    }

    /** The contact's name as title and its presence as subtitle. */
    private void updateToolbar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        actionBar.setTitle(getDisplayName());
        ContactItem contact = getContact();
        int presenceText;
        if (contact == null || contact.getContactType() == ContactItem.ContactType.INVITE) {
            presenceText = StringResources.chat_contact_notFriends_text;
        } else {
            switch (contact.getPresence()) {
                case ONLINE:
                    presenceText = StringResources.chat_contact_online_text;
                    break;
                case AWAY:
                case AUTO_AWAY:
                case INACTIVE:
                    presenceText = StringResources.chat_contact_away_text;
                    break;
                default:
                    presenceText = contact.getContactType() == ContactItem.ContactType.ROBOT
                            ? StringResources.chat_contact_robot_offline
                            : StringResources.chat_contact_offline_text;
                    break;
            }
        }
        actionBar.setSubtitle(presenceText);
    }

    /** A quoted message was tapped: the list shows the message it quotes. */
    @Override
    public void onIdSelected(long id) {
        int position = adapter.findPositionById(id);
        if (position >= 0) {
            listView.scrollToPosition(position);
        }
    }

    /** The adapter's storage and network checks for a media download run at once. */
    @Override
    public void runShare(ChatShareItem item, Runnable action) {
        action.run();
    }

    @Override
    public void onAlertDialogPositiveButtonClicked(String id, int sharePosition) {
        Object item = adapter.getItemAt(sharePosition);
        if (item instanceof ChatShareItem) {
            ((ChatShareItem) item).scheduleAutoAction();
        }
    }

    @Override
    public void onAlertDialogNegativeButtonClicked(String id, int sharePosition) {
    }

    @Override
    public void onGifButtonPressed() {
    }

    @Override
    public void onShareImagePressed() {
    }

    @Override
    public void onRecordButtonPressed() {
    }

    @Override
    public void onRecordButtonRelease() {
    }

    /** A voice note was recorded: it goes to the peer (ChatModel.sendVoiceNote) and shows in the chat. */
    @Override
    public void onRecordingFinished(FileHandle result, long durationMillis) {
        ThreadUtils.runOffMainThread(() -> {
            final boolean sent = ChatModel.getInstance().sendVoiceNote(peer, result, durationMillis);
            if (sent) {
                ChatList.getInstance().getOrCreatePrivateChat(chatId);
                ChatList.getInstance().refreshDetailsOf(chatId);
            }
            ThreadUtils.runOnMainThread(() -> {
                if (sent) {
                    loadMessages();
                } else {
                    shortToast(StringResources.send_failed);
                }
            });
        });
    }

    @Override
    public void onRecordingCancelled() {
    }

    /**
     * True when recording is allowed; else its permissions are asked for, explained as the voice
     * notes' permission messages tell, and the press does nothing.
     */
    @Override
    public boolean performRecordingPermissionCheck() {
        if (PermissionsUseCases.checkVoiceNoteRecordingPermissions(this).allDenialsIrrelevant()) {
            return true;
        }
        PermissionsUseCases.requestVoiceNoteRecordingPermissions(this, new DefaultPermissionsRequestFlowCallbacks(null,
                StringResources.permission_voiceNotes_preExplainer, StringResources.permission_voiceNotes_postExplainer,
                StringResources.permission_snackbar_voiceNotes));
        return false;
    }

    /**
     * True when the camera is allowed, as for the camera's photo and video; else it is asked for
     * and the press does nothing.
     */
    @Override
    public boolean performCameraPermissionCheck() {
        if (!checkCameraPermissions().hasDenied()) {
            return true;
        }
        requestCameraPermissions(null);
        return false;
    }

    /** A recorded selfie video goes to the peer as a video file share. */
    @Override
    public void onSelfieVideoCompleted(File file) {
        sendShare(ChatShareItem.ShareType.VIDEO, new FileHandle(file.getAbsolutePath()), null);
    }

    @Override
    public void onShareAudioPressed() {
        MediaCaptureActivity.startMediaShareCaptureForResult(this, AUDIO_CAPTURE_CODE, ChatShareItem.ShareType.AUDIO, null);
    }

    @Override
    public void onShareFilePressed() {
        MediaCaptureActivity.startMediaShareCaptureForResult(this, FILE_CAPTURE_CODE, ChatShareItem.ShareType.FILE, null);
    }

    @Override
    public void onShareCreditsPressed() {
        ChatInputCallbacks.onShareCreditsPressed(this);
    }

    @Override
    public void onSelfieVideoFromCameraPressed() {
        ChatInputCallbacks.onSelfieVideoFromCameraPressed(this);
    }

    @Override
    public void onVideoFromCameraPressed() {
        MediaCaptureActivity.startDirectMediaCapture(this, VIDEO_CAMERA_CAPTURE_CODE, ChatShareItem.ShareType.VIDEO,
                MediaCaptureActivity.DIRECT_MODE_CAMERA);
    }

    @Override
    public void onPhotoFromCameraPressed() {
        MediaCaptureActivity.startDirectMediaCapture(this, CAMERA_CAPTURE_CODE, ChatShareItem.ShareType.IMAGE,
                MediaCaptureActivity.DIRECT_MODE_CAMERA);
    }

    @Override
    public void onVideoFromGalleryPressed() {
        MediaCaptureActivity.startDirectMediaCapture(this, VIDEO_CAPTURE_CODE, ChatShareItem.ShareType.VIDEO,
                MediaCaptureActivity.DIRECT_MODE_GALLERY);
    }

    @Override
    public void onPhotoFromGalleryPressed() {
        getIntent().removeExtra(EXTRA_SHARE_TYPE);
        MediaCaptureActivity.startDirectMediaCapture(this, GALLERY_CAPTURE_CODE, ChatShareItem.ShareType.IMAGE,
                MediaCaptureActivity.DIRECT_MODE_GALLERY);
    }

    @Override
    public void onShareFriendPressed() {
        ChatInputCallbacks.onShareFriendPressed(this);
    }

    // ---- Media shares ----

    /** The media that MediaCaptureActivity returns (as a file handle) goes to the peer as a share. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ChatShareItem.ShareType type = shareTypeOf(requestCode);
        String media = data != null ? data.getStringExtra(MediaCaptureActivity.EXTRA_RESULT_FILE_HANDLE) : null;
        if (type != null && resultCode == RESULT_OK && ViewUtils.hasLength(media)) {
            sendShare(type, FileHandle.fromJson(media), data.getStringExtra(MediaCaptureActivity.EXTRA_RESULT_THUMB_FILENAME));
        }
    }

    /**
     * The kind of share a capture request picks, or null for another request. A gallery pick is a
     * photo, unless the chat was opened to share media of another kind.
     */
    private ChatShareItem.ShareType shareTypeOf(int requestCode) {
        if (requestCode == GALLERY_CAPTURE_CODE) {
            Object shared = getIntent().getSerializableExtra(EXTRA_SHARE_TYPE);
            return shared != null ? (ChatShareItem.ShareType) shared : ChatShareItem.ShareType.IMAGE;
        } else if (requestCode == CAMERA_CAPTURE_CODE) {
            return ChatShareItem.ShareType.IMAGE;
        } else if (requestCode == VIDEO_CAPTURE_CODE || requestCode == VIDEO_CAMERA_CAPTURE_CODE) {
            return ChatShareItem.ShareType.VIDEO;
        } else if (requestCode == AUDIO_CAPTURE_CODE) {
            return ChatShareItem.ShareType.AUDIO;
        } else if (requestCode == FILE_CAPTURE_CODE) {
            return ChatShareItem.ShareType.FILE;
        }
        return null;
    }

    /**
     * Stores the media as a share being sent (its size in KB as detail, thumbnail as key) and
     * uploads it to the peer (SUSF, then FLP pieces); the upload reports the share sent or failed.
     */
    private void sendShare(ChatShareItem.ShareType type, FileHandle media, String thumbFilename) {
        ThreadUtils.runOffMainThread(() -> {
            Jid localUser = AccountManager2.getLocalUserId();
            ContentResolver resolver = getContentResolver();
            String fileName;
            long size;
            try {
                fileName = media.nameJvm(resolver).blockingGet();
                size = media.lengthJvm(resolver).blockingGet();
            } catch (RuntimeException e) {
                ThreadUtils.runOnMainThread(() -> shortToast(StringResources.send_failed));
                return;
            }
            ChatShareItem share = new ChatShareItem(chatId, null, localUser, 0L, type, String.valueOf((size + 1023) / 1024),
                    fileName, media, thumbFilename, ChatShareItem.ShareState.SENDING, ChatModel.MessageType.SHARE_SENT,
                    MessageState.ChatItemListener.OUTGOING_SENT);
            if (localUser == null || !ChatDatabase.insertShareMessage(share)) {
                return;
            }
            ChatDatabase.saveActiveChat(chatId);
            ChatList.getInstance().getOrCreatePrivateChat(chatId);
            ChatList.getInstance().refreshDetailsOf(chatId);
            HeartbeatMonitor.createDirect("PrivateChatActivity+sendShare", media, peer, share.getShareId(), false).start();
            ThreadUtils.runOnMainThread(this::loadMessages);
        });
    }

    // ---- Message menus ----

    /**
     * A long press on a message selects it and opens its menu over the toolbar: copy and report
     * for the peer's messages; copy, reply, edit and delete for ours; resend and delete for ours
     * that failed.
     */
    private void showMessageMenu(int position) {
        Object item = adapter.getItemAt(position);
        if (!(item instanceof ChatItem)) {
            return;
        }
        if (messageActionMode != null) {
            messageActionMode.finish();
        }
        ChatItem message = (ChatItem) item;
        final int menuId = !Objects.equals(message.getSenderId(), AccountManager2.getLocalUserId()) ? MenuIds.chat_message_menu
                : message.getState() == MessageState.ChatItemListener.OUTGOING_ERROR ? MenuIds.voice_note_outgoing_error_menu
                : MenuIds.conversation_message_outgoing_menu;
        selectedMessage = message;
        adapter.toggleSelection(position);
        messageActionMode = startSupportActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                getMenuInflater().inflate(menuId, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                boolean text = selectedMessage instanceof PrivateChatMessage;
                boolean sent = selectedMessage.getMessageId() > 0;
                showItem(menu, ViewIds.menu_chat_copy_message, text);
                showItem(menu, ViewIds.menu_chat_reply_message, sent);
                showItem(menu, ViewIds.menu_chat_edit_message, text && sent);
                showItem(menu, ViewIds.menu_chat_delete_message, sent);
                showItem(menu, ViewIds.menu_chat_resend_message, text || selectedMessage instanceof VoiceNoteMessage);
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                onMessageMenuItem(selectedMessage, item.getItemId());
                mode.finish();
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                if (messageActionMode == mode) {
                    messageActionMode = null;
                }
                adapter.clearSelection();
            }
        });
    }

    private static void showItem(Menu menu, int itemId, boolean visible) {
        MenuItem item = menu.findItem(itemId);
        if (item != null) {
            item.setVisible(visible);
        }
    }

    /**
     * Copy puts the text on the clipboard; reply and edit act on the next send; delete removes the
     * message from this device (no request tells the peer); report opens the report on the peer
     * (RRU); resend stores the failed message as unsent without an id again and has it sent.
     */
    private void onMessageMenuItem(ChatItem message, int itemId) {
        if (itemId == ViewIds.menu_chat_copy_message) {
            ViewUtils.copyToClipboard(this, ((PrivateChatMessage) message).getText(),
                    getString(StringResources.general_copy_message_label));
        } else if (itemId == ViewIds.menu_chat_reply_message) {
            editedMessage = null;
            replyToMessageId = message.getMessageId();
            chatInputView.showSoftInput();
        } else if (itemId == ViewIds.menu_chat_edit_message) {
            replyToMessageId = 0;
            editedMessage = (PrivateChatMessage) message;
            chatInputView.setText(editedMessage.getText());
            chatInputView.showSoftInput();
        } else if (itemId == ViewIds.menu_chat_report_messages) {
            ReportAbuseActivity.startActivity(this, peer);
        } else if (itemId == ViewIds.menu_chat_delete_message || itemId == ViewIds.menu_chat_resend_message) {
            ThreadUtils.runOffMainThread(() -> {
                if (itemId == ViewIds.menu_chat_delete_message) {
                    ChatDatabase.markMessageDeletedForMe(chatId, message.getMessageId());
                } else if (message instanceof VoiceNoteMessage
                        ? ChatDatabase.resetVoiceNoteMessageForResend(message.getRowId())
                        : ChatDatabase.resetChatMessageForResend(message.getRowId())) {
                    ChatModel.getInstance().sendPendingMessages();
                }
                ChatList.getInstance().refreshDetailsOf(chatId);
                ThreadUtils.runOnMainThread(this::loadMessages);
            });
        }
    }
}
