/*
 * Holds the screen resolution as a one-shot Single. Any saved width and height are loaded from
 * preferences when the class loads, and observers receive the first known resolution once it
 * exists.
 */
package app.db;

import androidx.annotation.NonNull;

public final class ScreenResolutionStore {

    public static final ScreenResolutionStore INSTANCE = new ScreenResolutionStore();

    private static final io.reactivex.rxjava3.subjects.SingleSubject<ScreenResolution> resolutionSubject = io.reactivex.rxjava3.subjects.SingleSubject.create();

    private ScreenResolutionStore() {}

    static {
        // 0 is the stored default, so a missing or never-saved size leaves the subject empty until
        // setResolution runs.
        final int width = AppPrefs.getIntPref("screen_width", 0);
        final int height = AppPrefs.getIntPref("screen_height", 0);
        if (width > 0 && height > 0) {
            resolutionSubject.onSuccess(new ScreenResolution(width, height));
        }
    }

    /**
     * The prefs are always overwritten. onSuccess is only called while hasValue() is false, so a later
     * size can be stored without reaching resolutionSubject.
     */
    public static void setResolution(@NonNull ScreenResolution resolution) {
        AppPrefs.setIntPref("screen_width", resolution.width());
        AppPrefs.setIntPref("screen_height", resolution.height());
        if (!resolutionSubject.hasValue()) {
            resolutionSubject.onSuccess(resolution);
        }
    }

    public static io.reactivex.rxjava3.core.Single<ScreenResolution> observeResolution() {
        // hide exposes only the Single, so callers cannot push values into the subject.
        return resolutionSubject.hide();
    }
}
