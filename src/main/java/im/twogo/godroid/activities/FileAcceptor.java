/*
 * Forwards each file a Consumer receives to PrivateChatActivity$4.onFileReady, along with the
 * owner, two views and the preview updater captured when the acceptor was built.
 */
package im.twogo.godroid.activities;

import model.VideoPreviewUpdater;

import android.view.View;

import java.io.File;
import java.util.function.Consumer;

public final class FileAcceptor implements Consumer {
    public final PrivateChatActivity$4 owner;
    public final View anchorView;
    public final View targetView;
    public final VideoPreviewUpdater pendingFile;

    public FileAcceptor(
            final PrivateChatActivity$4 owner,
            final View anchorView,
            final View targetView,
            final VideoPreviewUpdater pendingFile) {
        this.owner = owner;
        this.anchorView = anchorView;
        this.targetView = targetView;
        this.pendingFile = pendingFile;
    }

    @Override
    public final void accept(final Object file) {
        // The Consumer is untyped, so the argument is cast to File here, and any other type fails
        // with a ClassCastException.
        PrivateChatActivity$4.onFileReady(this.owner, this.anchorView, this.targetView, this.pendingFile, (File) file);
    }
}
