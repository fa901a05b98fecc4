package app.contacts;

import io.reactivex.rxjava3.schedulers.Schedulers;

import android.annotation.SuppressLint;
import android.content.ContentResolver;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.io.OutputStream;

import utils.file.FileHandle;

/**
 * A file the server sends in chunks (a voice note or video from VD, an image or thumbnail from
 * IG2), written in order to its file. {@link MediaSessionManager} hands it the server's answers.
 */
public abstract class FileDownloadTask {

    private final ContentResolver resolver;

    private final FileHandle recorder;

    /**
     * Index of the next expected chunk. Chunks must arrive in order, starting at 0.
     */
    private int packetCount = 0;

    private final String fileName;

    private final String fileUri;

    public final int format;

    /**
     * The file completes when packetCount reaches this value. With 0 it never completes, because
     * packetCount is at least 1 after the first write.
     */
    private int frameCount;

    private int bitrate;

    public final int maxDuration;


    private OutputStream outputStream;

    private boolean finished = false;

    private boolean enabled;

    private boolean stopping = false;

    /**
     * Creates a new file named VN_ plus the current epoch millis, with the extension for format.
     * An unsupported format makes the constructor throw IllegalArgumentException.
     */
    public FileDownloadTask(ContentResolver resolver, String fileName, String fileUri, int format) {
        this.resolver = resolver;
        this.fileName = fileName;
        this.fileUri = fileUri;
        this.maxDuration = 0;
        this.format = format;
        String fileExtension = formatExtension(format);
        this.recorder = FileHandle.Companion.forVoiceNoteRecordingJvm(resolver, "VN_" + System.currentTimeMillis(), fileExtension).subscribeOn(Schedulers.io()).blockingGet();
    }

    /**
     * Writes into an existing handle. format is -1 here and formatExtension is never consulted.
     */
    public FileDownloadTask(ContentResolver resolver, String fileName, String fileUri, FileHandle recorder, int maxDuration) {
        this.resolver = resolver;
        this.fileName = fileName;
        this.fileUri = fileUri;
        this.maxDuration = maxDuration;
        this.recorder = recorder;
        this.format = -1;
    }

    private static String formatExtension(int format) {
        switch (format) {
            case 0: {
                return "amr";
            }
            case 1: {
                return "aac";
            }
        }
        throw new IllegalArgumentException("Unsupported file format!");
    }

    /**
     * Checks run in this order. A stopping writer drops chunks silently, and a finished one
     * reports onComplete again. An out-of-order chunkId or an unopened stream reports error 0
     * without advancing the count. For example, frameCount 3 accepts ids 0, 1 and 2 and completes
     * after id 2.
     */
    public void writeChunk(int chunkId, byte[] payload) {
        if (stopping) {
            return;
        }
        if (finished) {
            onDownloadComplete(fileName, fileUri, recorder);
            return;
        }
        if (packetCount != chunkId) {
            onDownloadFailed(fileName, fileUri, 0);
            return;
        }
        if (outputStream == null) {
            onDownloadFailed(fileName, fileUri, 0);
            return;
        }
        try {
            outputStream.write(payload);
            onDownloadProgress(fileName, chunkId, frameCount);
        } catch (IOException e) {
            onDownloadFailed(fileName, fileUri, 0);
        }
        packetCount++;
        // Flush and close errors are ignored. The stream is dropped and completion is reported
        // either way.
        if (packetCount == frameCount) {
            try {
                outputStream.flush();
            } catch (IOException e) {
            } finally {
                try {
                    if (outputStream != null) {
                        outputStream.close();
                        outputStream = null;
                    }
                } catch (IOException e) {
                }
            }
            finished = true;
            onDownloadComplete(fileName, fileUri, this.recorder);
        }
    }

    /*
     * The on* methods will be invoked on thead that calls #writeChunk !
     */

    public abstract void onDownloadFailed(String fileName, String uri, int error);

    public abstract void onDownloadComplete(String fileName, String uri, FileHandle recorder);

    public abstract void onDownloadProgress(String fileName, int current, int max);

    public String getFileName() {
        return fileName;
    }

    public String getFileUri() {
        return fileUri;
    }

    public int getBitrate() {
        return bitrate;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Must run before the first writeChunk, or every chunk reports an error. A failure is only
     * logged, and the previous stream is kept.
     */
    public void openOutput() {
        try {
            this.outputStream = recorder.outputStreamJvm(resolver).subscribeOn(Schedulers.io()).blockingGet();
        } catch (RuntimeException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public void reopenOutput() {
        try {
            this.outputStream = recorder.outputStreamJvm(resolver).subscribeOn(Schedulers.io()).blockingGet();
        } catch (RuntimeException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public void setConfig(boolean enabled, int bitrate) {
        this.bitrate = bitrate;
        this.enabled = enabled;
    }

    public void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }

    /**
     * Has no effect once finished. Otherwise it makes later chunks be ignored, closes the stream
     * and deletes the file.
     */
    @SuppressLint("CheckResult")
    public void stop() {
        if (finished) {
            return;
        }
        this.stopping = true;
        try {
            if (outputStream != null) {
                outputStream.flush();
            }
        } catch (IOException e) {
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                    outputStream = null;
                }
            } catch (IOException e) {
            }
        }
        recorder.deleteJvm(resolver).subscribeOn(Schedulers.io()).blockingGet();
    }

}
