package app.contacts;

import android.content.ContentResolver;

import java.io.IOException;
import java.io.OutputStream;

import reporting.ErrorReporter;
import utils.file.FileHandle;

/**
 * A file the server sends in chunks (binary frames of type 30) after an IG2 request, written to
 * its file as the chunks arrive. {@link MediaSessionManager} keeps the running downloads by file
 * name and hands them the server's answers: the size of the file (which opens the output), the
 * chunks, and the errors. Subclasses hear when the file is complete or failed.
 */
public abstract class FileDownloadTask {
    private final ContentResolver resolver;
    private final String fileName;
    private final String fileUri;
    private final FileHandle file;
    /** For a video, the longest part the recipient may be sent, in seconds. */
    public final int maxDuration;

    private boolean onlyThumbnail;
    private int bitrate;
    private int total;
    private int written;
    private boolean finished;
    private boolean stopped;
    private OutputStream output;

    public FileDownloadTask(ContentResolver resolver, String fileName, String fileUri, FileHandle file, int maxDuration) {
        this.resolver = resolver;
        this.fileName = fileName;
        this.fileUri = fileUri;
        this.file = file;
        this.maxDuration = maxDuration;
    }

    public abstract void onDownloadFailed(String id, String url, int error);

    public abstract void onDownloadComplete(String id, String url, FileHandle downloaded);

    public abstract void onDownloadProgress(String id, int progress, int total);

    public String getFileName() {
        return fileName;
    }

    public String getFileUri() {
        return fileUri;
    }

    /** Whether only the thumbnail of the file is asked for, and at which quality. */
    public synchronized void setConfig(boolean onlyThumbnail, int bitrate) {
        this.onlyThumbnail = onlyThumbnail;
        this.bitrate = bitrate;
    }

    public synchronized boolean isEnabled() {
        return onlyThumbnail;
    }

    public synchronized int getBitrate() {
        return bitrate;
    }

    public synchronized boolean isFinished() {
        return finished;
    }

    /** The size of the file in bytes, as the server announces it. */
    public synchronized void setFrameCount(int total) {
        this.total = total;
    }

    /** Starts writing the file from its beginning. */
    public void openOutput() {
        open();
    }

    /** Starts the file again from its beginning, as the server sends it anew. */
    public void reopenOutput() {
        open();
    }

    private void open() {
        OutputStream stream;
        try {
            stream = file.outputStreamJvm(resolver).blockingGet();
        } catch (RuntimeException e) {
            ErrorReporter.getInstance().report(e);
            onDownloadFailed(fileName, fileUri, 2);
            return;
        }
        OutputStream previous;
        synchronized (this) {
            previous = output;
            output = stream;
            written = 0;
            finished = false;
            stopped = false;
        }
        close(previous);
    }

    /**
     * Writes a chunk that starts where the file ends so far; a chunk for another offset is out of
     * order and dropped. The last chunk completes the file.
     */
    public void writeChunk(int offset, byte[] data) {
        OutputStream stream;
        int done;
        int size;
        synchronized (this) {
            if (output == null || stopped || finished || offset != written) {
                return;
            }
            stream = output;
        }
        try {
            stream.write(data);
        } catch (IOException e) {
            stop();
            onDownloadFailed(fileName, fileUri, 2);
            return;
        }
        synchronized (this) {
            written += data.length;
            done = written;
            size = total;
            if (done >= size) {
                finished = true;
                output = null;
            }
        }
        if (done >= size) {
            close(stream);
            onDownloadComplete(fileName, fileUri, file);
        } else {
            onDownloadProgress(fileName, done, size);
        }
    }

    /** The server could not send the file (1 retry later, 2 give up). */
    public void onError(String id, String url, int error) {
        onDownloadFailed(id, url, error);
    }

    /** Closes the file; an unfinished file is left as it is. */
    public void stop() {
        OutputStream stream;
        synchronized (this) {
            stopped = true;
            stream = output;
            output = null;
        }
        close(stream);
    }

    private static void close(OutputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
    }
}
