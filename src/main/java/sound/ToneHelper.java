package sound;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

/**
 * Plays the device's default notification tone once, for messages that ask for a sound.
 */
public final class ToneHelper {

    private ToneHelper() {
    }

    /**
     * Does nothing when the device has no notification tone.
     */
    public static void play(Context context) {
        Uri toneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone tone = toneUri == null ? null : RingtoneManager.getRingtone(context, toneUri);
        if (tone != null) {
            tone.play();
        }
    }
}
