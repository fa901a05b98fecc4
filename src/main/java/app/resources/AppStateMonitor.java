/*
 * Keeps diagnostic state for the whole process in one shared instance: counters, foreground and
 * memory-pressure flags, and startup details are written as named values into ErrorLogger, and
 * optional log lines are sent through ServerRequests.sendRoomLeave. The log methods send only
 * after setLoggingEnabled(true), except logMessage with doForcedLog set. recordStartup calls reset
 * first, so counters and flags begin from their starting values for each startup record.
 * onTrimMemory and recordOutOfMemory both free image caches; the first goes through releaseMemory,
 * which also queues a Glide clear on the main thread.
 */
package app.resources;

import static android.content.ComponentCallbacks2.TRIM_MEMORY_BACKGROUND;
import static android.content.ComponentCallbacks2.TRIM_MEMORY_COMPLETE;
import static android.content.ComponentCallbacks2.TRIM_MEMORY_MODERATE;
import static android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL;
import static android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW;
import static android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE;
import static android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN;

import app.contacts.EmoticonModel;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.image.ImageCacheManager;

import logging.ErrorLogger;

import com.bumptech.glide.Glide;

import app.command.ServerRequests;

import im.twogo.godroid.GoApp;

import java.util.TimeZone;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.db.DebugBuildChecker;
import app.db.TimeFormatter;
import app.db.ViewUtils;

/**
 * Class for monitoring/logging the current application state
 */
public class AppStateMonitor {

  // Singleton instance
  private static final AppStateMonitor instance = new AppStateMonitor();

  // Should logging be performed?
  private volatile boolean loggingEnabled = false;

  // Are we currently in the foreground? TRUE once the App comes to the
  // foreground, FALSE once the App has been backgrounded
  private volatile boolean appInForeground = false;

  // Is there any indication the system is currently in a 'low memory' state?
  private boolean systemLowMemory = false;

  // Last trim level passed to onTrimMemory
  private int trimLevel = -1;

  // Number of image share previews shown
  private int imageSharePreviewCount = 0;

  // Number of images viewed
  private int imagesViewedCount = 0;

  // Number of times an OOME has been caught
  private int outOfMemoryCount = 0;

  // Number of calls to noteEventG
  private int eventGCount = 0;

  // Number of calls to noteEventH
  private int eventHCount = 0;

  // Singleton constructor
  private AppStateMonitor() {
    super();
  }

  /**
   * Drops bitmaps held by the image and emoticon caches at once on the calling thread, then posts
   * Glide's memory clear to the main looper, because Glide's clearMemory must run on the main
   * thread; any exception from it is swallowed so a failed clear never reaches the caller.
   */
  private void releaseMemory() {
    ImageCacheManager.getInstance().clearMemoryCaches();
    EmoticonModel.getInstance().clearBitmapCache();
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        try {
          Glide.get(GoApp.getInstance())
            .clearMemory();
        } catch (Exception e) {
          // Ignore
        }
      }
    });
  }

  /**
   * The instance is created once during class initialisation, so every caller gets the same object
   * without locking.
   */
  public static AppStateMonitor getInstance() {
    return instance;
  }

  /**
   * Key under which recordOutOfMemory stores the describeMemory text.
   */
  public static final String LOG_ERROR_CONTEXT_KEY_MEMORY_DUMP = "memory_info_dump";

  /**
   * Marks entry by wrapping the message in >>> markers, and nothing is built or sent while logging
   * is off; for tag T and message m the sent line ends in "T.  >>> m >>>".
   */
  public void logEntry(final String tag, final String message) {
    if (loggingEnabled) {
      log(tag, " >>> " + message + " >>>");
    }
  }

  /**
   * Same path as logEntry, with <<< markers for the exit side.
   */
  public void logExit(final String tag, final String message) {
    if (loggingEnabled) {
      log(tag, " <<< " + message + " <<<");
    }
  }

  /**
   * Puts every flag and counter back to its starting value, with trimLevel at -1 before any trim
   * call; values already set in ErrorLogger are left as they are.
   */
  private void reset() {
    appInForeground = false;
    systemLowMemory = false;
    trimLevel = -1;
    imageSharePreviewCount = 0;
    imagesViewedCount = 0;
    eventGCount = 0;
    eventHCount = 0;
    outOfMemoryCount = 0;
  }

  /**
   * Builds a one-line report of heap use from Runtime and of system memory from ActivityManager.
   * Each byte count is divided by 1024*1024 with integer division, so fractions are dropped:
   * 268435456 bytes shows as 256 MB and 1048575 bytes as 0 MB. A totalMem of -1 is printed as -1
   * unchanged.
   */
  @SuppressLint("NewApi")
  public String describeMemory() {
    Runtime runtime = Runtime.getRuntime();

    final long freeMemory = runtime.freeMemory();
    final long maxMemory = runtime.maxMemory();
    final long currentSize = runtime.totalMemory();

    final long freeMemMB = freeMemory / (1024 * 1024);
    final long maxMemMB = maxMemory / (1024 * 1024);
    final long totalMemMB = currentSize / (1024 * 1024);

    // System memory information
    final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
    final ActivityManager activityManager =
      (ActivityManager) GoApp.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
    // Fills memoryInfo in place; the fields read below hold real values only after this call.
    activityManager.getMemoryInfo(memoryInfo);

    final long sysAvailMem = memoryInfo.availMem;
    final boolean sysInLowMemState = memoryInfo.lowMemory;
    final long sysLowMemThresholdBytes = memoryInfo.threshold;
    final long sysTotalMemBytes = memoryInfo.totalMem;

    final StringBuilder message = new StringBuilder();
    message.append("Heap free space: ").append(freeMemMB).append(" MB - ");
    message.append("Heap max size: ").append(maxMemMB).append(" MB - ");
    message.append("Heap current size: ").append(totalMemMB).append(" MB - ");
    message.append("System available memory: ").append(sysAvailMem / (1024 * 1024))
      .append(" MB - ");
    message.append("System in low memory state: ").append(sysInLowMemState).append(" - ");
    message.append("System low memory threshold: ")
      .append(sysLowMemThresholdBytes / (1024 * 1024))
      .append(" MB - ");
    message.append("System total memory: ")
      .append((sysTotalMemBytes != -1) ? sysTotalMemBytes / (1024 * 1024) : sysTotalMemBytes)
      .append(" MB");

    return message.toString();
  }

  public void log(final String tag, final String message) {
    logMessage(tag, message, false);
  }

  /**
   * doForcedLog sends even while logging is off. message must be non-null, since replaceAll is
   * called on it. A tag with no length by ViewUtils.hasLength is shown as None.
   */
  public void logMessage(final String tag, final String message, final boolean doForcedLog) {
    if (loggingEnabled || doForcedLog) {
      // The thread id lets interleaved lines from several threads be told apart.
      final long threadId = Thread.currentThread().getId();
      final String threadName = (!ViewUtils.hasLength(tag)) ? "None" : tag;
      final StringBuilder logMsg = new StringBuilder();
      logMsg.append("ThreadId: ").append(threadId).append(". ").append(threadName).append(". ");
      // Replace control characters with readable markers
      final String sanitizedMsg = message.replaceAll(String.valueOf((char) 1), " | ")
        .replaceAll(String.valueOf((char) 2), ",")
        .replaceAll(String.valueOf((char) 31), "(037)");

      // By now char 1 has become " | ", char 2 "," and char 31 "(037)", so a message of a, char 1,
      // b yields "a | b"; these characters have no regex meaning, so replaceAll matches them
      // literally.
      logMsg.append(sanitizedMsg);
      // The finished line goes to ServerRequests.sendRoomLeave (RLE) with both other arguments
      // null.
      ServerRequests.sendRoomLeave(logMsg.toString(), null, null);
    }
  }

  /**
   * Sends one line made of message and then each entry of messages, each cleaned as in logMessage
   * and followed by " | "; with message m and entries x and y the line ends in "m: x | y | ". A
   * null array or entry throws NullPointerException, but only while logging is on, and there is no
   * forced mode here.
   */
  public void logMessages(final String tag, final String message, final String[] messages) {
    if (loggingEnabled) {
      final long threadId = Thread.currentThread().getId();
      final String threadName = (!ViewUtils.hasLength(tag)) ? "None" : tag;

      final StringBuilder sb = new StringBuilder();
      sb.append("ThreadId: ").append(threadId).append(". ").append(threadName).append(". ")
        .append(message)
        .append(": ");

      // Sanitize contents of message
      for (final String s : messages) {
        final String sMessage = s.replaceAll(String.valueOf((char) 1), " | ")
          .replaceAll(String.valueOf((char) 2), ",")
          .replaceAll(String.valueOf((char) 31), "(037)");
        sb.append(sMessage).append(" | ");
      }

      ServerRequests.sendRoomLeave(sb.toString(), null, null);
    }
  }

  /**
   * Mirrors the flag into ErrorLogger so later error reports carry whether the app was visible.
   */
  public void onAppBackgrounded() {
    appInForeground = false;
    ErrorLogger.setBoolean("app_in_fore_ground", appInForeground);
  }

  public void onAppForegrounded() {
    appInForeground = true;
    ErrorLogger.setBoolean("app_in_fore_ground", appInForeground);
  }

  public boolean isAppInForeground() {
    return appInForeground;
  }

  /**
   * Must run at process start, before the counting methods, since reset clears every counter and
   * flag; it then records the creation time and device details as strings in ErrorLogger.
   */
  public void recordStartup() {
    reset();

    ErrorLogger.setString("time_app_created",
      TimeFormatter.formatNowUtc());

    // Device OS version details
    final String osBuild = System.getProperty("os.version");
    final String osVersion = android.os.Build.VERSION.INCREMENTAL;
    final int osLevel = android.os.Build.VERSION.SDK_INT;
    final String osDevice = android.os.Build.DEVICE;
    final String osManufacturer = android.os.Build.MANUFACTURER;
    final String osModel = android.os.Build.MODEL;
    final String osProduct = android.os.Build.PRODUCT;
    final int density = GoApp.getInstance().getResources().getDisplayMetrics().densityDpi;

    ErrorLogger.setString("os_version",
      System.getProperty("os.version")
        + "(" + osVersion + ")");
    ErrorLogger.setString("os_api_level", "" + osLevel);
    ErrorLogger.setString("device", osDevice);
    ErrorLogger.setString("manufacturer", osManufacturer);
    ErrorLogger.setString("model_and_product", osModel + " (" + osProduct + ")");
    ErrorLogger.setString("screenDensity", "" +
      GoApp.getInstance().getResources().getDisplayMetrics().densityDpi);

    // Debug build information
    if (DebugBuildChecker.getInstance().isDebuggable()) {
      ErrorLogger.setString("is_debug_version", "true");

      // The memory description is built but not recorded
      describeMemory();
    }

    // Build date
    final Date buildDate = new Date(1774817083479L);
    // Formatting the fixed build timestamp in GMT makes the recorded value independent of the
    // device time zone.
    final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    ErrorLogger.setString("build_date", dateFormat.format(buildDate) + " (GMT)");
  }

  /**
   * Each of the four media record methods stores the current UTC time under its own key,
   * overwriting the earlier value, so only the latest time of each kind is kept.
   */
  public void recordMediaCaptureComplete() {
    ErrorLogger.setString("media_capture_complete",
      TimeFormatter.formatNowUtc());
  }

  public void recordMediaCaptureStarted() {
    ErrorLogger.setString("media_capture_started",
      TimeFormatter.formatNowUtc());
  }

  public void recordMediaProcessingComplete() {
    ErrorLogger.setString("media_processing_complete",
      TimeFormatter.formatNowUtc());
  }

  public void recordMediaProcessingStarted() {
    ErrorLogger.setString("media_processing_started",
      TimeFormatter.formatNowUtc());
  }

  /**
   * The reported value is the running total since the last reset, updated on every call.
   */
  public void recordImageSharePreview() {
    imageSharePreviewCount++;
    ErrorLogger.setInt("num_image_share_previews", imageSharePreviewCount);
  }

  /**
   * Typically fired when the user views an image
   */
  public void recordImageViewed() {
    imagesViewedCount++;
    ErrorLogger.setInt("num_images_viewed", imagesViewedCount);
  }

  /**
   * Any call marks the system as low on memory, even at an unlisted level, and the flag stays true
   * until reset. Each listed level is named under memory_trim_level and frees memory, except
   * TRIM_MEMORY_RUNNING_MODERATE, which is only recorded. An unlisted level still updates
   * trimLevel but leaves memory_trim_level unchanged.
   */
  public void onTrimMemory(final int level) {
    systemLowMemory = true;

    ErrorLogger.setBoolean("is_system_low_memory", systemLowMemory);

    trimLevel = level;
    switch (level) {
      case TRIM_MEMORY_BACKGROUND:
        ErrorLogger.setString("memory_trim_level", "TRIM_MEMORY_BACKGROUND");
        releaseMemory();
        break;
      case TRIM_MEMORY_COMPLETE:
        ErrorLogger.setString("memory_trim_level", "TRIM_MEMORY_COMPLETE");
        releaseMemory();
        break;
      case TRIM_MEMORY_MODERATE:
        ErrorLogger.setString("memory_trim_level", "TRIM_MEMORY_MODERATE");
        releaseMemory();
        break;
      case TRIM_MEMORY_RUNNING_CRITICAL:
        ErrorLogger.setString("memory_trim_level", "TRIM_MEMORY_RUNNING_CRITICAL");
        releaseMemory();
        break;
      case TRIM_MEMORY_RUNNING_LOW:
        ErrorLogger.setString("memory_trim_level", "TRIM_MEMORY_RUNNING_LOW");
        releaseMemory();
        break;
      case TRIM_MEMORY_RUNNING_MODERATE:
        ErrorLogger.setString("memory_trim_level", "TRIM_MEMORY_RUNNING_MODERATE");
        break;
      case TRIM_MEMORY_UI_HIDDEN:
        ErrorLogger.setString("memory_trim_level", "TRIM_MEMORY_UI_HIDDEN");
        releaseMemory();
        break;
      default:
        break;
    }
  }

  /**
   * The memory description is taken before the caches are cleared, so the dump shows the state at
   * the failure. Afterwards only the ImageCacheManager caches are cleared, not the emoticon or
   * Glide caches that releaseMemory frees, and System.gc only requests a collection.
   */
  public void recordOutOfMemory(final OutOfMemoryError problem, final String trigger) {
    outOfMemoryCount++;

    ErrorLogger.setInt("num_oome_caught", outOfMemoryCount);

    // Last recorded OOME trigger point
    ErrorLogger.setString("last_oome_cause", trigger);

    // Memory details
    ErrorLogger.setString(LOG_ERROR_CONTEXT_KEY_MEMORY_DUMP, describeMemory());

    // Send through the OOME to ErrorLogger
    ErrorLogger.logException(problem);

    // Clear existing image cache and perform GC
    ImageCacheManager.getInstance().clearMemoryCaches();
    System.gc();
  }

  /**
   * This count stays in this object; no ErrorLogger key is set for it.
   */
  public void noteDrawableCreated() {
    eventGCount++;
  }

  public void noteDrawableRecycled() {
    eventHCount++;
  }

  /**
   * Takes effect for the next log call on any thread, since loggingEnabled is volatile.
   */
  public void setLoggingEnabled(final boolean enabled) {
    loggingEnabled = enabled;
  }
}
