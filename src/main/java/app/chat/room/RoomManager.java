package app.chat.room;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import account.AccountManager;

import app.auth.ConnectionManager;
import app.auth.ConnectionManager.ConnectionState;
import app.auth.ConnectionManager.LoginState;
import app.auth.ConnectionManager.StateListener;
import app.chat.colour.NickColour;
import app.chat.colour.NickColours;
import app.chat.list.ChatList;
import app.chat.list.ChatListEntry;
import app.chat.list.PrivateRoomChatEntry;
import app.chat.list.RoomChatEntry;
import app.command.CommandQueue;
import app.command.CommandRegistry;
import app.command.Request;
import app.command.ServerRequests;
import app.command.ServerRequests.ViewSource;
import app.contacts.ChatPreview;
import app.contacts.ChatRoomSettings;
import app.contacts.ChatRoomSettings.ChatRoomSettingsListener;
import app.contacts.ContactItem;
import app.contacts.ContactManager;
import app.contacts.EmptyChatState;
import app.contacts.FeatureFlags;
import app.contacts.FeatureFlags.FeatureListener;
import app.contacts.InfoMessageQueue;
import app.contacts.NotificationHelper;
import app.contacts.ProfileSettings;
import app.contacts.ProfileSettings.ProfileListener;
import app.contacts.ProfileSettings.ProfileNotLoadedException;
import app.contacts.RoomInvite;
import app.contacts.RoomInviteProfile;
import app.content.ContentChangeEvent;
import app.content.ContentChangeListener;
import app.chat.MessageState.ChatItemListener;
import app.db.AlertAction;
import app.db.AppPrefs;
import app.db.ChatDatabase;
import app.db.ViewUtils;
import app.db.Jid;
import app.db.Nullable;
import app.db.StarLevel;
import app.db.ThreadUtils;
import app.image.ImageCacheManager;
import app.loader.BaseLoader;
import app.model.vip.ProfileRepository;
import app.model.vip.UserProfile;
import app.model.vip.VipInformation;
import app.model.vip.VipStatus;
import androidx.core.util.Pair;
import app.reaction.ControlRequest;
import app.reaction.Reaction;
import app.reaction.ReactionCount;
import app.reaction.ReactionDetail;
import app.reaction.ReactionRequest;
import app.reaction.ReactionsLoader;
import app.reaction.ReactionsResult;
import app.resources.AppStateMonitor;
import app.resources.Integers;
import app.resources.StringResources;
import app.share.ShareLinkData;
import app.room.invite.FriendInvitation;
import app.room.invite.MemberContactRequest;
import app.room.join.FailurePayload;
import app.room.join.JoinSuccessPayload;
import app.room.join.RoomJoinListener;
import app.room.join.TipInformation;
import app.rennefen.RenneFenAlbumResult;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeEmitter;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.functions.Consumer;
import schedulers.AppSchedulers;
import app.session.LoginController;
import text.ColorParser;
import text.Strings;
import app.upload.UploadResult;
import chat.invitations.RoomMemberInvitation;
import im.twogo.godroid.GoApp;
import im.twogo.godroid.activities.PrivateRoomChatActivity;
import im.twogo.godroid.activities.ReceivedRoomInviteReportUserActivity;
import im.twogo.godroid.activities.RenneFenReportUserActivity;
import im.twogo.godroid.rooms.profiles.RoomMemberProfilesActivity;

import java.util.Objects;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import utils.file.FileHandle;
import views.ChatInputView;
import vip.VipManager;

public class RoomManager extends BaseLoader<List<ChatItem>>
        implements StateListener, FeatureListener, ChatRoomSettingsListener, ProfileListener {
    public static final Pattern MENTION_PATTERN = Pattern.compile("@(.*?) ", Pattern.CASE_INSENSITIVE);
    private static final RoomManager INSTANCE = new RoomManager();
    private WeakReference<IgnoredMembersListener> ignoredMembersListener;
    private RoomSession pendingCreation;
    private volatile ControlNick ownMemberId;
    private volatile StarLevel starLevel;
    private String aboutRoomsMessage;
    private AboutRoomsListener aboutRoomsListener;
    private final List<ContentChangeListener> contentListeners = new ArrayList<>();
    private final Map<RoomPath, RoomSession> rooms = new HashMap<>();
    private final Map<Jid, RoomUser> pendingInvites = new HashMap<>();
    private volatile boolean starLevelVisible = true;
    private final Object lock = new Object();
    private final CommandRegistry requestQueue = CommandQueue.getInstance().defaultHandler;
    private final Set<RoomEntry> ignoredMembers = new LinkedHashSet<>();
    private final RoomWindowHolder roomEvents = new RoomWindowHolder();
    private volatile boolean showProfilePhotosInMessages;
    private volatile boolean showProfilePhotosInListing;
    private volatile DisplayNick ownNick;

    private RoomManager() {
        ConnectionManager.getInstance().addStateListener(this);
        showProfilePhotosInMessages = ChatRoomSettings.getShowMessagePhotos() && !ProfileSettings.isOwnProfilePrivate();
        showProfilePhotosInListing = ChatRoomSettings.getShowJoinPartPhotos() && !ProfileSettings.isOwnProfilePrivate();

        ownNick = ChatRoomSettings.getNick();

        FeatureFlags.addListener(this);
        ChatRoomSettings.addListener(this);
        ProfileSettings.addListener(this);

        requestQueue.addListener((command, params) -> handleServerMessage(command, params));

        ProfileRepository.INSTANCE.getProfileStream()
                .filter(profile -> ((Nullable) profile).isPresent())
                .doOnNext(profile -> applyProfileImage((Nullable) profile))
                .subscribe();
    }

    private void resolveRoomName(RoomPath path, SingleEmitter emitter) {
        final RoomSession session = getRoom(path);
        if (session == null) {
            emitter.onSuccess(path.getName());
            return;
        }
        emitter.onSuccess(session.getNickname());
    }

    private RoomSession createRoom(RoomPath path, boolean isPrivate, String roomName, boolean showMessagePhotos,
                                      boolean showJoinPartPhotos, RoomListingSet joinOrigin, RoomSession.RoomFactory roomFactory, boolean showOfflineProfiles) {
        final RoomSession session = new RoomSession(path, isPrivate, roomName, showMessagePhotos, showJoinPartPhotos, joinOrigin, roomFactory, showOfflineProfiles);
        session.setListener(new RoomJoinCallback(session, isPrivate ? Strings.getString(StringResources.private_room_creation_no_connection) : null));
        session.setPending(PrivateRoomStore.loadJid(path));
        return session;
    }

    /**
     * Creates a RoomSession, registers it into the rooms map and opens it; one the room's screen
     * registered meanwhile (for its invitations) is opened instead.
     */
    private void createAndRegisterRoom(RoomPath roomPath, String roomName, RoomListingSet joinOrigin) {
        final RoomSession session = getOrCreateRoom(roomPath, roomName, showProfilePhotosInMessages, showProfilePhotosInListing, joinOrigin, RoomCommands::getCachedRoom, ProfileSettings.isShowOfflineProfile());
        openRoom(session, joinOrigin);
    }

    /**
     * Loads all active room chat entries from the database, creates or reuses
     * their in-memory RoomSession instances, and returns the list of loaded sessions.
     */
    private List<RoomSession> loadRoomsFromDatabase() {
        List<RoomSession> roomSessions = new LinkedList<>();
        Cursor roomsCursor = ChatDatabase.getActiveRoomChatsCursor();
        if (roomsCursor != null) {
            try {
                while (roomsCursor.moveToNext()) {
                    final String roomPathStr = roomsCursor.getString(roomsCursor.getColumnIndexOrThrow("roomPath"));
                    final RoomPath roomPath = new RoomPath(roomPathStr);
                    final long timeLastConnected = roomsCursor.getLong(roomsCursor.getColumnIndexOrThrow("timeLastConnected"));
                    final long timeLastDisconnected = roomsCursor.getLong(roomsCursor.getColumnIndexOrThrow("timeLastDisconnected"));
                    final String roomName = roomsCursor.getString(roomsCursor.getColumnIndexOrThrow("roomName"));
                    roomsCursor.getInt(roomsCursor.getColumnIndexOrThrow("isPrivateRoom"));
                    final String joinOriginValue = roomsCursor.getString(roomsCursor.getColumnIndexOrThrow("joinOrigin"));
                    final RoomListingSet joinOrigin = new RoomListingSet(joinOriginValue);
                    final RoomSession session = getOrCreateRoom(roomPath, roomName, showProfilePhotosInMessages, showProfilePhotosInListing, joinOrigin, RoomCommands::getCachedRoom, ProfileSettings.isShowOfflineProfile());
                    session.setStartTime(timeLastConnected);
                    session.setLastTime(timeLastDisconnected);

                    roomSessions.add(session);
                }
            } finally {
                roomsCursor.close();
            }
        }

        // Attach the latest preview and notification state to each session
        for (RoomSession session : roomSessions) {
            System.currentTimeMillis();
            final ChatPreview query = getChatPreview(session.getRoomId());
            System.currentTimeMillis();
            System.currentTimeMillis();
            EmptyChatState mode = ChatDatabase.hasUnreadRoomMessages(session.getRoomId());
            System.currentTimeMillis();
            if (mode == null) {
                mode = new EmptyChatState(false, false, false, null);
            }
            session.setQuery(query);
            session.setMode(mode);
        }
        return roomSessions;
    }

    private void leaveRoomThenRun(RoomPath path, Runnable runnable) {
        closeRoom(path, ViewSource.JOIN_LIMIT_REACHED);
        runnable.run();
    }

    private ChatPreview getChatPreview(RoomPath path) {
        ChatMessage message = ChatDatabase.getLatestRoomMessage(path);
        if (message == null) {
            return null;
        }
        return ChatPreview.of(createChatItem(message, showProfilePhotosInMessages));
    }

    private void clearRoomStateAsync(RoomPath roomPath) {
        ThreadUtils.runInBackground(() -> clearRoomState(roomPath));
    }

    private void onReplaceRoomConfirmed(final RoomPath path, final Runnable runnable, final DialogInterface dialogInterface, final int which) {
        ThreadUtils.runInBackground(() -> leaveRoomThenRun(path, runnable));
    }

    private void onMaxRoomsCancelled(final RoomPath path, final DialogInterface dialogInterface, final int which) {
        roomEvents.dismissRoom(path);
    }

    private void handleReaction(final ChatMessage message, final Reaction reaction) {
        final ControlNick member = message.getType();
        if (member == null) {
            return;
        }
        final String messageId = message.getNickname();
        if (!ViewUtils.isNotBlank(messageId)) {
            return;
        }
        final RoomPath roomPath = message.getRoomPath();
        final VersionedRoomId roomId = RoomCommands.getCachedRoom(roomPath);
        if (roomId == null) {
            return;
        }

        final ReactionDetail currentReaction = ChatDatabase.getRoomReaction(roomPath, messageId, null);
        DisplayNick currentUser = ChatRoomSettings.getNick();
        if (currentUser == null) {
            return;
        }

        String profileImageId = ProfileRepository.INSTANCE.getProfileImageIdOrDefault("0");
        Objects.requireNonNull(profileImageId);
        final RoomSession roomSession;
        final RoomListCache messages;
        synchronized (this.lock) {
            roomSession = this.rooms.get(roomPath);
            if (roomSession == null) {
                return;
            }
            messages = roomSession.getRoomConfig();
        }
        if (!roomSession.isConnecting()) {
            return;
        }
        final TipInformation info = roomSession.getState();
        if (info == null) {
            return;
        }
        final ReactionDetail rt = new ReactionDetail(reaction, currentUser, null,
                profileImageId, true, roomPath, messageId,
                null);
        if (currentReaction == null) {
            if (ChatDatabase.insertRoomReaction(rt) != -1L) {
                final ItemsResult reactionsResult = messages.joinRoom(rt);
                if (!reactionsResult.isUnavailable()) {
                    messages.putRoomInfo(rt);
                    final List<ReactionCount> reactionCounts = reactionsResult.getItems();
                    Objects.requireNonNull(reactionCounts);
                    ChatDatabase.setMessageReactions(roomPath, messageId, reactionCounts);
                    if (isCurrentRoom(roomPath)) {
                        notifyDataChanged(100, 3);
                    }
                    new ControlRequest(this.requestQueue, roomId, messageId, member, reaction.getId(), info.getDefaultOrCurrent()) {
                        @Override
                        public void onRejected(final String notice) {
                            if (ChatDatabase.deleteRoomReactions(roomPath, messageId, null) != -1L) {
                                final ItemsResult removeReactionResult = messages.removeMember(messageId, reaction);
                                if (!removeReactionResult.isUnavailable()) {
                                    messages.removeRoomInfo(messageId);
                                    final List<ReactionCount> counts = removeReactionResult.getItems();
                                    Objects.requireNonNull(counts);
                                    ChatDatabase.setMessageReactions(roomPath, messageId, counts);
                                    if (RoomManager.this.isCurrentRoom(roomPath)) {
                                        RoomManager.this.notifyDataChanged(100, 3);
                                    }
                                    if (notice != null) {
                                        InfoMessageQueue.getInstance().enqueue(new AlertAction(notice));
                                        return;
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure() {
                            if (ChatDatabase.deleteRoomReactions(roomPath, messageId, null) != -1L) {
                                final ItemsResult removeReactionResult = messages.removeMember(messageId, reaction);
                                if (!removeReactionResult.isUnavailable()) {
                                    messages.removeRoomInfo(messageId);
                                    final List<ReactionCount> counts = removeReactionResult.getItems();
                                    Objects.requireNonNull(counts);
                                    ChatDatabase.setMessageReactions(roomPath, messageId, counts);
                                    if (RoomManager.this.isCurrentRoom(roomPath)) {
                                        RoomManager.this.notifyDataChanged(100, 3);
                                    }
                                    final String string = GoApp.getInstance().getString(StringResources.reactions_unknown_error_message);
                                    InfoMessageQueue.getInstance().enqueue(new AlertAction(string));
                                    return;
                                }
                            }
                        }

                        @Override
                        public void onSuccess() {
                        }
                    }.cancel();
                    return;
                }
            }
        } else {
            ItemsResult reactionResult;
            boolean updating;
            if (reaction.equals(currentReaction.getReaction())) {
                if (ChatDatabase.deleteRoomReactions(roomPath, messageId, null) == -1L) {
                    return;
                }
                reactionResult = messages.removeMember(currentReaction.getMessageId(), currentReaction.getReaction());
                if (!reactionResult.isUnavailable()) {
                    messages.removeRoomInfo(currentReaction.getMessageId());
                }
                updating = false;
            } else {
                if (ChatDatabase.updateRoomReaction(rt) == -1L
                        || messages.removeMember(currentReaction.getMessageId(), currentReaction.getReaction()).isUnavailable()) {
                    return;
                }
                messages.removeRoomInfo(currentReaction.getMessageId());
                reactionResult = messages.joinRoom(rt);
                if (!reactionResult.isUnavailable()) {
                    messages.putRoomInfo(rt);
                }
                updating = true;
            }
            if (!reactionResult.isUnavailable()) {
                final List<ReactionCount> reactionCounts = reactionResult.getItems();
                Objects.requireNonNull(reactionCounts);
                ChatDatabase.setMessageReactions(roomPath, messageId, reactionCounts);
                if (isCurrentRoom(roomPath)) {
                    notifyDataChanged(100, 3);
                }
                if (updating) {
                    new ControlRequest(this.requestQueue, roomId, messageId, member, reaction.getId(), info.getDefaultOrCurrent()) {
                        @Override
                        public void onRejected(String notice) {
                            if (ChatDatabase.updateRoomReaction(currentReaction) != -1L
                                    && !messages.removeMember(messageId, reaction).isUnavailable()) {
                                final ItemsResult restoreResult = messages.joinRoom(currentReaction);
                                if (!restoreResult.isUnavailable()) {
                                    messages.putRoomInfo(currentReaction);
                                    final List<ReactionCount> counts = restoreResult.getItems();
                                    Objects.requireNonNull(counts);
                                    ChatDatabase.setMessageReactions(roomPath, messageId, counts);
                                    if (RoomManager.this.isCurrentRoom(roomPath)) {
                                        RoomManager.this.notifyDataChanged(100, 3);
                                    }
                                    if (notice != null) {
                                        InfoMessageQueue.getInstance().enqueue(new AlertAction(notice));
                                        return;
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure() {
                            if (ChatDatabase.updateRoomReaction(currentReaction) != -1L
                                    && !messages.removeMember(messageId, reaction).isUnavailable()) {
                                messages.removeRoomInfo(messageId);
                                final ItemsResult restoreResult = messages.joinRoom(currentReaction);
                                if (!restoreResult.isUnavailable()) {
                                    messages.putRoomInfo(currentReaction);
                                    final List<ReactionCount> counts = restoreResult.getItems();
                                    Objects.requireNonNull(counts);
                                    ChatDatabase.setMessageReactions(roomPath, messageId, counts);
                                    if (RoomManager.this.isCurrentRoom(roomPath)) {
                                        RoomManager.this.notifyDataChanged(100, 3);
                                    }
                                    final String string = GoApp.getInstance().getString(StringResources.reactions_unknown_error_message);
                                    InfoMessageQueue.getInstance().enqueue(new AlertAction(string));
                                    return;
                                }
                            }
                        }

                        @Override
                        public void onSuccess() {
                        }
                    }.cancel();
                    return;
                }
                new ReactionRequest(this.requestQueue, roomId, messageId, member, reaction.getId()) {
                    @Override
                    public void onDenied() {
                        if (ChatDatabase.insertRoomReaction(currentReaction) != -1L) {
                            final ItemsResult restoreResult = messages.joinRoom(currentReaction);
                            if (!restoreResult.isUnavailable()) {
                                messages.putRoomInfo(currentReaction);
                                final List<ReactionCount> counts = restoreResult.getItems();
                                Objects.requireNonNull(counts);
                                ChatDatabase.setMessageReactions(roomPath, messageId, counts);
                                if (RoomManager.this.isCurrentRoom(roomPath)) {
                                    RoomManager.this.notifyDataChanged(100, 3);
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure() {
                        if (ChatDatabase.insertRoomReaction(currentReaction) != -1L) {
                            final ItemsResult restoreResult = messages.joinRoom(currentReaction);
                            if (!restoreResult.isUnavailable()) {
                                messages.putRoomInfo(currentReaction);
                                final List<ReactionCount> counts = restoreResult.getItems();
                                Objects.requireNonNull(counts);
                                ChatDatabase.setMessageReactions(roomPath, messageId, counts);
                                if (RoomManager.this.isCurrentRoom(roomPath)) {
                                    RoomManager.this.notifyDataChanged(100, 3);
                                }
                                final String string = GoApp.getInstance().getString(StringResources.reactions_unknown_error_message);
                                InfoMessageQueue.getInstance().enqueue(new AlertAction(string));
                                return;
                            }
                        }
                    }

                    @Override
                    public void onSuccess() {
                    }
                }.cancel();
            }
        }
    }

    private void onMaxRoomsDialogCancelled(RoomPath path, DialogInterface dialogInterface) {
        roomEvents.dismissRoom(path);
    }

    private void acceptPrivateRoomInvite(RoomPath path, RoomSession session) {
        roomEvents.notifyRoomJoining(path);
        RoomListingSet joinOrigin = new RoomListingSet(RoomListingSet.ListingType.ACTIVE_CHATS);
        session.connect(requestQueue, joinOrigin, ProfileSettings.isModeratorSafely());
    }

    private void markRoomDisconnected(RoomPath path, boolean skipDisconnect) {
        String roomName;
        synchronized (lock) {
            RoomSession session = rooms.get(path);
            if (session != null) {
                roomName = session.getNickname();
                if (!skipDisconnect) {
                    session.disconnect();
                }
            } else {
                roomName = null;
            }
        }
        ChatList.getInstance().setChatInactive(path, roomName != null ? roomName : path.getName());
        ChatDatabase.updateActiveRoomChat(path, roomName, -1L, System.currentTimeMillis());
        notifyContentChanged(new ContentChangeEvent<>(path.toString(), ContentChangeEvent.Type.ROOM));
    }

    private void onAcceptInviteClicked(RoomPath path, RoomSession session, View view) {
        ThreadUtils.runInBackground(() -> acceptPrivateRoomInvite(path, session));
    }

    private void declinePrivateRoomInvite(RoomPath path) {
        closeRoom(path, ViewSource.ROOM_CHAT_WINDOW);
    }

    private void applyShowOfflineProfiles(boolean showOfflineProfiles) {
        synchronized (lock) {
            for (RoomSession session : rooms.values()) {
                session.resetPages(showOfflineProfiles);
            }
        }
    }

    private void onDeclineInviteClicked(RoomPath path, View view) {
        ThreadUtils.runInBackground(() -> declinePrivateRoomInvite(path));
    }

    private void markRoomRead(RoomPath path) {
        setRoomUnread(path, false);
        ChatDatabase.markRoomMessagesRead(path);
    }

    private void handleServerMessage(String command, String[] params) {
        if ("CRMLS".equals(command)) {
            RoomPath path = RoomCommands.findRoomId(new VersionedRoomId(params[0]));
            if (path != null) {
                roomEvents.notifyOpenMemberList(path);
                return;
            }
        } else if ("ORPLO".equals(command)) {
            RoomPath path = RoomCommands.findRoomId(new VersionedRoomId(params[0]));
            if (path != null) {
                synchronized (this.lock) {
                    RoomSession session = rooms.get(path);
                    if (session != null) {
                        session.clearPages();
                        return;
                    }
                }
                return;
            }
        } else if ("CRUA".equals(command)) {
            RoomPath path = RoomCommands.findRoomId(new VersionedRoomId(params[0]));
            if (path != null) {
                String listId = params[1];
                boolean complete = params[2].equals("1");
                List<AnnouncedUser> users = new LinkedList<>();
                long currentTimeMillis = System.currentTimeMillis();
                for (int i = 3; i < params.length; i++) {
                    String[] fields = params[i].split(String.valueOf('\u0002'));
                    DisplayNick nick = new DisplayNick(fields[0]);
                    String profileImageId = ViewUtils.isNotEmpty(fields[1]) ? fields[1] : null;
                    int level = Integer.parseInt(fields[2]);
                    boolean online = "1".equals(fields[3]);
                    ControlNick member = new ControlNick(fields[4]);
                    VipStatus vipStatus = VipStatus.fromCode(fields[5]);
                    users.add(new AnnouncedUser(nick, member, profileImageId, StarLevel.of(level), online, vipStatus));
                }
                onRoomUsersUpdate(new AnnouncedUsers(path, currentTimeMillis, listId, complete, users));
                return;
            }
        } else if ("CRREATL".equals(command)) {
            for (String param : params) {
                String[] fields = param.split(String.valueOf('\u0002'), -1);
                RoomPath path = RoomCommands.findRoomId(new VersionedRoomId(fields[0]));
                if (path != null) {
                    double first = Double.parseDouble(fields[1]);
                    double second = Double.parseDouble(fields[2]);
                    TipInformation tipInformation = new TipInformation(first, second);
                    synchronized (this.lock) {
                        RoomSession session = rooms.get(path);
                        if (session == null) {
                            continue;
                        }
                        session.setState(tipInformation);
                    }
                    roomEvents.notifyTipInformationChanged(path, tipInformation);
                }
            }
        }
    }

    private void applyProfileImage(Nullable profile) {
        setStarLevel(((UserProfile) profile.getValue()).getLevel().getStarLevel());
    }

    private RoomSession removeRoom(RoomPath path) {
        synchronized (lock) {
            return rooms.remove(path);
        }
    }

    private void loadSessionForProfile(RoomPath path, SingleEmitter emitter) {
        emitter.onSuccess(getOrCreateRoom(path, path.getName(), showProfilePhotosInMessages, showProfilePhotosInListing, new RoomListingSet(RoomListingSet.ListingType.INTERNAL), RoomCommands::getCachedRoom, ProfileSettings.isShowOfflineProfile()));
    }

    private void onMentionRendered(RoomSession session, String text, RoomPath path, CharSequence rendered, Throwable error) {
        session.addToast(new RoomToast(text, path));
        List<RoomToast> mentions = session.drainToasts();
        if (!roomEvents.notifyToasts(path, mentions)) {
            session.addToasts(mentions);
        }
    }

    private void onInviteAlbumLoaded(RoomInvite invite, RoomPath path, RenneFenAlbumResult response) {
        RoomMemberInvitation invitation = response.getAlbum().isPresent()
                ? new RoomMemberInvitation(invite, response.getAlbum().getValue())
                : new RoomMemberInvitation(invite, null);
        RoomSession session = getRoom(path);
        if (session != null) {
            session.addListener(invitation);
        }
        notifyContentChanged(new ContentChangeEvent<>(path.toString(), ContentChangeEvent.Type.ROOM_INVITE));
    }

    public static RoomManager getInstance() {
        return INSTANCE;
    }

    private void onInviteAlbumFailed(RoomInvite invite, RoomPath path, Throwable error) {
        RoomMemberInvitation invitation = new RoomMemberInvitation(invite, null);
        RoomSession session = getRoom(path);
        if (session != null) {
            session.addListener(invitation);
        }
        notifyContentChanged(new ContentChangeEvent<>(path.toString(), ContentChangeEvent.Type.ROOM_INVITE));
    }

    private void applyReaction(ChatMessage message, Reaction reaction) {
        handleReaction(message, reaction);
    }

    private String nextPrivateRoomName() {
        int number;
        synchronized (lock) {
            Iterator<RoomSession> iterator = new LinkedList<>(rooms.values()).iterator();
            int highest = 0;
            while (iterator.hasNext()) {
                RoomSession session = iterator.next();
                if (session.isLocal()) {
                    String[] words = session.getNickname().split(" ");
                    int value = Integer.parseInt(words[words.length - 1]);
                    if (value > highest) {
                        highest = value;
                    }
                }
            }
            number = highest <= 0 ? 1 : highest + 1;
        }
        return GoApp.getInstance().getResources().getString(StringResources.private_room_default_name, Integer.valueOf(number));
    }

    private void openRoomFromWindow(RoomPath path, RoomListingSet joinOrigin) {
        if (path.isPrivateRoom()) {
            openPrivateRoom(path);
            return;
        }
        Objects.requireNonNull(joinOrigin);
        openPublicRoom(path, joinOrigin);
    }

    private String nextPrivateRoomName(String inviterName) {
        if (!ViewUtils.isNotBlank(inviterName)) {
            return nextPrivateRoomName();
        }
        int number;
        synchronized (lock) {
            Iterator<RoomSession> iterator = new LinkedList<>(rooms.values()).iterator();
            int highest = 0;
            while (iterator.hasNext()) {
                RoomSession session = iterator.next();
                if (session.isLocal() && session.getNickname().contains(inviterName)) {
                    String[] words = session.getNickname().split(" ");
                    int value = Integer.parseInt(words[words.length - 1]);
                    if (value > highest) {
                        highest = value;
                    }
                }
            }
            number = highest <= 0 ? 1 : highest + 1;
        }
        return GoApp.getInstance().getResources().getString(StringResources.private_room_name, inviterName, Integer.valueOf(number));
    }

    private void attachAboutRoomsListener(AboutRoomsListener listener) {
        String message;
        synchronized (lock) {
            this.aboutRoomsListener = listener;
            message = this.aboutRoomsMessage;
        }
        if (ViewUtils.isBlank(message)) {
            listener.onAboutRoomsMessageLoading();
            ServerRequests.sendChatRoomAction(null, null, "");
            return;
        }
        listener.onAboutRoomsMessageReceived(message);
    }

    private RoomSession getOrCreateRoom(RoomPath path, String roomName, boolean showMessagePhotos, boolean showJoinPartPhotos,
                                        RoomListingSet joinOrigin, RoomSession.RoomFactory roomFactory, boolean showOfflineProfiles) {
        RoomSession session;
        synchronized (lock) {
            session = rooms.get(path);
            if (session == null) {
                RoomSession created = createRoom(path, path.isPrivateRoom(), roomName, showMessagePhotos, showJoinPartPhotos, joinOrigin, roomFactory, showOfflineProfiles);
                rooms.put(path, created);
                return created;
            }
        }
        return session;
    }

    private void attachIgnoredMembersListener(IgnoredMembersListener listener) {
        synchronized (lock) {
            ignoredMembersListener = new WeakReference<>(listener);
        }
        listener.onIgnoredMemberListLoading();
        RoomListResponseHandler responseHandler = new RoomListResponseHandler(this);
        requestQueue.createRequestFor(CommandRegistry.criuLoginCommand).setListener(responseHandler).send();
    }

    private void addRoomInvitee(RoomPath path, Jid jid) {
        synchronized (lock) {
            RoomSession session = getRoom(path);
            if (session != null) {
                session.setPending(jid);
            }
        }
        notifyContentChanged(new ContentChangeEvent<>(path.toString(), ContentChangeEvent.Type.ROOM_INVITE));
    }

    @Deprecated
    private void reloadRoom(RoomPath path) {
        synchronized (lock) {
            RoomSession session = rooms.get(path);
            if (session != null) {
                session.clearCache();
                return;
            }
        }
    }

    private void performReload(RoomPath path) {
        reloadRoom(path);
    }

    private ChatItemListener getIncomingReadState(RoomPath path) {
        RoomViewListener window = roomEvents.getListener();
        if (window != null && window.getRoomPath().equals(path)) {
            return ChatItemListener.LEGACY_READ;
        }
        return ChatItemListener.LEGACY_UNREAD;
    }

    private void performFriendInvite(DisplayNick nick, RoomPath path, String message, ControlNick member, MaybeEmitter emitter) {
        if (isOwnNick(nick)) {
            emitter.onComplete();
            return;
        }
        String failureMessage = Strings.format(StringResources.room_friend_invitation_failed_message, nick.toString());
        AlertAction failureAlert = new AlertAction(null, failureMessage);
        if (getRoom(path) == null) {
            InfoMessageQueue.getInstance().enqueue(failureAlert);
            emitter.onComplete();
            return;
        }
        VersionedRoomId roomId = RoomCommands.getCachedRoom(path);
        if (roomId == null) {
            InfoMessageQueue.getInstance().enqueue(failureAlert);
            emitter.onComplete();
            return;
        }
        String text = !ViewUtils.isNotEmpty(message) ? "" : message;
        Single request = FriendInvitation.send(requestQueue, roomId, member, text).subscribeOn(AppSchedulers.io()).observeOn(AppSchedulers.mainThread());
        request.subscribe(emitter::onSuccess, error -> {
            if (!emitter.isDisposed()) {
                emitter.onError((Throwable) error);
            }
            InfoMessageQueue.getInstance().enqueue(failureAlert);
        });
    }

    private void onImageUploaded(RoomPath path, VersionedRoomId roomId, String text, RoomListCache messages, DisplayNick nick, ChatMessage replyTo, UploadResult result) {
        sendTextMessage(path, roomId, text, messages, nick, result.getImageId(), replyTo);
    }

    private void onTipRateUpdated(RoomPath path, TipInformation tipInformation, SingleEmitter emitter, ReactionsResult result) {
        synchronized (lock) {
            RoomSession session = rooms.get(path);
            if (session == null) {
                return;
            }
            session.setState(tipInformation);
        }
        roomEvents.notifyTipInformationChanged(path, tipInformation);
        emitter.onSuccess(result);
    }

    private void updateTipRateInternal(RoomPath path, TipInformation tipInformation, SingleEmitter emitter) {
        Single request = ReactionsLoader.fetch(path, tipInformation.getDefaultOrCurrent()).subscribeOn(AppSchedulers.io()).observeOn(AppSchedulers.mainThread());
        Consumer onSuccess = result -> onTipRateUpdated(path, tipInformation, emitter, (ReactionsResult) result);
        request.subscribe(onSuccess, error -> emitter.tryOnError((Throwable) error));
    }

    private void sendTextMessage(RoomPath path, VersionedRoomId roomId, String text, RoomListCache messages, DisplayNick nick, String imageId, ChatMessage replyTo) {
        long currentTimeMillis = System.currentTimeMillis();
        String colourPrefix = "`" + ChatRoomSettings.getTextColour();
        String colouredText = colourPrefix + text;
        boolean hasImage = ViewUtils.isNotEmpty(imageId);
        String replyType = "0";
        String imageOrProfileId = hasImage ? imageId : AppPrefs.getStringPref("profileImageId", "0");
        Pair colourAndText = ColorParser.splitColourCode(colouredText);
        NickColour nickColour = NickColours.INSTANCE.getColours(nick, (Integer) colourAndText.first);
        String replyToId;
        if (replyTo != null) {
            replyToId = replyTo.getNickname();
        } else {
            replyToId = null;
        }
        RoomRequest request = new RoomRequest(requestQueue, roomId, colouredText, imageId, replyToId) {
            @Override
            public void onFailed() {}

            @Override
            public void onRelayFailed() {}

            @Override
            public void onResponseWithReason(String messageId, VersionedRoomId failedRoomId, String failedText, String error) {
                if (error != null) {
                    InfoMessageQueue.getInstance().enqueue(new AlertAction(error));
                }
            }

            @Override
            public void onResponseMessage(String messageId, VersionedRoomId warnedRoomId, String warning) {
                RoomManager.this.roomEvents.notifyPresentVipPackage(path, warning);
            }

            @Override
            public void onResponseWithDetails(String messageId, VersionedRoomId sentRoomId, String sentText, String serverId, String notice) {
                messages.setEntryValue(serverId, messageId);
                if (RoomManager.this.isCurrentRoom(path)) {
                    RoomManager.this.notifyDataChanged(100, 3);
                }
                ChatDatabase.updateRoomMessageId(messageId, serverId);
                if (notice != null) {
                    InfoMessageQueue.getInstance().enqueue(new AlertAction(notice));
                }
            }
        };
        StarLevel level = starLevelVisible ? starLevel : null;
        VipStatus vipStatus = ((VipInformation) ((Nullable) VipManager.INSTANCE.getVipFlow()
                .filter(item -> ((Nullable) item).isPresent()).blockingFirst()).getValue()).getVip();
        String localMessageId = request.getRequestTag();
        String replyNick;
        String replyPreview;
        if (replyTo != null) {
            DisplayNick sender = replyTo.getName();
            replyNick = sender != null ? sender.toString() : "";
            if (replyTo.hasIndex()) {
                replyType = "3";
            }
            if (replyTo.hasIndex()) {
                replyPreview = GifItem.buildGifUrl(replyTo.getIndex(), replyTo.getLabel());
            } else {
                replyPreview = replyTo.getText();
                // Reply previews are capped at 80 characters
                if (replyPreview != null && replyPreview.length() > 80) {
                    replyPreview = replyPreview.substring(0, 80);
                }
            }
        } else {
            replyNick = null;
            replyType = null;
            replyPreview = null;
        }
        ChatMessage message = new ChatMessage(-1L, path, nick, null, currentTimeMillis, (String) colourAndText.second, imageOrProfileId, false, nickColour, null, false, null,
                new LinkedList<>(), localMessageId, true, level, ChatItemListener.LEGACY_SENT, vipStatus, -1, null, replyToId, replyNick, replyType, replyPreview);
        messages.addRoom(message);
        if (isCurrentRoom(path)) {
            notifyDataChanged(100, 1);
        }
        updateRoomPreview(path, message);
        ChatDatabase.insertRoomMessage(message);
        request.sendRequest();
    }

    private AboutRoomsListener getAboutRoomsListener() {
        synchronized (lock) {
            return aboutRoomsListener;
        }
    }

    /**
     * These accessors let RoomListResponseHandler, which fills the ignored members from a CRIULG
     * reply, reach the manager's lock, set and listener.
     */
    static Object getLock(RoomManager manager) {
        return manager.lock;
    }

    static Set<RoomEntry> getIgnoredMembers(RoomManager manager) {
        return manager.ignoredMembers;
    }

    static void notifyIgnoredMembersListener(RoomManager manager) {
        manager.notifyIgnoredMembersChanged();
    }

    private void notifyIgnoredMembersChanged() {
        IgnoredMembersListener listener;
        LinkedHashSet<RoomEntry> members;
        synchronized (lock) {
            Reference<IgnoredMembersListener> reference = ignoredMembersListener;
            if (reference == null) {
                return;
            }
            listener = reference.get();
            if (listener == null) {
                return;
            }
            members = new LinkedHashSet<>(ignoredMembers);
        }
        listener.onIgnoredMembersListReady(members);
    }

    private void onRoomUsersUpdate(AnnouncedUsers update) {
        RoomListCache messages;
        synchronized (lock) {
            RoomSession session = rooms.get(update.getTruncatedRoomPath());
            if (session == null || !session.isConnecting()) {
                return;
            }
            messages = session.getRoomConfig();
        }
        ChatDatabase.insertUsersAnnouncement(update);
        messages.addEvent(update);
        if (isCurrentRoom(update.getTruncatedRoomPath())) {
            notifyDataChanged(100, 1);
        }
    }

    private RoomSession getRoom(RoomPath path) {
        synchronized (lock) {
            return rooms.get(path);
        }
    }

    private void updateRoomPreview(RoomPath path, ChatMessage message) {
        ChatItem item = createChatItem(message, showProfilePhotosInMessages);
        synchronized (lock) {
            RoomSession session = rooms.get(path);
            if (session == null) {
                return;
            }
            session.setQuery(ChatPreview.of(item));
        }
        notifyContentChanged(new ContentChangeEvent<>(path.toString(), ContentChangeEvent.Type.MESSAGE_ROOM));
        if (!message.isBroadcast()) {
            setRoomUnread(path, message.getStatus() == ChatItemListener.LEGACY_UNREAD);
        }
    }

    private boolean isCurrentRoom(RoomPath path) {
        return path.equals(roomEvents.getRoomPath());
    }

    private void setRoomUnread(RoomPath path, boolean unread) {
        EmptyChatState state;
        boolean storedChanged;
        boolean stateChanged;
        synchronized (lock) {
            RoomSession session = rooms.get(path);
            if (session == null) {
                return;
            }
            state = session.getMode();
            storedChanged = true;
            if (state != null) {
                stateChanged = state.isUnread() != unread;
                state.setUnread(unread);
            } else {
                stateChanged = false;
            }
        }
        if (state != null && stateChanged) {
            notifyContentChanged(new ContentChangeEvent<>(path.toString(), ContentChangeEvent.Type.NOTIFICATION_ROOM));
            return;
        }
        EmptyChatState storedState = getNotificationState(path);
        synchronized (lock) {
            if (storedState != null) {
                if (storedState.isUnread() == unread) {
                    storedChanged = false;
                }
                storedState.setUnread(unread);
            }
        }
        if (storedChanged) {
            notifyContentChanged(new ContentChangeEvent<>(path.toString(), ContentChangeEvent.Type.NOTIFICATION_ROOM));
        }
    }

    private void openRoom(RoomSession session, RoomListingSet joinOrigin) {
        RoomPath path = session.getRoomId();
        String roomName = session.getNickname();
        boolean hasNotice = session.isE();
        String topic = session.getSessionKey();
        if (session.isConnected()) {
            roomEvents.notifyRoomJoining(path);
            return;
        }
        if (session.isConnecting()) {
            VersionedRoomId roomId = RoomCommands.getCachedRoom(path);
            Objects.requireNonNull(roomId);
            RoomWindowHolder holder = roomEvents;
            ShareLinkData details = session.getProfileKey();
            TipInformation tipInformation = session.getState();
            Objects.requireNonNull(tipInformation);
            holder.notifyRoomJoined(path, roomName, roomId, details, tipInformation, session.isReady());
            if (hasNotice) {
                roomEvents.notifyModerationPrivilegesGranted(path);
            }
            if (topic != null) {
                roomEvents.notifyRoomTopicReceived(path, topic);
                return;
            }
        } else if (session.getOwner() == null) {
            if (ConnectionManager.getInstance().isReconnecting()) {
                roomEvents.notifyRoomJoining(path);
            }
            if (ConnectionManager.getInstance().isLoggedOut()) {
                LoginController.showLogin();
                return;
            }
            if (topic != null) {
                roomEvents.notifyRoomTopicReceived(path, topic);
            }
            boolean moderator;
            try {
                if (ProfileSettings.isModerator()) {
                    if (VersionedRoomId.hasNumericSuffix(path)) {
                        RoomCommands.cacheRoom(path, new VersionedRoomId(path.toString()));
                    } else if (!session.isLocal()) {
                        VersionedRoomId roomId = VersionedRoomId.withDefaultSuffix(path);
                        synchronized (lock) {
                            rooms.remove(path);
                        }
                        joinNewRoom(roomId, session.getNickname(), joinOrigin);
                        return;
                    }
                    moderator = true;
                } else {
                    if (VersionedRoomId.hasNumericSuffix(path)) {
                        closeRoom(path, ViewSource.INTERNAL);
                        return;
                    }
                    moderator = false;
                }
            } catch (ProfileNotLoadedException e) {
                roomEvents.notifyRoomJoining(path);
                return;
            }
            roomEvents.notifyRoomJoining(path);
            String name = session.getNickname();
            ChatPreview preview = getRoomPreview(path);
            RoomPath basePath = path.getResolved();
            if (!basePath.equals(path)) {
                ChatList.getInstance().removeChatByJid(basePath);
            }
            ChatList.getInstance().updateChat(path, name, session.isLocal(), false, preview);
            if (!basePath.equals(path)) {
                ChatDatabase.deleteActiveRoomChat(basePath);
            }
            ChatDatabase.saveActiveRoomChat(path, name, session.isLocal(), joinOrigin);
            session.connect(requestQueue, joinOrigin, moderator);
            return;
        }
    }

    private void joinNewRoom(RoomPath path, String roomName, RoomListingSet joinOrigin) {
        Runnable join = () -> createAndRegisterRoom(path, roomName, joinOrigin);
        boolean canJoin;
        String replacedName;
        RoomPath replacedPath;
        boolean limitReached;
        boolean replaceInactive;
        synchronized (lock) {
            List<RoomSession> sessions = new LinkedList<>(rooms.values());
            int publicRooms = 0;
            int inactiveRooms = 0;
            for (RoomSession session : sessions) {
                if (!session.isLocal()) {
                    if (session.isClosed()) {
                        inactiveRooms++;
                    }
                    publicRooms++;
                }
            }
            canJoin = publicRooms < getRoomListingLimit() && publicRooms - inactiveRooms < getMaxActiveRooms();
            replacedName = null;
            if (!canJoin) {
                List<RoomSession> connected = new LinkedList<>();
                List<RoomSession> inactive = new LinkedList<>();
                for (RoomSession session : sessions) {
                    if (session.isConnecting()) {
                        connected.add(session);
                        continue;
                    }
                    if (session.isClosed()) {
                        inactive.add(session);
                    }
                }
                Collections.sort(connected, (first, second) -> {
                    if (first.getStartTime() < second.getStartTime()) {
                        return -1;
                    }
                    if (first.getStartTime() > second.getStartTime()) {
                        return 1;
                    }
                    return 0;
                });
                Collections.sort(inactive, (first, second) -> {
                    if (first.getLastTime() < second.getLastTime()) {
                        return -1;
                    }
                    if (first.getLastTime() > second.getLastTime()) {
                        return 1;
                    }
                    return 0;
                });
                if (!connected.isEmpty() || !inactive.isEmpty()) {
                    if (connected.size() == getMaxActiveRooms()) {
                        RoomSession replaced = connected.get(connected.size() - 1);
                        replacedPath = replaced.getRoomId();
                        replacedName = replaced.getNickname();
                        limitReached = false;
                        replaceInactive = false;
                    } else if (sessions.size() != getRoomListingLimit() || !inactive.isEmpty() || connected.isEmpty() || connected.size() > getMaxActiveRooms()) {
                        if (sessions.size() == getRoomListingLimit() && !inactive.isEmpty() && connected.size() < getMaxActiveRooms()) {
                            RoomSession replaced = inactive.get(0);
                            replacedPath = replaced.getRoomId();
                            replacedName = replaced.getNickname();
                            limitReached = false;
                            replaceInactive = true;
                        } else {
                            replacedPath = null;
                            limitReached = true;
                            replaceInactive = false;
                        }
                    } else {
                        RoomSession replaced = connected.get(connected.size() - 1);
                        replacedPath = replaced.getRoomId();
                        replacedName = replaced.getNickname();
                        limitReached = false;
                        replaceInactive = false;
                    }
                } else {
                    replacedPath = null;
                    limitReached = true;
                    replaceInactive = false;
                }
            } else {
                replacedPath = null;
                limitReached = false;
                replaceInactive = false;
            }
        }
        if (ConnectionManager.getInstance().isReconnecting()) {
            roomEvents.notifyRoomJoining(path);
        }
        if (ConnectionManager.getInstance().isLoggedOut()) {
            LoginController.showLogin();
            return;
        }
        if (limitReached) {
            String title = GoApp.getInstance().getString(StringResources.chat_room_max_active_rooms_title);
            String text = GoApp.getInstance().getString(StringResources.chat_room_max_joining_rooms_message, roomName);
            roomEvents.notifyRoomJoiningInternalClientError(path, 1, title, text);
            return;
        }
        if (canJoin) {
            join.run();
            return;
        }
        if (replaceInactive) {
            closeRoom(replacedPath, ViewSource.JOIN_LIMIT_REACHED);
            join.run();
            return;
        }
        String title = Strings.getString(StringResources.chat_room_max_active_rooms_title);
        String text = Strings.format(StringResources.chat_room_max_active_rooms_message, replacedName, roomName);
        String replaceButton = Strings.getString(StringResources.chat_room_max_active_rooms_button_replace);
        String cancelButton = Strings.getString(android.R.string.cancel);
        RoomPath pathToReplace = replacedPath;
        DialogInterface.OnClickListener replaceListener = (dialog, which) -> onReplaceRoomConfirmed(pathToReplace, join, dialog, which);
        DialogInterface.OnClickListener cancelListener = (dialog, which) -> onMaxRoomsCancelled(path, dialog, which);
        DialogInterface.OnCancelListener dismissListener = dialog -> onMaxRoomsDialogCancelled(path, dialog);
        roomEvents.notifyMaxActiveRoomsReached(path, title, text, replaceButton, replaceListener, cancelButton, cancelListener, dismissListener);
    }

    private void openPrivateRoom(RoomPath path) {
        RoomSession session;
        boolean isPendingCreation;
        synchronized (lock) {
            session = rooms.get(path);
            if (session == null) {
                return;
            }
            isPendingCreation = pendingCreation != null ? session.getRoomId().equals(pendingCreation.getRoomId()) : false;
        }
        String roomName = session.getNickname();
        boolean hasPendingImage = session.isOwnerMode();
        Uri pendingImage = session.getUri();
        if (session.isConnected()) {
            roomEvents.notifyRoomJoining(path);
            return;
        }
        if (session.isConnecting()) {
            VersionedRoomId roomId = RoomCommands.getCachedRoom(path);
            Objects.requireNonNull(roomId);
            RoomWindowHolder holder = roomEvents;
            ShareLinkData details = session.getProfileKey();
            TipInformation tipInformation = session.getState();
            Objects.requireNonNull(tipInformation);
            holder.notifyRoomJoined(path, roomName, roomId, details, tipInformation, session.isReady());
            if (hasPendingImage) {
                roomEvents.notifyPrivateRoomOwnershipGiven(path, pendingImage);
            }
            return;
        }
        if (ConnectionManager.getInstance().isReconnecting() && isPendingCreation) {
            String title = GoApp.getInstance().getString(StringResources.reconnecting_disconnected_title);
            String text = GoApp.getInstance().getString(StringResources.private_room_creation_no_connection);
            roomEvents.notifyRoomJoiningFailed(path, title, text);
            return;
        }
        if (isPendingCreation) {
            roomEvents.notifyRoomJoining(path);
            RoomListingSet joinOrigin = new RoomListingSet(RoomListingSet.ListingType.ACTIVE_CHATS);
            ChatPreview preview = getRoomPreview(path);
            ChatList.getInstance().updateChat(path, roomName, true, false, preview);
            ChatDatabase.saveActiveRoomChat(path, roomName, true, joinOrigin);
            session.connectOpenRoom(requestQueue);
            return;
        }
        Jid inviter = session.getOwner();
        if (inviter != null) {
            ContactItem contact = ContactManager.getInstance().getContact(inviter);
            String inviterName = contact != null ? contact.getDisplayName() : inviter.getLocalPart();
            String title = Strings.getString(StringResources.private_room_invite_title);
            String text = Strings.format(StringResources.private_room_invite_message, inviterName);
            String acceptButton = Strings.getString(StringResources.general_accept);
            String declineButton = Strings.getString(StringResources.general_decline);
            View.OnClickListener acceptListener = view -> onAcceptInviteClicked(path, session, view);
            View.OnClickListener declineListener = view -> onDeclineInviteClicked(path, view);
            roomEvents.showPrivateRoomInvite(path, title, text, acceptButton, acceptListener, declineButton, declineListener);
            return;
        }
        roomEvents.notifyRoomJoining(path);
        RoomListingSet joinOrigin = new RoomListingSet(RoomListingSet.ListingType.ACTIVE_CHATS);
        session.connect(requestQueue, joinOrigin, ProfileSettings.isModeratorSafely());
    }

    private void onRoomJoinFailed(RoomSession session, int code, String title, String message) {
        RoomPath path = session.getRoomId();
        if (code == 12) {
            VersionedRoomId roomId = RoomCommands.getCachedRoom(path);
            if (roomId == null) {
                VersionedRoomId newRoomId = VersionedRoomId.withDefaultSuffix(path);
                RoomCommands.cacheRoom(path, newRoomId);
                ViewSource reason = ViewSource.INTERNAL;
                RoomCommands.runIfCachedWithCallback(path, reason);
                closeRoom(newRoomId, reason);
                RoomCommands.uncacheRoom(path);
                return;
            }
            onRoomJoined(session, roomId);
            return;
        }
        RoomCommands.uncacheRoom(path);
        removeRoom(path);
        session.close();
        clearRoomStateAsync(path);
        ChatList.getInstance().removeChatByJid(path);
        ChatDatabase.deleteActiveRoomChat(path);
        if (ViewUtils.isNotBlank(message) && !ViewUtils.isNotBlank(title)) {
            title = GoApp.getInstance().getString(StringResources.general_error);
        }
        if (roomEvents.hasListener()) {
            roomEvents.notifyRoomJoiningFailed(path, title, message);
        } else if (ViewUtils.isNotBlank(title) && ViewUtils.isNotBlank(message)) {
            InfoMessageQueue.getInstance().enqueue(new AlertAction(title, message));
        }
        notifyContentChanged(new ContentChangeEvent<>(path.toString(), ContentChangeEvent.Type.ROOM));
    }

    private void refreshSessionForMembers(RoomPath path, SingleEmitter emitter) {
        RoomSession session = getOrCreateRoom(path, path.getName(), showProfilePhotosInMessages, showProfilePhotosInListing, new RoomListingSet(RoomListingSet.ListingType.INTERNAL), RoomCommands::getCachedRoom, ProfileSettings.isShowOfflineProfile());
        session.clearPages();
        emitter.onSuccess(session);
    }

    private void onRoomJoined(RoomSession session, VersionedRoomId roomId) {
        RoomCommands.cacheRoom(session.getRoomId(), roomId);
        if (session.isLocal()) {
            PrivateRoomStore.linkRooms(session.getRoomId(), roomId);
            PrivateRoomStore.saveJid(session.getRoomId(), null);
            session.setPending(null);
            synchronized (lock) {
                RoomSession creating = pendingCreation;
                if (creating != null && creating.getRoomId().equals(session.getRoomId())) {
                    pendingCreation = null;
                }
            }
        }
        RoomPath path = session.getRoomId();
        String roomName = session.getNickname();
        RoomChatEntry entry = ChatList.getInstance().findContactChat(path);
        if (entry != null && !entry.getRoomPath().equals(path)) {
            RoomPath previousPath = entry.getRoomPath();
            ChatList.getInstance().renameChat(previousPath, path, roomName);
            ChatDatabase.renameActiveRoom(previousPath, path);
        }
        ChatList.getInstance().setChatActive(path, roomName);
        ChatDatabase.updateActiveRoomChat(path, roomName, System.currentTimeMillis(), -1L);
        if (session.isLocal()) {
            NotificationHelper.getInstance().clearPrivateRoomInvites(GoApp.getInstance());
        }
        RoomWindowHolder holder = roomEvents;
        ShareLinkData details = session.getProfileKey();
        TipInformation tipInformation = session.getState();
        Objects.requireNonNull(tipInformation);
        holder.notifyRoomJoined(path, roomName, roomId, details, tipInformation, session.isReady());
        String topic = session.getSessionKey();
        if (topic != null) {
            roomEvents.notifyRoomTopicReceived(path, topic);
        }
        notifyContentChanged(new ContentChangeEvent<>(path.toString(), ContentChangeEvent.Type.ROOM));
        if (roomEvents.isMemberListOpen(path)) {
            session.clearPages();
        }
    }

    private void createPrivateRoomInternal(Activity activity) {
        String roomName = nextPrivateRoomName();
        RoomPath path = new RoomPath(RoomPath.PRIVATE_ROOM_PREFIX + System.currentTimeMillis());
        RoomListingSet joinOrigin = new RoomListingSet(RoomListingSet.ListingType.ACTIVE_CHATS);
        synchronized (lock) {
            if (pendingCreation != null) {
                ThreadUtils.runOnMainThread(() -> Toast.makeText(activity, StringResources.private_room_creation_already_in_progress, Toast.LENGTH_LONG).show());
                return;
            }
            RoomSession session = pendingCreation = createRoom(path, true, roomName, showProfilePhotosInMessages, showProfilePhotosInListing, joinOrigin, RoomCommands::getCachedRoom, ProfileSettings.isShowOfflineProfile());
            rooms.put(path, session);
            pendingCreation.setOwnerAndUri(true, null);
        }
        ThreadUtils.runOnMainThread(() -> PrivateRoomChatActivity.startActivity(activity, path, roomName));
    }

    private void detachIgnoredMembersListener() {
        synchronized (lock) {
            Reference<IgnoredMembersListener> reference = ignoredMembersListener;
            if (reference != null) {
                reference.clear();
            }
            ignoredMembersListener = null;
        }
    }

    private void clearRoomState(RoomPath path) {
        RoomSession session = getRoom(path);
        RoomListCache messages;
        if (session != null) {
            messages = session.getRoomConfig();
        } else {
            messages = null;
        }
        ChatDatabase.deleteRoomData(path);
        if (messages != null) {
            messages.reset();
            if (isCurrentRoom(path)) {
                notifyDataChanged(100, 5);
            }
        }
    }

    private void detachAboutRoomsListener() {
        synchronized (lock) {
            aboutRoomsListener = null;
        }
    }

    private void resetState() {
        ownNick = ChatRoomSettings.getNick();
        synchronized (lock) {
            pendingInvites.clear();
            for (RoomSession session : rooms.values()) {
                session.close();
            }
        }
        NickColours.INSTANCE.clear();
        starLevel = null;
        starLevelVisible = true;
        ChatList.getInstance().resetFlags();
    }

    private void loadSessionForMemberList(RoomPath path, SingleEmitter emitter) {
        emitter.onSuccess(getOrCreateRoom(path, path.getName(), showProfilePhotosInMessages, showProfilePhotosInListing, new RoomListingSet(RoomListingSet.ListingType.INTERNAL), RoomCommands::getCachedRoom, ProfileSettings.isShowOfflineProfile()));
    }

    public static ChatItem createChatItem(ChatMessage message, boolean showPhotos) {
        if (message.isBroadcast()) {
            return new ServerMessageRow(message);
        }
        if (message.hasIndex()) {
            if (showPhotos) {
                return new GifMessageItem(message);
            }
            return new GifItem(message);
        }
        if (showPhotos) {
            return new UserProfileMessageItem(message);
        }
        return new MessageItem(message);
    }

    private void refreshSessionForMemberUpdates(RoomPath path, SingleEmitter emitter) {
        RoomSession session = getOrCreateRoom(path, path.getName(), showProfilePhotosInMessages, showProfilePhotosInListing, new RoomListingSet(RoomListingSet.ListingType.INTERNAL), RoomCommands::getCachedRoom, ProfileSettings.isShowOfflineProfile());
        session.clearPages();
        emitter.onSuccess(session);
    }

    public void createPrivateRoom(Activity activity) {
        ThreadUtils.runInBackground(() -> createPrivateRoomInternal(activity));
    }

    public void leaveRoom(RoomPath path, ViewSource reason) {
        roomEvents.dismissRoom(path);
        synchronized (lock) {
            RoomSession session = rooms.get(path);
            if (session != null && session.isConnecting()) {
                RoomCommands.runIfCachedWithCallback(path, reason);
            }
        }
        markRoomDisconnected(path, false);
    }

    public void removeIgnoredMembersListener(IgnoredMembersListener listener) {
        ThreadUtils.runInBackground(() -> detachIgnoredMembersListener());
    }

    public void sendReaction(ChatMessage message, Reaction reaction) {
        ThreadUtils.runInBackground(() -> applyReaction(message, reaction));
    }

    public void deleteMessages(RoomPath path, long[] messageIds) {
        if (messageIds.length != 0) {
            RoomListCache messages;
            synchronized (lock) {
                RoomSession session = rooms.get(path);
                if (session == null || session.isClosed()) {
                    return;
                }
                messages = session.getRoomConfig();
            }
            ChatDatabase.deleteRoomMessages(messageIds);
            messages.removeByIds(messageIds);
            if (isCurrentRoom(path)) {
                notifyDataChanged(100, 3);
            }
            ChatMessage lastMessage = messages.getLastRoom();
            if (lastMessage != null) {
                updateRoomPreview(path, lastMessage);
            }
        }
    }

    public void onRoomWindowClosed(RoomViewListener window) {
        if (Objects.equals(roomEvents.getRoomPath(), window.getRoomPath())) {
            roomEvents.setListener(null);
        }
    }

    public ReactionDetail getOwnReaction(RoomPath path, String messageId) {
        RoomListCache messages;
        synchronized (lock) {
            RoomSession session = rooms.get(path);
            if (session == null) {
                return null;
            }
            messages = session.getRoomConfig();
        }
        return messages.getRoomInfo(messageId);
    }

    public void removeAboutRoomsListener(AboutRoomsListener listener) {
        ThreadUtils.runInBackground(() -> detachAboutRoomsListener());
    }

    public void addContentChangeListener(ContentChangeListener listener) {
        synchronized (contentListeners) {
            contentListeners.add(listener);
        }
    }

    public void onRoomWindowOpened(RoomViewListener window, RoomListingSet joinOrigin) {
        RoomPath roomPath = window.getRoomPath();
        roomEvents.setListener(window);
        ThreadUtils.runInBackground(() -> openRoomFromWindow(roomPath, joinOrigin));
    }

    public void reportRoom(RoomPath path, String reason, int category, String details) {
        RoomCommands.runIfCachedWithStringInt(path, reason, category, details);
    }

    public void setAboutRoomsListener(AboutRoomsListener listener) {
        ThreadUtils.runInBackground(() -> attachAboutRoomsListener(listener));
    }

    public void setIgnoredMembersListener(IgnoredMembersListener listener) {
        ThreadUtils.runInBackground(() -> attachIgnoredMembersListener(listener));
    }

    public void checkRoomCosts(RoomCostListener listener) {
        if (AppPrefs.getBooleanPref("explain_rooms_adding_cost", true)) {
            int viewingCost = AppPrefs.getIntPref("rooms_viewing_cost", -1);
            int addingCost = AppPrefs.getIntPref("rooms_adding_cost", -1);
            if (viewingCost > -1 && addingCost > -1) {
                listener.onRoomCosts(viewingCost, addingCost);
            }
        }
    }

    public void leaveDecayedRooms() {
        if (!AppStateMonitor.getInstance().isAppInForeground()) {
            long decayTime = getRoomDecayTime();
            long currentTimeMillis = System.currentTimeMillis();
            List<RoomPath> decayed = new LinkedList<>();
            synchronized (this.lock) {
                if (rooms.isEmpty()) {
                    return;
                }
                for (RoomSession session : new LinkedList<>(rooms.values())) {
                    if (session.isClosed()) {
                        long lastActive = session.getLastTime();
                        if (lastActive == 0L || currentTimeMillis - lastActive < decayTime) {
                            continue;
                        }
                        decayed.add(session.getRoomId());
                    }
                }
            }
            for (RoomPath path : decayed) {
                closeRoom(path, ViewSource.ACTIVE_CHATS);
            }
        }
    }

    public void onRoomViewed(RoomPath path) {}

    public void addInvitee(RoomPath path, Jid jid) {
        ThreadUtils.runInBackground(() -> addRoomInvitee(path, jid));
    }

    public int getMessagePosition(RoomPath path, String messageId) {
        RoomSession session;
        synchronized (lock) {
            session = rooms.get(path);
            if (session == null) {
                return -1;
            }
        }
        return session.getRoomConfig().indexOfRoom(messageId);
    }

    public void clearNotifications(RoomPath path) {
        synchronized (lock) {
            RoomSession session = getRoom(path);
            if (session != null) {
                session.clearNotifications();
            }
        }
    }

    public void reportInviteSender(Jid jid, ControlNick member, RoomPath path, int category, String details) {
        RoomCommands.runIfCachedWithPayloadCode(jid, member, path, category, details, null, null);
    }

    public Pair loadChatListEntries() {
        List<ChatListEntry> roomEntries = new LinkedList<>();
        List<ChatListEntry> privateEntries = new LinkedList<>();
        synchronized (lock) {
            for (RoomSession session : loadRoomsFromDatabase()) {
                if (rooms.get(session.getRoomId()) != null) {
                    rooms.put(session.getRoomId(), session);
                }
            }
            ArrayList<RoomPath> obsoletePaths = new ArrayList<>();
            ArrayList<RoomSession> sessions = new ArrayList<>(rooms.values());
            for (RoomSession session : sessions) {
                if (!session.isLocal() && VersionedRoomId.hasNumericSuffix(session.getRoomId())) {
                    RoomPath basePath = session.getRoomId().getResolved();
                    if (!basePath.equals(session.getRoomId()) && rooms.containsKey(basePath)) {
                        obsoletePaths.add(basePath);
                    }
                }
            }
            for (RoomPath path : obsoletePaths) {
                rooms.remove(path);
                ChatDatabase.deleteActiveRoomChat(path);
            }
            for (RoomSession session : new LinkedList<>(rooms.values())) {
                ChatPreview preview = session.getQuery();
                EmptyChatState state = session.getMode();
                if (session.isLocal()) {
                    ChatListEntry entry = new PrivateRoomChatEntry(session.getRoomId(), session.getNickname(), session.getOwner() != null, preview);
                    entry.setNotificationState(state);
                    privateEntries.add(entry);
                    continue;
                }
                ChatListEntry entry = new RoomChatEntry(session.getRoomId(), session.getNickname(), preview);
                entry.setNotificationState(state);
                roomEntries.add(entry);
            }
        }
        return Pair.create(roomEntries, privateEntries);
    }

    public void reportInviteAlbumImage(RoomUserKey memberRef, ReceivedRoomInviteReportUserActivity.RoomInviteProfileAlbumImageReportingReasons reasons,
            String imageId, String details) {
        RoomCommands.runIfSessionWithInviteReasons(memberRef, reasons, imageId, details, null, null);
    }

    public NickColour getNickColours(DisplayNick nick, int colourIndex) {
        return NickColours.INSTANCE.getColours(nick, colourIndex);
    }

    public void reportMemberProfile(RoomUserKey memberRef, int category, String details) {
        reportMemberProfile(memberRef, category, details, Collections.emptyList());
    }

    public void reportMemberProfile(RoomUserKey memberRef, int category, String details, List<String> imageIds) {
        if (category == 5 && ViewUtils.isNotBlank(details)) {
            RoomCommands.runIfSessionWithReasons(memberRef, category, details, imageIds, null, null);
            return;
        }
        RoomCommands.runIfSessionWithList(memberRef, category, imageIds, null, null);
    }

    public Observable observeMemberList(RoomPath path) {
        return Single.create(emitter -> loadSessionForMemberList(path, emitter))
                .subscribeOn(AppSchedulers.mainThread()).observeOn(AppSchedulers.mainThread())
                .flatMapObservable(session -> ((RoomSession) session).getProfiles());
    }

    public void reportProfileAlbumImage(RoomUserKey memberRef, RenneFenReportUserActivity.RenneFenAlbumImageReportingReasons reasons, String imageId,
            String details) {
        RoomCommands.runIfSessionWithProfileReasons(memberRef, reasons, imageId, details, null, null);
    }

    public void reportRoomMember(RoomPath path, ControlNick member, int category) {
        RoomCommands.runIfCachedWithCode(path, member, category, null, null);
    }

    public void reportRoomMember(RoomPath path, ControlNick member, int category, String details) {
        RoomCommands.runIfCachedWithText(path, member, category, details, null, null);
    }

    @Deprecated
    public void reloadRoomAsync(RoomPath path) {
        ThreadUtils.runInBackground(() -> performReload(path));
    }

    public ChatPreview getRoomPreview(RoomPath path) {
        RoomSession session = getRoom(path);
        if (session == null) {
            return getChatPreview(path);
        }
        if (session.getQuery() != null) {
            return session.getQuery().copy();
        }
        ChatPreview preview = getChatPreview(path);
        if (preview != null) {
            session.setQuery(preview.copy());
        }
        return preview;
    }

    public EmptyChatState getNotificationState(RoomPath path) {
        RoomSession session = getRoom(path);
        EmptyChatState state;
        if (session == null) {
            state = ChatDatabase.hasUnreadRoomMessages(path);
        } else if (session.getMode() != null) {
            state = session.getMode().copy();
        } else {
            state = ChatDatabase.hasUnreadRoomMessages(path);
            if (state != null) {
                session.setMode(state.copy());
            }
        }
        if (state != null) {
            return state;
        }
        EmptyChatState emptyState = new EmptyChatState();
        if (session != null) {
            session.setMode(emptyState.copy());
        }
        return emptyState;
    }

    public NickColour getOwnNickColours() {
        DisplayNick nick = ownNick;
        return NickColours.INSTANCE.getColours(nick, ChatRoomSettings.getTextColour());
    }

    public Maybe inviteFriend(RoomPath path, ControlNick member, DisplayNick nick, String message) {
        return Maybe.create(emitter -> performFriendInvite(nick, path, message, member, emitter));
    }

    public List<ChatItem> getMessages(RoomPath path) {
        RoomSession session;
        synchronized (lock) {
            session = rooms.get(path);
            if (session == null) {
                return new ArrayList<>();
            }
        }
        return session.getRoomConfig().snapshot();
    }

    public void sendGif(RoomPath path, int gifIndex, String gifId, ChatMessage replyTo) {
        RoomSession session = getRoom(path);
        if (session != null) {
            RoomListCache messages = session.getRoomConfig();
            if (!session.isClosed() && !session.isConnected()) {
                DisplayNick nick = ChatRoomSettings.getNick();
                if (nick != null) {
                    VersionedRoomId roomId = RoomCommands.getCachedRoom(path);
                    if (roomId != null) {
                        String replyToId;
                        if (replyTo != null) {
                            replyToId = replyTo.getNickname();
                        } else {
                            replyToId = null;
                        }
                        RoomGifRequest request = new RoomGifRequest(requestQueue, roomId, gifIndex, gifId, replyToId) {
                            @Override
                            public void onDisplayed() {}

                            @Override
                            public void onReportDone() {}

                            @Override
                            public void onAccepted(String messageId, VersionedRoomId sentRoomId, String sentGifId, String serverId) {
                                messages.setEntryValue(serverId, messageId);
                                if (RoomManager.this.isCurrentRoom(path)) {
                                    RoomManager.this.notifyDataChanged(100, 3);
                                }
                                ChatDatabase.updateRoomMessageId(messageId, serverId);
                            }

                            @Override
                            public void onRejected(String messageId, VersionedRoomId failedRoomId, String failedGifId, String error) {
                                if (error != null) {
                                    InfoMessageQueue.getInstance().enqueue(new AlertAction(error));
                                }
                            }

                            @Override
                            public void onSkipped(String messageId, VersionedRoomId limitedRoomId) {
                                InfoMessageQueue.getInstance().enqueue(new AlertAction(Strings.getString(StringResources.gif_rate_limited)));
                            }
                        };
                        long currentTimeMillis = System.currentTimeMillis();
                        StarLevel level = starLevelVisible ? starLevel : null;
                        VipStatus vipStatus = ((VipInformation) ((Nullable) VipManager.INSTANCE.getVipFlow()
                                .filter(item -> ((Nullable) item).isPresent()).blockingFirst()).getValue()).getVip();
                        String replyType = "0";
                        String profileImageId = AppPrefs.getStringPref("profileImageId", "0");
                        String localMessageId = request.getTag();
                        String replyPreview;
                        String replyNick;
                        if (replyTo != null) {
                            DisplayNick sender = replyTo.getName();
                            replyNick = sender != null ? sender.toString() : "";
                            if (replyTo.hasIndex()) {
                                replyType = "3";
                            }
                            if (replyTo.hasIndex()) {
                                replyPreview = GifItem.buildGifUrl(replyTo.getIndex(), replyTo.getLabel());
                            } else {
                                replyPreview = replyTo.getText();
                                // Reply previews are capped at 80 characters
                                if (replyPreview != null && replyPreview.length() > 80) {
                                    replyPreview = replyPreview.substring(0, 80);
                                }
                            }
                        } else {
                            replyNick = null;
                            replyType = null;
                            replyPreview = null;
                        }
                        ChatMessage message = new ChatMessage(-1L, path, nick, null, currentTimeMillis, null, profileImageId, false, NickColours.INSTANCE.getColours(nick, 0), null,
                                false, null, new LinkedList<>(), localMessageId, true, level, ChatItemListener.LEGACY_SENT, vipStatus, gifIndex, gifId, replyToId,
                                replyNick, replyType, replyPreview);
                        messages.addRoom(message);
                        if (isCurrentRoom(path)) {
                            notifyDataChanged(100, 1);
                        }
                        updateRoomPreview(path, message);
                        ChatDatabase.insertRoomMessage(message);
                        request.send();
                    }
                }
            }
        }
    }

    public int getMemberCount(RoomPath path) {
        synchronized (lock) {
            RoomSession session = rooms.get(path);
            if (session != null) {
                return session.getPageCount();
            }
        }
        return -1;
    }

    public void sendMessage(RoomPath path, String text, FileHandle image, ChatInputView.MessageSentListener listener, ChatMessage replyTo) {
        RoomSession session = getRoom(path);
        if (session == null) {
            ThreadUtils.postToMain(() -> listener.onMessageSent(false));
            return;
        }
        RoomListCache messages = session.getRoomConfig();
        if (session.isClosed()) {
            ThreadUtils.postToMain(() -> listener.onMessageSent(false));
            return;
        }
        if (session.isConnected()) {
            ThreadUtils.postToMain(() -> listener.onMessageSent(false));
            return;
        }
        DisplayNick nick = ChatRoomSettings.getNick();
        if (nick == null) {
            ThreadUtils.postToMain(() -> listener.onMessageSent(false));
            return;
        }
        VersionedRoomId roomId = RoomCommands.getCachedRoom(path);
        if (roomId == null) {
            ThreadUtils.postToMain(() -> listener.onMessageSent(false));
            return;
        }
        ThreadUtils.postToMain(() -> listener.onMessageSent(true));
        if (image != null && session.isReady()) {
            ImageCacheManager.getInstance().uploadImage("RoomChat", image)
                    .subscribe(result -> onImageUploaded(path, roomId, text, messages, nick, replyTo, (UploadResult) result),
                    error -> {
                        AlertAction alert = new AlertAction(Strings.getString(StringResources.live_chat_failed_to_send_message_due_to_failed_image_upload));
                        InfoMessageQueue.getInstance().enqueue(alert);
                    });
            return;
        }
        sendTextMessage(path, roomId, text, messages, nick, null, replyTo);
    }

    public Observable observeMemberUpdates(RoomPath path) {
        return Single.create(emitter -> refreshSessionForMemberUpdates(path, emitter))
                .subscribeOn(AppSchedulers.mainThread()).observeOn(AppSchedulers.mainThread())
                .flatMapObservable(session -> ((RoomSession) session).getPages());
    }

    @Override
    public void onTextColourChanged(int colour) {}

    public Single getRoomName(RoomPath path) {
        return Single.create(emitter -> resolveRoomName(path, emitter)).subscribeOn(AppSchedulers.mainThread());
    }

    public void closeRoom(RoomPath path, ViewSource reason) {
        roomEvents.dismissRoom(path);
        RoomSession session = removeRoom(path);
        if (session != null) {
            if (session.isConnecting()) {
                RoomCommands.runIfCachedWithCallback(path, reason);
            }
            if (session.isLocal()) {
                PrivateRoomStore.forgetRoom(path);
            }
            session.disconnect();
            session.close();
            synchronized (lock) {
                RoomSession creating = pendingCreation;
                if (creating != null && session.getRoomId().equals(creating.getRoomId())) {
                    synchronized (lock) {
                        pendingCreation = null;
                    }
                }
            }
        }
        ChatList.getInstance().removeChatByJid(path);
        ThreadUtils.runInBackground(() -> {
            ChatDatabase.deleteActiveRoomChat(path);
            ChatDatabase.deleteRoomData(path);
        });
        notifyContentChanged(new ContentChangeEvent<>(path.toString(), ContentChangeEvent.Type.ROOM));
    }

    public void dismissRoomCostExplanation() {
        AppPrefs.setBooleanPref("explain_rooms_adding_cost", false);
    }

    @Override
    public void onMessagePhotosChanged(boolean enabled) {
        boolean currentRoomChanged;
        synchronized (lock) {
            boolean ownProfilePrivate = ProfileSettings.isOwnProfilePrivate();
            showProfilePhotosInMessages = ChatRoomSettings.getShowMessagePhotos();
            showProfilePhotosInListing = ChatRoomSettings.getShowJoinPartPhotos();
            currentRoomChanged = false;
            showProfilePhotosInMessages = showProfilePhotosInMessages && !ownProfilePrivate;
            showProfilePhotosInListing = showProfilePhotosInListing && !ownProfilePrivate;
            for (RoomSession session : rooms.values()) {
                session.getRoomConfig().setOptions(showProfilePhotosInMessages, showProfilePhotosInListing);
                if (isCurrentRoom(session.getRoomId())) {
                    currentRoomChanged = true;
                }
            }
        }
        if (currentRoomChanged) {
            notifyDataChanged(100, 3);
        }
    }

    public void markRoomReadAsync(RoomPath path) {
        ThreadUtils.runInBackground(() -> markRoomRead(path));
    }

    @SuppressLint("CheckResult")
    public Single updateTipRate(RoomPath path, TipInformation tipInformation) {
        return Single.create(emitter -> updateTipRateInternal(path, tipInformation, emitter));
    }

    @Override
    public void onListingPhotosChanged(boolean enabled) {}

    public long getRoomDecayTime() {
        long decayTime = AppPrefs.getLongPref("rooms_decay_time", -1L);
        if (decayTime == -1L) {
            try {
                if (ProfileSettings.isModerator()) {
                    return Long.parseLong(Strings.getString(StringResources.rooms_decay_time_milliseconds_moderator));
                }
                return Long.parseLong(Strings.getString(StringResources.rooms_decay_time_milliseconds));
            } catch (ProfileNotLoadedException e) {
                return Long.parseLong(Strings.getString(StringResources.rooms_decay_time_milliseconds));
            }
        }
        return decayTime;
    }

    public Single loadMemberProfile(RoomPath path, ControlNick member, int index) {
        return Single.create(emitter -> loadSessionForProfile(path, emitter))
                .subscribeOn(AppSchedulers.mainThread()).observeOn(AppSchedulers.mainThread())
                .flatMap(session -> ((RoomSession) session).loadProfilesPage(member, index));
    }

    public boolean shouldShowTipHint(RoomPath path) {
        boolean showHint;
        synchronized (lock) {
            RoomSession session = rooms.get(path);
            if (session == null) {
                return false;
            }
            showHint = session.isOpen();
        }
        return showHint;
    }

    public int getRoomListingLimit() {
        int limit = AppPrefs.getIntPref("rooms_listing_limit", -1);
        if (limit == -1) {
            try {
                if (ProfileSettings.isModerator()) {
                    return GoApp.getInstance().getResources().getInteger(Integers.rooms_listing_limit_moderator);
                }
                return GoApp.getInstance().getResources().getInteger(Integers.rooms_listing_limit);
            } catch (ProfileNotLoadedException e) {
                return GoApp.getInstance().getResources().getInteger(Integers.rooms_listing_limit);
            }
        }
        return limit;
    }

    public boolean shouldShowImageHint(RoomPath path) {
        boolean showHint;
        synchronized (lock) {
            RoomSession session = rooms.get(path);
            if (session == null) {
                return false;
            }
            showHint = session.isLocked();
        }
        return showHint;
    }

    @Override
    public void onLoginStateChanged(ConnectionState state, LoginState loginState) {
        switch (loginState) {
            case LOGGED_IN:
                synchronized (lock) {
                    for (RoomSession session : rooms.values()) {
                        session.disconnect();
                    }
                }
                resetState();
                return;
            case AUTO_LOGIN:
            case LOGGING_IN:
            case PRE_LOGIN:
                {
                    NotificationHelper.getInstance().clearPrivateRoomInvites(GoApp.getInstance());
                    List<Pair> roomsToDisconnect = new LinkedList<>();
                    synchronized (lock) {
                        for (RoomSession session : rooms.values()) {
                            roomsToDisconnect.add(Pair.create(session.getRoomId(), Boolean.valueOf(session.isLocal())));
                        }
                    }
                    for (Pair pair : roomsToDisconnect) {
                        RoomPath path = (RoomPath) pair.first;
                        roomEvents.notifyRoomNotCurrentlyJoinable(path);
                        markRoomDisconnected(path, true);
                    }
                    resetState();
                    return;
                }
            case LOGGED_OUT:
                {
                    NotificationHelper.getInstance().clearPrivateRoomInvites(GoApp.getInstance());
                    List<RoomPath> paths = new LinkedList<>();
                    synchronized (lock) {
                        for (RoomSession session : rooms.values()) {
                            paths.add(session.getRoomId());
                        }
                    }
                    for (RoomPath path : paths) {
                        roomEvents.notifyRoomNotCurrentlyJoinable(path);
                        markRoomDisconnected(path, false);
                    }
                    synchronized (lock) {
                        for (RoomSession session : rooms.values()) {
                            session.close();
                        }
                    }
                    clear();
                    return;
                }
            default:
                return;
        }
    }

    public int getMaxActiveRooms() {
        int limit = AppPrefs.getIntPref("rooms_max_active", -1);
        if (limit == -1) {
            try {
                if (ProfileSettings.isModerator()) {
                    return GoApp.getInstance().getResources().getInteger(Integers.rooms_max_active_moderator);
                }
                return GoApp.getInstance().getResources().getInteger(Integers.rooms_max_active);
            } catch (ProfileNotLoadedException e) {
                return GoApp.getInstance().getResources().getInteger(Integers.rooms_max_active);
            }
        }
        return limit;
    }

    public void notifyContentChanged(ContentChangeEvent<?> change) {
        ArrayList<ContentChangeListener> listeners;
        synchronized (contentListeners) {
            listeners = new ArrayList<>(contentListeners);
        }
        for (ContentChangeListener listener : listeners) {
            listener.onContentChanged(change);
        }
    }

    public boolean shouldShowGifHint(RoomPath path) {
        boolean showHint;
        synchronized (lock) {
            RoomSession session = rooms.get(path);
            if (session == null) {
                return false;
            }
            showHint = session.isMuted();
        }
        return showHint;
    }

    @Override
    public void onJoinPartPhotosChanged(boolean enabled) {
        boolean currentRoomChanged;
        synchronized (lock) {
            boolean ownProfilePrivate = ProfileSettings.isOwnProfilePrivate();
            showProfilePhotosInMessages = ChatRoomSettings.getShowMessagePhotos();
            showProfilePhotosInListing = ChatRoomSettings.getShowJoinPartPhotos();
            currentRoomChanged = false;
            showProfilePhotosInMessages = showProfilePhotosInMessages && !ownProfilePrivate;
            showProfilePhotosInListing = showProfilePhotosInListing && !ownProfilePrivate;
            for (RoomSession session : rooms.values()) {
                session.getRoomConfig().setOptions(showProfilePhotosInMessages, showProfilePhotosInListing);
                if (isCurrentRoom(session.getRoomId())) {
                    currentRoomChanged = true;
                }
            }
        }
        if (currentRoomChanged) {
            notifyDataChanged(100, 3);
        }
    }

    public ControlNick getOwnMemberId() {
        return ownMemberId;
    }

    public void onAboutRoomsMessage(String command, String message) {
        synchronized (lock) {
            this.aboutRoomsMessage = message;
        }
        AboutRoomsListener listener = getAboutRoomsListener();
        if (listener != null) {
            listener.onAboutRoomsMessageReceived(message);
        }
    }

    public void showMemberProfile(Activity activity, RoomPath path, ControlNick member) {
        showMemberProfile(activity, path, member, false);
    }

    public DisplayNick getOwnNick() {
        return ownNick;
    }

    public void showMemberProfile(Activity activity, RoomPath path, ControlNick member, boolean fromInvite) {
        RoomMemberProfilesActivity.start(activity, path, member, fromInvite);
    }

    @Override
    public void onConnectionStateChanged(ConnectionState state, LoginState loginState) {}

    public void onIdleKick(RoomPath path) {
        RoomListCache messages;
        synchronized (lock) {
            RoomSession session = rooms.get(path);
            if (session == null) {
                return;
            }
            session.setFlagF(true);
            session.disconnect();
            session.close();
            messages = session.getRoomConfig();
        }
        int colour = ColorParser.getColour(0);
        NickColour nickColour = new NickColour(0, colour, colour);
        String text = GoApp.getInstance().getResources().getString(StringResources.chat_room_idle_kick_message);
        messages.addRoom(new ChatMessage(-1L, path, ChatMessage.WILDCARD, null, System.currentTimeMillis(), text, "0", true, nickColour, "", false, null,
                new LinkedList<>(), "-1", false, null, ChatItemListener.LEGACY_READ, VipStatus.IS_NOT_VIP, -1, null, null, null,
                null, null));
        if (isCurrentRoom(path)) {
            notifyDataChanged(100, 1);
        }
        roomEvents.notifyIdleKicked(path);
        markRoomDisconnected(path, false);
    }

    public void openPrivateRoomWindow(Activity activity, RoomPath path) {
        String roomName;
        synchronized (lock) {
            RoomSession session = rooms.get(path);
            if (session == null) {
                return;
            }
            roomName = session.getNickname();
        }
        ThreadUtils.postToMain(() -> PrivateRoomChatActivity.startActivity(activity, path, roomName));
    }

    @Override
    public void onOfflineContactsChanged(boolean enabled) {}

    public void ignoreMember(RoomPath path, ControlNick member, DisplayNick nick, IgnoreUserListener listener) {
        RoomPath roomId = RoomCommands.getCachedRoom(path);
        if (roomId == null) {
            return;
        }
        Request.DefaultCallback responseListener = new Request.DefaultCallback() {
            @Override
            public boolean onResponse(String command, String[] params) {
                if ("1".equals(params[0]) && params.length >= 2) {
                    String ignoreId = params[1];
                    RoomEntry entry = new RoomEntry(ignoreId, member, nick);
                    synchronized (RoomManager.this.lock) {
                        RoomManager.this.ignoredMembers.add(entry);
                        for (RoomSession session : RoomManager.this.rooms.values()) {
                            session.sendMessage(member, ignoreId);
                        }
                    }
                    if (listener != null) {
                        listener.onRoomUserIgnored(member, nick, ignoreId);
                    }
                    RoomManager.this.notifyIgnoredMembersChanged();
                } else if (params.length >= 2) {
                    String error = params[1];
                    if (listener != null) {
                        listener.onRoomUserNotIgnored(member, error);
                    }
                }
                return true;
            }
        };
        requestQueue.createRequestFor(CommandRegistry.criuaCommand).addStringArg(roomId.toString()).addStringArg(member.toString())
                .setTimeoutMillis(15000L).setListener(responseListener).send();
    }

    public void onKicked(RoomPath path, String message) {
        boolean isPrivate;
        String roomName;
        synchronized (lock) {
            RoomSession session = rooms.get(path);
            if (session == null) {
                return;
            }
            isPrivate = session.isLocal();
            if (!isPrivate) {
                session.close();
            }
            roomName = session.getNickname();
        }
        if (!isPrivate) {
            clearRoomStateAsync(path);
            ChatList.getInstance().removeChatByJid(path);
            ChatDatabase.deleteActiveRoomChat(path);
            InfoMessageQueue.getInstance().enqueue(new AlertAction(roomName, message));
        } else {
            onMessage(null, path, ChatMessage.WILDCARD, null, "0", message, "", false, new LinkedList<>(), false, null, VipStatus.IS_NOT_VIP, null,
                    null, null, null);
            markRoomDisconnected(path, false);
        }
        roomEvents.notifyKicked(path);
        notifyContentChanged(new ContentChangeEvent<>(path.toString(), ContentChangeEvent.Type.ROOM));
    }

    public void onMentions(RoomPath path, List<String> mentions) {
        if (mentions.isEmpty()) {
            return;
        }
        RoomSession session;
        synchronized (lock) {
            session = rooms.get(path);
            if (session == null) {
                return;
            }
        }
        if (mentions.size() == 1) {
            session.addToast(new RoomToast(mentions.get(0), path));
            return;
        }
        List<RoomToast> roomMentions = new LinkedList<>();
        for (String text : mentions) {
            roomMentions.add(new RoomToast(text, path));
        }
        session.addToasts(roomMentions);
    }

    @Override
    public void onNickChanged(DisplayNick nick) {}

    @Deprecated
    public void requestRooms() {
        ServerRequests.sendCreateUserPhotoCount(null, null);
    }

    public void onPrivateRoomInvite(String roomId, Jid inviter) {
        ContactItem contact = ContactManager.getInstance().getContact(inviter);
        String inviterName;
        if (contact != null) {
            inviterName = contact.getDisplayName();
        } else {
            inviterName = inviter.getLocalPart();
        }
        VersionedRoomId joinedPath = new VersionedRoomId(roomId);
        RoomPath path = new RoomPath(joinedPath.toString());
        RoomCommands.cacheRoom(path, joinedPath);
        PrivateRoomStore.linkRooms(path, joinedPath);
        PrivateRoomStore.saveJid(path, inviter);
        RoomListingSet joinOrigin = new RoomListingSet(RoomListingSet.ListingType.INTERNAL);
        String roomName = nextPrivateRoomName(inviterName);
        RoomSession session = createRoom(path, true, roomName, showProfilePhotosInMessages, showProfilePhotosInListing, joinOrigin, RoomCommands::getCachedRoom, ProfileSettings.isShowOfflineProfile());
        session.setPending(inviter);
        synchronized (lock) {
            rooms.put(path, session);
        }
        ChatPreview preview = getRoomPreview(path);
        ChatList.getInstance().updateChat(path, roomName, true, true, preview);
        ChatDatabase.saveActiveRoomChat(path, roomName, true, joinOrigin);
        notifyContentChanged(new ContentChangeEvent<>(path.toString(), ContentChangeEvent.Type.ROOM));
        NotificationHelper.getInstance().showPrivateRoomInvite(GoApp.getInstance(), path, inviterName, null);
    }

    public Completable addMemberContact(RoomPath path, ControlNick member, DisplayNick nick) {
        if (isOwnNick(nick)) {
            return Completable.complete();
        }
        VersionedRoomId roomId = RoomCommands.getCachedRoom(path);
        if (roomId == null) {
            return Completable.complete();
        }
        return Completable.fromSingle(MemberContactRequest.create(requestQueue, roomId, member, nick).asSingle());
    }

    public void inviteContacts(RoomPath path, List<Jid> contacts) {
        for (Jid jid : contacts) {
            RoomCommands.runIfCachedWithPayload(path, jid, null, null);
        }
    }

    public void onPrivateRoomImageSelected(RoomPath path, Uri uri) {
        RoomSession session = getRoom(path);
        if (session == null) {
            return;
        }
        session.setOwnerAndUri(true, uri);
        roomEvents.notifyPrivateRoomOwnershipGiven(path, uri);
    }

    public void unignoreMember(ControlNick member, DisplayNick nick, String ignoreId, UnignoreUserListener listener) {
        if (!ViewUtils.isNotBlank(ignoreId)) {
            return;
        }
        Request.DefaultCallback responseListener = new Request.DefaultCallback() {
            @Override
            public boolean onResponse(String command, String[] params) {
                if ("1".equals(params[0])) {
                    synchronized (RoomManager.this.lock) {
                        Iterator<RoomEntry> iterator = RoomManager.this.ignoredMembers.iterator();
                        RoomEntry removed = null;
                        while (iterator.hasNext()) {
                            RoomEntry entry = iterator.next();
                            if (ignoreId.equals(entry.getTitle())) {
                                iterator.remove();
                                removed = entry;
                                break;
                            }
                        }
                        if (removed != null) {
                            for (RoomSession session : RoomManager.this.rooms.values()) {
                                session.removeUser(removed.getEntryId());
                            }
                        }
                    }
                    if (listener != null) {
                        listener.onRoomUserUnIgnored(member, nick);
                    }
                    RoomManager.this.notifyIgnoredMembersChanged();
                } else if (params.length >= 2) {
                    String error = params[1];
                    if (listener != null) {
                        listener.onRoomUserNotUnIgnored(member, error);
                    }
                }
                return true;
            }
        };
        requestQueue.createRequestFor(CommandRegistry.criurCommand).addStringArg(ignoreId).setListener(responseListener).send();
    }

    public boolean isOwnNick(DisplayNick nick) {
        return nick.equals(getOwnNick());
    }

    public void onReactionRemoved(ReactionDetail detail) {
        RoomPath path = detail.getRoomPath();
        String messageId = detail.getMessageId();
        ControlNick member = detail.getControlNick();
        Objects.requireNonNull(member);
        if (ChatDatabase.deleteRoomReactions(path, messageId, member) != -1L) {
            RoomListCache messages;
            synchronized (lock) {
                RoomSession session = rooms.get(path);
                if (session == null) {
                    return;
                }
                messages = session.getRoomConfig();
            }
            ItemsResult result = messages.removeMember(detail.getMessageId(), detail.getReaction());
            if (!result.isUnavailable()) {
                List<ReactionCount> counts = result.getItems();
                Objects.requireNonNull(counts);
                ChatDatabase.setMessageReactions(path, messageId, counts);
                if (isCurrentRoom(path)) {
                    notifyDataChanged(100, 3);
                }
            }
        }
    }

    public void onReactionReceived(ReactionDetail detail, boolean notifyUser, String text) {
        RoomPath path = detail.getRoomPath();
        String messageId = detail.getMessageId();
        ControlNick member = detail.getControlNick();
        Objects.requireNonNull(member);
        ReactionDetail previous = ChatDatabase.getRoomReaction(path, messageId, member);
        if ((previous == null ? ChatDatabase.insertRoomReaction(detail) : ChatDatabase.updateRoomReaction(detail)) != -1L) {
            RoomSession session;
            RoomListCache messages;
            synchronized (lock) {
                session = rooms.get(path);
                if (session == null) {
                    return;
                }
                messages = session.getRoomConfig();
            }
            if (previous != null) {
                if (messages.removeMember(previous.getMessageId(), previous.getReaction()).isUnavailable()) {
                    return;
                }
                if (detail.isAuthoredByMe()) {
                    messages.removeRoomInfo(previous.getMessageId());
                }
            }
            ItemsResult result = messages.joinRoom(detail);
            if (!result.isUnavailable()) {
                if (detail.isAuthoredByMe()) {
                    messages.putRoomInfo(detail);
                }
                List<ReactionCount> counts = result.getItems();
                Objects.requireNonNull(counts);
                ChatDatabase.setMessageReactions(path, messageId, counts);
                if (isCurrentRoom(path)) {
                    notifyDataChanged(100, 3);
                }
                if (notifyUser && ViewUtils.isNotBlank(text)) {
                    String mentionText = detail.getReaction().getEmoji().getText() + text;
                    ViewUtils.formatEmojis(mentionText, (rendered, error) -> onMentionRendered(session, mentionText, path, rendered, error));
                }
            }
        }
    }

    public void onGifMessage(String serverMessageId, RoomPath path, DisplayNick nick, ControlNick member, String imageId, String statusText, boolean isAdmin, List<ReactionCount> reactions, boolean canReact,
            StarLevel level, VipStatus vipStatus, int gifIndex, String gifId, String replyToId, String replyNick, String replyType, String replyPreview) {
        long currentTimeMillis = System.currentTimeMillis();
        RoomListCache messages;
        synchronized (lock) {
            RoomSession session = rooms.get(path);
            if (session == null) {
                return;
            }
            messages = session.getRoomConfig();
        }
        NickColour nickColour = NickColours.INSTANCE.getColours(nick, 0);
        ChatItemListener readState = getIncomingReadState(path);
        ChatMessage message = new ChatMessage(-1L, path, nick, member, currentTimeMillis, null, imageId, true, nickColour, statusText, isAdmin, serverMessageId, reactions, "-1", canReact, level, readState,
                vipStatus, gifIndex, gifId, replyToId, replyNick, replyType, replyPreview);
        long id = ChatDatabase.insertRoomMessage(message);
        if (id >= 0L) {
            message = message.withId(id);
        }
        messages.addRoom(message);
        if (isCurrentRoom(path)) {
            notifyDataChanged(100, 1);
        }
        updateRoomPreview(path, message);
    }

    @Override
    public void onAccountDeactivationFeatureStatusChanged(boolean enabled) {}

    @Override
    public void onAccountDeletionFeatureStatusChanged(boolean enabled) {}

    @Override
    public void onAirtimeFeaturesOneChanged(boolean enabled) {}

    @Override
    public void onAirtimeFeaturesTwoChanged(boolean enabled) {}

    @Override
    public void onChatRoomListingUserProfilePhotosFeatureStatusChanged(boolean enabled) {}

    @Override
    public void onChatRoomMessageUserProfilePhotosFeatureStatusChanged(boolean enabled) {
        boolean currentRoomChanged;
        synchronized (lock) {
            boolean messagePhotos = ChatRoomSettings.getShowMessagePhotos();
            currentRoomChanged = false;
            showProfilePhotosInMessages = messagePhotos && !ProfileSettings.isOwnProfilePrivate();
            showProfilePhotosInListing = ChatRoomSettings.getShowJoinPartPhotos() && !ProfileSettings.isOwnProfilePrivate();
            for (RoomSession session : rooms.values()) {
                session.getRoomConfig().setOptions(showProfilePhotosInMessages, showProfilePhotosInListing);
                if (isCurrentRoom(session.getRoomId())) {
                    currentRoomChanged = true;
                }
            }
        }
        if (currentRoomChanged) {
            notifyDataChanged(100, 1);
        }
    }

    @Override
    public void onChatRenneFenAlbumPhotosFeatureStatusChanged(boolean enabled) {}

    @Override
    public void onChatRoomSlidingProfilesFeatureStatusChanged(boolean enabled) {}

    @Override
    public void onChatWindowNewIntroScreenFeatureStatusChanged(boolean enabled) {}

    @Override
    public void onModeratorStatusConfirmed(boolean isModerator) {
        loadChatListEntries();
        List<RoomSession> sessionsToOpen = new LinkedList<>();
        synchronized (lock) {
            for (RoomSession session : rooms.values()) {
                if (!isModerator && !session.isLocal() && VersionedRoomId.hasNumericSuffix(session.getRoomId())) {
                    continue;
                }
                sessionsToOpen.add(session);
            }
        }
        for (RoomSession session : sessionsToOpen) {
            openRoom(session, new RoomListingSet(RoomListingSet.ListingType.INTERNAL));
        }
    }

    @Override
    public void onOwnProfilePrivateConfirmed(boolean isPrivate) {
        boolean currentRoomChanged;
        synchronized (lock) {
            showProfilePhotosInMessages = ChatRoomSettings.getShowMessagePhotos();
            showProfilePhotosInListing = ChatRoomSettings.getShowJoinPartPhotos();
            currentRoomChanged = false;
            showProfilePhotosInMessages = showProfilePhotosInMessages && !isPrivate;
            showProfilePhotosInListing = showProfilePhotosInListing && !isPrivate;
            for (RoomSession session : rooms.values()) {
                session.getRoomConfig().setOptions(showProfilePhotosInMessages, showProfilePhotosInListing);
                if (isCurrentRoom(session.getRoomId())) {
                    currentRoomChanged = true;
                }
            }
        }
        if (currentRoomChanged) {
            notifyDataChanged(100, 3);
        }
    }

    @Override
    public void onShowOfflineProfileConfirmed(boolean showOfflineProfile) {
        applyShowOfflineProfiles(showOfflineProfile);
    }

    @Override
    public void onSmsIntentsFeatureStatusChanged(boolean enabled) {}

    public void addPendingInvite(Jid jid, ControlNick member, DisplayNick nick, RoomPath path, String message) {
        RoomUserKey memberRef = new RoomUserKey(path, member);
        synchronized (lock) {
            pendingInvites.put(jid, new RoomUser(jid, memberRef, nick, message));
        }
    }

    /**
     * Debug menu item: shows the room's online-invite notice as if a member had invited the user
     * (CCS, then the profile in CRPG), with the user standing in for the member. Nothing is sent.
     */
    public void sendFakeOnlineInvite(RoomPath path) {
        Jid jid = AccountManager.getLocalUserId();
        addPendingInvite(jid, ownMemberId, ownNick, path, null);
        onInviteProfile(new RoomInviteProfile(jid, null, ownNick.toString(), null, null, null, null, 0, 0, null,
                StarLevel.getOffline(), null, VipStatus.IS_NOT_VIP, false, null));
    }

    public void onInviteProfile(RoomInviteProfile profile) {
        Jid jid = profile.jid;
        RoomInvite invite;
        RoomPath path;
        VersionedRoomId roomId;
        synchronized (lock) {
            RoomUser pending = pendingInvites.remove(jid);
            if (pending == null) {
                return;
            }
            invite = new RoomInvite(profile, pending);
            path = invite.roomCategory;
            roomId = RoomCommands.getCachedRoom(path);
            if (roomId == null) {
                return;
            }
        }
        ImageCacheManager.getInstance().createRoomAlbumObservable(path, invite.roomType, roomId)
                .subscribeOn(AppSchedulers.mainThread()).observeOn(AppSchedulers.mainThread())
                .subscribe(response -> onInviteAlbumLoaded(invite, path, (RenneFenAlbumResult) response),
                error -> onInviteAlbumFailed(invite, path, (Throwable) error));
    }

    public void openPublicRoom(RoomPath path, RoomListingSet joinOrigin) {
        RoomSession session;
        synchronized (lock) {
            session = rooms.get(path);
        }
        if (session != null) {
            openRoom(session, joinOrigin);
        } else {
            joinNewRoom(path, path.getName(), joinOrigin);
        }
        if (session != null) {
            List<RoomToast> mentions = session.drainToasts();
            if (!roomEvents.notifyToasts(path, mentions)) {
                session.addToasts(mentions);
            }
        }
    }

    /**
     * Asks for the next page of the room's offline members (the member list's "load more"); the
     * page arrives in the stream observeMemberUpdates gives.
     */
    public void resetRoomOnMain(RoomPath path) {
        RoomSession session = getRoom(path);
        if (session != null) {
            session.clearSession();
        }
    }

    /**
     * Whether the room's member list shows the stars of online members, as the room's join
     * answer set it; false for a room not open here.
     */
    public boolean isRoomOpen(RoomPath path) {
        RoomSession session = getRoom(path);
        return session != null && session.isOpen();
    }

    /**
     * Whether the room's member list shows the stars of offline members, as the room's join
     * answer set it; false for a room not open here.
     */
    public boolean isRoomPinned(RoomPath path) {
        RoomSession session = getRoom(path);
        return session != null && session.isLocked();
    }

    /**
     * Whether the room's member list shows bigger profile pictures, as the room's join answer
     * set it; false for a room not open here.
     */
    public boolean isRoomVisible(RoomPath path) {
        RoomSession session = getRoom(path);
        return session != null && session.isMuted();
    }

    public void sendMemberCommand(RoomPath path, ControlNick member) {
        RoomCommands.runIfCachedWithSecret(path, member, null, null);
    }

    public void onRoomEvents(long timestamp, RoomPath path, List<RoomMemberEvent> events) {
        RoomListCache messages;
        synchronized (lock) {
            RoomSession session = rooms.get(path);
            if (session == null || !session.isConnecting()) {
                return;
            }
            messages = session.getRoomConfig();
        }
        ChatDatabase.saveRoomJoinPartEvents(events);
        messages.addThreadEntry(timestamp, events);
        if (isCurrentRoom(path)) {
            notifyDataChanged(100, 1);
        }
    }

    public void showNotice(RoomPath path) {
        synchronized (lock) {
            RoomSession session = rooms.get(path);
            if (session == null) {
                return;
            }
            session.setE(true);
        }
        roomEvents.notifyModerationPrivilegesGranted(path);
    }

    public Observable observeMembers(RoomPath path) {
        return Single.create(emitter -> refreshSessionForMembers(path, emitter))
                .subscribeOn(AppSchedulers.mainThread()).observeOn(AppSchedulers.mainThread())
                .flatMapObservable(session -> ((RoomSession) session).getPages());
    }

    public void onMessage(String serverMessageId, RoomPath path, DisplayNick nick, ControlNick member, String imageId, String text, String statusText, boolean isAdmin, List<ReactionCount> reactions,
            boolean canReact, StarLevel level, VipStatus vipStatus, String replyToId, String replyNick, String replyType, String replyPreview) {
        long currentTimeMillis = System.currentTimeMillis();
        RoomListCache messages;
        synchronized (lock) {
            RoomSession session = rooms.get(path);
            if (session == null) {
                return;
            }
            messages = session.getRoomConfig();
        }
        Pair colourAndText = ColorParser.splitColourCode(text);
        NickColour nickColour = NickColours.INSTANCE.getColours(nick, (Integer) colourAndText.first);
        ChatItemListener readState = getIncomingReadState(path);
        ChatMessage message = new ChatMessage(-1L, path, nick, member, currentTimeMillis, (String) colourAndText.second, imageId, true, nickColour, statusText, isAdmin, serverMessageId, reactions, "-1", canReact, level,
                readState, vipStatus, -1, null, replyToId, replyNick, replyType, replyPreview);
        long id = ChatDatabase.insertRoomMessage(message);
        if (id >= 0L) {
            message = message.withId(id);
        }
        messages.addRoom(message);
        if (isCurrentRoom(path)) {
            notifyDataChanged(100, 1);
        }
        if (!message.isBroadcast()) {
            updateRoomPreview(path, message);
        }
    }

    public void sendMemberRequest(ControlNick member, String text, RoomPath path, String extra) {
        RoomCommands.runIfCachedWithPasscode("", member, text, path, extra);
    }

    public void onTopic(RoomPath path, String topic) {
        synchronized (lock) {
            RoomSession session = rooms.get(path);
            if (session == null) {
                return;
            }
            session.setSessionKey(topic);
        }
        roomEvents.notifyRoomTopicReceived(path, topic);
    }

    public void resetAllMembers() {
        synchronized (lock) {
            for (RoomSession session : rooms.values()) {
                if (session != null) {
                    session.close();
                }
            }
        }
    }

    public void setRoomCosts(int viewingCost, int addingCost) {
        int storedViewingCost = AppPrefs.getIntPref("rooms_viewing_cost", -1);
        int storedAddingCost = AppPrefs.getIntPref("rooms_adding_cost", -1);
        if (viewingCost != storedViewingCost || addingCost != storedAddingCost) {
            AppPrefs.setBooleanPref("explain_rooms_adding_cost", true);
        }
        AppPrefs.setIntPref("rooms_viewing_cost", viewingCost);
        AppPrefs.setIntPref("rooms_adding_cost", addingCost);
    }

    public void clear() {
        resetState();
        synchronized (lock) {
            pendingCreation = null;
            rooms.clear();
        }
    }

    public void setOwnIdentity(DisplayNick nick, ControlNick memberId) {
        ownNick = nick;
        this.ownMemberId = memberId;
    }

    public void setStarLevelVisible(boolean starLevelVisible) {
        this.starLevelVisible = starLevelVisible;
    }

    public void setStarLevel(StarLevel starLevel) {
        this.starLevel = starLevel;
    }

    public interface IgnoredMembersListener {
        void onIgnoredMemberListLoading();

        void onIgnoredMembersListReady(Set<RoomEntry> members);
    }

    public interface IgnoreUserListener {
        void onRoomUserIgnored(ControlNick member, DisplayNick nick, String ignoreId);

        void onRoomUserNotIgnored(ControlNick member, String error);
    }

    public interface UnignoreUserListener {
        void onRoomUserNotUnIgnored(ControlNick member, String error);

        void onRoomUserUnIgnored(ControlNick member, DisplayNick nick);
    }

    public interface AboutRoomsListener {
        void onAboutRoomsMessageLoading();

        void onAboutRoomsMessageReceived(String message);
    }

    public interface RoomCostListener {
        void onRoomCosts(int viewingCost, int addingCost);
    }

    public final class RoomJoinCallback implements RoomJoinListener {
        private final RoomSession session;
        private final String noConnectionMessage;

        public RoomJoinCallback(RoomSession session, String noConnectionMessage) {
            this.session = session;
            this.noConnectionMessage = noConnectionMessage;
        }

        @Override
        public void onJoined(boolean stale, VersionedRoomId roomId, JoinSuccessPayload payload) {
            if (stale) {
                RoomCommands.cacheRoom(session.getRoomId(), roomId);
                ServerRequests.sendCreateRoomP2(roomId, ViewSource.INTERNAL);
                return;
            }
            RoomManager.this.onRoomJoined(session, roomId);
        }

        @Override
        public void onFailure(boolean stale, String error) {
            if (stale) {
                return;
            }
            VipManager.showPromotionDialog(error);
            RoomManager.this.onRoomJoinFailed(session, 0, null, null);
        }

        @Override
        public void onError(boolean stale, FailurePayload failure) {
            if (stale) {
                return;
            }
            if (failure == null) {
                RoomManager.this.roomEvents.notifyRoomNotCurrentlyJoinable(session.getRoomId());
                return;
            }
            RoomManager.this.onRoomJoinFailed(session, failure.getFailureId(), failure.getTitle(), failure.getMessage());
        }

        @Override
        public void onJoinRequested() {
            RoomManager.this.roomEvents.notifyRoomJoining(session.getRoomId());
        }

        @Override
        public void onJoinCancelled() {
            RoomManager.this.roomEvents.notifyRoomJoiningInternalClientError(session.getRoomId(), 0, null, noConnectionMessage);
            LoginController.showLogin();
        }
    }
}
