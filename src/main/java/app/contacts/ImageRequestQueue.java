/*
 * Keeps a bounded queue of image download requests keyed by form id, and allows at most eight to
 * run at once. enqueue creates a PartialFileWriter for a new id and puts the id at the front or
 * back of queueOrder. pumpQueue then claims slots and sends a server request for each pending id,
 * arming a 60-second timeout for each. Data reaches the writer through deliverData. On completion
 * the writer's onComplete frees the slot, pumps again and calls onImageReady, while a timeout
 * without completion requeues the id at the back with one more retry. Every shared map, the order
 * list, the slot count and the pause flag are guarded by lock.
 */
package app.contacts;

import app.command.ServerRequests;
import app.db.ViewUtils;
import app.db.TaskScheduler;
import app.image2.ImageUtils;

import java.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;

import utils.file.FileHandle;

public abstract class ImageRequestQueue {

    /**
     * Called after a writer completes, once its slot has been released and the queue pumped; the
     * last argument receives the logLabel passed to enqueue.
     */
    public abstract void onImageReady(String chatId, String token, String formId, ImageSize type, String filePath);

    /** Image size categories for download requests. */
    public enum ImageSize {
        /** Small preview image. */
        THUMBNAIL,
        /** Full-resolution image file. */
        MAXIMISED;

        private static ImageSize[] cachedValues;

        /**
         * Caches values() because each call to it returns a fresh copy of the array; an index
         * outside 0..1 throws ArrayIndexOutOfBoundsException.
         */
        public static ImageSize fromIndex(int index) {
            if (cachedValues == null) cachedValues = values();
            return cachedValues[index];
        }
    }

    /**
     * Writers keyed by form id; an entry stays here while idle, queued or in flight, and is
     * removed on completion or by clearAll.
     */
    private final Map<String, PartialFileWriter> entries = new HashMap<>();
    /**
     * Ids waiting to start, front first; nextPending consumes from the head and priority requests
     * insert at index 0.
     */
    private final List<String> queueOrder = new ArrayList<>();
    private final Map<String, ScheduledFuture<?>> timeouts = new HashMap<>();
    private final Object lock = new Object();
    private final TaskScheduler scheduler = TaskScheduler.getInstance();
    private final int flags = ImageUtils.getThumbnailQuality();

    /**
     * Number of claimed download slots; tryAcquireSlot caps it at 8 and releaseSlot never lets it
     * go below zero.
     */
    private int activeCount = 0;
    private int enqueuedCount = 0;
    private int completedCount = 0;
    private final Map<String, Long> startTimes = new ConcurrentHashMap<>();
    private boolean paused;

    private void releaseSlot() {
        synchronized (lock) {
            if (activeCount > 0) activeCount--;
        }
    }

    /**
     * A slot is claimed before an id is pulled, and it is handed back when no id is pending or the
     * id's writer is gone. The nested synchronized blocks on lock are allowed because Java
     * monitors are reentrant.
     */
    private void pumpQueue() {
        synchronized (lock) {
            if (paused) return;
            while (tryAcquireSlot()) {
                String token = nextPending();
                if (token == null) {
                    releaseSlot();
                    break;
                }
                PartialFileWriter entry = entries.get(token);
                if (entry == null) {
                    releaseSlot();
                    continue;
                }
                // Activating before the request goes out makes nextPending skip this entry while
                // it is in flight.
                entry.reset();
                entry.activate();
                startLoad(entry, token);
            }
        }
    }

    private void startLoad(PartialFileWriter entry, String token) {
        String chatId = entry.key;
        ImageSize type = entry.listener;
        // After 60 seconds onLoadFinished either finalises a completed entry or requeues it;
        // onComplete cancels this future when the download finishes first.
        ScheduledFuture<?> timeout = scheduler.schedule(() -> onLoadFinished(chatId, token, entry), 60_000L);
        synchronized (lock) {
            timeouts.put(token, timeout);
        }
        Runnable postCallback = () -> clearOnCallback(chatId);
        synchronized (lock) {
            startTimes.put(token, System.nanoTime());
        }
        ServerRequests.sendImageRequestByType(chatId, type, flags, null, postCallback);
    }

    /**
     * Removes ids from the head until one has a writer with fewer than 3 retries that is neither
     * completed nor active. Ids skipped on the way are dropped from the order, not kept. Returns
     * null when the list runs out.
     */
    private String nextPending() {
        synchronized (lock) {
            Iterator<String> iterator = queueOrder.iterator();
            while (iterator.hasNext()) {
                String formId = iterator.next();
                iterator.remove();
                if (ViewUtils.isBlank(formId)) continue;
                PartialFileWriter entry = entries.get(formId);
                if (entry != null && entry.getRetryCount() < 3 && !entry.isCompleted() && !entry.isActive()) return formId;
            }
            return null;
        }
    }

    /**
     * Example: with 7 active the count becomes 8 and true is returned; with 8 active it returns
     * false, which ends the loop in pumpQueue.
     */
    private boolean tryAcquireSlot() {
        synchronized (lock) {
            if (activeCount == 0 || activeCount < 8) {
                activeCount++;
                return true;
            }
            return false;
        }
    }

    /**
     * Runs when the timeout fires. A completed entry is removed and its slot freed. Otherwise the
     * slot is freed unless the entry was cancelled, the writer is aborted, its retry count rises
     * by one, and the id moves to the back of queueOrder. After the third retry nextPending skips
     * it.
     */
    private void onLoadFinished(String chatId, String token, PartialFileWriter entry) {
        synchronized (lock) {
            timeouts.remove(token);
        }
        if (entry.isCompleted()) {
            synchronized (lock) {
                if (entries.remove(token) != null) releaseSlot();
            }
            pumpQueue();
            return;
        }
        if (!entry.isCancelled()) releaseSlot();
        entry.abort();
        entry.setRetryCount(entry.getRetryCount() + 1);
        synchronized (lock) {
            entries.put(token, entry);
            queueOrder.remove(token);
            queueOrder.add(token);
        }
        pumpQueue();
    }

    private void clearOnCallback(String chatId) {
        synchronized (lock) {
            clearAll();
        }
    }

    /**
     * Chunks for keys with no writer are dropped; the write itself runs outside lock.
     */
    public void deliverData(String chatId, String token, ImageSize type, int offset, int length, int totalSize, byte[] data) {
        PartialFileWriter entry;
        synchronized (lock) { entry = entries.get(token); }
        if (entry == null) return;
        entry.writeChunk(offset, length, data);
    }

    public boolean isQueued(String formId) {
        if (ViewUtils.isBlank(formId)) return false;
        synchronized (lock) { return entries.get(formId) != null; }
    }

    /**
     * Looks the entry up by the handle's toString() value.
     */
    public boolean hasEntry(FileHandle handle) {
        synchronized (lock) {
            PartialFileWriter entry = entries.get(handle.toString());
            return entry != null;
        }
    }

    /**
     * Resuming pumps at once, so ids queued while paused start without waiting for another
     * enqueue.
     */
    public void setPaused(boolean value) {
        synchronized (lock) { paused = value; }
        if (!value) pumpQueue();
    }

    /**
     * An id that is already in queueOrder only changes position: a priority request moves it to
     * the front and pumps, and any other request does nothing.
     */
    public void enqueue(String chatId, String token, String formId, ImageSize type, String logLabel, boolean priority) {
        synchronized (lock) {
            if (queueOrder.contains(formId)) {
                if (priority) {
                    queueOrder.remove(formId);
                    queueOrder.add(0, formId);
                    pumpQueue();
                }
                return;
            }
            PartialFileWriter entry = entries.get(formId);
            if (entry == null) {
                // The writer's onComplete cancels the pending timeout, frees the slot, starts the
                // next downloads and then reports the result through onImageReady.
                entry = new PartialFileWriter(chatId, type, token) {
                    @Override
                    public void onComplete(String chatId, String token, ImageSize type) {
                        completedCount++;
                        synchronized (lock) {
                            startTimes.remove(formId);
                        }
                        synchronized (lock) {
                            ScheduledFuture<?> timeout = timeouts.remove(formId);
                            if (timeout != null && !timeout.isDone() && !timeout.isCancelled())
                                timeout.cancel(true);
                            if (entries.remove(formId) != null) releaseSlot();
                        }
                        pumpQueue();
                        ImageRequestQueue.this.onImageReady(chatId, token, formId, type, logLabel);
                    }
                };
                entries.put(formId, entry);
            }
            // Only idle, unfinished entries under the retry limit are queued. Any leftover timeout
            // is cancelled first so that it cannot run onLoadFinished and requeue the id a second
            // time.
            if (!entry.isActive() && !entry.isCompleted() && !entry.isRetryLimitReached()) {
                ScheduledFuture<?> timeout = timeouts.remove(formId);
                if (timeout != null && !timeout.isCancelled() && !timeout.isDone()) timeout.cancel(true);
                enqueuedCount++;
                if (priority) queueOrder.add(0, formId); else queueOrder.add(formId);
            }
        }
        pumpQueue();
    }

    /**
     * Aborts every writer, cancels every live timeout and resets activeCount to zero;
     * enqueuedCount and completedCount keep their values.
     */
    public void clearAll() {
        synchronized (lock) {
            for (PartialFileWriter entry : entries.values()) entry.abort();
            for (ScheduledFuture<?> timeout : timeouts.values()) {
                if (!timeout.isCancelled() && !timeout.isDone()) timeout.cancel(true);
            }
            entries.clear();
            timeouts.clear();
            queueOrder.clear();
            activeCount = 0;
        }
    }
}
