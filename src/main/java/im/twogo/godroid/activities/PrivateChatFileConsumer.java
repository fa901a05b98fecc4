/*
 * Adapts a raw Consumer callback to PrivateChatActivity$4.onFileLoaded, passing the stored
 * activity object and ChatImageItem along with each accepted value, which is cast to File.
 */
package im.twogo.godroid.activities;

import app.contacts.ChatImageItem;

import java.util.function.Consumer;

import java.io.File;
import java.util.function.Consumer;

public final class PrivateChatFileConsumer implements Consumer {
    public final PrivateChatActivity$4 chatActivity;
    public final ChatImageItem callback;

    public PrivateChatFileConsumer(PrivateChatActivity$4 chatActivity, ChatImageItem callback) {
        this.chatActivity = chatActivity;
        this.callback = callback;
    }

    @Override
    public final void accept(Object obj) {
        // A non-null argument that is not a File throws ClassCastException here; null passes
        // through the cast unchanged.
        PrivateChatActivity$4.onFileLoaded(this.chatActivity, this.callback, (File) obj);
    }

    public Consumer andThen(Consumer after) {
        return Consumer.super.andThen(after);
    }
}
