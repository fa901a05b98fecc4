package app.chat.room;

import android.net.Uri;

import app.command.CommandQueue;
import app.command.CommandRegistry;
import app.contacts.ChatPreview;
import app.contacts.EmptyChatState;
import app.db.Jid;
import app.room.join.FailurePayload;
import app.room.join.JoinSuccessPayload;
import app.room.join.KnownRoomJoiner;
import app.room.join.RoomJoinAction;
import app.room.join.RoomJoinBase;
import app.room.join.RoomJoinListener;
import app.room.join.RoomJoinV2Action;
import app.room.join.TipInformation;
import app.room.join.TipRoomJoiner;
import app.roster.RosterPresenter;
import chat.invitations.InvitationStore;
import chat.invitations.RoomMemberInvitation;
import room.members.pager.MembersPager;
import app.share.ShareLinkData;
import logging.ErrorLogger;

import java.util.Collections;

import java.util.LinkedList;
import java.util.List;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;

/**
 * Holds the client state of one chat room and drives joining it. connect picks a join handler by
 * room kind: private rooms use an id stored in PrivateRoomStore, and new and existing rooms each
 * have their own joiner; connectOpenRoom uses a tip joiner. Each handler's onJoined copies the
 * success payload into this session's fields under the session lock, then passes the event to the
 * listener from setListener, as the other callbacks do. A roster presenter, an optional members
 * pager and an invitation store receive mute changes together, and a toast list buffers room
 * notices until drained. Almost every method locks the session itself.
 */
final class RoomSession {

    /**
     * Key of this room: looked up in PrivateRoomStore for local rooms and handed to every joiner,
     * the presenter and the pager.
     */
    private final RoomPath roomId;

    /**
     * Fixed at construction; when true, connect ignores newRoom and joins through the private-room
     * id stored for this path.
     */
    private final boolean local;
    private String nickname;
    private boolean ready;
    private Uri uri;
    private boolean open;
    private boolean muted;
    private boolean locked;
    private TipInformation state;
    private ShareLinkData profileKey;
    private final InvitationStore invitations;
    private ChatPreview query;
    private EmptyChatState mode;
    private Jid pendingRoom;
    private String sessionKey;

    private boolean ownerMode;
    private boolean flagE;
    private boolean flagF;
    private boolean trusted;
    private long startTime;
    private long lastTime;

    private final RosterPresenter presenter;
    private final RoomListCache cache;
    private RoomListingSet roomInfo;
    /**
     * Receives every join callback and the private-id error in connect; it is used without a null
     * check, so setListener must be called before connect.
     */
    private RoomJoinListener listener;
    /**
     * Current join handler, null before the first connect and after disconnect. The connect paths
     * build one only when this is null, so an existing handler, whatever its type, is reused until
     * disconnect clears it.
     */
    private RoomJoinBase roomJoin;
    /**
     * Built on a page-zero request; close, resetPages and clearCache drop it, while release only
     * clears its pages.
     */
    private MembersPager profilesPager;
    /**
     * Guarded by its own monitor as well as the session lock; every method that touches it takes
     * the session lock first, so the two locks are always taken in the same order.
     */
    private final List<RoomToast> toasts = new LinkedList<>();
    /**
     * Package-visible; the presenter and pager lambdas use it to turn a RoomPath into a
     * VersionedRoomId.
     */
    final RoomFactory factory;

    /**
     * ownerMode and flagF always start false; cacheOwnerMode and cacheFlagF configure only the
     * RoomListCache. Open, locked and muted start false, both times start at zero and state starts
     * null.
     */
    public RoomSession(RoomPath roomId, boolean local, String nickname, boolean cacheOwnerMode,
            boolean cacheFlagF, RoomListingSet roomInfo, RoomFactory factory, boolean isLoaded) {
        this.invitations = new InvitationStore();
        this.local = local;
        this.roomId = roomId;
        this.nickname = nickname;
        this.ownerMode = false;
        this.flagE = false;
        this.flagF = false;
        this.startTime = 0L;
        this.lastTime = 0L;
        this.cache = new RoomListCache(roomId, cacheOwnerMode, cacheFlagF);
        this.roomInfo = roomInfo;
        this.open = false;
        this.locked = false;
        this.muted = false;
        this.state = null;
        this.factory = factory;
        // The presenter sends through the command queue's default handler and resolves paths via
        // factory.
        CommandRegistry cmdRegistry = CommandQueue.getInstance().defaultHandler;
        presenter = new RosterPresenter(cmdRegistry, roomId, path -> factory.create((RoomPath) path), 5);
        // isLoaded tells the presenter whether its data counts as already initialised; resetPages
        // can change it later.
        presenter.setInitialised(isLoaded);
    }

    /**
     * Creates a RoomJoinAction only when no handler exists, then calls join() on whichever handler
     * is present. It reads the roomInfo field, which connect sets just before calling here.
     */
    private synchronized void connectNewRoom(CommandRegistry cmdRegistry) {
        if (roomJoin == null) {
            roomJoin = new RoomJoinAction(cmdRegistry, roomId, roomInfo) {
                @Override
                public void onJoined(boolean isReconnect, VersionedRoomId updatedRoomId,
                        JoinSuccessPayload joinSuccessResponse) {
                    // Payload values are copied while holding the session lock, so the
                    // synchronized getters never see half an update; flagF is cleared and nickname
                    // is taken from the name of the payload's room id.
                    synchronized (RoomSession.this) {
                        setFlagF(false);
                        setNickname(joinSuccessResponse.getRoomId().getName());
                        setOpen(joinSuccessResponse.isShowOnlineProfileStars());
                        setLocked(joinSuccessResponse.isShowOfflineProfileStars());
                        setMuted(joinSuccessResponse.isShowBiggerProfilePics());
                        setTrusted(joinSuccessResponse.isMuted());
                        setProfileKey(joinSuccessResponse.getShareRoomInformation());
                        RoomSession.this.setState(joinSuccessResponse.getTipInformation());
                        setReady(joinSuccessResponse.isLiveChat());
                    }
                    // Forwarded after the synchronized block ends, so the listener runs without
                    // holding the session lock.
                    listener.onJoined(isReconnect, updatedRoomId, joinSuccessResponse);
                }

                @Override
                public void onFailure(boolean isReconnect, String failureUri) {
                    listener.onFailure(isReconnect, failureUri);
                }

                @Override
                public void onError(boolean isReconnect, FailurePayload errorResponse) {
                    listener.onError(isReconnect, errorResponse);
                }

                @Override
                public void onJoinRequested() {
                    listener.onJoinRequested();
                }

                @Override
                public void onJoinCancelled() {
                    listener.onJoinCancelled();
                }
            };
        }
        roomJoin.join();
    }

    private synchronized void connectExistingRoom(CommandRegistry cmdRegistry) {
        if (roomJoin == null) {
            // Same flow as connectNewRoom but with a RoomJoinV2Action; its onJoined copies the
            // same payload fields before forwarding.
            roomJoin = new RoomJoinV2Action(cmdRegistry, roomId, roomInfo) {
                @Override
                public void onJoined(boolean isReconnect, VersionedRoomId updatedRoomId,
                        JoinSuccessPayload joinSuccessResponse) {
                    synchronized (RoomSession.this) {
                        setFlagF(false);
                        setNickname(joinSuccessResponse.getRoomId().getName());
                        setOpen(joinSuccessResponse.isShowOnlineProfileStars());
                        setLocked(joinSuccessResponse.isShowOfflineProfileStars());
                        setMuted(joinSuccessResponse.isShowBiggerProfilePics());
                        setTrusted(joinSuccessResponse.isMuted());
                        setProfileKey(joinSuccessResponse.getShareRoomInformation());
                        RoomSession.this.setState(joinSuccessResponse.getTipInformation());
                        setReady(joinSuccessResponse.isLiveChat());
                    }
                    listener.onJoined(isReconnect, updatedRoomId, joinSuccessResponse);
                }

                @Override
                public void onFailure(boolean isReconnect, String failureUri) {
                    listener.onFailure(isReconnect, failureUri);
                }

                @Override
                public void onError(boolean isReconnect, FailurePayload errorResponse) {
                    listener.onError(isReconnect, errorResponse);
                }

                @Override
                public void onJoinRequested() {
                    listener.onJoinRequested();
                }

                @Override
                public void onJoinCancelled() {
                    listener.onJoinCancelled();
                }
            };
        }
        roomJoin.join();
    }

    public boolean isReady() {
        return ready;
    }

    public synchronized boolean isLocal() {
        return local;
    }

    /**
     * Returns at once while the current handler is joining or joined, so repeated calls during a
     * join do nothing. roomInfo is stored first because the new-room and existing-room joiners are
     * built from that field.
     */
    public synchronized void connect(CommandRegistry cmdRegistry, RoomListingSet roomInfo,
            boolean newRoom) {
        // make sure we're not already connecting / connected
        if (roomJoin != null && (roomJoin.isJoining() || roomJoin.isJoined())) {
            return;
        }

        setRoomInfo(roomInfo);

        // Local rooms need an id saved earlier in PrivateRoomStore under this path. Without one,
        // the error is logged, the listener gets onError(false, null), and any existing handler is
        // disposed but stays in roomJoin.
        if (isLocal()) {
            VersionedRoomId privateRoomId = PrivateRoomStore
                    .loadRoomId(getRoomId());
            if (privateRoomId == null) {
                ErrorLogger.log(new Throwable("Attempted to join a private room, but the needed " +
                        "ID was not present when it should be!"));
                listener.onError(false, null);
                if (roomJoin != null)
                    roomJoin.dispose();
                return;
            }

            connectPrivateRoom(cmdRegistry, privateRoomId);
        } else if (newRoom) {
            connectNewRoom(cmdRegistry);
        } else {
            connectExistingRoom(cmdRegistry);
        }
    }

    public synchronized boolean isConnecting() {
        return roomJoin != null ? roomJoin.isJoined() : false;
    }

    public synchronized boolean isConnected() {
        return roomJoin != null ? roomJoin.isJoining() : false;
    }

    /**
     * Applies the same mute to the invitation store, the presenter and, when one exists, the
     * pager, so every member view stays in step.
     */
    public synchronized void sendMessage(ControlNick message, String text) {
        invitations.mute(message, text);
        presenter.mute(message, text);
        if (profilesPager != null) {
            profilesPager.applyMute(message, text);
        }
    }

    /**
     * Undoes sendMessage in the same three places.
     */
    public synchronized void removeUser(ControlNick message) {
        invitations.unmute(message);
        presenter.unmute(message);
        if (profilesPager != null) {
            profilesPager.applyUnmute(message);
        }
    }

    /**
     * The pager is created for page zero, which each screen of cards asks for first: its pages
     * begin with the member it was opened on. Asking for a later page first returns an error
     * result instead of throwing.
     */
    public synchronized Single loadProfilesPage(ControlNick message, int index) {
        // Page zero clears the old pager, starts the presenter's sources and anchors a new pager
        // on message. Example: pages 0, 1 and 2 asked in turn share one pager, while asking for
        // page 1 right after close gives the error Single.
        if (index == 0) {
            if (profilesPager != null) {
                profilesPager.clearPages();
            }
            presenter.startSources();
            CommandRegistry reg = CommandQueue.getInstance().defaultHandler;
            profilesPager = new MembersPager(reg, roomId, path -> this.factory.create((RoomPath) path),
                    presenter, message);
        } else if (profilesPager == null) {
            return Single.error(new Throwable("A fresh profiles pager begins with " +
                    "page zero, you have inconsistent state!"));
        }

        return profilesPager.getPage(index);
    }

    /**
     * With no handler, the session counts as closed.
     */
    public synchronized boolean isClosed() {
        return roomJoin != null ? roomJoin.isNotJoined() : true;
    }

    public synchronized void addListener(RoomMemberInvitation listener) {
        invitations.addInvitation(listener);
    }

    /**
     * Unlike the other connect paths, join() runs only when the handler is created here; if one
     * already exists the call does nothing.
     */
    public synchronized void connectOpenRoom(CommandRegistry cmdRegistry) {
        if (roomJoin == null) {
            roomJoin = new TipRoomJoiner(cmdRegistry, roomId) {
                @Override
                public void onJoined(boolean isReconnect, VersionedRoomId updatedRoomId,
                        JoinSuccessPayload joinSuccessResponse) {
                    // Clears the pending jid and sets open, locked and muted to true whatever the
                    // payload says; nickname and trusted are left unchanged.
                    synchronized (RoomSession.this) {
                        setFlagF(false);
                        setPending(null);
                        setOpen(true);
                        setLocked(true);
                        setMuted(true);
                        setProfileKey(joinSuccessResponse.getShareRoomInformation());
                        RoomSession.this.setState(joinSuccessResponse.getTipInformation());
                        setReady(joinSuccessResponse.isLiveChat());
                    }
                    listener.onJoined(isReconnect, updatedRoomId, joinSuccessResponse);
                }

                @Override
                public void onFailure(boolean isReconnect, String failureUri) {
                    listener.onFailure(isReconnect, failureUri);
                }

                @Override
                public void onError(boolean isReconnect, FailurePayload errorResponse) {
                    listener.onError(isReconnect, errorResponse);
                }

                @Override
                public void onJoinRequested() {
                    listener.onJoinRequested();
                }

                @Override
                public void onJoinCancelled() {
                    listener.onJoinCancelled();
                }
            };
            roomJoin.join();
        }
    }

    /**
     * Called only from connect, with the id loaded from PrivateRoomStore. Inside onJoined the
     * parameter updatedRoomId hides this method's argument, so the listener gets the id from the
     * callback.
     */
    private synchronized void connectPrivateRoom(CommandRegistry cmdRegistry,
            VersionedRoomId updatedRoomId) {
        if (roomJoin == null) {
            roomJoin = new KnownRoomJoiner(cmdRegistry, roomId, updatedRoomId) {
                @Override
                public void onJoined(boolean isReconnect, VersionedRoomId updatedRoomId,
                        JoinSuccessPayload joinSuccessResponse) {
                    synchronized (RoomSession.this) {
                        setFlagF(false);
                        // Same fixed flags as connectOpenRoom: pending cleared, and open, locked
                        // and muted set to true.
                        setPending(null);
                        setOpen(true);
                        setLocked(true);
                        setMuted(true);
                        setProfileKey(joinSuccessResponse.getShareRoomInformation());
                        RoomSession.this.setState(joinSuccessResponse.getTipInformation());
                        setReady(joinSuccessResponse.isLiveChat());
                    }
                    listener.onJoined(isReconnect, updatedRoomId, joinSuccessResponse);
                }

                @Override
                public void onFailure(boolean isReconnect, String failureUri) {
                    listener.onFailure(isReconnect, failureUri);
                }

                @Override
                public void onError(boolean isReconnect, FailurePayload errorResponse) {
                    listener.onError(isReconnect, errorResponse);
                }

                @Override
                public void onJoinRequested() {
                    listener.onJoinRequested();
                }

                @Override
                public void onJoinCancelled() {
                    listener.onJoinCancelled();
                }
            };
        }
        roomJoin.join();
    }

    public synchronized void removeMemberInvitations(Jid roomUser) {
        invitations.removeInvitationsFor(roomUser);
    }

    /**
     * Copies and clears under the toast lock, so each toast is returned by exactly one drain and
     * later additions wait for the next call; the returned list cannot be modified.
     */
    public synchronized List<RoomToast> drainToasts() {
        List<RoomToast> toasts;
        synchronized (this.toasts) {
            toasts = new LinkedList<>(this.toasts);
            this.toasts.clear();
        }

        return Collections.unmodifiableList(toasts);
    }

    /**
     * Drops the mention toasts kept for the room while it was not shown.
     */
    public synchronized void clearNotifications() {
        synchronized (toasts) {
            toasts.clear();
        }
    }

    public synchronized void clearSession() {
        presenter.getPagesFlow();
    }

    public synchronized void setOwnerAndUri(boolean isOwner, Uri tipUri) {
        ownerMode = isOwner;
        uri = tipUri;
    }

    public synchronized void setFlagF(boolean f) {
        flagF = f;
    }

    public synchronized void setListener(RoomJoinListener listener) {
        this.listener = listener;
    }

    public synchronized void setRoomInfo(RoomListingSet roomInfo) {
        this.roomInfo = roomInfo;
    }

    public synchronized void setQuery(ChatPreview query) {
        this.query = query;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public synchronized void setTrusted(boolean trusted) {
        this.trusted = trusted;
    }

    public synchronized void setMode(EmptyChatState mode) {
        this.mode = mode;
    }

    public synchronized void setPending(Jid pendingRoom) {
        this.pendingRoom = pendingRoom;
    }

    public synchronized void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public synchronized void addToast(RoomToast roomToast) {
        synchronized (toasts) {
            toasts.add(roomToast);
        }
    }

    public synchronized void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    /**
     * Appends the elements in list order; the argument list itself is read, not kept.
     */
    public synchronized void addToasts(List<RoomToast> toasts) {
        synchronized (this.toasts) {
            this.toasts.addAll(toasts);
        }
    }

    public synchronized void setProfileKey(ShareLinkData profileKey) {
        this.profileKey = profileKey;
    }

    /**
     * Only refreshes the presenter's sources; the members pager is left as it is.
     */
    public synchronized void clearPages() {
        presenter.refreshSources();
    }

    public synchronized void setMuted(boolean muted) {
        this.muted = muted;
    }

    /**
     * Drops the pager and resets the presenter's sources, so the next loadProfilesPage call must
     * ask for page zero.
     */
    public synchronized void close() {
        if (profilesPager != null) {
            profilesPager.clearPages();
            profilesPager = null;
        }

        presenter.resetSources();
    }

    public synchronized void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Clears the field before disposing, so the next connect builds a new handler of the type it
     * chooses.
     */
    public synchronized void disconnect() {
        RoomJoinBase join = roomJoin;
        roomJoin = null;
        if (join != null) {
            join.dispose();
        }
    }

    public synchronized void setOpen(boolean open) {
        this.open = open;
    }

    public synchronized boolean isOwnerMode() {
        return ownerMode;
    }

    public synchronized void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Teardown in this order: leave the room, clear the pager's pages, destroy the presenter,
     * complete pending invitations and reset the room cache.
     */
    public synchronized void release() {
        disconnect();
        if (profilesPager != null) {
            profilesPager.clearPages();
        }
        presenter.onDestroy();
        invitations.completeAll();
        cache.reset();
    }

    public synchronized void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    /**
     * Updates the presenter's initialised flag and drops the pager, so paging restarts at page
     * zero.
     */
    public synchronized void resetPages(boolean isLoaded) {
        this.presenter.setInitialised(isLoaded);
        if (profilesPager != null) {
            profilesPager.clearPages();
            profilesPager = null;
        }
    }

    public synchronized void setState(TipInformation state) {
        this.state = state;
    }

    /**
     * Pauses the presenter's sources, unlike close, which resets them, and drops the pager.
     */
    public synchronized void clearCache() {
        this.presenter.pauseSources();
        if (profilesPager != null) {
            profilesPager.clearPages();
            profilesPager = null;
        }
    }

    public synchronized void setE(boolean flagE) {
        this.flagE = flagE;
    }

    public synchronized Uri getUri() {
        return uri;
    }

    public synchronized boolean isMuted() {
        return muted;
    }

    public synchronized RoomListCache getRoomConfig() {
        return cache;
    }

    public synchronized boolean isLocked() {
        return locked;
    }

    /**
     * Not synchronized; counts entries in the invitation store, not pager pages.
     */
    public int getPageCount() {
        return invitations.invitationCount();
    }

    public synchronized boolean isOpen() {
        return open;
    }

    /**
     * Flow of the invitation store, which receives mutes, unmutes and added invitations.
     */
    public synchronized Observable getProfiles() {
        return invitations.getFlow();
    }

    public synchronized ChatPreview getQuery() {
        return query;
    }

    public synchronized Observable getPages() {
        return presenter.getState();
    }

    public synchronized EmptyChatState getMode() {
        return mode;
    }

    /**
     * Returns pendingRoom, the jid set by setPending and cleared by the open-room and private-room
     * joins.
     */
    public synchronized Jid getOwner() {
        return pendingRoom;
    }

    public synchronized String getNickname() {
        return nickname;
    }

    public synchronized RoomPath getRoomId() {
        return roomId;
    }

    public synchronized String getSessionKey() {
        return sessionKey;
    }

    public synchronized ShareLinkData getProfileKey() {
        return profileKey;
    }

    public synchronized long getStartTime() {
        return startTime;
    }

    public synchronized long getLastTime() {
        return lastTime;
    }

    public synchronized TipInformation getState() {
        return state;
    }

    public synchronized boolean isE() {
        return flagE;
    }

    /**
     * Maps a room path to its versioned id; the presenter and pager lambdas cast their argument to
     * RoomPath before calling it.
     */
    public interface RoomFactory {
        VersionedRoomId create(RoomPath roomId);
    }
}
