/*
 * Reads session settings from the app's manifest meta-data, loaded once in the constructor. Each
 * getter returns null when its key is absent, so callers can tell an unset value from false or
 * zero; initialize returns Unit through SessionConfigSource.DefaultImpls and does no work.
 */
package app.sessions;

import android.content.Context;
import android.os.Bundle;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.coroutines.Continuation;

public final class ManifestSessionConfig implements SessionConfigSource {
    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);
    public final Bundle metaData;

    public ManifestSessionConfig(Context context) {
        super();
        try {
            Intrinsics.checkNotNullParameter(context, "context");
            Bundle appMetaData;
            // An app without meta-data gets Bundle.EMPTY, so the getters never see a null bundle.
            if ((appMetaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), 128).metaData) == null) {
                appMetaData = Bundle.EMPTY;
            }

            this.metaData = appMetaData;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public Boolean isSessionEnabled() {
        Boolean enabled;
        if (this.metaData.containsKey("firebase_sessions_enabled")) {
            // Bundle.getBoolean returns false when the stored value is not a boolean.
            enabled = this.metaData.getBoolean("firebase_sessions_enabled");
        } else {
            enabled = null;
        }

        return enabled;
    }

    @Override
    public Object initialize(Continuation completion) {
        return SessionConfigSource.DefaultImpls.initialize(this, completion);
    }

    @Override
    public kotlin.time.Duration getSessionRestartTimeout() {
        kotlin.time.Duration timeout;
        if (this.metaData.containsKey("firebase_sessions_sessions_restart_timeout")) {
            // getInt returns 0 for a value stored under another type, and DurationUnit.SECONDS is
            // passed along with it.
            timeout = kotlin.time.Duration.d(kotlin.time.DurationKt.h(this.metaData.getInt("firebase_sessions_sessions_restart_timeout"), kotlin.time.DurationUnit.SECONDS));
        } else {
            timeout = null;
        }

        return timeout;
    }

    @Override
    public Double getSessionSamplingRate() {
        Double samplingRate;
        if (this.metaData.containsKey("firebase_sessions_sampling_rate")) {
            // The value must be stored as a double; getDouble gives 0.0 otherwise.
            samplingRate = this.metaData.getDouble("firebase_sessions_sampling_rate");
        } else {
            samplingRate = null;
        }

        return samplingRate;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast never returns normally; the RuntimeException return type only lets
        // the constructor write throw sneakyThrow(...).
        throw (T) thrown;
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
