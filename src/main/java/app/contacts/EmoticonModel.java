/*
 * Keeps emoticon images and their text codes for chat views. Images are found in layers: an
 * in-memory LRU cache keyed "pack_index_type", then PNG files in the app's private "emoticons"
 * directory, then the server, for emoticons the database has no text for. getBitmap returns a
 * cached image or a placeholder and queues a background load. When that load needs the server, the
 * image comes back through saveDownloadedEmoticon, which writes the file and records the text.
 * Per-key PendingLoad entries with 30-second timeout tasks limit re-requests. Once new data
 * exists, loaders are invalidated, observers get one delayed reformat, and content listeners are
 * notified.
 */
package app.contacts;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import androidx.collection.LruCache;

import app.command.ServerRequests;
import app.db.BitmapUtils;
import app.db.ChatDatabase;
import app.db.ViewUtils;
import app.db.ThemeUtils;
import app.content.ContentChangeEvent;
import app.content.ContentChangeListener;
import app.events.EmoticonUpdatable;
import app.events.EmoticonUpdateBroadcaster;
import app.loader.BaseLoader;
import reporting.ErrorReporter;
import app.resources.AppStateMonitor;
import app.resources.Dimens;
import app.resources.DrawableIds;

import im.twogo.godroid.GoApp;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class EmoticonModel extends BaseLoader<List<EmoticonBitmap>> implements EmoticonUpdateBroadcaster {

   /**
    * Written by the instance constructor, which runs once through INSTANCE, and read by
    * requestLoad, saveDownloadedEmoticon and loadBitmap.
    */
   private static int targetDensity;
   private static int screenDensity;
   private static int inlineHeight;
   private static int pickerHeight;

   public enum EmoticonType {
      INLINE_EMO,
      PICKER_EMO,
      JUMBO_EMO
   }

   // Text codes of the default pack (pack 0), indexed by emoticon index.
   // emoticonAliases holds an alternative text for the emoticon at the same
   // index; both texts map to the same code in keyByText.
   private static final String[] emoticonTexts = {
      ":-)", ";-)", ":-(", ":-D", ":-e", "(A)", ":-$", ":-S", "8-)", ";-(",
      ":'(", "<o)", "^_^", ":o(", "8-|", "}:>", ":-|", ":-}", ":-Z", ":-O",
      ":-P", ":-/", ";-}", "=))", "|-O", ":-#", "X_X", "%-S", "|-|", "(C)",
      "(F)", "(W)", "(X)", "(H)", "(B)", "(M)", "(G)", "(!)", "(i)", "(Y)",
      "(N)", "($)", "(*)", "(E)",
   };

   private static final String[] emoticonAliases = {
      ":)", ";)", ":(", ":D", ":e", "(A)", ":$", ":S", "8)", ";(",
      ":'(", "<o)", "^_^", ":o(", "8|", "}:>", ":|", ":}", ":Z", ":O",
      ":P", ":/", ";}", "=))", "|O", ":#", "X_X", "%S", "||", "(C)",
      "(F)", "(W)", "(X)", "(H)", "(B)", "(M)", "(G)", "(!)", "(i)", "(Y)",
      "(N)", "($)", "(*)", "(E)",
   };

   /**
    * Maps a picker position to a pack-0 index; for example, position 2 gives index 20 (":-P"). It
    * holds 44 entries, so pack 0 may be asked for at most 44 positions.
    */
   private static final int[] pickerOrder = new int[] {
      0, 1, 20, 3, 23, 26, 12, 2, 9, 4, 10, 7, 32, 17, 30, 6, 33, 22, 5, 11, 8, 15, 16,
      24, 13, 19, 34, 21, 31, 25, 18, 14, 27, 29, 28, 36, 39, 40, 41, 37, 38, 35, 42, 43
   };

   private static final EmoticonModel INSTANCE = new EmoticonModel();

   private volatile File cacheDir = null;
   private volatile ScheduledFuture<?> pendingRefresh = null;

   /**
    * The limit is in bytes because sizeOf returns each bitmap's allocation size. Once the total
    * passes 6187008, the least recently used entries are evicted.
    */
   private final LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(6187008) {
      @SuppressLint("NewApi")
      @Override
      protected int sizeOf(String key, Bitmap value) {
         return value.getAllocationByteCount();
      }
   };

   /**
    * Maps "pack_index" to the emoticon's text. getText and getEmoticonName read it.
    */
   private final Map<String, String> codeByKey = Collections.synchronizedMap(new HashMap<String, String>());

   /**
    * Maps any known text to the marker character followed by "pack.index.", so ":)" and ":-)" both
    * give the pack 0, index 0 value.
    */
   private final Map<String, String> keyByText = Collections.synchronizedMap(new HashMap<String, String>());

   /**
    * Has one thread, so background loads, timeout retries and reformats run one after another,
    * never in parallel.
    */
   private final ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);

   /**
    * Guarded by synchronizing on the list itself; reformatAll iterates a copy.
    */
   private final List<EmoticonUpdatable> observers = new LinkedList<EmoticonUpdatable>();

   /**
    * Keyed by buildKey with only INLINE or PICKER types, because requestLoad folds JUMBO into
    * PICKER. An entry is removed only when saveDownloadedEmoticon stores that image.
    */
   private final Map<String, PendingLoad> pendingLoads = Collections.synchronizedMap(new HashMap<String, PendingLoad>());

   /**
    * Copy-on-write, so notifyContentChanged can iterate while listeners are being added from
    * another thread.
    */
   private final List<ContentChangeListener> contentListeners = new CopyOnWriteArrayList<ContentChangeListener>();

   /* Pack ID 0 is reserved for default emoticons built into app. */

   private EmoticonModel() {
      screenDensity = GoApp.getInstance().getResources().getDisplayMetrics().densityDpi;
      // For example, a 480 dpi screen decodes emoticons at 320 and a 100 dpi screen at 160.
      targetDensity = clampDensity(screenDensity);

      inlineHeight = GoApp.getInstance().getResources().getDimensionPixelSize(Dimens.InlineEmoticonHeight);
      pickerHeight = GoApp.getInstance().getResources().getDimensionPixelSize(Dimens.PickerEmoticonHeight);

      // For i = 0 this stores "0_0" -> ":-)" and maps both ":-)" and ":)" to the "0.0." value.
      // Only the primary text goes into codeByKey, so getText returns ":-)".
      for(int i = 0; i < emoticonTexts.length; ++i) {
         String mapText = emoticonTexts[i];
         String mapCode = emoticonAliases[i];
         codeByKey.put(idKey(0, i), mapText);
         keyByText.put(mapText, "\5" + "0." + i + ".");
         keyByText.put(mapCode, "\5" + "0." + i + ".");
      }
   }

   /**
    * Double-checked lazy initialisation. The volatile field lets other threads see the finished
    * File without locking, and getDir creates the private directory on first use.
    */
   private File getCacheDir() {
      File ret = cacheDir;
      if(ret == null) {
         synchronized(this) {
            ret = cacheDir;
            if(ret == null) {
               ret = GoApp.getInstance().getDir("emoticons", 0);
               cacheDir = ret;
            }
         }
      }

      return ret;
   }

   /**
    * For pack 3, index 7, INLINE_EMO the key is "3_7_inline_emo". Locale.US keeps the lowercase
    * "i" stable on devices whose default locale lowercases "I" differently.
    */
   @SuppressLint("DefaultLocale")
   private String buildKey(int packId, int index, EmoticonType emoType) {
      return packId + "_" + index + "_" + emoType.toString().toLowerCase(Locale.US);
   }

   /**
    * Gives the same key as buildKey for the same numbers as strings. The strings are not
    * normalised, so "03" would give a different key.
    */
   @SuppressLint("DefaultLocale")
   private String buildStringKey(String packId, String index, EmoticonType emoType) {
      return packId + "_" + index + "_" + emoType.toString().toLowerCase(Locale.US);
   }

   public static EmoticonModel getInstance() {
      return INSTANCE;
   }

   /**
    * The placeholder is built on every call and never cached, so the real image replaces it once
    * loaded.
    */
   private Bitmap createPlaceholder(EmoticonType emoType) {
      boolean lightTheme = ThemeUtils.isLightTheme();

      Bitmap ret = null;
      switch(emoType) {
         case INLINE_EMO:
            ret = BitmapFactory.decodeResource(GoApp.getInstance().getResources(),
               lightTheme ? DrawableIds.emoticon_inline_placeholder_light : DrawableIds.emoticon_inline_placeholder_dark);
            break;
         case PICKER_EMO:
            // Converts pickerHeight from pixels back to dp so the helper yields pickerHeight
            // pixels; 64 px at density 2.0 is 32 dp. It falls back to 32 dp when density is not
            // positive.
            float density = GoApp.getInstance().getResources().getDisplayMetrics().density;
            float dpHeight = 32;
            if(density > 0) dpHeight = (float)pickerHeight / density;
            ret = BitmapUtils.createBitmapFromResource(GoApp.getInstance(),
               DrawableIds.emoticon_picker_placeholder, dpHeight, dpHeight);
            break;
         case JUMBO_EMO:
            // 34.6 dp is the same size loadBitmap scales JUMBO images to.
            ret = BitmapUtils.createBitmapFromResource(GoApp.getInstance(), DrawableIds.emoticon_picker_placeholder, 34.6f, 34.6f);
            break;
      }

      return ret;
   }

   /**
    * Both idKey and pairKey produce "pack_index", e.g. "3_7", so codeByKey entries written from
    * ints and from strings share one key space.
    */
   private String idKey(int packId, int index) {
      return packId + "_" + index;
   }

   private String pairKey(String aStrPackId, String aStrIndex) {
      return aStrPackId + "_" + aStrIndex;
   }

   /**
    * Runs on the scheduler thread. If loadBitmap finds the database text and the file, the image
    * is now in bitmapCache, so views are refreshed to drop their placeholders; otherwise the
    * server is asked.
    */
   private void loadIfMissing(String aStrPackId, String aStrIndex, EmoticonType aEmoType) {
      if(loadBitmap(aStrPackId, aStrIndex, aEmoType) != null) {
         invalidateCache();
         scheduleReformat();
         // Notify UI bindings that emoticon content changed.
         notifyContentChanged(new ContentChangeEvent<String>(aStrPackId, ContentChangeEvent.Type.EMOTICON));
      }
      else {
         // No good - request the actual data from the server
         try {
            requestLoadFromStrings(aStrPackId, aStrIndex, aEmoType);
         } catch(NumberFormatException e) { }
      }
   }

   private void reformatAll() {
      List<EmoticonUpdatable> obs;

      // Callbacks run on the copy, outside the lock, so an observer may register or unregister
      // during reformatEmoticons.
      synchronized(observers) {
         obs = new LinkedList<EmoticonUpdatable>(observers);
      }

      for(EmoticonUpdatable curObserver : obs) {
         curObserver.reformatEmoticons();
      }
   }

   private void invalidateCache() {
      notifyDataChanged(1, 6);
      notifyDataChanged(0, 6);
   }

   private void scheduleReformat() {
      // Coalesces bursts: while a reformat is still scheduled or running, further calls do
      // nothing, so many saves within a second trigger one reformatAll.
      if(pendingRefresh != null && !pendingRefresh.isDone()) return;
      pendingRefresh = scheduler.schedule(new Runnable() {
         @Override
         public void run() {
            reformatAll();
         }
      }, 1000, TimeUnit.MILLISECONDS);
   }

   public List<EmoticonBitmap> getEmoticons(int packId) {
      int packSize = ChatDatabase.getEmoticonPackSize(packId);

      return getEmoticonsRange(packId, packSize);
   }

   /**
    * All or nothing. If any emoticon lacks its inline or picker bitmap, loads are requested and an
    * empty list is returned; for example numEmos 3 with one missing gives size 2, which is not 3,
    * so the result is empty. numEmos 0 returns an empty list, and so do negative arguments.
    */
   public List<EmoticonBitmap> getEmoticonsRange(int packId, int numEmos) {
      List<EmoticonBitmap> ret = new ArrayList<EmoticonBitmap>();

      if(packId < 0 || numEmos < 0) return ret;

      Bitmap inline;
      Bitmap picker;
      for(int i = 0; i < numEmos; i++) {

         // Pack 0 is shown in picker order; other packs use their indices directly.
         int mappedId = packId == 0 ? mapIndex(i) : i;

         picker = getCachedBitmap(packId, mappedId, EmoticonType.PICKER_EMO);
         inline = getCachedBitmap(packId, mappedId, EmoticonType.INLINE_EMO);

         boolean fail = false;

         if(inline == null) {
            fail = true;
            requestLoad(packId, mappedId, EmoticonType.INLINE_EMO);
         }

         if(picker == null) {
            fail = true;
            requestLoad(packId, mappedId, EmoticonType.PICKER_EMO);
         }

         if(!fail) {
            ret.add(new EmoticonBitmap(packId, mappedId, picker));
         }
      }

      if(ret.size() != numEmos) {
         ret = new ArrayList<EmoticonBitmap>();
      }

      return ret;
   }

   /**
    * Maps the index requested to the actual index into which the desired emoticon is located.
    * @param orderedId The enumerated ID wanted.
    * @return The index from the pack requested from the server.
    */
   public int mapIndex(int orderedId) {
      // Throws ArrayIndexOutOfBoundsException when orderedId is outside 0 to 43.
      return pickerOrder[orderedId];
   }

   /**
    * Returns null for any pair whose text has not been loaded from defaults, the database or a
    * download.
    */
   public String getText(int packId, int index) {
      return codeByKey.get(idKey(packId, index));
   }

   /**
    * Throws NumberFormatException when either string is not a decimal integer.
    */
   public String getEmoticonName(String strPackId, String strIndex) throws NumberFormatException {
      int packId, index;
      packId = Integer.parseInt(strPackId);
      index = Integer.parseInt(strIndex);
      return getText(packId, index);
   }

   /**
    * Given a packId and an index, records the emoticon in the database and notifies listeners.
    * DOES NOT LOAD OR SAVE ACTUAL RESOURCES.
    */
   public void updateEmoticon(int serverId, int packId, int index) {
      // Ownership is saved before the refresh steps, so loaders that rerun after invalidateCache
      // read the new state.
      ChatDatabase.saveEmoticonOwnership(packId, index);
      scheduleReformat();
      invalidateCache();
      // Notify UI bindings that emoticon content changed.
      notifyContentChanged(new ContentChangeEvent<String>("" + packId, ContentChangeEvent.Type.EMOTICON));
   }

   /**
    * Never blocks on disk or network. Each cache miss queues another loadIfMissing, and duplicate
    * server requests are filtered later by pendingLoads.
    */
   public Bitmap getBitmap(String aStrPackId, String aStrIndex, EmoticonType aEmoType) {
      String key = buildStringKey(aStrPackId, aStrIndex, aEmoType);
      Bitmap ret = bitmapCache.get(key);
      if(ret == null) {
         ret = createPlaceholder(aEmoType);
         scheduler.execute(() -> loadIfMissing(aStrPackId, aStrIndex, aEmoType));
      }

      return ret;
   }

   public void notifyContentChanged(ContentChangeEvent<?> aOldContent) {
      for(ContentChangeListener curListener : this.contentListeners) {
         curListener.onContentChanged(aOldContent);
      }
   }

   /**
    * There is no duplicate check; a listener added twice is notified twice.
    */
   public void addContentListener(ContentChangeListener aKind) {
      this.contentListeners.add(aKind);
   }

   /**
    * Goes through loadBitmap, so a memory miss also consults the database and the disk file; it
    * returns null when either is missing.
    */
   public Bitmap getCachedBitmap(int packId, int index, EmoticonType emoType) {
      return loadBitmap(String.valueOf(packId), String.valueOf(index), emoType);
   }

   /**
    * The matrix scales about the target's centre, and the source is drawn centred on that point.
    * For a 64x64 source into 48x48 the scale is 0.75 and the pivot 24; the draw origin -8 maps to
    * 0 and the far edge 56 maps to 48. With odd source sizes the half-width is rounded down.
    */
   public Bitmap scaleBitmap(Bitmap bm, int newWidth, int newHeight) {
      Bitmap scaledBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

      float scaleX = newWidth / (float)bm.getWidth();
      float scaleY = newHeight / (float)bm.getHeight();
      float pivotX = newWidth / 2f;
      float pivotY = newHeight / 2f;

      Matrix scaleMatrix = new Matrix();
      scaleMatrix.setScale(scaleX, scaleY, pivotX, pivotY);

      Canvas canvas = new Canvas(scaledBitmap);
      canvas.setMatrix(scaleMatrix);
      canvas.drawBitmap(bm, pivotX - (bm.getWidth() / 2), pivotY - (bm.getHeight() / 2), new Paint(Paint.FILTER_BITMAP_FLAG));

      return scaledBitmap;
   }

   @Override
   public void unregister(EmoticonUpdatable obs) {
      synchronized(observers) {
         observers.remove(obs);
      }
   }

   @Override
   public void register(EmoticonUpdatable obj) {
      synchronized(observers) {
         // Registering the same observer twice leaves one entry.
         if(!observers.contains(obj)) {
            observers.add(obj);
         }
      }
   }

   /**
    * JUMBO images are scaled from the picker file, so they are downloaded as PICKER.
    * targetDownload 0 or 1 matches the aServerId that saveDownloadedEmoticon accepts.
    */
   public void requestLoad(int packId, int index, EmoticonType emoType) {
      if(emoType == EmoticonType.JUMBO_EMO) emoType = EmoticonType.PICKER_EMO;

      int downloadHeight = (emoType == EmoticonType.INLINE_EMO) ? inlineHeight : pickerHeight;
      int targetDownload = (emoType == EmoticonType.INLINE_EMO) ? 0 : 1;

      String key = buildKey(packId, index, emoType);
      PendingLoad instructions;
      // The first request creates an entry with loading true, sends once, and schedules a
      // 30-second timeout. Repeat calls while loading is true send nothing.
      if(!pendingLoads.containsKey(key)) {
         instructions = new PendingLoad(packId, index, emoType, true, 0);
         pendingLoads.put(key, instructions);
         ServerRequests.sendEventGroup(targetDownload, packId, index, downloadHeight, null, null);
         instructions.cancelTask = scheduler.schedule(new LoadTask(packId, index, emoType),
            30, TimeUnit.SECONDS);
      } else {
         instructions = pendingLoads.get(key);
         // Guards against the entry being removed by a save between containsKey and get.
         if(instructions == null) return;
         // After each timeout LoadTask clears loading and raises retryCount. Sends happen at
         // counts 0 through 4, five in all. At 5 nothing is sent and the entry stays, so later
         // requests for that key do nothing until a save removes it.
         if(!instructions.loading && instructions.retryCount < 5) {
            instructions.loading = true;
            ServerRequests.sendEventGroup(targetDownload, packId, index, downloadHeight, null, null);
            instructions.cancelTask = scheduler.schedule(new LoadTask(packId, index, emoType),
               30, TimeUnit.SECONDS);
         }
      }
   }

   public void requestLoadFromStrings(String strPackId, String strIndex, EmoticonType emoType) {
      int packId, index;
      packId = Integer.parseInt(strPackId);
      index = Integer.parseInt(strIndex);
      requestLoad(packId, index, emoType);
   }

   /**
    * Runs on the scheduler 30 seconds after a send. A successful save removes the entry and
    * cancels this task, so a null entry means the image already arrived.
    */
   public class LoadTask implements Runnable {

      public int packId;

      public int index;

      public EmoticonType emoType;

      public LoadTask(int packId, int index, EmoticonType emoType) {
         this.packId = packId;
         this.index = index;
         this.emoType = emoType;
      }

      @Override
      public void run() {
         String key = keyOf(EmoticonModel.this, packId, index, emoType);
         PendingLoad loading = (PendingLoad) getPendingLoads(EmoticonModel.this).get(key);
         if(loading != null) {
            loading.loading = false;
            loading.retryCount += 1;

            requestLoad(packId, index, emoType);
         }
      }
   }

   public void saveDownloadedEmoticon(int aServerId, int aSchemeId, int aIndex,
         String emojiAlias, int downloadHeight, byte[] data) {
      // a bunch of sanity checking.  This event needs to look good before we
      // try to save the emoticon.

      String destName = null;
      // The download is accepted only when its height matches the one requestLoad asked for:
      // inline height with id 0, or picker height with id 1. Anything else is ignored without side
      // effects.
      if(downloadHeight == inlineHeight && aServerId == 0) {
         destName = buildKey(aSchemeId, aIndex, EmoticonType.INLINE_EMO);
      } else if(downloadHeight == pickerHeight && aServerId == 1) {
         destName = buildKey(aSchemeId, aIndex, EmoticonType.PICKER_EMO);
      } else {
         return;
      }

      // Write the image to the emoticon cache directory.  If writing fails,
      // nothing else is updated.
      ByteArrayOutputStream bytes = null;
      FileOutputStream fOut = null;


      if(aServerId == 0) {
         try { // Creates a bitmap of a specific size, draws the 'emoticon' at the center (emoticon 'padded'):
            Bitmap orig = null;
            Bitmap paddedBitmap = null;

            BitmapFactory.Options opts = new BitmapFactory.Options();
            // outWidth and outHeight are filled by this decode and size the padded bitmap. If
            // decoding fails, orig is null and the NullPointerException handler reports and
            // returns.
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            orig = BitmapFactory.decodeByteArray(data, 0, data.length, opts);

            int pad = GoApp.getInstance().getResources().getDimensionPixelSize(Dimens.InlineEmoticonPadding);

            // Net placement: translate(-pad) plus drawing at 2*pad puts the image at (pad, pad). A
            // 40x40 image with pad 2 becomes 44x44 with a two-pixel transparent border.
            paddedBitmap = Bitmap.createBitmap(opts.outWidth+2*pad, opts.outHeight+2*pad, Bitmap.Config.ARGB_8888);
            Canvas paddedCanvas = new Canvas(paddedBitmap);

            paddedCanvas.translate(-pad, -pad);
            paddedCanvas.drawColor(Color.TRANSPARENT);
            paddedCanvas.drawBitmap(orig, 2*pad, 2*pad, null);

            bytes = new ByteArrayOutputStream();
            // Stored as PNG so the padding keeps its transparency; loadBitmap later decodes this
            // file.
            paddedBitmap.compress(CompressFormat.PNG, 100, bytes);

            File imgFile = new File(getCacheDir(), destName);
            imgFile.createNewFile();

            fOut = new FileOutputStream(imgFile);

            fOut.write(bytes.toByteArray());
            fOut.flush();

            orig.recycle();
            paddedBitmap.recycle();
         } catch(OutOfMemoryError e) {
            // Runs before anything but the file is touched, so the database, maps and pending
            // entry stay unchanged.
            AppStateMonitor.getInstance().recordOutOfMemory(e, "EmoticonModel, could not receive emoticon from network.");
            System.gc();
            return;
         } catch(IOException e) {
            ErrorReporter.getInstance().report(e);
            return;
         } catch(NullPointerException npe) {
            ErrorReporter.getInstance().report(npe);
            return;
         } finally {
            try {
               if(bytes != null) {
                  bytes.close();
               }

               if(fOut != null) {
                  fOut.close();
               }
            } catch(IOException e) {
            }
         }
      } else {
         // Picker images are written exactly as received.
         try { // Creates bitmap, does not manipulate it beyond that:
            File imgFile = new File(getCacheDir(), destName);
            imgFile.createNewFile();

            fOut = new FileOutputStream(imgFile);

            fOut.write(data);
            fOut.flush();
         } catch(IOException e) {
            ErrorReporter.getInstance().report(e);
            return;
         } finally {
            try {
               if(fOut != null) {
                  fOut.close();
               }
            } catch(IOException e) { }
         }
      }

      // Store the text for this emoticon in the database
      ChatDatabase.saveEmoticon(aSchemeId, aIndex, emojiAlias);

      // Cache the text for future lookups
      codeByKey.put(idKey(aSchemeId, aIndex), emojiAlias);
      // The text and codes are recorded only after the file write succeeded, so loadBitmap, which
      // needs both text and file, can find the image.
      keyByText.put(emojiAlias, "\5" + aSchemeId + "." + aIndex + ".");

      // If we were pending load, cancel it.
      PendingLoad instructions = pendingLoads.remove(destName);
      if(instructions != null && instructions.cancelTask != null) {
         // cancel(false) does not interrupt a timeout task that is already running; LoadTask then
         // finds no entry and stops.
         instructions.cancelTask.cancel(false);
      }

      // bitmapCache is not filled here; the next getBitmap misses and loadBitmap reads the new
      // file.
      invalidateCache();
      scheduleReformat();

      // Notify UI bindings that emoticon content changed.
      notifyContentChanged(new ContentChangeEvent<String>("" + aSchemeId, ContentChangeEvent.Type.EMOTICON));
   }

   public void clearBitmapCache() {
      bitmapCache.evictAll();
   }

   /**
    * Static accessors used by LoadTask. The raw Map type is why LoadTask casts the result.
    */
   public static Map getPendingLoads(EmoticonModel model) {
      return model.pendingLoads;
   }

   public static String keyOf(EmoticonModel model, int packId, int index, EmoticonType emoType) {
      return model.buildKey(packId, index, emoType);
   }

   /**
    * loading is true while a server request is outstanding; retryCount counts expired 30-second
    * timeouts for the key.
    */
   public static class PendingLoad {

      // Scheduled timeout task.
      public ScheduledFuture<?> cancelTask;

      public boolean loading;

      public int retryCount;

      public PendingLoad(int packId, int index, EmoticonType emoType, Boolean loading, Integer retryCount) {
         this.loading = loading;
         this.retryCount = retryCount;
      }
   }

   /**
    * A pack with any missing bitmap adds nothing, since getEmoticons returns an empty list for it.
    */
   public List<EmoticonBitmap> getAllEmoticons() {
      List<EmoticonBitmap> ret = new ArrayList<EmoticonBitmap>();

      List<Integer> packs = ChatDatabase.getEmoticonPackIds();

      for(int curPack : packs) {
         ret.addAll(getEmoticons(curPack));
      }

      return ret;
   }

   /**
    * Checks memory first under the requested type's key. Otherwise it parses the ids, which may
    * throw NumberFormatException, and needs database text before reading the file; it returns null
    * without text, without a file, or when decoding fails.
    */
   public Bitmap loadBitmap(String aStrPackId, String aStrIndex, EmoticonType emoType) {
      String key = buildStringKey(aStrPackId, aStrIndex, emoType);
      Bitmap ret = bitmapCache.get(key);
      if(ret != null) {
         return ret;
      }

      File imgFile;
      InputStream in = null;

      // JUMBO emoticons are loaded from the picker image file.
      if(emoType == EmoticonType.JUMBO_EMO) {
         // Only the file name switches to the picker key; the cached JUMBO bitmap is stored under
         // the JUMBO key.
         key = buildStringKey(aStrPackId, aStrIndex, EmoticonType.PICKER_EMO);
      }

      int packId, index;
      packId = Integer.parseInt(aStrPackId);
      index = Integer.parseInt(aStrIndex);

      String text = ChatDatabase.getEmoticonText(packId, index);
      // A file with no database text is treated as absent.
      if(ViewUtils.hasLength(text)) {
         this.codeByKey.put(pairKey(aStrPackId, aStrIndex), text);
         this.keyByText.put(text, "\5" + aStrPackId + "." + aStrIndex + ".");
      }

      // We do not have this, return out.
      if(!ViewUtils.hasLength(text)) {
         return null;
      }

      try {
         // If the image file exists, decode it and place it within the cache
         imgFile = new File(getCacheDir(), key);
         if(imgFile.exists()) {
            in = new BufferedInputStream(new FileInputStream(imgFile));
         }

         if(in != null) {
            try { // Prepares to load scaled emoticon matching screen density
               BitmapFactory.Options options = new BitmapFactory.Options();
               // JUMBO emoticons are not density scaled; they are scaled to a fixed size below
               if(emoType != EmoticonType.JUMBO_EMO) {
                  // inDensity equals inTargetDensity, so decoding keeps the stored pixel size and
                  // only tags the bitmap with targetDensity.
                  options.inScaled = true;
                  options.inDensity = targetDensity;
                  options.inTargetDensity = targetDensity;
                  options.inScreenDensity = screenDensity;
               }

               ret = BitmapFactory.decodeStream(in, null, options); // decode the emoticon within the emoticon cache

               // If we were actually able to find the bytes for the specific emoticon requested.
               if(ret != null) {
                  // If we are grabbing large emoticon
                  if(emoType == EmoticonType.JUMBO_EMO) {
                     // scale it from the picker image
                     int targetSize = ViewUtils.dipToPixelsLegacy(34.6f);
                     // Decoded at file size, then scaled to a 34.6 dp square; the picker-sized
                     // decode is not cached.
                     ret = scaleBitmap(ret, targetSize, targetSize);
                     // and switch back to the key of the large one
                     key = buildStringKey(aStrPackId, aStrIndex, emoType);
                  }
                  bitmapCache.put(key, ret);
               } else {
                  return null;
               }
            } catch(OutOfMemoryError e) {
               AppStateMonitor.getInstance().recordOutOfMemory(e, "EmoticonModel, could not write emoticon to memory.");
               return null;
            }
         }
      } catch(IOException e) {
         return null;
      } finally {
         try {
            if(in != null) {
               in.close();
            }
         } catch(IOException e) { }
      }

      return ret;
   }

   private static int clampDensity(int density) {
      // Values below 120 become 160, not 120; values above 320 become 320. So 100 -> 160, 120 ->
      // 120, 240 -> 240, 480 -> 320.
      if(density < 120 || density > 320) {
         if(density > 320) {
            density = 320;
         } else {
            density = 160;
         }
      }
      return density;
   }

   /**
    * Returns null for unknown text. For ":)" it returns the marker character followed by "0.0.".
    */
   public String getCodeForText(String text) {
      return keyByText.get(text);
   }
}
