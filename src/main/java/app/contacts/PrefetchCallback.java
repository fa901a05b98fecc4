package app.contacts;

import java.io.File;
import java.util.function.Consumer;

/**
 * Receives the video that a video row downloaded ahead of a tap, and lets the next row start its
 * own download.
 */
final class PrefetchCallback implements Consumer<File> {
    private final long fileId;

    PrefetchCallback(long fileId) {
        this.fileId = fileId;
    }

    @Override
    public void accept(File file) {
        ChatVideoItem.resetRetryFlag(fileId, file);
    }
}
