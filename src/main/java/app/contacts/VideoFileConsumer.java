/*
 * A Consumer that holds a context and a video view with its thumbnail, placeholder, play icon and
 * caption views. On accept, it passes them and the received File to
 * ChatVideoItem.showVideoOnMainThread. The accepted object must be a File, or the cast throws
 * ClassCastException.
 */
package app.contacts;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.function.Consumer;

import java.io.File;
import java.util.function.Consumer;

import views.CircularVideoView;

public final class VideoFileConsumer implements Consumer {
    public final Context context;
    public final CircularVideoView videoView;
    public final ImageView thumbnail;
    public final ImageView placeholder;
    public final ImageView playIcon;
    public final TextView caption;

    public VideoFileConsumer(final Context context, final CircularVideoView videoView,
                             final ImageView thumbnail, final ImageView placeholder,
                             final ImageView playIcon, final TextView caption) {
        this.context = context;
        this.videoView = videoView;
        this.thumbnail = thumbnail;
        this.placeholder = placeholder;
        this.playIcon = playIcon;
        this.caption = caption;
    }

    @Override
    public final void accept(final Object o) {
        ChatVideoItem.showVideoOnMainThread(this.context, this.videoView,
                                            this.thumbnail, this.placeholder,
                                            this.playIcon, this.caption, (File)o);
    }

    /**
     * Delegates to the default Consumer.andThen, so the given consumer runs after this one.
     */
    public Consumer andThen(final Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }

}
