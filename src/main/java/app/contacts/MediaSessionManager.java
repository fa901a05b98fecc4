/*
 * Keeps one FileDownloadTask per file name in a map, plus a pending list for tasks on the same
 * file that ask for the other mode (thumbnail only versus full). enqueue, addIfAbsent and
 * startWith register tasks and send the matching server request. Later server callbacks find the
 * task by media id in that map to write chunks, set frame counts, open output, or remove and stop
 * it. stop answers the server and promotes pending tasks for that id, then requests the promoted
 * one. Both collections are touched only under the lock, and server requests are sent after it is
 * released.
 */
package app.contacts;

import android.graphics.Rect;

import app.image.ImageSpec;

import app.command.ServerRequests;

import app.db.ChatDatabase;
import app.db.Jid;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Manages {@link FileDownloadTask} instances for in-progress file exchanges.
 */
public class MediaSessionManager {

    private static final MediaSessionManager INSTANCE = new MediaSessionManager();

    /**
     * Keyed by getFileName(); every callback that takes a media id looks it up as a key in this
     * same map.
     */
    private final Map<String, FileDownloadTask> sessions;
    /**
     * Holds tasks whose file name already has an active task in the other mode; stop moves them
     * into sessions.
     */
    private final List<FileDownloadTask> pending;
    /**
     * Guards both sessions and pending.
     */
    private final Object lock;

    private MediaSessionManager() {
        this.sessions = new HashMap<>();
        this.pending = new LinkedList<>();
        this.lock = new Object();
    }

    /**
     * Gets the manager singleton instance.
     * @return The manager instance.
     */
    public static MediaSessionManager getInstance() {
        return INSTANCE;
    }

    /**
     * Stops every active task and empties the map; tasks in pending are left untouched.
     */
    public void releaseAll() {
        synchronized (this.lock) {
            for (final FileDownloadTask session : this.sessions.values()) {
                session.stop();
            }
            this.sessions.clear();
        }
    }

    /**
     * mode 0 means thumbnail only and any other value means a full fetch. The config is applied
     * before the task is stored, so isActive and stop can read its mode through isEnabled().
     */
    public void enqueue(final FileDownloadTask session, final int mode, final int bitrate) {
        final boolean onlyThumbnail = mode == 0;
        session.setConfig(onlyThumbnail, bitrate);
        final String id = session.getFileName();
        synchronized (this.lock) {
            if (this.sessions.containsKey(id)) {
                final FileDownloadTask existing = this.sessions.get(id);
                if (existing != null) {
                    // When an active task for this file is in the same mode, the new task is
                    // dropped. When the mode differs, the new task is queued in pending and no
                    // request is sent. Example: active task has isEnabled() true and new mode is 1
                    // (onlyThumbnail false), so it is queued.
                    if (existing.isEnabled() != onlyThumbnail) {
                        this.pending.add(session);
                    }
                    return;
                }
                this.sessions.put(id, session);
            }
            else {
                this.sessions.put(id, session);
            }
        }
        // Reached only when the task was actually stored, so each stored task triggers exactly one
        // request here.
        ServerRequests.sendImageRequest2("",
                                            session.getFileName(),
                                            session.getFileUri(),
                                            mode,
                                            session.getBitrate(),
                                            null, null);
    }

    /**
     * Does nothing, and sends nothing, when a task is already stored under this file name.
     */
    public void addIfAbsent(final FileDownloadTask session) {
        final String id = session.getFileName();
        synchronized (this.lock) {
            if (this.sessions.containsKey(id)) {
                return;
            }
            this.sessions.put(id, session);
        }
        ServerRequests.sendInviteVideoDetails("",
                                              session.getFileName(),
                                              session.getFileUri(),
                                              null, null);
    }

    /**
     * Registers the session and sends its video details to the recipient.
     * @param session The {@link FileDownloadTask} to add.
     */
    public void startWith(final FileDownloadTask session, final Jid recipient) {
        // Unlike addIfAbsent, this overwrites any task already stored under the name.
        synchronized(this.lock) {
            this.sessions.put(session.getFileName(), session);
        }
        ServerRequests.sendVideoDetails(recipient, session.getFileName(),
                                        session.getFileUri(),
                                        session.maxDuration,
                                        null, null);
    }

    /**
     * True when the active task for key is in the requested mode, or when it is in the other mode
     * and a pending task for key matches. False whenever no task is active for key, even if
     * pending tasks exist.
     */
    public boolean isActive(final String key, final int mode) {
        final boolean onlyThumbnail = mode == 0;
        synchronized (this.lock) {
            final FileDownloadTask session = this.sessions.get(key);
            if (session != null) {
                if (session.isEnabled() == onlyThumbnail) {
                    return true;
                }
                else {
                    for (final FileDownloadTask next : this.pending) {
                        if (next.getFileName().equals(key)
                                && next.isEnabled() == onlyThumbnail) {
                            return true;
                        }
                    }
                    return false;
                }
            }
            return false;
        }
    }

    public boolean contains(final String key) {
        synchronized (this.lock) {
            return this.sessions.containsKey(key);
        }
    }

    /**
     * The lookup is under the lock but the write is not; chunks for unknown keys are dropped.
     */
    public void appendData(final String key, final int offset, final byte[] data) {
        final FileDownloadTask session;
        synchronized (this.lock) {
            session = this.sessions.get(key);
        }
        if (session != null) {
            session.writeChunk(offset, data);
        }
    }

    /**
     * Every pending task for this id is moved into sessions; with several, each put overwrites the
     * last, so the final one wins.
     */
    public void stop(final String mediaId) {
        final FileDownloadTask session;
        synchronized (this.lock) {
            session = this.sessions.remove(mediaId);
            final Iterator<FileDownloadTask> iter = this.pending.iterator();
            while (iter.hasNext()) {
                final FileDownloadTask pending = iter.next();
                if (pending.getFileName().equals(mediaId)) {
                    iter.remove();
                    this.sessions.put(mediaId, pending);
                }
            }
        }
        final int reason;
        if (session != null) {
            // The response reason is 1 for an unfinished task and 0 for a finished one.
            if (!session.isFinished()) {
                reason = 1;
            }
            else {
                reason = 0;
            }
            ServerRequests.sendImageRequest2Response(session.getFileName(),
                                                        session.getFileUri(),
                                                        reason, null, null);
            // Re-reads the id under the lock to pick up the promoted task. Its request mode is 0
            // when it is enabled and 1 otherwise. If no task was active, promoted tasks are stored
            // but not requested.
            final FileDownloadTask next;
            synchronized (this.lock) {
                next = this.sessions.get(mediaId);
            }
            if (next != null) {
                final int mode;
                if (!next.isEnabled()) {
                    mode = 1;
                }
                else {
                    mode = 0;
                }
                ServerRequests.sendImageRequest2("",
                                                    next.getFileName(),
                                                    next.getFileUri(),
                                                    mode,
                                                    next.getBitrate(),
                                                    null, null);
            }
        }
    }

    /**
     * Status 1 or 2 removes the task, reports a failure with that same status and stops it; any
     * other status leaves the task in place.
     */
    public void finishTransfer(final String code, final String mediaId, final String fileUri, final int offset, final int size, final int status) {
        switch (status) {
        case 1: {
            final FileDownloadTask session;
            synchronized (this.lock) {
                session = this.sessions.remove(mediaId);
            }
            if (session != null) {
                session.onDownloadFailed(mediaId, fileUri, 1);
                session.stop();
            }
            return;
        }
        case 2: {
            final FileDownloadTask session;
            synchronized (this.lock) {
                session = this.sessions.remove(mediaId);
            }
            if (session != null) {
                session.onDownloadFailed(mediaId, fileUri, 2);
                session.stop();
            }
            return;
        }
        default:
            return;
        }
    }

    /**
     * The task's mode picks the image key: thumbnail key when enabled, max key otherwise. The key
     * and bounds are saved as metadata, then the frame count is set from size and output is
     * opened.
     */
    public void display(final String code, final String mediaId, final String fileUri, final int offset, final int total, final Rect bounds, final int size) {
        final FileDownloadTask session;
        synchronized (this.lock) {
            session = this.sessions.get(mediaId);
        }
        if (session != null) {
            final String key;
            if (session.isEnabled()) {
                key = ImageSpec.ig2ThumbKey(mediaId);
            }
            else {
                key = ImageSpec.ig2MaxKey(mediaId);
            }
            final ImageSpec spec = new ImageSpec(key, bounds);
            ChatDatabase.saveImageMetadata(spec);
            session.setFrameCount(size);
            session.openOutput();
        }
    }

    /**
     * Answers an invite video details exchange; reason is 1 if unfinished, 0 if finished, and
     * nothing is sent when no task was stored.
     */
    public void discard(final String mediaId) {
        final FileDownloadTask session;
        synchronized (this.lock) {
            session = this.sessions.remove(mediaId);
        }
        if (session == null) {
            return;
        }
        final int reason;
        if (!session.isFinished()) {
            reason = 1;
        }
        else {
            reason = 0;
        }
        ServerRequests.sendInviteVideoDetailsResponse(session.getFileName(),
                                                      session.getFileUri(),
                                                      reason, null, null);
    }

    /**
     * Same handling as finishTransfer: only statuses 1 and 2 remove, report and stop the task.
     */
    public void endTransfer(final String code, final String mediaId, final String fileUri, final int status) {
        final FileDownloadTask session;
        switch (status) {
        case 1: {
            synchronized (this.lock) {
                session = this.sessions.remove(mediaId);
            }
            if (session != null) {
                session.onDownloadFailed(mediaId, fileUri, 1);
                session.stop();
            }
            return;
        }
        case 2: {
            synchronized (this.lock) {
                session = this.sessions.remove(mediaId);
            }
            if (session != null) {
                session.onDownloadFailed(mediaId, fileUri, 2);
                session.stop();
            }
            return;
        }
        case 0:
            return;
        default:
            return;
        }
    }

    /**
     * The offset becomes the task's frame count before its output is opened.
     */
    public void updateProgress(final String code, final String mediaId, final String fileId, final int offset) {
        final FileDownloadTask session;
        synchronized (this.lock) {
            session = this.sessions.get(mediaId);
        }
        if (session != null) {
            session.setFrameCount(offset);
            session.openOutput();
        }
    }

    /**
     * Answers a video details exchange with reason 1 for an unfinished task and 0 for a finished
     * one; nothing is sent when no task was stored.
     */
    public void release(final String mediaId) {
        final FileDownloadTask session;
        synchronized (this.lock) {
            session = this.sessions.remove(mediaId);
        }
        if (session == null) {
            return;
        }
        final int reason;
        if (!session.isFinished()) {
            reason = 1;
        }
        else {
            reason = 0;
        }
        ServerRequests.sendVideoDetailsResponse(session.getFileName(),
                                                session.getFileUri(),
                                                reason, null, null);
    }

    /**
     * Statuses 1 and 2 remove, report and stop the task; 0 and anything else are ignored.
     */
    public void endSession(final String mediaId, final String fileUri, final int ts, final int status) {
        final FileDownloadTask session;
        switch (status) {
        case 1: {
            synchronized (this.lock) {
                session = this.sessions.remove(mediaId);
            }
            if (session != null) {
                session.onDownloadFailed(mediaId, fileUri, 1);
                session.stop();
            }
            return;
        }
        case 2: {
            synchronized (this.lock) {
                session = this.sessions.remove(mediaId);
            }
            if (session != null) {
                session.onDownloadFailed(mediaId, fileUri, 2);
                session.stop();
            }
            return;
        }
        case 0:
        default:
            return;
        }
    }

    /**
     * Unlike updateProgress, this reopens the output; a missing task returns from inside the lock.
     */
    public void updateState(final String mediaId, final String fileUri, int ts, final int size) {
        final FileDownloadTask session;
        synchronized (this.lock) {
            session = this.sessions.get(mediaId);
            if (session == null) {
                return;
            }
        }
        session.setFrameCount(size);
        session.reopenOutput();
    }

}
