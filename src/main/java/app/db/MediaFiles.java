/*
 * Receives media downloads as a stream of Base64 text chunks, saves bitmaps, and resolves the
 * public storage folders. feedDownloadChunk routes each chunk by message id to a queue. The chunk
 * with index 0 creates that queue and starts a MediaDownloadTask thread, which takes chunks in
 * order, decodes them, writes them to the share's file handle and reports share state to
 * ChatModel. Every bitmap save goes through compressAndSave, which opens the FileHandle output
 * stream on the RxJava io scheduler and blocks until it is ready. Media scans are requested only
 * on Android Q and below.
 */
package app.db;

import app.contacts.ChatModel;
import app.contacts.ChatShareItem;
import app.image2.ImageUtils;
import utils.file.FileHandle;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;

import im.twogo.godroid.GoApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class MediaFiles {
    /**
     * Relative paths, resolved against the external storage root by the folder getters below; the
     * later paths nest inside the audio and image folders.
     */
    public static final String audioDir = new File("Acme", "Acme Audio").getPath();
    public static final String videoDir = new File("Acme", "Acme Videos").getPath();
    public static final String fileDir = new File("Acme", "Acme Files").getPath();
    public static final String imageDir = new File("Acme", "Acme Images").getPath();
    public static final String voiceNotesDir = new File(audioDir, "Voice Notes").getPath();
    public static final String wallpapersDir = new File(imageDir, "Wallpapers").getPath();
    public static final String sharedImagesDir = new File(imageDir, "Shared Images").getPath();
    public static final String profilePicturesDir = new File(imageDir, "Profile Pictures").getPath();

    /**
     * Holds a queue for a message id only while its chunks are still arriving; the entry is
     * removed after the last index.
     */
    private static final HashMap<String, BlockingQueue<String>> pendingDownloads = new HashMap<>();

    public static void feedDownloadChunk(ContentResolver resolver, String messageId, int totalChunks, int chunkIndex, String words) {
        // Chunk 0 must be the first fed for a message, because it creates the queue and starts the
        // consumer. A later chunk whose id has no queue is dropped.
        if (chunkIndex == 0) {
            BlockingQueue<String> chunkQueue = new LinkedBlockingQueue<>();
            pendingDownloads.put(messageId, chunkQueue);
            new MediaDownloadTask(resolver, chunkQueue, messageId, totalChunks).start();
        }

        BlockingQueue<String> chunkQueue = pendingDownloads.get(messageId);
        if (chunkQueue != null) {
            try {
                // LinkedBlockingQueue is unbounded by default, so put does not wait for the
                // download thread to catch up.
                chunkQueue.put(words);
            } catch (InterruptedException e) {
                // On interruption the download is marked failed, the mapping is dropped so later
                // chunks are ignored, and the interrupt flag is set again.
                pendingDownloads.remove(messageId);
                ChatModel.getInstance().updateShareState(messageId, ChatShareItem.ShareState.DOWNLOAD_FAILED, 0);
                Thread.currentThread().interrupt();
            }


            // Removing the mapping does not stop the task, which holds its own reference and still
            // takes the chunks already queued.
            if (chunkIndex == totalChunks - 1) {
                pendingDownloads.remove(messageId);
            }
        }
    }

    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        // Both streams are closed on exit, including when a read or write throws.
        try (input; output) {
            byte[] buf = new byte[1024];
            int bytesRead;
            while ((bytesRead = input.read(buf)) > 0) {
                output.write(buf, 0, bytesRead);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.Q)
    public static File getAudioDir() {
        // Each folder getter returns the folder, creating any missing parents, or null when it
        // neither exists nor can be made.
        File f = new File(Environment.getExternalStorageDirectory(), audioDir);
        if (f.exists() || f.mkdirs()) {
            return f;
        } else {
            return null;
        }
    }

    @TargetApi(Build.VERSION_CODES.Q)
    public static File getProfilePicturesDir() {
        File f = new File(Environment.getExternalStorageDirectory(), profilePicturesDir);
        if (f.exists() || f.mkdirs()) {
            return f;
        } else {
            return null;
        }
    }

    @TargetApi(Build.VERSION_CODES.Q)
    public static File getFileDir() {
        File f = new File(Environment.getExternalStorageDirectory(), fileDir);
        if (f.exists() || f.mkdirs()) {
            return f;
        } else {
            return null;
        }
    }

    @TargetApi(Build.VERSION_CODES.Q)
    public static File getSharedImagesDir() {
        // From Android 11 the app-specific external pictures folder is used instead;
        // getExternalFilesDir can itself return null when storage is unavailable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return GoApp.getAppInstance().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        } else {
            File f = new File(Environment.getExternalStorageDirectory(), sharedImagesDir);
            if (f.exists() || f.mkdirs()) {
                return f;
            } else {
                return null;
            }
        }
    }

    public static File getInternalFilesDir() {
        return GoApp.getInstance().getFilesDir();
    }

    @TargetApi(Build.VERSION_CODES.Q)
    public static File getVideoDir() {
        File f = new File(Environment.getExternalStorageDirectory(), videoDir);
        if (f.exists() || f.mkdirs()) {
            return f;
        } else {
            return null;
        }
    }

    @TargetApi(Build.VERSION_CODES.Q)
    public static File getVoiceNotesDir() {
        File f = new File(Environment.getExternalStorageDirectory(), voiceNotesDir);
        if (f.exists() || f.mkdirs()) {
            return f;
        } else {
            return null;
        }
    }

    @TargetApi(Build.VERSION_CODES.Q)
    public static File getWallpapersDir() {
        File f = new File(Environment.getExternalStorageDirectory(), wallpapersDir);
        if (f.exists() || f.mkdirs()) {
            return f;
        } else {
            return null;
        }
    }

    @TargetApi(Build.VERSION_CODES.Q)
    public static void scanMediaFile(File file) {
        scanMediaPath(file.getPath());
    }

    @TargetApi(Build.VERSION_CODES.Q)
    public static void scanMediaPath(String newFile) {
        String file[] = {newFile};
        String mime[] = {"image/jpeg"};
        // Every path is passed with the MIME type image/jpeg, and the null callback means
        // completion is not observed.
        MediaScannerConnection.scanFile(GoApp.getInstance(), file, mime, null);
    }

    public static void saveThumbnail(
        ContentResolver resolver,
        FileHandle outputFileHandle,
        Bitmap bitmap)
        throws Throwable {
        // Quality 40 keeps thumbnails small, and thumbnails are never sent to the media scanner.
        compressAndSave(
            resolver,
            outputFileHandle,
            bitmap,
            Bitmap.CompressFormat.JPEG,
            40,
            false);
    }

    public static void saveFullImage(
        ContentResolver resolver,
        FileHandle outputFileHandle,
        Bitmap bitmap)
        throws Throwable {
        // Full images are stored at quality 95 and are the only save here that asks for a scan.
        compressAndSave(
            resolver,
            outputFileHandle,
            bitmap,
            Bitmap.CompressFormat.JPEG,
            95,
            true);
    }

    /**
     * @deprecated Consider using {@link #saveImage(ContentResolver, FileHandle, Bitmap)} or
     * {@link #saveImageWithFormat(ContentResolver, FileHandle, Bitmap, Bitmap.CompressFormat)}
     */
    @Deprecated
    public static String writeBitmapToFile(
        String filePath,
        Bitmap bitmap,
        Bitmap.CompressFormat format,
        int quality,
        boolean mediaScanner)
        throws IOException {
        // Writes straight to a file path through FileOutputStream, without going through a
        // FileHandle.
        var media = new File(filePath);
        try (var fos = new FileOutputStream(media)) {
            bitmap.compress(format, quality, fos);
        }
        if (mediaScanner) {
            MediaFiles.scanMediaFile(media);
        }
        return media.getPath();
    }

    public static void compressAndSave(
        ContentResolver resolver,
        FileHandle outputFileHandle,
        Bitmap bitmap,
        Bitmap.CompressFormat format,
        int quality,
        boolean mediaScanner)
        throws Throwable {
        // blockingGet holds the calling thread until the io scheduler has opened the stream, so
        // this must not run where blocking is not allowed.
        try (final OutputStream out = outputFileHandle
            .outputStreamJvm(resolver)
            .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
            .blockingGet()) {
            bitmap.compress(
                format,
                quality,
                out);
        } catch (RuntimeException e) {
            // blockingGet wraps checked exceptions in a RuntimeException, so the cause is rethrown
            // to give callers the original error, such as an IOException.
            if (e.getCause() != null) {
                throw e.getCause();
            }
            throw e;
        }
        // On Android 11 and later no scan is requested even when one was asked for.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            if (mediaScanner) {
                scanMediaPath(outputFileHandle.toString());
            }
        }
    }

    public static void saveImage(
        ContentResolver resolver,
        FileHandle outputFileHandle,
        Bitmap bitmap)
        throws Throwable {
        compressAndSave(
            resolver,
            outputFileHandle,
            bitmap,
            Bitmap.CompressFormat.JPEG,
            95,
            false);
    }

    public static void saveImageWithFormat(
        ContentResolver resolver,
        FileHandle outputFileHandle,
        Bitmap bitmap,
        Bitmap.CompressFormat format)
        throws Throwable {
        compressAndSave(
            resolver,
            outputFileHandle,
            bitmap,
            format,
            95,
            false);
    }

    /**
     * Consumer thread for one message's download: it reads the share row, resolves where to write,
     * streams every chunk into that target, then reports progress, failure or completion.
     */
    public static class MediaDownloadTask extends CancellableThread {
        private final ContentResolver resolver;
        private final BlockingQueue<String> chunkQueue;
        private final String messageId;
        private final int totalChunks;
        private FileHandle media;
        private String fileName;
        private String thumbName;
        private ChatShareItem.ShareType shareType;
        /**
         * Counts chunks taken from the queue, whether written or discarded; both loops stop when
         * it reaches totalChunks.
         */
        private int curChunk;

        public MediaDownloadTask(
            ContentResolver resolver,
            BlockingQueue<String> chunkQueue,
            String messageId,
            int totalChunks) {
            this.resolver = resolver;
            this.chunkQueue = chunkQueue;
            this.messageId = messageId;
            this.totalChunks = totalChunks;
            this.fileName = null;
            this.thumbName = null;
            this.shareType = null;
            this.curChunk = 0;
        }

        /**
         * Drain chunk queue
         **/
        private void drainChunks() {
            // Takes and discards whatever chunks remain until all totalChunks have been consumed.
            // Interruptions are swallowed, so this keeps waiting for chunks that have not yet
            // arrived.
            while (curChunk < totalChunks) {
                try {
                    chunkQueue.take();
                    curChunk++;
                } catch (InterruptedException ignored) {
                }
            }
        }

        @SuppressLint("CheckResult")
        @Override
        public void run() {
            // Runs the base thread's run before any work starts.
            super.run();

            FileHandle fileHandle;
            // The cursor is closed by try-with-resources on every branch, including the early
            // return.
            try (Cursor curs = ChatDatabase.getShareCursor(messageId)) {
                if (curs.moveToFirst()) {
                    String shareTypeStr = ChatDatabase.getStringColumn(curs, "shareType", "");

                    // An empty shareType column falls back to FILE, so the switch below always
                    // gets a type.
                    shareType = ViewUtils.hasLength(shareTypeStr)
                        ? ChatShareItem.ShareType.fromCode(shareTypeStr)
                        : ChatShareItem.ShareType.FILE;
                    fileName = ChatDatabase.getStringColumn(curs, "filename", null);

                    // First tries a handle stored on the share row; loadMedia is the fallback when
                    // that gives null.
                    fileHandle = ChatDatabase.getBackgroundFileHandle(
                        curs,
                        "filePath",
                        "fileHandle");
                } else {
                    ChatModel.getInstance().updateShareState(messageId, ChatShareItem.ShareState.DOWNLOAD_FAILED, 0);
                    drainChunks();
                    return;
                }
            }

            if (fileHandle == null) {
                fileHandle = ChatShareItem.loadMedia(fileName, shareType, resolver);
            }
            // With nowhere to write, the download is marked failed and the queued chunks are
            // drained before the thread exits.
            if (fileHandle == null) {
                ChatModel.getInstance().updateShareState(messageId, ChatShareItem.ShareState.DOWNLOAD_FAILED, 0);
                drainChunks();
                Thread.currentThread().interrupt();
                return;
            }

            switch (shareType) {
                case IMAGE:
                    media = fileHandle;
                    if (!ViewUtils.hasText(fileName)) {
                        // A missing file name is read from the handle itself, because the
                        // thumbnail name is built from it.
                        fileName = fileHandle.nameJvm(resolver)
                            .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                            .blockingGet();
                    }
                    thumbName = "THUMB_" + fileName;
                    break;
                case AUDIO:
                case VIDEO:
                case FILE:
                    media = fileHandle;
                    break;
                default:
                    break;
            }

            // Every write and decode error below ends in the same path: the download is marked
            // failed, the remaining chunks are drained and the thread returns.
            try (OutputStream out = fileHandle.outputStreamJvm(resolver)
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .blockingGet()) {
                int downloadProgress = 0;

                // The loop also stops if the thread is interrupted between chunks.
                while (curChunk < totalChunks && !Thread.currentThread().isInterrupted()) {
                    try {
                        // NO_WRAP matches chunks sent without line breaks; Base64.decode throws
                        // IllegalArgumentException on bad input, which lands in the
                        // RuntimeException handler.
                        byte[] decodedChunk = Base64.decode(chunkQueue.take(), Base64.NO_WRAP);
                        out.write(decodedChunk);

                        // Prevent flooding with DOWNLOADING messages every chunk:
                        // only report once progress has grown by more than 10%
                        int progressUpdate = (curChunk * 100) / totalChunks;
                        // Progress uses the count before this chunk. For example, with 50 chunks,
                        // curChunk 5 gives 10, which is not above 0 + 10. curChunk 6 gives 12 and
                        // is reported, and the next report needs more than 22, which first happens
                        // at curChunk 12 with 24.
                        if (progressUpdate > (downloadProgress + 10)) {
                            downloadProgress = progressUpdate;
                            // Callback: DOWNLOADING
                            ChatModel.getInstance().updateShareState(messageId, ChatShareItem.ShareState.DOWNLOADING, downloadProgress);
                        }
                        curChunk++;
                    } catch (InterruptedException ignored) {
                        // Callback: DOWNLOAD_FAILED
                        ChatModel.getInstance().updateShareState(messageId, ChatShareItem.ShareState.DOWNLOAD_FAILED, 0);
                        drainChunks();
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            } catch (FileNotFoundException ignored) {
                // Callback: DOWNLOAD_FAILED
                ChatModel.getInstance().updateShareState(messageId, ChatShareItem.ShareState.DOWNLOAD_FAILED, 0);
                drainChunks();
                return;
            } catch (RuntimeException ignored) {
                // Callback: DOWNLOAD_FAILED
                ChatModel.getInstance().updateShareState(messageId, ChatShareItem.ShareState.DOWNLOAD_FAILED, 0);
                drainChunks();
                return;
            } catch (IOException ignored) {
                // Callback: DOWNLOAD_FAILED
                ChatModel.getInstance().updateShareState(messageId, ChatShareItem.ShareState.DOWNLOAD_FAILED, 0);
                drainChunks();
                return;
            }

            // The handle is marked as no longer pending only after the stream is closed and every
            // chunk has been written.
            fileHandle.setPendingJvm(resolver, false)
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .blockingGet();

            // As with compressAndSave, the scan is requested only on Android Q and below.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                MediaFiles.scanMediaPath(fileHandle.toString());
            }

            try {
                // Thumbnail failures are swallowed, so a finished download is still reported as
                // DOWNLOADED.
                if (shareType == ChatShareItem.ShareType.IMAGE && ViewUtils.hasText(thumbName)) {
                    ImageUtils.createThumbnail(
                        GoApp.getInstance(),
                        thumbName,
                        media);
                }
            } catch (Throwable ignored) {
            }
            // Callback: DOWNLOADED
            ChatModel.getInstance().updateShareState(messageId, ChatShareItem.ShareState.DOWNLOADED, 100);
            // For types other than IMAGE, AUDIO, VIDEO and FILE, media is still null when it is
            // passed here.
            ChatModel.getInstance().onDownloadComplete(messageId, fileName, media);

            // Only image downloads set thumbName, so only they get the thumbnail name recorded on
            // the message.
            if (ViewUtils.hasLength(thumbName)) {
                ChatModel.getInstance().updateMessageFile(messageId, thumbName);
            }
        }
    }
}
