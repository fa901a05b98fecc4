package im.twogo.godroid.host;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's video view: Robolectric's never prepares the video it is given, so nothing plays.
 * This one prepares it, as a device does once the file is open: every video lasts ten seconds,
 * like every file of the host's media player (SeededSettingsShadowApplication).
 */
@Implements(VideoView.class)
public class HostVideoView extends ShadowVideoView {

    @RealObject
    private VideoView view;

    @Override
    @Implementation
    protected void setVideoURI(Uri uri) {
        super.setVideoURI(uri);
        setDuration(10000);
        new Handler(Looper.getMainLooper()).post(() -> {
            // The view's player, which its media controller drives.
            MediaPlayer player = new MediaPlayer();
            ReflectionHelpers.setField(view, "mMediaPlayer", player);
            ReflectionHelpers.callInstanceMethod(view, "attachMediaController");
            if (getOnPreparedListener() != null) {
                getOnPreparedListener().onPrepared(player);
            }
        });
    }
}
