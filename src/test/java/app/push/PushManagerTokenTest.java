package app.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.db.AppPrefs;
import im.twogo.godroid.host.SeededSettingsShadowApplication;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SeededSettingsShadowApplication.class)
public class PushManagerTokenTest {

    @Test
    public void tokenRequestWithoutPlayServicesFailsQuietly() throws Exception {
        // The device has no Play services: FirebaseMessaging fails the token task, fetchToken
        // reports it, and no token is stored or sent.
        PushManager manager = PushManager.getInstance();
        Thread fetch = new Thread(manager::fetchToken);
        fetch.start();
        long end = System.currentTimeMillis() + 10000;
        while (fetch.isAlive() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            fetch.join(50);
        }
        assertFalse(fetch.isAlive());
        assertEquals("", AppPrefs.getStringPref("push_token", ""));
    }
}
