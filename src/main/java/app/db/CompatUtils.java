/*
 * Wraps Android APIs whose form changed across SDK levels, choosing the newer call when
 * Build.VERSION.SDK_INT allows it and the older one otherwise, so callers need no version checks.
 * It covers displays, Parcelable lookups from Bundles and Intents, shareable file URIs, text
 * appearance and vibration. Several deprecated members simply forward to the androidx or framework
 * call. getFileUri is the only member that declares a checked exception; it throws CompatException
 * wrapping the underlying runtime failure.
 */
package app.db;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.VibrationEffect;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.core.content.FileProvider;

import app.resources.BoolIds;
import app.system.ActivityManagerProvider;

import im.twogo.godroid.GoApp;

import java.util.Objects;

import java.io.File;
import java.util.Arrays;

public abstract class CompatUtils {

    /**
     * Checked wrapper, so callers of getFileUri must handle URI failures; the original
     * RuntimeException is kept as the cause.
     */
    public static final class CompatException extends Exception {
        public CompatException(@NonNull String message, @NonNull Throwable cause) {
            super(message, cause);
        }
    }

    @Deprecated
    @SuppressWarnings("unchecked")
    public static <T> T[] copyArray(@NonNull Class<T> componentClass, @NonNull T[] source,
                                    int newArraySize) {
        // Arrays.copyOf truncates when newArraySize is smaller than source and pads with null when
        // it is larger. For example, a 3-element array copied to size 5 ends with two nulls. The
        // new array's runtime type follows source.
        return Arrays.copyOf(source, newArraySize);
    }

    @Deprecated
    public static androidx.core.app.ActivityOptionsCompat createDefaultOptions(boolean p) {
        return androidx.core.app.ActivityOptionsCompat.makeBasic();
    }

    @Deprecated
    public static int getColorCompat(@NonNull Context context, @ColorRes int resId) {
        return androidx.core.content.ContextCompat.getColor(context, resId);
    }

    public static Display getDisplay(@NonNull Activity activity) {
        final Display display;
        // Activity.getDisplay exists from API 30 (R); older levels use the WindowManager's default
        // display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            display = activity.getDisplay();
        } else {
            display = ((WindowManager)activity.getSystemService(Activity.WINDOW_SERVICE))
                    .getDefaultDisplay();
        }
        return display;
    }

    @Deprecated
    public static Drawable getDrawableCompat(@NonNull Context context,
                                             @DrawableRes int resId) {
        return androidx.core.content.ContextCompat.getDrawable(context, resId);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public static <T extends Parcelable> T getParcelableCompat(
            @NonNull Bundle bundle, @NonNull String key, @NonNull Class<T> clazz) {
        final Parcelable p;
        // From API 33 the typed overload checks the value against clazz. Below that, the untyped
        // lookup is cast unchecked, so because of erasure a wrong type only fails where the caller
        // uses the result as T.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            p = bundle.getParcelable(key, clazz);
        } else {
            p = bundle.getParcelable(key);
        }
        return (T)p;
    }

    @NonNull
    public static <T extends Parcelable> T getParcelableNonNull(@NonNull Bundle bundle,
                                                                @NonNull String key,
                                                                @NonNull Class<T> clazz) {
        // Objects.requireNonNull turns an absent key or a null value into a NullPointerException
        // instead of returning null.
        return Objects.requireNonNull(getParcelableCompat(bundle, key, clazz));
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public static <T extends Parcelable> T getParcelableExtraCompat(
            @NonNull Intent intent, @NonNull String name, @NonNull Class<T> clazz) {
        final Parcelable p;
        // Same version split as getParcelableCompat, applied to Intent extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            p = intent.getParcelableExtra(name, clazz);
        } else {
            p = intent.getParcelableExtra(name);
        }
        return (T)p;
    }

    @NonNull
    public static <T extends Parcelable> T getParcelableExtraNonNull(@NonNull Intent intent,
                                                                     @NonNull String name,
                                                                     @NonNull Class<T> clazz) {
        // Throws NullPointerException when the extra is missing or null.
        return Objects.requireNonNull(getParcelableExtraCompat(intent, name, clazz));
    }

    @NonNull
    @TargetApi(Build.VERSION_CODES.Q)
    public static Uri getFileUri(@NonNull Context context, @NonNull File file)
            throws CompatException {
        // From API 24 (N) a content URI is built through the FileProvider registered under this
        // authority. The file must lie in one of that provider's configured paths, or FileProvider
        // throws and the error is rewrapped. Older levels get a plain file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                return FileProvider.getUriForFile(context, "im.twogo.godroid.provider", file);
            } catch (RuntimeException e) {
                throw new CompatException("Could not get URI from FileProvider.", e);
            }
        } else {
            try {
                return Uri.fromFile(file);
            } catch (RuntimeException e) {
                throw new CompatException("Could not get URI from File.", e);
            }
        }
    }

    @Deprecated
    public static void setImageAlphaCompat(@NonNull ImageView imageView, int alpha) {
        imageView.setImageAlpha(alpha);
    }

    public static boolean isRightToLeft() {
        // Reads from the application's resources rather than an Activity's, so no Context argument
        // is needed.
        return GoApp.getInstance().getResources().getBoolean(BoolIds.is_right_to_left);
    }

    /**
     * getZero always returns 0, so this is a plain zero test: isZero(0) is true and isZero(5) is
     * false.
     */
    public static boolean isZero(int zero) {
        return zero == getZero();
    }

    public static int getZero() {
        return 0;
    }

    @Deprecated
    public static void removeGlobalLayoutListener(@NonNull ViewTreeObserver viewTreeObserver,
                                                     @NonNull ViewTreeObserver.OnGlobalLayoutListener listener) {
        viewTreeObserver.removeOnGlobalLayoutListener(listener);
    }

    @Deprecated
    public static void setBackgroundCompat(@NonNull View view, @NonNull Drawable drawable) {
        view.setBackground(drawable);
    }

    public static void setTextAppearanceCompat(@NonNull TextView text, @NonNull Context context,
                                               @StyleRes int resId) {
        // setTextAppearance(int) exists from API 23 (M); earlier levels need the Context overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            text.setTextAppearance(resId);
        } else {
            text.setTextAppearance(context, resId);
        }
    }

    public static void vibrate(@NonNull Context context, long milliseconds) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From API 31 (S) the default vibrator comes from VibratorManager. The -1 passed here
            // is VibrationEffect.DEFAULT_AMPLITUDE.
            ActivityManagerProvider.getVibratorManager(context).getDefaultVibrator().vibrate(VibrationEffect.createOneShot(milliseconds, -1));
        } else {
            ActivityManagerProvider.getVibrator(context).vibrate(milliseconds);
        }
    }

    public static void vibratePattern(@NonNull Context context, @NonNull long[] pattern,
                                      int repeatIndex) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // pattern alternates off and on durations in milliseconds, starting with off. A
            // repeatIndex of -1 plays the pattern once; otherwise playback loops from that index.
            // For example, {0, 200, 100, 200} with -1 buzzes twice.
            ActivityManagerProvider.getVibratorManager(context).getDefaultVibrator().vibrate(VibrationEffect.createWaveform(pattern, repeatIndex));
        } else {
            ActivityManagerProvider.getVibrator(context).vibrate(pattern, repeatIndex);
        }
    }

}
