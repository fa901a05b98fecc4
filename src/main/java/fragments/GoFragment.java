/*
 * Base fragment with helpers for reading arguments lazily, showing toasts, and building or reading
 * result bundles. Argument helpers return Kotlin Lazy values, so the Bundle is read on first
 * access rather than when the helper is called, and the value is then kept. A result bundle holds
 * a result_code of -1 for okay or 0 for cancelled, the same values as Activity.RESULT_OK and
 * RESULT_CANCELED, plus an optional value under result. The static methods forward to the single
 * Companion instance.
 */
package fragments;

import kotlin.Lazy;
import kotlin.LazyKt;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.Toast;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import app.db.CompatUtils;

public abstract class GoFragment extends GoLifecycleCompatibilityFragment {

    /**
     * Key names for result bundles. The Companion methods write the same strings as literals, so
     * changing a key means changing both places.
     */
    public static final String KEY_RESULT = "result";
    public static final String KEY_RESULT_CODE = "result_code";

    public static final Companion Companion = new Companion();

    /**
     * When the fragment has no activity, the runnable is dropped without running.
     */
    public final void runOnUiThread(Runnable runnable) {
        Activity activity = getActivity();
        if (activity == null)
            return;

        activity.runOnUiThread(runnable);
    }

    public final Lazy<Boolean> lazyBooleanArgument(String key) {
        return LazyKt.lazy(() -> {
            Bundle arguments = getArguments();
            // Returns null when there are no arguments or the key is absent, so a missing value
            // can be told apart from false.
            if (arguments != null && arguments.containsKey(key))
                return requireArguments().getBoolean(key);

            return null;
        });
    }

    public final Lazy<Integer> lazyIntArgument(String key) {
        return LazyKt.lazy(() -> {
            Bundle arguments = getArguments();
            // Likewise null when absent, instead of Bundle's default of 0.
            if (arguments != null && arguments.containsKey(key))
                return requireArguments().getInt(key);

            return null;
        });
    }

    public final <T extends Parcelable> Lazy<T> lazyParcelableArgument(String key, final Class<T> clazz) {
        return LazyKt.lazy(() -> {
            Bundle arguments = getArguments();
            // Only a missing arguments bundle is checked here. A missing key is left to
            // getParcelableCompat.
            return arguments != null ? CompatUtils.getParcelableCompat(arguments, key, clazz) : null;
        });
    }

    public final Lazy lazyRequireBooleanArgument(String key) {
        // requireArguments throws IllegalStateException when there are no arguments, but a missing
        // key reads as false rather than failing.
        return LazyKt.lazy(() -> requireArguments().getBoolean(key));
    }

    public final Lazy lazyRequireIntArgument(String key) {
        // A missing key reads as 0.
        return LazyKt.lazy(() -> requireArguments().getInt(key));
    }

    public final <T extends Parcelable> Lazy<T> lazyRequireParcelableArgument(String key, final Class<T> clazz) {
        return LazyKt.lazy(() -> {
            T parcel = CompatUtils.getParcelableCompat(requireArguments(), key, clazz);
            // Unlike the optional variant, a missing parcelable fails with
            // IllegalArgumentException when first read.
            if (parcel == null)
                throw new IllegalArgumentException("Required value was null.");
            else
                return parcel;
        });
    }

    public final Lazy<String> lazyRequireStringArgument(String key) {
        return LazyKt.lazy(() -> {
            // getString gives null for a missing key, so an absent key and a stored null both
            // throw.
            String string = requireArguments().getString(key);
            if (string == null)
                throw new IllegalArgumentException("Required value was null.");
            else
                return string;
        });
    }

    public final Lazy<String> lazyStringArgument(String key) {
        return LazyKt.lazy(() -> {
            Bundle arguments = getArguments();
            return arguments != null ? arguments.getString(key) : null;
        });
    }

    public final <T extends View> Lazy<T> lazyView(int id) {
        // The lookup runs through requireView on first access, so it must not be read before the
        // view exists. After that, the view found then is reused.
        return LazyKt.lazy(() -> requireView().findViewById(id));
    }

    public final void longToast(CharSequence text) {
        // The toast helpers use requireContext, so calling them while detached throws
        // IllegalStateException.
        Toast.makeText(this.requireContext(), text, Toast.LENGTH_LONG).show();
    }

    public final void longToast(int msgId) {
        Toast.makeText(this.requireContext(), msgId, Toast.LENGTH_LONG).show();
    }

    public final void longToast(String text) {
        Toast.makeText(this.requireContext(), text, Toast.LENGTH_LONG).show();
    }

    public final void shortToast(CharSequence text) {
        Toast.makeText(this.requireContext(), text, Toast.LENGTH_SHORT).show();
    }

    public final void shortToast(int msgId) {
        Toast.makeText(this.requireContext(), msgId, Toast.LENGTH_SHORT).show();
    }

    public final void shortToast(String text) {
        Toast.makeText(this.requireContext(), text, Toast.LENGTH_SHORT).show();
    }

    public static final Bundle forCanceled() {
        return Companion.forCanceled();
    }

    public static final Bundle forOkay() {
        return Companion.forOkay();
    }

    public static final Bundle forOkay(int result) {
        return Companion.forOkay(result);
    }

    public static final Bundle forOkay(String result) {
        return Companion.forOkay(result);
    }

    public static final Bundle forOkay(Parcelable result) {
        return Companion.forOkay(result);
    }

    public static final int getIntResult(Bundle bundle) {
        return Companion.getIntResult(bundle);
    }

    public static final <T extends Parcelable> T getParcelableResult(Bundle bundle, Class<T> clazz) {
        return Companion.getParcelableResult(bundle, clazz);
    }

    public static final String getStringResult(Bundle bundle) {
        return Companion.getStringResult(bundle);
    }

    public static final boolean isResultCancelled(Bundle bundle) {
        return Companion.isResultCancelled(bundle);
    }

    public static final boolean isResultOk(Bundle bundle) {
        return Companion.isResultOk(bundle);
    }

    public static final <T extends Parcelable> T requireParcelableResult(Bundle bundle, Class<T> clazz) {
        return Companion.requireParcelableResult(bundle, clazz);
    }

    /**
     * Holds the shared implementations. The private constructor keeps the single Companion field
     * as the only instance.
     */
    public static final class Companion {
        private Companion() {
        }

        public final Bundle forCanceled() {
            Bundle bundle = new Bundle();
            bundle.putInt("result_code", 0);
            return bundle;
        }

        public final Bundle forOkay() {
            Bundle bundle = new Bundle();
            bundle.putInt("result_code", -1);
            return bundle;
        }

        public final Bundle forOkay(int result) {
            Bundle bundle = new Bundle();
            bundle.putInt("result_code", -1);
            bundle.putInt("result", result);
            return bundle;
        }

        public final Bundle forOkay(String result) {
            Bundle bundle = new Bundle();
            bundle.putInt("result_code", -1);
            bundle.putString("result", result);
            return bundle;
        }

        public final Bundle forOkay(Parcelable result) {
            Bundle bundle = new Bundle();
            bundle.putInt("result_code", -1);
            bundle.putParcelable("result", result);
            return bundle;
        }

        public final int getIntResult(Bundle bundle) {
            // An absent result reads as 0, the same as a stored 0.
            return bundle.getInt("result");
        }

        @Nullable
        public final <T extends Parcelable> T getParcelableResult(Bundle bundle, Class<T> clazz) {
            return CompatUtils.getParcelableCompat(bundle, "result", clazz);
        }

        @Nullable
        public final String getStringResult(Bundle bundle) {
            return bundle.getString("result");
        }

        public final boolean isResultCancelled(Bundle bundle) {
            boolean cancelled;
            // A bundle without result_code reads 0 and counts as cancelled. Any code other than 0
            // or -1 is neither cancelled nor okay.
            if (bundle.getInt("result_code") == 0) {
                cancelled = true;
            } else {
                cancelled = false;
            }

            return cancelled;
        }

        public final boolean isResultOk(Bundle bundle) {
            boolean ok;
            if (bundle.getInt("result_code") == -1) {
                ok = true;
            } else {
                ok = false;
            }

            return ok;
        }

        @NotNull
        public final <T extends Parcelable> T requireParcelableResult(Bundle bundle, Class<T> clazz) {
            // Throws when no result was stored, for callers that need a value.
            T parcel = CompatUtils.getParcelableCompat(bundle, "result", clazz);
            if (parcel == null)
                throw new IllegalArgumentException("Required value was null.");
            else
                return parcel;
        }
    }
}
