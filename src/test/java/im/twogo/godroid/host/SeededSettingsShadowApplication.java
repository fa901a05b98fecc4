package im.twogo.godroid.host;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Writes the device's settings before the app's own onCreate runs (GoApp calls super.onCreate
 * first): the chat server is this machine's stand-in (prefs server_ip, server_port) and no other
 * address is tried (address_cycling_enabled=false). The port comes from -Dserver.port. Then it
 * creates the manifest's content providers, as a device does before the app's onCreate, after giving the crash
 * reporter's session service a binder to bind to (Robolectric binds none by itself), and the
 * device's media store and player.
 */
@Implements(Application.class)
public class SeededSettingsShadowApplication extends ShadowApplication {

    /** The stand-in's port when -Dserver.port is not given. */
    public static final int DEFAULT_PORT = 6595;

    @RealObject
    private Application application;

    @Implementation
    protected void onCreate() {
        application.getSharedPreferences(application.getPackageName() + "_preferences", Context.MODE_PRIVATE)
            .edit()
            .putString("server_ip", System.getProperty("server.host", "127.0.0.1"))
            .putInt("server_port", Integer.getInteger("server.port", DEFAULT_PORT))
            .putBoolean("address_cycling_enabled", false)
            .commit();
        setComponentNameAndServiceForBindService(
            new ComponentName(application, "com.google.firebase.sessions.SessionLifecycleService"),
            new Messenger(new Handler(Looper.getMainLooper())).getBinder());
        // This device reaches no server but this machine's: web requests to other hosts (Firebase's
        // settings, installations and token calls) go to a proxy port nothing listens on.
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", "9");
        }
        // A device names the app's main process after the package when the manifest names none;
        // WorkManager runs its jobs only in that process.
        application.getApplicationInfo().processName = application.getPackageName();
        ManifestProviders.install(application);
        // The device's media store, its microphone (HostMediaRecorder records silence) and its
        // media player, which knows no file's length by itself: here every sound lasts ten seconds.
        Robolectric.buildContentProvider(DeviceMediaStore.class).create(MediaStore.AUTHORITY);
        Shadows.shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // With native graphics, the first decode of a file sets up the runtime's JNI class table,
        // which aborts the process when the app's image threads do it first: it is done here, on
        // the main thread, with an empty file.
        File empty = new File(application.getCacheDir(), "empty");
        try {
            empty.createNewFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        BitmapFactory.decodeFile(empty.getPath());
    }
}
