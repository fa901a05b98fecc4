package utils.file.uploading;

/**
 * Why an upload could not read or send its file. The first three leave nothing that a retry could
 * fix; the code is what listeners receive.
 */
public enum FileError {
    FILE_NOT_FOUND(0),
    SECURITY(1),
    FILE_EMPTY(2),
    IO(3),
    PACKET_FAILED_TO_SEND(4),
    CANCELLED(5);

    private final int code;

    FileError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
