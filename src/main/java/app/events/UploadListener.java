package app.events;

/**
 * Told how one file upload goes: started, progress in percent, completed with the server's file
 * id, or failed (start, transfer or file errors, as codes).
 */
public interface UploadListener {

    void onUploadStarted();

    void onUploadStartError(int error);

    void onUploadError(int error);

    void onFileError(int error);

    void onUploadProgressChanged(int progress);

    void onUploadComplete(String code, String fileId, long fileSize);
}
