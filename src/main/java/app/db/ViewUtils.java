/*
 * Static Android helpers shared across the app's screens: star-level icons and names, window and
 * display sizes, dp and pixel conversion, file, storage and memory queries, contact dialogs, share
 * choosers, fade animations and activity launches that catch their failures. The largest part is a
 * text pipeline: formatText and formatTextWithOptions feed formatTextFull, which strips a backtick
 * colour prefix, adds emoticon bitmap spans, then link spans, then one style pass per markup
 * pattern, and finally one colour span over everything. The only shared state is the static final
 * patterns and the three parallel markup arrays, whose index i is tied to the i-th TextStyle
 * constant. Many helpers read app-wide resources and services through GoApp.getInstance(), so they
 * work without a caller-supplied context.
 */
package app.db;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import app.command.ServerRequests;
import app.contacts.ContactItem;
import app.contacts.ContactManager;
import app.contacts.EmoticonModel;
import app.contacts.InfoMessageQueue;
import app.resources.ArrayIds;
import app.resources.DrawableIds;
import app.resources.StringResources;
import app.share.ShareLinkData;
import app.system.ActivityManagerProvider;
import text.ColorParser;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.Size;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.emoji2.text.EmojiCompat;

import im.twogo.godroid.GoApp;
import im.twogo.godroid.activities.BasicInputDialogActivity;

import java.util.Objects;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Abstract and made only of static members, so nothing creates an instance; callers use the
 * methods directly, as in ViewUtils.isBlank(text).
 */
public abstract class ViewUtils {

    /**
     * Levels 1 to 18 each map to their own large drawable, level 19 maps to 0, and anything at or
     * below 0 or above 19 falls back to the offline drawable. For example, 5 gives the
     * professional icon and 25 gives the offline one.
     */
    @Deprecated
    public static int getStarLargeIconRes(final int starLevel) {
        int starImageRes;
        if (starLevel <= 0 || starLevel > 19) {
            starImageRes = DrawableIds.star_offline_large;
        } else {
            switch (starLevel) {
                case 1:
                    starImageRes = DrawableIds.star_novice_large;
                    break;
                case 2:
                    starImageRes = DrawableIds.star_amateur_large;
                    break;
                case 3:
                    starImageRes = DrawableIds.star_senior_large;
                    break;
                case 4:
                    starImageRes = DrawableIds.star_enthusiast_large;
                    break;
                case 5:
                    starImageRes = DrawableIds.star_professional_large;
                    break;
                case 6:
                    starImageRes = DrawableIds.star_expert_large;
                    break;
                case 7:
                    starImageRes = DrawableIds.star_leader_large;
                    break;
                case 8:
                    starImageRes = DrawableIds.star_veteran_large;
                    break;
                case 9:
                    starImageRes = DrawableIds.star_master_large;
                    break;
                case 10:
                    starImageRes = DrawableIds.star_ultimate_large;
                    break;
                case 11:
                    starImageRes = DrawableIds.star_sapphire_large;
                    break;
                case 12:
                    starImageRes = DrawableIds.star_emerald_large;
                    break;
                case 13:
                    starImageRes = DrawableIds.star_ruby_large;
                    break;
                case 14:
                    starImageRes = DrawableIds.star_diamond_large;
                    break;
                case 15:
                    starImageRes = DrawableIds.star_black_diamond_large;
                    break;
                case 16:
                    starImageRes = DrawableIds.star_moderator_large;
                    break;
                case 17:
                    starImageRes = DrawableIds.star_global_moderator_large;
                    break;
                case 18:
                    starImageRes = DrawableIds.star_staff_large;
                    break;
                case 19:
                    // Level 19 returns 0, which the Android resource system never uses as a real
                    // id, so a caller must check for 0 before loading a drawable from it.
                    starImageRes = 0;
                    break;
                // Never reached after the range check above, but the switch needs it so that
                // starImageRes is definitely assigned on every path and the method compiles.
                default:
                    starImageRes = DrawableIds.star_offline_large;
                    break;
            }
        }
        return starImageRes;
    }

    /**
     * Run by fadeInWithCallback and fadeOutWithCallback once the alpha animation ends, or straight
     * away when no animator is available; it is not run when the view already has the target
     * visibility.
     */
    public interface OnAnimationDoneCallback {
        void onDone();
    }

    /**
     * The order of the constants matters: formatTextFull pairs TextStyle.values()[i] with markup
     * pattern i, so BOLD goes with index 0, ITALIC with 1 and UNDERLINE with 2. NORMAL has no
     * markup entry because the arrays hold only three items, so reordering the constants changes
     * which markup gets which style.
     */
    public enum TextStyle {
        BOLD, ITALIC, UNDERLINE, NORMAL
    }

    /**
     * Run by startActivitySafely and startActivityForResultSafely when the launch throws
     * ActivityNotFoundException or SecurityException, before any error alert is queued.
     */
    public interface OnFailureCallback {
        void onFailure();
    }

    /**
     * formatEmojis calls this once with the processed text and a null error on success, or with
     * the original unprocessed text and a non-null error on failure.
     */
    public interface EmojiCallback {
        void onEmojiResult(final CharSequence text, final Throwable error);
    }

    /**
     * Regex sources for the opening delimiter of each markup style, compiled again on every
     * applyStyleSpans call. The three markup arrays are parallel and must keep the same length.
     */
    private static final String[] markupStartPatterns = new String[]{
            "",
            "",
            ""
    };

    /**
     * Regex sources for the closing delimiter, matched by index with markupStartPatterns.
     */
    private static final String[] markupEndPatterns = new String[]{
            "",
            "",
            ""
    };

    /**
     * How many characters each delimiter takes up. applyStyleSpans subtracts this from the end of
     * the start match to find where the plain prefix stops, and adds it to the start of the end
     * match to skip past the closing delimiter.
     */
    private static final int[] markupDelimiterLengths = new int[]{
            1,
            1,
            1
    };

    /**
     * Only the start of each match is used: applyInlineEmoticons and replaceShortTokens pick a
     * two- or three-character candidate from that position themselves and look it up in
     * EmoticonModel.
     */
    private static final Pattern shortTokenPattern = Pattern.compile("");

    /**
     * Used by resolveTokens, which drops the first and last character of each match before looking
     * up the emoticon code, so matching ignores case but the lookup gets the inner text as typed.
     */
    private static final Pattern caseInsensitiveTokenPattern =
            Pattern.compile("", Pattern.CASE_INSENSITIVE);

    // Pattern for identifying tokens that represent an inline emoticon
    public static final Pattern inlineEmoticonPattern =
            Pattern.compile("", Pattern.CASE_INSENSITIVE);

    // Splits a string into it's two parts, i.e; "abc.xyz" -> ["abc", "xyz"]
    public static final Pattern dotSplitter = Pattern.compile("\\.");

    /**
     * Utility method to resolve relationship name from relationship id
     *
     * @param relationshipId string representing relationship id
     * @return string corresponding to relationship name, defaults to "None" if id cannot be
     * mapped to existing relationship name
     */
    public static String getRelationshipName(final String relationshipId) {
        // Ids that do not parse (null, "abc") throw NumberFormatException, and negative or
        // too-large ids throw ArrayIndexOutOfBoundsException; both are swallowed and fall through
        // to the fixed fallback. For example, "2" returns the third entry of the relationship
        // array.
        try {
            final int relationship = Integer.parseInt(relationshipId);
            final String[] relationships = GoApp.getInstance().getResources().getStringArray(
                    ArrayIds.profile_relationship_array);
            return relationships[relationship];
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException ignored) {
        }
        // This fallback is a literal and is not read from resources, so it is not translated like
        // the array entries.
        return
                "None";
    }

    /**
     * From Android 11 on, the width is the window bounds minus the left and right insets of the
     * navigation bars and display cutout; older versions read the default display size. For
     * example, bounds of 1080 wide with no side insets give 1080.
     */
    public static int getWindowWidth(WindowManager windowManager) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowMetrics metrics = windowManager.getCurrentWindowMetrics();
            WindowInsets windowInsets = metrics.getWindowInsets();
            // Insets are taken ignoring visibility, so a navigation bar that is currently hidden
            // is still subtracted and the result does not change when the bar is shown or hidden.
            Insets insets = windowInsets.getInsetsIgnoringVisibility(
                    WindowInsets.Type.navigationBars()
                            | WindowInsets.Type.displayCutout());

            int insetsWidth = insets.right + insets.left;
            int insetsHeight = insets.top + insets.bottom;
            Rect rect = metrics.getBounds();

            Size size = new Size(rect.width() - insetsWidth,
                    rect.height() - insetsHeight);
            return size.getWidth();
        } else {
            // Before Android 11 the window metrics API does not exist, so the size comes from the
            // default display of this window manager.
            final Point screenSize = new Point();
            windowManager.getDefaultDisplay().getSize(screenSize);
            return screenSize.x;
        }
    }

    /**
     * Works the same way as getWindowWidth but subtracts the top and bottom insets. For example,
     * bounds 2400 high with an 80 pixel cutout on top and a 126 pixel navigation bar at the bottom
     * give 2194.
     */
    public static int getWindowHeight(WindowManager windowManager) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowMetrics metrics = windowManager.getCurrentWindowMetrics();
            WindowInsets windowInsets = metrics.getWindowInsets();
            Insets insets = windowInsets.getInsetsIgnoringVisibility(
                    WindowInsets.Type.navigationBars()
                            | WindowInsets.Type.displayCutout());

            int insetsWidth = insets.right + insets.left;
            int insetsHeight = insets.top + insets.bottom;
            Rect rect = metrics.getBounds();

            Size size = new Size(rect.width() - insetsWidth,
                    rect.height() - insetsHeight);
            return size.getHeight();
        } else {
            final Point screenSize = new Point();
            windowManager.getDefaultDisplay().getSize(screenSize);
            return screenSize.y;
        }
    }

    /**
     * The size of the display as (width, height) in pixels, from the context's display metrics,
     * so any context will do.
     */
    public static Pair<Integer, Integer> getDisplaySize(final Context context) {
        // Unlike getWindowWidth this subtracts no insets; it reports whatever widthPixels and
        // heightPixels the context's resources hold.
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Pair.create(metrics.widthPixels, metrics.heightPixels);
    }

    public static int getActivityScreenWidth(final Activity activity) {
        // getActivityWindowManager throws NullPointerException if the activity returns no window
        // service, so this is meant for a live activity.
        return getWindowWidth(getActivityWindowManager(activity));
    }

    public static int getActivityScreenHeight(final Activity activity) {
        return getWindowHeight(getActivityWindowManager(activity));
    }

    /**
     * The screen height of the activity when held upright: the longer side of the window.
     */
    public static int getPortraitScreenHeight(final Activity activity) {
        // The larger of width and height, so the answer is the same in either orientation: a 1080
        // by 2194 window gives 2194 here and 1080 from getLandscapeScreenHeight.
        return Math.max(getActivityScreenWidth(activity), getActivityScreenHeight(activity));
    }

    /**
     * The screen height of the activity when held sideways: the shorter side of the window.
     */
    public static int getLandscapeScreenHeight(final Activity activity) {
        return Math.min(getActivityScreenWidth(activity), getActivityScreenHeight(activity));
    }

    /**
     * Both branches return the same measurement; the version check only guards the call to
     * isUiContext, which exists from Android 12 on. The context has to supply a window service, or
     * getContextWindowManager throws NullPointerException.
     */
    public static int getContextScreenWidth(final Context context) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!context.isUiContext()) {
                new Throwable("Warning, supplied context is not a UI Context!");
            }
            return getWindowWidth(getContextWindowManager(context));
        } else {
            return getWindowWidth(getContextWindowManager(context));
        }
    }

    /**
     * Same structure as getContextScreenWidth, returning the height from getWindowHeight.
     */
    public static int getContextScreenHeight(final Context context) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!context.isUiContext()) {
                new Throwable("Warning, supplied context is not a UI Context!");
            }
            return getWindowHeight(getContextWindowManager(context));
        } else {
            return getWindowHeight(getContextWindowManager(context));
        }
    }

    /**
     * Resolves the theme's actionBarSize attribute and converts that dimension to whole pixels for
     * the current display metrics; it returns 0 when the theme does not define the attribute.
     */
    public static int getActionBarHeight(Context context) {
        int height = 0;
        TypedValue tv = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            height = TypedValue.complexToDimensionPixelSize(tv.data,
                    context.getResources().getDisplayMetrics());
        }
        return height;
    }

    /**
     * The small-icon counterpart of getStarLargeIconRes, with the same 1 to 18 mapping and offline
     * fallback, except that level 19 maps to the unreachable drawable and not to 0.
     */
    @Deprecated
    public static int getStarIconRes(int starLevel) {
        int starImageRes;
        if (starLevel <= 0 || starLevel > 19) {
            starImageRes = DrawableIds.star_offline;
        } else {
            switch (starLevel) {
                case 1:
                    starImageRes = DrawableIds.star_novice;
                    break;
                case 2:
                    starImageRes = DrawableIds.star_amateur;
                    break;
                case 3:
                    starImageRes = DrawableIds.star_senior;
                    break;
                case 4:
                    starImageRes = DrawableIds.star_enthusiast;
                    break;
                case 5:
                    starImageRes = DrawableIds.star_professional;
                    break;
                case 6:
                    starImageRes = DrawableIds.star_expert;
                    break;
                case 7:
                    starImageRes = DrawableIds.star_leader;
                    break;
                case 8:
                    starImageRes = DrawableIds.star_veteran;
                    break;
                case 9:
                    starImageRes = DrawableIds.star_master;
                    break;
                case 10:
                    starImageRes = DrawableIds.star_ultimate;
                    break;
                case 11:
                    starImageRes = DrawableIds.star_sapphire;
                    break;
                case 12:
                    starImageRes = DrawableIds.star_emerald;
                    break;
                case 13:
                    starImageRes = DrawableIds.star_ruby;
                    break;
                case 14:
                    starImageRes = DrawableIds.star_diamond;
                    break;
                case 15:
                    starImageRes = DrawableIds.star_black_diamond;
                    break;
                case 16:
                    starImageRes = DrawableIds.star_moderator;
                    break;
                case 17:
                    starImageRes = DrawableIds.star_global_moderator;
                    break;
                case 18:
                    starImageRes = DrawableIds.star_staff;
                    break;
                case 19:
                    starImageRes = DrawableIds.star_unreachable;
                    break;
                default:
                    starImageRes = DrawableIds.star_offline;
            }
        }
        return starImageRes;
    }

    /**
     * Looks up the icon for the level after the given one; 18 gives the level 19 icon and 19 or
     * above gives 0. A level of 0 gives the novice icon, and Integer.MAX_VALUE overflows to
     * Integer.MIN_VALUE, which passes the check and comes back as the offline icon.
     */
    public static int getNextStarIconRes(final int starLevel) {
        if (starLevel + 1 <= 19) {
            return getStarIconRes(starLevel + 1);
        } else {
            return 0;
        }
    }

    /**
     * Unlike the icon methods this accepts level 0, indexing the star_level_names array directly,
     * so that array needs at least 20 entries or levels near 19 throw
     * ArrayIndexOutOfBoundsException. Out-of-range levels return null.
     */
    public static String getStarLevelName(final int starLevel) {
        if (starLevel >= 0 && starLevel <= 19) {
            return GoApp.getInstance().getResources()
                    .getStringArray(ArrayIds.star_level_names)[starLevel];
        } else {
            return null;
        }
    }

    /**
     * 18 gives the name of level 19, and 19 or above gives null; below range the shifted level is
     * passed to getStarLevelName, which returns null for negatives.
     */
    public static String getNextStarLevelName(int starLevel) {
        if (starLevel + 1 <= 19) {
            return getStarLevelName(starLevel + 1);
        } else {
            return null;
        }
    }

    /**
     * Takes the text after the last dot, lower-cased: "photo.JPG" gives "jpg" and "a.tar.gz" gives
     * "gz". No dot makes dotIndex 0 and returns null, and a trailing dot gives an empty extension.
     * A dot inside a directory name counts too, so "dir.v2/file" gives "v2/file".
     */
    public static String getFileExtension(String filePath) {
        if (ViewUtils.isBlank(filePath)) {
            return null;
        }
        String fileExtension;
        int dotIndex = filePath.lastIndexOf(".") + 1;
        if (dotIndex <= filePath.length() && dotIndex > 0) {
            final String rawExtension = filePath.substring(dotIndex);
            fileExtension = rawExtension.toLowerCase(Locale.US);
        } else {
            fileExtension = null;
        }
        return fileExtension;
    }

    /**
     * Returns null for a blank path, for a path without an extension (including a trailing dot,
     * whose empty extension counts as blank), and whenever MimeTypeMap has no type for the
     * extension.
     */
    public static String getMimeType(String filePath) {
        if (isBlank(filePath)) {
            return null;
        }
        String fileExtension = getFileExtension(filePath);
        if (isBlank(fileExtension)) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
    }

    /**
     * Utility method to check whether a mime type is an image, video or audio type.
     */
    public static boolean isMediaType(final String mimeType) {
        // The prefix test is case-sensitive, so "IMAGE/png" is not treated as media.
        return mimeType != null && (mimeType.startsWith("image/")
                || mimeType.startsWith("video/") || mimeType.startsWith("audio/"));
    }

    /**
     * Splits on "/" and returns the last piece: "a/b/c" gives "c". String.split drops trailing
     * empty pieces, so "a/b/" gives "b", while "/" splits to no pieces and is returned unchanged,
     * as are blank paths and paths without a slash.
     */
    public static String getLastPathSegment(final String path) {
        if (ViewUtils.isBlank(path)) {
            return path;
        }
        final String[] split = path.split("/");
        if (split.length <= 1) {
            return path;
        }
        return split[split.length - 1];
    }

    /**
     * applyDimension scales by the display density, so 16 dp at a density of 2.625 gives 42.0
     * pixels.
     */
    public static float dipToPixels(final Resources resources, final float dipValue) {
        final DisplayMetrics metrics = resources.getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    /**
     * Computes pixels as dip times densityDpi divided by the 160 dpi baseline, using the app's own
     * resources. For example, 16 dp at 420 dpi gives 16 * 420 / 160 = 42, and the cast truncates
     * any fraction.
     */
    @Deprecated
    public static int dipToPixelsLegacy(final float dipValue) {
        final DisplayMetrics metrics = GoApp.getInstance().getResources().getDisplayMetrics();
        final int noOfDpi = metrics.densityDpi;
        return (int) (dipValue * noOfDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * The cast truncates and does not round: 10.5 dp at a density of 2.625 is 27.5625 and becomes
     * 27.
     */
    public static int dipToPixelsInt(final Resources resources, final float dipValue) {
        return (int) dipToPixels(resources, dipValue);
    }

    /**
     * Converts dips to whole pixels with the app's display metrics.
     */
    public static int dpToPx(final float dipValue) {
        return dipToPixelsInt(GoApp.getInstance().getResources(), dipValue);
    }

    /**
     * Utility method to convert a pixel value to dips.
     *
     * @param resources the resources for the device to be calculated in
     * @param pxValue   the amount of pixels to change to dp
     * @return the converted pixel value to dips
     */
    public static float pxToDip(final Resources resources, final float pxValue) {
        // The inverse of dipToPixels: 42 pixels at 420 dpi gives 42 * 160 / 420 = 16 dp.
        final DisplayMetrics metrics = resources.getDisplayMetrics();
        return pxValue * ((float) DisplayMetrics.DENSITY_DEFAULT) / metrics.densityDpi;
    }

    /**
     * Probes the image folder inside the public pictures directory and creates it if it does
     * not exist.
     *
     * @return the image directory, or null if it could not be created
     */
    @TargetApi(Build.VERSION_CODES.Q)
    public static File getImageDirectory() {
        // Returns the folder whether it already existed or was just created; null is returned only
        // when it was missing and mkdirs reported failure.
        File mediaDirectory =
                new File(Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                        "Example Images");
        if (!mediaDirectory.exists()) {
            if (!mediaDirectory.mkdirs()) {
                return null;
            }
        }
        return mediaDirectory;
    }

    /**
     * Utility function to hash a string into a 64-bit value.
     *
     * @param string - the string to hash
     * @return the first 8 bytes of the SHA-1 digest as a little-endian long.
     */
    public static long hashStringToLong(final String string) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException ignored) {
        }
        // getBytes uses the platform default charset, so the same text gives the same hash only
        // where that charset is the same.
        byte[] result = md.digest(string.getBytes());
        long num = 0;
        // Byte i of the digest goes to bits 8i to 8i+7, so the first byte is the least
        // significant: a digest starting 0x01, 0x02 gives low bits 0x0201. The 0xff mask stops a
        // negative byte such as 0x80 from sign-extending and setting all the high bits.
        for (int i = 0; i < 8; i++) {
            num |= (long) (0xff & result[i]) << (i * 8);
        }
        return num;
    }

    /**
     * Utility method for retrieving the window manager of an activity.
     */
    public static WindowManager getActivityWindowManager(final Activity activity) {
        // requireNonNull makes a missing window service fail right here with NullPointerException,
        // not later at the first call on the manager.
        return (WindowManager) Objects
                .requireNonNull(activity.getSystemService(Activity.WINDOW_SERVICE));
    }

    /**
     * Same as getActivityWindowManager for any context; a context with no window service throws
     * NullPointerException.
     */
    public static WindowManager getContextWindowManager(final Context context) {
        return (WindowManager) Objects
                .requireNonNull(context.getSystemService(Context.WINDOW_SERVICE));
    }

    /**
     * Utility method to check if the device has a specific device feature.
     *
     * @param packageFeature the feature to check for
     * @return true if the device has the feature, false otherwise.
     */
    public static boolean hasSystemFeature2(final String packageFeature) {
        // Asks the application's package manager, so it gives the same answer from any screen and
        // needs no caller context.
        return GoApp.getInstance().getPackageManager().hasSystemFeature(packageFeature);
    }

    /**
     * Utility method to test if a character sequence has readable length.
     *
     * @param sequence - the sequence to check
     * @return true if the sequence has length.
     */
    public static boolean hasLength(CharSequence sequence) {
        // Whitespace counts as length here, so " " returns true; use hasText to ignore whitespace.
        return sequence != null && sequence.length() != 0;
    }

    /**
     * isNotEmpty and isEmpty are length checks only, while isNotBlank and isBlank are based on
     * hasText and treat all-whitespace text as empty.
     */
    public static boolean isNotEmpty(final CharSequence sequence) {
        return hasLength(sequence);
    }

    public static boolean isEmpty(final CharSequence sequence) {
        return !hasLength(sequence);
    }

    public static boolean isNotBlank(final CharSequence sequence) {
        return hasText(sequence);
    }

    /**
     * Utility method to check whether a string is a plain decimal number, such as "12" or
     * "-3.5".
     *
     * @param string - the string to check
     * @return true if the string parses as a number.
     */
    public static boolean isNumeric(final String string) {
        // Null and all-whitespace input are rejected before parsing. Double.parseDouble accepts
        // more than plain decimals, so "1e3", "NaN", "Infinity", "1f" and " 7 " also return true.
        if (!hasText(string)) {
            return false;
        }
        try {
            Double.parseDouble(string);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Utility method to check whether any activity can handle an intent.
     *
     * @param intent - the activity intent to check
     * @return true if there is an activity that can handle this intent
     */
    @Deprecated
    public static boolean canResolveIntent(final Intent intent) {
        // MATCH_DEFAULT_ONLY counts only activities that accept the default category, the same
        // ones startActivity can resolve for an implicit intent.
        List<ResolveInfo> activities = GoApp.getInstance().getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return activities.size() > 0;
    }

    /**
     * Utility method to evaluate whether a character sequence has text.
     *
     * @param string - the string to check
     * @return true if the sequence contains characters other than whitespace.
     */
    public static boolean hasText(final CharSequence string) {
        // trim removes only characters up to and including the space character, so tabs and
        // newlines count as blank, but a non-breaking space counts as text.
        if (string == null) {
            return false;
        }
        if (string.length() == 0) {
            return false;
        }
        final String result = string.toString().trim();
        return !result.isEmpty();
    }

    /**
     * Utility method for copying text to the clipboard and confirming it with a toast.
     *
     * @param context - the context to get the clipboard from
     * @param data    - the data to paste in the clipboard
     * @param label   - the label to apply to the clip
     */
    public static void copyToClipboard(Context context, CharSequence data, CharSequence label) {
        // Null or all-whitespace data does nothing: no clip is set and no toast is shown.
        // Otherwise the data goes to the clipboard unchanged, surrounding whitespace included.
        if (hasText(data)) {
            final ClipboardManager manager =
                    (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            final ClipData clipData = ClipData.newPlainText(label, data);
            manager.setPrimaryClip(clipData);
            Toast.makeText(context, context.getString(StringResources.general_message_copied),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Utility method for locking the screen to its current orientation.
     *
     * @param activity - the activity to lock the screen on
     */
    public static void lockOrientation(Activity activity) {
        // SCREEN_ORIENTATION_LOCKED keeps whatever rotation the screen has right now;
        // unlockOrientation releases it.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    /**
     * Utility method for locking the screen to reverse landscape.
     *
     * @param activity - the activity to lock the screen on
     */
    public static void lockToReverseLandscape(Activity activity) {
        // Forces reverse landscape whatever the current rotation is; unlockOrientation releases it
        // as well.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
    }

    /**
     * Utility method to check whether this device has a google registered account or not.
     *
     * @return the state of having an account or not
     */
    @Deprecated
    public static boolean hasGoogleAccount() {
        // Counts accounts of one fixed account type and returns true when there is at least one;
        // no permission check is made first, unlike getGoogleAccountStatus.
        final AccountManager accountManager = AccountManager.get(GoApp.getInstance());
        final Account[] accounts = accountManager.getAccountsByType("com.google");
        return accounts.length >= 1;
    }

    /**
     * The permission result is compared with 0, the value of PackageManager.PERMISSION_GRANTED.
     * Without the accounts permission the answer is UNSET, so callers can tell "no account"
     * (FALSE) apart from "could not check" (UNSET).
     */
    public static TriState getGoogleAccountStatus() {
        TriState status;
        if (ContextCompat.checkSelfPermission(GoApp.getAppInstance(),
                Manifest.permission.GET_ACCOUNTS) == 0) {
            final AccountManager accountManager = AccountManager.get(GoApp.getInstance());
            final Account[] accounts = accountManager.getAccountsByType("com.google");
            if (accounts.length >= 1) {
                status = TriState.TRUE;
            } else {
                status = TriState.FALSE;
            }
        } else {
            status = TriState.UNSET;
        }

        status.name();
        return status;
    }

    /**
     * Utility method to show one view and hide another one.
     *
     * @param enter  - the view to show
     * @param remove - the view to hide
     */
    public static void swapViews(View enter, View remove) {
        // Both fades start together and run for 300 ms each; each one only acts if its view is not
        // already in the target state.
        ViewUtils.fadeIn(enter);
        ViewUtils.fadeOut(remove);
    }

    /**
     * Utility method for moving a contact to another group by showing a dialog to them.
     *
     * @param activity - the context to instantiate the showing with
     * @param address  - the contact to move
     * @param requestCode - the requestCode used when asking for a new group name
     */
    public static void showMoveContactDialog(final Activity activity,
                                             final Jid address,
                                             final int requestCode) {
        // The list from getGroupNamesExcluding must accept add, since the new-group entry is
        // inserted at index 0 and every real group moves down by one.
        List<String> groupList = ContactManager.getInstance().getGroupNamesExcluding(address);
        groupList.add(0, activity.getString(StringResources.contacts_new_group));

        // The array is captured by the click listener, so which indexes it directly: index 0 is
        // the new-group entry and index 1 or above is an existing group name.
        final String[] items = groupList.toArray(new String[]{});

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(StringResources.contacts_move_contact);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The 'which' argument contains the index position
                // of the selected item
                if (which == 0) {
                    // Choosing the new-group entry opens a text input screen; the contact's
                    // address is put in the extras under the key "jid" and passed along with
                    // requestCode, and no move happens in this method.
                    final String title = activity.getString(StringResources.contacts_new_group);
                    final String hint =
                            activity.getString(StringResources.contacts_new_group_message);
                    final String ok = activity.getString(android.R.string.ok);
                    final String cancel = activity.getString(android.R.string.cancel);

                    final Bundle extras = new Bundle();
                    extras.putString("jid", address.toString());

                    BasicInputDialogActivity.startBasicInputDialogActivity(activity, title,
                            hint, ok, cancel,
                            InputType.TYPE_CLASS_TEXT |
                                    InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
                            20, "", requestCode, extras);
                } else {
                    // Any other entry moves the contact straight into the chosen existing group.
                    ContactManager.getInstance().changeGroup(address, items[which], false);
                }
            }
        });

        builder.show();
    }

    /**
     * Utility method for showing a prompt to remove a contact from one's contact list
     *
     * @param context - the activity to instantiate the showing with.
     * @param address - the address of the target contact to remove.
     */
    public static void showRemoveContactDialog(final Context context, final Jid address) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(StringResources.contacts_remove_contact);

        // The checkbox is built in code and wrapped in a FrameLayout so that it can be given side
        // margins inside the dialog.
        final CheckBox blockCheckBox = new CheckBox(context);
        blockCheckBox.setText(StringResources.contacts_block_user);

        final FrameLayout frameLayout = new FrameLayout(context);
        // 20 dp converted by the display density, truncated: at a density of 3 this gives margins
        // of 60 pixels on the left and right.
        final int padding = (int) (20 * context.getResources().getDisplayMetrics().density);

        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(padding, 0, padding, 0);
        frameLayout.addView(blockCheckBox, params);
        builder.setView(frameLayout);

        builder.setPositiveButton(context.getString(StringResources.contacts_remove),
                new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // Removal is requested in both cases; when the block box is
                                // ticked, a block request is also sent right after the removal is
                                // started.
                                if (blockCheckBox.isChecked()) {
                    ContactManager.getInstance().removeContactAsync(address);
                    ServerRequests.sendRoomBlock(address, null, null);
                            } else {
                    ContactManager.getInstance().removeContactAsync(address);
                            }
                            }
                        });

        // A null listener means Cancel only dismisses the dialog, with no removal and no block.
        builder.setNegativeButton(context.getString(android.R.string.cancel), null);

        builder.show();
    }

    /**
     * Utility method to check whether external storage is currently mounted.
     *
     * @return - true if the storage is available, false otherwise.
     */
    @Deprecated
    @TargetApi(Build.VERSION_CODES.Q)
    public static boolean isExternalStorageMounted()
            throws StoragePermissions.PermissionDeniedException,
            StoragePermissions.PermissionCheckException {

        // Above Android 10 this throws PermissionDeniedException before anything else is checked;
        // then the read-storage permission is required. A card mounted read-only reports a
        // different state from MEDIA_MOUNTED, so it returns false.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.Q) {
            throw new StoragePermissions.PermissionDeniedException
                    ("Cannot grant this permission on Android R!");
        }

        if (!StoragePermissions.hasReadStoragePermission()) {
            throw new StoragePermissions.PermissionDeniedException
                    ("Get permission to check external storage " +
                            "state!");
        }
        final String status = android.os.Environment.getExternalStorageState();
        return (status.equals(android.os.Environment.MEDIA_MOUNTED));
    }

    /**
     * Utility method to get the memory currently available on the device.
     *
     * @return the available memory in megabytes.
     */
    public static long getAvailableMemoryMb() {
        // Integer division by 1,048,576 rounds down: 3,221,225,472 bytes available gives 3072.
        final ActivityManager manager = ActivityManagerProvider.getActivityManager(GoApp
                .getInstance());
        final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(memoryInfo);
        return memoryInfo.availMem / (1024 * 1024);
    }

    /**
     * Utility method to get the total memory of the device.
     *
     * @return the total memory in megabytes.
     */
    public static long getTotalMemoryMb() {
        // Rounds down the same way as getAvailableMemoryMb, here for totalMem.
        final ActivityManager manager = ActivityManagerProvider.getActivityManager(GoApp
                .getInstance());
        final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(memoryInfo);
        return memoryInfo.totalMem / (1024 * 1024);
    }

    @TargetApi(Build.VERSION_CODES.Q)
    public static long getExternalAvailableMb()
            throws StoragePermissions.PermissionCheckException,
            StoragePermissions.PermissionDeniedException, IOException {

        // Has the same Android 10 limit as isExternalStorageMounted, which may also throw its
        // permission exceptions; it returns 0 when the storage is not mounted and otherwise rounds
        // the free bytes down to whole mebibytes.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.Q) {
            throw new StoragePermissions.PermissionDeniedException
                    ("Cannot grant this permission on Android R!");
        }

        if (isExternalStorageMounted()) {
            File externalStorageDir =
                    Environment.getExternalStorageDirectory();
            return getAvailableStorageBytes(externalStorageDir.getPath()) / (1024 * 1024);
        }
        return 0;
    }

    /**
     * A blank location returns 0 with no exception. StatFs throws IllegalArgumentException for a
     * path it cannot stat, and that is wrapped in IOException so callers handle a single checked
     * type.
     */
    public static long getAvailableStorageBytes(String location) throws IOException {
        if (isBlank(location)) {
            return 0;
        }
        StatFs statFs;
        try {
            statFs = new StatFs(location);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
        // Multiplying two longs avoids int overflow: 1,000,000 free blocks of 4096 bytes is
        // 4,096,000,000 bytes, more than an int can hold.
        return statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
    }

    /**
     * Same rules as getAvailableStorageBytes but counts all blocks, used or free, times the block
     * size.
     */
    public static long getTotalSpace(String location) throws IOException {
        if (isBlank(location)) {
            return 0;
        }
        StatFs statFs;
        try {
            statFs = new StatFs(location);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
        return statFs.getBlockCountLong() * statFs.getBlockSizeLong();
    }

    /**
     * Utility method to show a dialog informing the user that their device is running low on
     * memory.
     *
     * @param transferContext the context to show the dialog in
     */
    public static void showLowMemoryDialog(Context transferContext) {
        // Not cancelable, so back presses and outside taps are ignored and only the OK button,
        // which has no listener, closes the dialog.
        final AlertDialog.Builder builder = new AlertDialog.Builder(transferContext);
        builder.setTitle(StringResources.error_title);
        builder.setMessage(StringResources.error_memory_low_message);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Replaces inline emoticon tokens and short emoticon codes with bitmap spans.
     *
     * @param text - the character sequence to format
     * @return the formatted spannable.
     */
    @SuppressLint("DefaultLocale")
    public static CharSequence applyInlineEmoticons(CharSequence text) {
        // Runs two passes over one spannable whose characters never change, so indices from the
        // first pass still hold in the second. The first pass covers each inline token with a
        // BitmapSpan; the second looks for short emoticon codes and spans the ones EmoticonModel
        // knows.
        if (!ViewUtils.hasLength(text)) {
            return text;
        }
        final Spannable spannable = new SpannableStringBuilder(text);
        final Matcher matcher = inlineEmoticonPattern.matcher(text);
        int endIndex = 0;
        while (matcher.find(endIndex)) {
            final int startIndex = matcher.start();
            endIndex = matcher.end();
            // A zero-length match would make find(endIndex) return the same position again and
            // loop forever, so the loop stops.
            if (startIndex == endIndex) {
                // A blank pattern marks no token.
                break;
            }

            // The first character of the match is skipped and the rest is split at the dot; this
            // relies on each match holding a dot after that character, or emoticonStrings[1]
            // throws ArrayIndexOutOfBoundsException.
            final CharSequence emoticonTokens = text.subSequence(startIndex + 1, endIndex);
            final String[] emoticonStrings = dotSplitter.split(emoticonTokens);
            final String packId = emoticonStrings[0];
            final String emoticonId = emoticonStrings[1];
            final Bitmap bitmap = EmoticonModel.getInstance()
                    .getBitmap(packId, emoticonId, EmoticonModel.EmoticonType.INLINE_EMO);
            final BitmapSpan span = new BitmapSpan(GoApp.getInstance(),
                    bitmap,
                    packId,
                    emoticonId);

            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the token out of the
            // span.
            spannable.setSpan(span, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Matching runs on the spannable, which holds the same characters as text, so the
        // short-code pass sees the original characters at the same positions.
        final Matcher simpleMatcher = ViewUtils.shortTokenPattern
                .matcher(spannable);
        endIndex = 0;
        while (simpleMatcher.find(endIndex)) {
            final int startIndex = simpleMatcher.start();
            final int length;
            // Three characters are tried when at least three remain and two when exactly two
            // remain; with only one left the pass stops. In a 10-character text, a match at 8
            // tries length 2 and a match at 9 ends the loop.
            if (spannable.length() - startIndex >= 3) {
                length = 3;
            } else if (spannable.length() - startIndex == 2) {
                length = 2;
            } else {
                break;
            }

            endIndex = startIndex + length;
            final CharSequence emoticonTokens = spannable
                    .subSequence(startIndex, endIndex);

            String emoticonString = null;
            final String[] emoticonStrings;
            if (length == 3) {
                final String longToken = emoticonTokens.toString();
                emoticonString = EmoticonModel.getInstance().getCodeForText(longToken);
                if (!hasLength(emoticonString)) {
                    final String token = spannable.subSequence(startIndex, endIndex - 1).toString();
                    emoticonString = EmoticonModel.getInstance().getCodeForText(token);
                    if (!hasLength(emoticonString) || longToken.equals("://")) {
                        endIndex = startIndex + 1;
                        continue;
                    }
                    endIndex = startIndex + 2;
                }
            } else if (length == 2) {
                String token = spannable.subSequence(startIndex, endIndex).toString();
                emoticonString = EmoticonModel.getInstance().getCodeForText(token);

                // When the last two characters have no code, the search moves on one character and
                // the next find comes up empty, which ends the loop.
                if (!hasLength(emoticonString)) {
                    endIndex = startIndex + 1;
                    continue;
                }
            }

            // The code's first character is dropped and the rest split at the dot into pack id and
            // emoticon id, in the same way as inline tokens in the first pass.
            emoticonStrings = dotSplitter.split(emoticonString
                    .subSequence(1, emoticonString.length()));
            final String packId = emoticonStrings[0];
            final String emoticonId = emoticonStrings[1];

            final Bitmap bitmap = EmoticonModel.getInstance()
                    .getBitmap(packId, emoticonId, EmoticonModel.EmoticonType.INLINE_EMO);
            final BitmapSpan span = new BitmapSpan(GoApp.getInstance(),
                    bitmap,
                    packId,
                    emoticonId);

            spannable.setSpan(span, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    /**
     * Replaces inline emoticon tokens whose bitmap and name are known with the emoticon name,
     * spanned with the emoticon bitmap.
     *
     * @param text - the character sequence to format
     * @return the formatted spannable.
     */
    public static CharSequence applyNamedInlineEmoticons(CharSequence text) {
        // Unlike applyInlineEmoticons this replaces the token text, so the builder's length drifts
        // from the original; the matcher still scans the unchanged original, and offset maps its
        // positions into the builder.
        if (!hasLength(text)) {
            return text;
        }
        final SpannableStringBuilder builder = new SpannableStringBuilder(text);
        final Matcher matcher = inlineEmoticonPattern.matcher(text);
        int searchFrom = 0;
        // Shift between positions in the original text and in the builder after replacements
        int offset = 0;
        while (matcher.find(searchFrom)) {
            final int startIndex = matcher.start();
            final int endIndex = matcher.end();
            final String[] emoticonStrings =
                    dotSplitter.split(text.subSequence(startIndex + 1, endIndex));
            final String packId = emoticonStrings[0];
            final String emoticonId = emoticonStrings[1];
            final EmoticonModel emoticonModel = EmoticonModel.getInstance();
            final EmoticonModel.EmoticonType type = EmoticonModel.EmoticonType.INLINE_EMO;
            final Bitmap bitmap = emoticonModel.getBitmap(packId, emoticonId, type);
            final String name = EmoticonModel.getInstance().getEmoticonName(packId, emoticonId);
            // Only tokens with both a bitmap and a non-empty name are replaced; any other token
            // stays in the text as it is and does not change offset.
            if (bitmap != null && hasLength(name)) {
                final String replacement = ""
                        + EmoticonModel.getInstance().getEmoticonName(packId, emoticonId) + "";
                final int replaceStart = offset + startIndex;
                builder.replace(replaceStart, offset + endIndex, replacement);
                final Bitmap spanBitmap =
                        EmoticonModel.getInstance().getBitmap(packId, emoticonId, type);
                builder.setSpan(new BitmapSpan(GoApp.getInstance(), spanBitmap, packId, emoticonId),
                        replaceStart, replacement.length() + replaceStart,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // For a 7-character token replaced by a 4-character name, offset drops by 3, so a
                // next token found at 20 in the original is edited at 17 in the builder.
                offset += replacement.length() - Math.abs(endIndex - startIndex);
            }
            // The next search resumes after the token in the original text, whether or not the
            // token was replaced.
            searchFrom = endIndex;
        }
        return builder;
    }

    /**
     * Utility method to remove the orientation lock.
     *
     * @param activity the activity to unlock the screen on
     */
    public static void unlockOrientation(Activity activity) {
        // SCREEN_ORIENTATION_UNSPECIFIED hands rotation back to the system, undoing both
        // lockOrientation and lockToReverseLandscape.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Builds a plain string: text between tokens is copied, a pack 0 token becomes its emoticon
     * text surrounded by spaces, and any other pack becomes the bullet-point string in brackets
     * with spaces around it. With no tokens the whole text is copied unchanged. Pack ids must
     * parse as int, and so must the emoticon id in pack 0, or NumberFormatException is thrown.
     */
    public static CharSequence replaceBulletTokens(CharSequence text) {
        if (!hasLength(text)) {
            return text;
        }
        boolean found = false;
        final StringBuilder builder = new StringBuilder();
        final Matcher matcher = inlineEmoticonPattern.matcher(text);
        final char[] toCharArray = text.toString().toCharArray();
        int endIndex = 0;
        while (matcher.find(endIndex)) {
            final int startIndex = matcher.start();
            if (startIndex == matcher.end()) {
                // A blank pattern marks no token.
                break;
            }
            // The first token copies everything before it; later ones copy only the gap after the
            // previous token. The third append argument is a count, so startIndex - endIndex is
            // the gap size.
            if (!found) {
                found = true;
                builder.append(toCharArray, 0, startIndex);
            } else {
                builder.append(toCharArray, endIndex, startIndex - endIndex);
            }

            endIndex = matcher.end();

            final CharSequence emoticonTokens = text.subSequence(startIndex + 1, endIndex);
            final String[] emoticonStrings = dotSplitter.split(emoticonTokens);
            final String packId = emoticonStrings[0];
            final String emoticonId = emoticonStrings[1];

            final int packIdNumber = Integer.parseInt(packId);
            if (packIdNumber == 0) {
                builder.append(
                        " " + EmoticonModel.getInstance().getText(packIdNumber,
                                Integer.parseInt(emoticonId)) + " ");
            } else {
                builder.append(
                        " [" + GoApp.getInstance().getString(StringResources
                                .general_bullet_point) + "] ");
            }
        }

        // Copies the tail after the last token; when no token was found endIndex is still 0, so
        // the whole text is copied.
        builder.append(toCharArray, endIndex, toCharArray.length - endIndex);
        return builder;
    }

    /**
     * The string counterpart of the second pass in applyInlineEmoticons, swapping short typed
     * tokens for their codes. The matcher walks the original text while replacements build up in a
     * separate string, and String.replace swaps every occurrence of the matched token at once, not
     * only the one at startIndex.
     */
    private static CharSequence replaceShortTokens(final String text) {
        String spannable = text;
        final Matcher matcher = shortTokenPattern.matcher(text);
        int endIndex = 0;
        while (matcher.find(endIndex)) {
            final int startIndex = matcher.start();
            int length = 3;
            endIndex = startIndex + length;
            String emoticonString = null;

            // When three characters fit, the three-character candidate is tried, then two. The
            // "://" test is applied to both tries, so a position that starts "://" converts
            // neither ":/" nor "://" and the search moves on one character.
            if (endIndex <= text.length()) {
                final String longToken = text.substring(startIndex, endIndex);
                emoticonString = EmoticonModel.getInstance().getCodeForText(longToken);
                if (!hasLength(emoticonString) || longToken.equals("://")) {
                    length = 2;
                    endIndex = startIndex + length;
                    final String token = text.substring(startIndex, endIndex);
                    emoticonString = EmoticonModel.getInstance().getCodeForText(token);
                    if (!hasLength(emoticonString) || longToken.equals("://")) {
                        endIndex = startIndex + 1;
                        continue;
                    }
                }
            } else if (startIndex + 2 == text.length()) {
                length = 2;
                endIndex = startIndex + length;
                String token = text.substring(startIndex, endIndex);
                emoticonString = EmoticonModel.getInstance().getCodeForText(token);
                if (!hasLength(emoticonString)) {
                    endIndex = startIndex + 1;
                    continue;
                }
            } else {
                return spannable;
            }

            spannable = spannable.replace(text.substring(startIndex, endIndex), emoticonString);
        }
        return spannable;
    }

    /**
     * Null or empty input comes back as is, and an OutOfMemoryError while building spans returns
     * the unformatted input, so one style pass can fail without losing the text.
     */
    public static CharSequence applyFormatting(final CharSequence charSequence,
                                               final String formatStartPattern,
                                               final String formatEndPattern,
                                               final int delimiterLength,
                                               final TextStyle style) {
        if (!hasLength(charSequence)) {
            return charSequence;
        } else {
            try {
                return applyStyleSpans(charSequence, formatStartPattern, formatEndPattern,
                        delimiterLength, style);
            } catch (OutOfMemoryError e) {
                return charSequence;
            }
        }
    }

    /**
     * Walks the input from position: the text before each start delimiter is copied plain, the
     * text up to the next end delimiter is copied with the style span, and position moves past the
     * end delimiter. With a one-character delimiter D, "abDcdDe" gives plain "ab", styled "cd" and
     * plain "e": start ends at 3, prefixEnd is 2, end starts at 5, and position becomes 6.
     */
    private static CharSequence applyStyleSpans(final CharSequence input,
                                                final String formatStartPattern,
                                                final String formatEndPattern,
                                                final int delimiterLength,
                                                final TextStyle style) {
        int startIndex;
        int endIndex;
        int position = 0;
        SpannableStringBuilder formattedBuilder = new SpannableStringBuilder();
        final Pattern formatStart = Pattern.compile(formatStartPattern);
        final Pattern formatEnd = Pattern.compile(formatEndPattern);
        final Matcher startMatcher = formatStart.matcher(input);
        final Matcher endMatcher = formatEnd.matcher(input);
        while (startMatcher.find(position)) {
            startIndex = startMatcher.end();
            // A zero-length start match would make no progress, so formatting stops and the rest
            // of the input is appended plain.
            if (startIndex == startMatcher.start()) {
                // A blank pattern marks no formatting.
                break;
            }
            // This assumes the start match is exactly delimiterLength characters long, so the
            // copied prefix ends just before the delimiter.
            final int prefixEnd = startIndex - delimiterLength;
            // If a start delimiter has no end delimiter after it, the loop stops and the rest, the
            // unmatched delimiter included, is appended unstyled.
            if (endMatcher.find(startIndex)) {
                CharacterStyle styleSpan;
                switch (style) {
                    case BOLD:
                        styleSpan = new StyleSpan(Typeface.BOLD);
                        break;
                    case ITALIC:
                        styleSpan = new StyleSpan(Typeface.ITALIC);
                        break;
                    case UNDERLINE:
                        styleSpan = new UnderlineSpan();
                        break;
                    case NORMAL:
                    default:
                        styleSpan = new StyleSpan(Typeface.NORMAL);
                        break;
                }
                endIndex = endMatcher.start();
                // subSequence and append keep spans already on a Spanned input, so emoticon and
                // link spans added earlier in formatTextFull survive this pass.
                formattedBuilder.append(input.subSequence(position, prefixEnd));
                final SpannableStringBuilder formattedSequenceBuilder =
                        new SpannableStringBuilder(
                                input.subSequence(startIndex, endIndex));
                formattedSequenceBuilder.setSpan(styleSpan, 0,
                        formattedSequenceBuilder.length(), 0);
                formattedBuilder.append(formattedSequenceBuilder);
            } else {
                break;
            }
            // position skips past the closing delimiter, so the delimiter does not appear in the
            // output.
            position = endIndex + delimiterLength;
        }
        // Appends whatever follows the last closing delimiter; when nothing matched, this copies
        // the whole input into the new builder.
        formattedBuilder.append(input.subSequence(position, input.length()));
        return formattedBuilder;
    }

    /**
     * Utility method to interpret the ` colour formatting.
     *
     * @param primaryText      - the body text
     * @param skipColorText    - whether to skip colour formatting
     * @param skipTextFormat   - whether to skip formatting bold and italics markup
     * @param skipEmoticons    - whether to skip emoticon formatting for inline emo's
     * @param skipLinkFormat   - whether to skip link to link transformation
     * @param allowLightColors - whether to allow light colours or not
     */
    public static CharSequence formatTextFull(final CharSequence primaryText,
                                              final boolean skipColorText,
                                              final boolean skipTextFormat,
                                              final boolean skipEmoticons,
                                              final boolean skipLinkFormat,
                                              final boolean allowLightColors) {
        if (!hasLength(primaryText)) {
            return primaryText;
        }

        // 0 means no colour; a prefix whose code parses to 0 is still stripped but gets no colour
        // span.
        int colorCode = 0;
        CharSequence formattedText = primaryText;
        // The prefix is a backtick plus one code character. It is removed only when ColorParser
        // accepts that character; on a parse failure the text, backtick included, goes on
        // unchanged.
        if (primaryText.charAt(0) == '`' && primaryText.length() > 1) {
            final String colorString = String.valueOf(primaryText.charAt(1));
            try {
                // With skipColorText the code is still parsed, so only a valid prefix is stripped,
                // but colorCode stays 0 and no colour is applied.
                if (skipColorText) {
                    ColorParser.parseColorCode(colorString);
                    formattedText = primaryText.subSequence(2, formattedText.length());
                } else {
                    colorCode = ColorParser.parseColorCode(colorString);
                    formattedText = primaryText.subSequence(2, formattedText.length());
                }
            } catch (final ColorParser.ColorParseException ignored) {
            }
        }

        // The order matters: emoticon spans come first, then link spans, then markup styles, and
        // the style pass keeps the earlier spans while it rebuilds the text.
        if (!skipEmoticons) {
            formattedText = applyInlineEmoticons(formattedText);
        }

        if (!skipLinkFormat) {
            formattedText = linkifyWebUrls(formattedText);
        }

        // Loop through and attempt to apply styles of each kind.
        if (!skipTextFormat) {
            // Index i reads all three markup arrays and TextStyle.values() together, so the passes
            // run bold, italic, underline, in that order.
            for (int i = 0; i < markupStartPatterns.length; i++) {
                formattedText = applyFormatting(formattedText,
                        markupStartPatterns[i],
                        markupEndPatterns[i],
                        markupDelimiterLengths[i],
                        TextStyle.values()[i]);
            }
        }
        if (colorCode != 0) {
            final SpannableStringBuilder builder = new SpannableStringBuilder(formattedText);
            // The colour span covers the whole finished text; allowLightColors is passed to
            // ColorParser.resolveColor along with the parsed code.
            builder.setSpan(
                    new ForegroundColorSpan(ColorParser.resolveColor(colorCode, allowLightColors)),
                    0, formattedText.length(), 0
            );
            formattedText = builder;
        }
        return formattedText;
    }

    /**
     * Shares the link and text of the supplied data through a share chooser.
     *
     * @param shareData the link and text to share
     * @param activity  the activity to start the chooser from
     */
    public static void shareLink(final ShareLinkData shareData, final Activity activity) {
        // A share without a uri throws NullPointerException here, before any chooser is started.
        Uri uri = Objects.requireNonNull(shareData.getUri());
        String text = shareData.getText();
        startShareChooser(uri, text, activity);
    }

    /**
     * Utility method to prompt the user to share a text followed by a link.
     *
     * @param uri the shareable that a user can send to another contact
     * @param text the text placed before the link
     * @param activity the activity to start the share chooser from
     */
    public static void startShareChooser(final Uri uri, final String text, final Activity activity) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        // The shared body is the text, one space, then the uri's string form.
        String shareBody = text + " " + uri;
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        // createChooser always shows the app picker, even when the user has a default app for
        // plain text.
        activity.startActivity(Intent.createChooser(sharingIntent,
                activity.getResources().getString(StringResources.dynamic_link_share_using)));
    }

    /**
     * Utility method to prompt the user to share a text under a subject.
     *
     * @param subject the subject of the share
     * @param text the text to share
     * @param activity the activity to start the share chooser from
     */
    public static void startShareChooser(final String subject, final String text, final Activity activity) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        // Subject and text go into separate extras, unlike the uri variant, which joins its text
        // and link into one body.
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(sharingIntent,
                activity.getResources().getString(StringResources.dynamic_link_share_using)));
    }

    public static CharSequence formatText(final CharSequence primaryText) {
        // Applies colour, markup and emoticons but skips link detection, and passes
        // allowLightColors as true through formatTextWithOptions.
        return formatTextWithOptions(primaryText, false, false, false, true);
    }

    public static CharSequence formatTextWithOptions(final CharSequence primaryText,
                                                     final boolean skipColorText,
                                                     final boolean skipTextFormat,
                                                     final boolean skipEmoticons,
                                                     final boolean skipLinkFormat) {
        // Fixes allowLightColors to true; formatTextFull is the only way to turn light colours
        // off.
        return formatTextFull(primaryText, skipColorText, skipTextFormat, skipEmoticons,
                skipLinkFormat, true);
    }

    /**
     * Works on a new SpannableStringBuilder, so the input is never changed; Linkify adds URL spans
     * for every Patterns.WEB_URL match, with no match filter and no transform.
     */
    public static CharSequence linkifyWebUrls(final CharSequence tex) {
        if (!hasLength(tex)) {
            return tex;
        } else {
            final SpannableStringBuilder finalSpannable = new SpannableStringBuilder(tex);
            Linkify.addLinks(finalSpannable, Patterns.WEB_URL, null, null, null);
            return finalSpannable;
        }
    }

    public static String filterText(final String text, final boolean flag) {
        // flag picks which TextFilter instance does the filtering; the second argument to filter
        // is always true here.
        return TextFilter.getInstance(flag).filter(text, true);
    }

    /**
     * Blank means null, empty or all whitespace: "  " gives null, while " a " comes back
     * untrimmed.
     */
    public static String nullIfBlank(final String string) {
        return isBlank(string) ? null : string;
    }

    /**
     * Converts emoticons in a text. To codes: the emoticon tokens typed in the text become the
     * emoticon codes, as sent to the server. From codes: the emoticon codes become readable
     * text, for views that do not draw emoticons.
     *
     * @param text    - the text to convert
     * @param toCodes - true to resolve typed tokens to codes, false to turn codes into text
     */
    public static String convertText(final String text, final boolean toCodes) {
        // Null or empty text comes back as is; otherwise toCodes picks between resolveTokens and
        // the plain-text rendering of replaceBulletTokens.
        if (!hasLength(text)) {
            return text;
        }
        if (toCodes) {
            return resolveTokens(EmoticonModel.getInstance(), text);
        }
        return replaceBulletTokens(text).toString();
    }

    /**
     * The name of a language in the device's language, such as "English" for "en".
     */
    public static String getLanguageName(final String languageCode) {
        // Uses the device's default locale for the name; a blank code comes back unchanged, as
        // does a code the platform has no name for.
        if (isBlank(languageCode)) {
            return languageCode;
        }
        return new Locale(languageCode).getDisplayLanguage();
    }

    /**
     * Converts typed text to codes in two stages: long tokens from caseInsensitiveTokenPattern
     * first, then short tokens through replaceShortTokens. The matcher walks the original text
     * while replacements build up in a copy, and String.replace swaps every occurrence of a known
     * token at once.
     */
    public static String resolveTokens(final EmoticonModel emoticonModel, final String text) {
        String spannable = text;
        final Matcher matcher = caseInsensitiveTokenPattern.matcher(text);
        int endIndex = 0;
        while (matcher.find(endIndex)) {
            final int startIndex = matcher.start();
            endIndex = matcher.end();
            final String token = matcher.group();
            // An empty match would not advance the search, so resolving stops at the first one.
            if (!ViewUtils.hasLength(token)) {
                break;
            }
            // The first and last characters of the token are dropped before lookup, so a
            // five-character token looks up its middle three.
            final String bare = token.substring(1, token.length() - 1);
            final String code = emoticonModel.getCodeForText(bare);
            // An unknown token, or one that is exactly "://", is left in the text and the search
            // moves on one character from its start.
            if (!ViewUtils.hasLength(code) || token.equals("://")) {
                endIndex = startIndex + 1;
            } else {
                spannable = spannable.replace(token, code);
            }
        }

        spannable = spannable.replaceAll("", "");

        // The cast holds because replaceShortTokens builds and returns a String.
        spannable = (String) replaceShortTokens(spannable);
        return spannable;
    }

    public static String formatFileSize(long size) {
        // Sizes under 1024 are returned as the bare number with no unit.
        if (size < 1024)
            return size + "";
        // The unit index is the whole part of log base 1024: 1536 gives about 1.06, so index 1 and
        // a value of 1536 / 1024 = 1.5; 5,242,880 gives index 2 and a value of 5.0.
        final double kiloSize = Math.log(size) / Math.log(1024);
        final int fileSizeIndex = (int) kiloSize;
        final String sizeChar = "" + "".charAt(fileSizeIndex - 1);
        final double freeSize = (size / Math.pow(1024, fileSizeIndex));
        return String.format(Locale.US, "", freeSize, sizeChar);
    }

    /**
     * Utility method to check whether a level value is in the valid range.
     *
     * @param levelValue the level to check
     * @return true if the level is between 1 and 14
     */
    public static boolean isValidLevel(final int levelValue) {
        // 15 is excluded, so the range is 1 to 14 inclusive; 0 and negative levels are invalid.
        return levelValue < 15 && levelValue >= 1;

    }

    /**
     * Asynchronously formats the supplied char sequence to obtain it's emoji formatted state.
     *
     * @param toFormat - the character sequence to format
     * @param callback - the callback to run when this operation has completed.
     */
    public static void formatEmojis(final String toFormat, final EmojiCallback callback) {
        // The callback fires once EmojiCompat finishes initializing, or after registration when it
        // already has. EmojiCompat must have been set up beforehand, since EmojiCompat.get() is
        // called directly.
        EmojiCompat.get().registerInitCallback(new EmojiCompat.InitCallback() {
            @Override
            public void onFailed(Throwable error) {
                // A null failure cause is replaced, so on failure the callback always gets a
                // non-null error, together with the unprocessed text.
                error = error != null ? error : new Throwable("Unknown error. Emoji not formatted.");
                callback.onEmojiResult(toFormat, error);
            }

            @Override
            public void onInitialized() {
                // requireNonNull turns a null result from process into NullPointerException
                // instead of passing null to the callback.
                callback.onEmojiResult(Objects.requireNonNull(
                        EmojiCompat.get().process(toFormat)), null);
            }
        });
    }

    /**
     * 300 ms with no callback; fadeOut uses the same duration, so swapViews runs both fades in
     * step.
     */
    public static void fadeIn(View view) {
        fadeInWithCallback(view, 300L, null);
    }

    public static void fadeOut(View view) {
        fadeOutWithCallback(view, 300L, null);
    }

    public static void fadeInWithCallback(final View view,
                                          final long duration,
                                          final OnAnimationDoneCallback callback) {
        // A view that is already VISIBLE is left alone and the callback is never run. Otherwise
        // alpha is set to 0 before the view is shown, so it does not appear at full opacity before
        // the fade starts.
        if (view.getVisibility() != View.VISIBLE) {
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);

            final ViewPropertyAnimator animator = view.animate();
            if (animator != null) {
                animator.alpha(1f)
                        .setDuration(duration)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (callback != null) {
                                    callback.onDone();
                                }
                            }
                        });
            } else {
                // Without an animator the view is shown at once; its alpha stays at the 0 set
                // above.
                view.setVisibility(View.VISIBLE);
                if (callback != null) {
                    callback.onDone();
                }
            }
        }
    }

    public static void fadeOutWithCallback(final View view,
                                           final long duration,
                                           final OnAnimationDoneCallback callback) {
        // Only a VISIBLE view is faded; INVISIBLE or GONE views are left alone and the callback is
        // not run. The view is set to GONE only when the animation ends, and alpha stays at 0,
        // which fadeInWithCallback resets before its own fade.
        if (view.getVisibility() == View.VISIBLE) {
            final ViewPropertyAnimator animator = view.animate();
            if (animator != null) {
                animator.alpha(0f)
                        .setDuration(duration)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                view.setVisibility(View.GONE);
                                if (callback != null) {
                                    callback.onDone();
                                }
                            }
                        });
            } else {
                // Without an animator the view is hidden at once and the callback runs right away.
                view.setVisibility(View.GONE);
                if (callback != null) {
                    callback.onDone();
                }
            }
        }
    }

    public static boolean isBlank(CharSequence string) {
        // The negation of hasText, so null, empty and all-whitespace input are all blank.
        return !hasText(string);
    }

    public static void setViewMargins(View view, int startingMargin, int topMargin,
                                      int endingMargin, int bottomMargin) {
        // Views whose layout params do not support margins are silently skipped. setMargins sets
        // the left and right margins, so in right-to-left layouts startingMargin still goes on the
        // left.
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).setMargins(
                    startingMargin, topMargin, endingMargin, bottomMargin);
            // Changing the params object in place does not start a new layout pass by itself, so
            // requestLayout makes the new margins take effect.
            view.requestLayout();
        }
    }

    /**
     * Only ActivityNotFoundException and SecurityException are caught; for each, the callback runs
     * first, then an alert is queued unless suppressError is set. Any other exception still
     * reaches the caller.
     */
    public static void startActivitySafely(final Activity activity, final Intent intent,
                                           final boolean suppressError, OnFailureCallback callback) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            if (callback != null) {
                callback.onFailure();
            }
            if (!suppressError) {
                InfoMessageQueue.getInstance().enqueue(
                        new AlertAction(
                                activity.getString(StringResources.error_title),
                                activity.getString(
                                        StringResources.error_unable_to_open_file))
                );
            }
        } catch (SecurityException e) {
            if (callback != null) {
                callback.onFailure();
            }
            if (!suppressError) {
                InfoMessageQueue.getInstance().enqueue(
                        new AlertAction(
                                GoApp.getInstance().getString(
                                        StringResources.error_title),
                                GoApp.getInstance().getString(
                                        StringResources.error_cannot_read_file_security_exception))
                );
            }
        }
    }

    /**
     * Same handling as startActivitySafely, so the result arrives later with requestCode only when
     * the launch succeeds.
     */
    public static void startActivityForResultSafely(final Activity activity, final Intent intent,
                                                    final int requestCode,
                                                    final boolean suppressError,
                                                    OnFailureCallback callback) {
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            if (callback != null) {
                callback.onFailure();
            }
            if (!suppressError) {
                InfoMessageQueue.getInstance().enqueue(
                        new AlertAction(
                                activity.getString(StringResources.error_title),
                                activity.getString(
                                        StringResources.error_unable_to_open_file)));
            }
        } catch (SecurityException e) {
            if (callback != null) {
                callback.onFailure();
            }
            if (!suppressError) {
                InfoMessageQueue.getInstance().enqueue(
                        new AlertAction(
                                GoApp.getInstance().getString(
                                        StringResources.error_title),
                                GoApp.getInstance().getString(
                                        StringResources.error_cannot_read_file_security_exception)));
            }
        }
    }

    /**
     * Declared as an abstract class and not an interface, so an implementation has to extend it
     * and cannot also extend another class.
     */
    public abstract static class PresenceListener {
        public abstract void onPresenceSet(ContactItem.Presence presence);
    }
}
