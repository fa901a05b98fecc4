package utils.file.uploading;

import app.command.ServerCommands;

/**
 * One file upload to the server: negotiated first, then started when the server accepts it. Its
 * progress and outcome are reported through the on* callbacks.
 */
public interface Upload {

    /** Asks the server to accept the upload (chunk count, size, name). */
    void negotiateUploadRequest();

    /** Sends the file's chunks. */
    void start();

    /** Stops sending; no callback follows. */
    void cancel();

    void onStarted();

    void onStartError(ServerCommands.UploadResult result);

    void onError(ServerCommands.ResendResult result);

    void onFileError(FileError error);

    void onUploadProgressChanged(int percent);

    void onComplete(int code, String fileId, long fileSize);
}
