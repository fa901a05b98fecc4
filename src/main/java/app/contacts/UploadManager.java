/*
 * Tracks uploads by integer id in a lock-guarded SparseArray and routes server events and actions
 * to them. upload() takes the next id and wraps the file in a FileUploader2Impl whose callbacks
 * forward to the optional listener. It stores the uploader and starts negotiation; onUploadEvent
 * and applyAction later find it by that id. Completion, server failure and cancel2 remove the
 * entry, while a retry event or an action leaves it stored. Uploader methods run after the lock is
 * released, except in cancelAll.
 */
package app.contacts;

import android.content.ContentResolver;
import android.util.SparseArray;

import app.command.ServerCommands;
import app.command.ServerRequests;

import app.events.UploadListener;

import im.twogo.godroid.GoApp;

import java.util.concurrent.atomic.AtomicInteger;

import utils.file.FileHandle;
import utils.file.uploading.FileError;
import utils.file.uploading.FileUploader2Impl;
import utils.file.uploading.Upload;

/**
 * Coordinates in-progress asynchronous uploads.
 */
public class UploadManager {

    private static final UploadManager INSTANCE = new UploadManager();

    /**
     * Shared by nextId and upload, so both draw from one sequence; cancelAll resets it to 0, so
     * ids can repeat after that.
     */
    public final AtomicInteger idCounter;
    private final SparseArray<Upload> uploads;
    private final Object lock;

    private UploadManager() {
        this.idCounter = new AtomicInteger(0);
        this.uploads = new SparseArray<>();
        this.lock = new Object();
    }

    /**
     * Gets the manager singleton instance.
     * @return The manager instance.
     */
    public static UploadManager getInstance() {
        return INSTANCE;
    }

    /**
     * The entry is removed before the uploader is called. Later events for this id then find
     * nothing. For uploads made by upload(), the CANCELLED error reaches the listener's
     * onFileError.
     */
    public void cancel2(final int id) {
        final Upload upload;
        synchronized (this.lock) {
            upload = this.uploads.get(id);
            if (upload == null) {
                this.uploads.size();
                return;
            }
            this.uploads.remove(id);
        }
        upload.cancel();
        upload.onFileError(FileError.CANCELLED);
    }

    /**
     * Cancels every upload without error callbacks, clears the map and restarts ids at 0.
     */
    public void cancelAll() {
        synchronized (this.lock) {
            for (int i = 0; i < this.uploads.size(); ++i) {
                final Upload upload = this.uploads.valueAt(i);
                upload.cancel();
            }
            this.uploads.clear();
        }
        this.idCounter.set(0);
    }

    public int nextId() {
        return this.idCounter.getAndIncrement();
    }

    /**
     * Unknown ids and event codes other than 0, 1 and 2 are ignored.
     */
    public void onUploadEvent(final int event, final int id, final String extCode, final String fileId, final long fileSize) {
        switch (event) {
        // Server failure: the entry is removed and the uploader gets FAILED_CEASE.
        case 1: {
            final Upload upload;
            synchronized (this.lock) {
                upload = this.uploads.get(id);
                if (upload == null) {
                    return;
                }
                this.uploads.delete(id);
            }
            upload.onError(ServerCommands.ResendResult.FAILED_CEASE);
            break;
        }
        // Completion: the entry is removed first; extCode must be a decimal integer string, since
        // it goes through Integer.parseInt.
        case 0: {
            final Upload uploader;
            synchronized (this.lock) {
                uploader = this.uploads.get(id);
                if (uploader == null) {
                    return;
                }
                this.uploads.delete(id);
            }
            uploader.onComplete(Integer.parseInt(extCode), fileId, fileSize);
            break;
        }
        // Retry: the entry stays stored, the current attempt is cancelled and negotiation starts
        // again under the same id.
        case 2: {
            final Upload uploader;
            synchronized (this.lock) {
                uploader = this.uploads.get(id);
                if (uploader == null) {
                    return;
                }
            }
            uploader.cancel();
            uploader.negotiateUploadRequest();
            break;
        }
        }
    }

    /**
     * Action 0 starts the upload, and 1 to 3 go through UploadResult.fromCode as a start error.
     * Other values do nothing, and in every case the entry stays stored.
     */
    public void applyAction(final int id, final int action) {
        final Upload upload;
        synchronized (this.lock) {
            upload = this.uploads.get(id);
            if (upload == null) {
                return;
            }
        }
        switch (action) {
        case 0: {
            upload.start();
            break;
        }
        case 1:
        case 2:
        case 3: {
            upload.onStartError(ServerCommands.UploadResult.fromCode(action));
            break;
        }
        }
    }

    /**
     * Schedules a file for uploading.
     * @param file The file to upload.
     * @param type The type of file upload.
     */
    public int upload(final FileHandle file, final ServerRequests.UploadType type, final UploadListener listener) {
        final int id = idCounter.getAndIncrement();
        final ContentResolver resolver = GoApp.getAppInstance().getContentResolver();
        // Each callback passes the result's code to the listener, or does nothing when the
        // listener is null; onComplete turns the numeric code back into a string.
        final FileUploader2Impl upload = new FileUploader2Impl(id, file, type, resolver) {

            @Override
            public void onStartError(ServerCommands.UploadResult result) {
                if (listener != null) {
                    listener.onUploadStartError(result.getCode());
                }
            }

            @Override
            public void onError(final ServerCommands.ResendResult result) {
                if (listener != null) {
                    listener.onUploadError(result.getCode());
                }
            }

            @Override
            public void onStarted() {
                if (listener != null) {
                    listener.onUploadStarted();
                }
            }

            @Override
            public void onFileError(final FileError error) {
                if (listener != null) {
                    listener.onFileError(error.getCode());
                }
            }

            @Override
            public void onComplete(final int code, final String fileId, final long fileSize) {
                if (listener != null) {
                    listener.onUploadComplete(String.valueOf(code), fileId, fileSize);
                }
            }

            @Override
            public void onUploadProgressChanged(final int percent) {
                if (listener != null) {
                    listener.onUploadProgressChanged(percent);
                }
            }
        };
        // Stored before negotiation begins, so server events for this id can already find it.
        synchronized (this.lock) {
            this.uploads.put(id, upload);
        }
        upload.negotiateUploadRequest();
        return id;
    }

}
