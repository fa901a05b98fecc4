/*
 * Creates a new, default-initialized Android PlaybackParams instance on every call.
 */
package utils.media;

import android.media.PlaybackParams;

public abstract class PlaybackParamsKt {

    public static PlaybackParams create()  {
        return new PlaybackParams();
    }
}
