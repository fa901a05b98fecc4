package im.twogo.godroid.host;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Creates the content providers the manifest declares, highest initOrder first, as a device does
 * when it starts the app's process (Robolectric does not): among them FirebaseInitProvider, which
 * starts the default FirebaseApp.
 */
public final class ManifestProviders {

    private ManifestProviders() {
    }

    @SuppressWarnings("unchecked")
    public static void install(Application application) {
        ProviderInfo[] declared;
        try {
            declared = application.getPackageManager()
                .getPackageInfo(application.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (declared == null) {
            return;
        }
        List<ProviderInfo> providers = new ArrayList<>(Arrays.asList(declared));
        providers.sort(Comparator.comparingInt((ProviderInfo info) -> info.initOrder).reversed());
        for (ProviderInfo info : providers) {
            try {
                Class<? extends ContentProvider> type =
                    (Class<? extends ContentProvider>) Class.forName(info.name, true, application.getClassLoader());
                Robolectric.buildContentProvider(type).create(info);
            } catch (ClassNotFoundException e) {
                // A provider whose class is still out of the build (build/excluded.txt) is left out.
                System.err.println("provider not in the build: " + info.name);
            }
        }
    }
}
