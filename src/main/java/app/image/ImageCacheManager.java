/*
 * Keeps decoded profile, album and local images in two byte-bounded memory caches, and tracks
 * account and room photo albums for the listeners that display them. Views get image-source
 * wrappers whose getters check the caches first. On a miss they queue a download or schedule a
 * background decode and return null. A finished decode is put in a cache and notifyImageReady
 * tells image listeners to ask again. Album state lives in ImageSet objects indexed by serial
 * number and by account or room key, guarded by one shared lock. Listener callbacks are made after
 * that lock is released.
 */
package app.image;

import app.auth.ConnectionManager;
import app.chat.room.ControlNick;
import app.chat.room.RoomCommands;
import app.chat.room.RoomPath;
import app.chat.room.RoomUserKey;
import app.chat.room.VersionedRoomId;
import app.command.CommandQueue;
import app.command.CommandRegistry;
import app.command.ServerRequests;
import app.contacts.ContactItem;
import app.contacts.ContactManager;
import app.contacts.FeatureFlags;
import app.contacts.FileDownloadTask;
import app.contacts.ImageRequestQueue;
import app.contacts.MediaSessionManager;
import app.contacts.ProfileSettings;
import app.contacts.UploadManager;
import app.contacts.UploadScheduler;
import app.image2.BitmapSampler;
import app.image2.ImageUtils;
import app.image2.RecyclingBitmapDrawable;
import androidx.core.util.Pair;
import app.profile.ProfileAlbumImage;
import app.profile.album.ProfileAlbum;
import app.profile.album.ProfileAlbumRequest;
import app.profile.album.ProfileAlbumResult;
import app.resources.AppStateMonitor;
import app.resources.Dimens;
import app.resources.DrawableIds;
import app.rennefen.RenneFenAlbum;
import app.rennefen.RenneFenAlbumRequest;
import app.rennefen.RenneFenAlbumResult;
import app.db.BitmapUtils;
import app.db.HeartbeatMonitor;
import app.db.ChatDatabase;
import app.db.ViewUtils;

import app.db.Jid;
import app.db.MediaFiles;
import app.db.ThreadUtils;
import app.db.Triple;

import logging.ErrorLogger;

import schedulers.AppSchedulers;


import loading.Identifiable;
import app.events.UploadListener;

import image.blur.BlurFilter;
import image.blur.ImageFilter;

import im.twogo.godroid.GoApp;

import java.util.Objects;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;

import account.AccountManager;

import androidx.collection.LruCache;

import utils.file.FileHandle;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.Build;
import android.util.SparseArray;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * There is one instance, INSTANCE. It listens for login state, feature flag and profile setting
 * changes, and registers itself with those three sources while it is being constructed.
 */
public final class ImageCacheManager implements ConnectionManager.StateListener, FeatureFlags.FeatureListener, ProfileSettings.ProfileListener {

    /**
     * Budget shared by both caches: 12% of the maximum heap, truncated to int bytes. With a 256 MB
     * heap this is about 32,212,254 bytes, roughly 30.7 MB.
     */
    private static final int memoryCacheSize = (int) (Runtime.getRuntime().maxMemory() * 0.12f);
    /**
     * The thumbnail cache takes a quarter of the budget, capped at 5 MB (5,242,880 bytes). With a
     * 256 MB heap a quarter is about 8 MB, so the cap wins. With a 128 MB heap the budget is about
     * 16.1 MB and a quarter is about 4.03 MB, which is below the cap, so the quarter is used.
     */
    private static final int thumbnailCacheSize = Math.min(5 * (1024 * 1024), memoryCacheSize / 4);
    /**
     * The full-size cache gets whatever the thumbnail cache leaves, so the two limits add up to
     * memoryCacheSize. In the 256 MB case that is about 26,969,374 bytes.
     */
    private static final int fullSizeCacheSize = memoryCacheSize - thumbnailCacheSize;

    public static final AtomicInteger counter = new AtomicInteger(0);
    /**
     * Created eagerly when the class loads. The constructor's listener registrations and its
     * background lookup of the own image id therefore run on the first use of the class.
     */
    private static final ImageCacheManager INSTANCE = new ImageCacheManager();

    /**
     * Read by isProfileImageLoading when the own image is included. Every real change made through
     * setVisible schedules a refresh of the local user's album. Guarded by lock.
     */
    private boolean visible;
    /**
     * Crop regions keyed by crop key, kept in memory on top of the image metadata in ChatDatabase.
     * Decodes look here first, then in the database, and finally compute a centred square and save
     * it.
     */
    private final HashMap<String, ImageSpec> rectCache;
    /**
     * Source paths or URI strings whose decode has been scheduled. The load methods add an entry
     * before starting a background decode, and the decode removes it in the same lock hold that
     * caches the result. Guarded by lock.
     */
    private final HashSet<String> pendingLoads;
    /**
     * Holds drawables whose key isThumbnailKey rejects. Both caches are sized in bytes through
     * sizeOf.
     */
    private final LruCache<String, RecyclingBitmapDrawable> fullSizeCache;
    private final LruCache<String, RecyclingBitmapDrawable> thumbnailCache;
    /**
     * Command handler taken from the CommandQueue singleton; fetchAlbum and fetchRoomAlbum pass it
     * to their album requests.
     */
    private final CommandRegistry commandRegistry;
    /**
     * One monitor guards the caches, pendingLoads, rectCache, the three album maps,
     * pendingUploads, albumListeners, visible and ownProfileImage. imageListeners is guarded by
     * its own monitor instead.
     */
    private final Object lock;
    /**
     * Image listeners keyed by an int chosen by the caller and held weakly. A view that is
     * garbage-collected stops receiving callbacks without being removed, because notifyImageReady
     * skips cleared references.
     */
    private final SparseArray<WeakReference<Identifiable>> imageListeners;
    /**
     * Guarded by lock. It is iterated only through the copy returned by getListenersCopy, so
     * callbacks never run while the lock is held.
     */
    private final List<ProfileAlbumListener> albumListeners;
    /**
     * Uploads in progress. Each is keyed by its album slot id as a string until the upload
     * completes, then by the upload key returned for it. On re-login it is moved back to the slot
     * id.
     */
    private final HashMap<String, ProfileAlbumUpload> pendingUploads;
    /**
     * Each ImageSet here is also reachable from albumsByAccount or albumsByRoom. getAlbum and
     * getRoomAlbum always insert into both maps at once.
     */
    private final SparseArray<ImageSet> albumsById;
    private final Map<Jid, ImageSet> albumsByAccount;
    private final Map<RoomUserKey, ImageSet> albumsByRoom;

    /**
     * Own profile image id, or null when unknown or logged out. setOwnProfileImage stores blank
     * ids as null, and LOGGED_OUT clears it.
     */
    private String ownProfileImage;
    /**
     * Download queue for profile images. Each finished download calls onImageReady, which forwards
     * only the request's callback key to notifyImageReady.
     */
    private final ImageRequestQueue imageLoader;

    private ImageCacheManager() {
        rectCache = new HashMap<>();
        pendingLoads = new HashSet<>();
        // Runs on every removal: eviction, replacement under the same key, or evictAll. It
        // decrements the old drawable's display count, balancing the increment made in putBitmap.
        fullSizeCache = new LruCache<String, RecyclingBitmapDrawable>(fullSizeCacheSize) {
            @Override
            public void entryRemoved(boolean evicted, String key, RecyclingBitmapDrawable oldValue, RecyclingBitmapDrawable newValue) {
                oldValue.updateDisplayCount(false);
            }

            @Override
            public int sizeOf(String key, RecyclingBitmapDrawable value) {
                // Entries are weighed by their byte size, so the byte budgets computed above are
                // the real limits.
                return value.getByteSize();
            }
        };
        // Same removal and sizing rules as fullSizeCache, but with the smaller thumbnail budget.
        thumbnailCache = new LruCache<String, RecyclingBitmapDrawable>(thumbnailCacheSize) {
            @Override
            public void entryRemoved(boolean evicted, String key, RecyclingBitmapDrawable oldValue, RecyclingBitmapDrawable newValue) {
                oldValue.updateDisplayCount(false);
            }

            @Override
            public int sizeOf(String key, RecyclingBitmapDrawable value) {
                return value.getByteSize();
            }
        };
        // Both requests need the default handler, so it is fetched once here and kept for the
        // lifetime of the instance.
        commandRegistry = CommandQueue.getInstance().defaultHandler;
        lock = new Object();
        imageListeners = new SparseArray<>();
        albumListeners = new LinkedList<>();
        pendingUploads = new HashMap<>();
        albumsById = new SparseArray<>();
        albumsByAccount = new HashMap<>();
        albumsByRoom = new HashMap<>();
        ownProfileImage = null;
        // The queue reports finished downloads here. The image id, URL, path and size are not
        // used; only the callback key reaches the listeners.
        imageLoader = new ImageRequestQueue() {
            @Override
            public void onImageReady(String imageId, String url, String path, ImageRequestQueue.ImageSize size, String key) {
                ImageCacheManager.this.notifyImageReady(key);
            }
        };

        // These registrations run while INSTANCE is being built, so the three sources hold this
        // instance from class load onward.
        ConnectionManager.getInstance().addStateListener(this);
        FeatureFlags.addListener(this);
        ProfileSettings.addListener(this);

        // Starts loading the own profile image id on a background thread as soon as the manager
        // exists.
        ThreadUtils.runOffMainThread(new EmptyNameListener(this));
    }

    /**
     * A transport error hides the account album. The error is forwarded only if the subscriber has
     * not already disposed.
     */
    private void onAlbumRequestFailed(Jid albumKey, SingleEmitter emitter, Throwable error) {
        hideAlbum(albumKey);
        if (!emitter.isDisposed()) {
            emitter.onError(error);
        }
    }

    /**
     * Runs the network fetch on the io scheduler and handles the result on the main thread.
     * setDisposable links disposal of the outer Single to this inner subscription, which cancels
     * the request.
     */
    private void fetchAlbum(Jid albumKey, SingleEmitter emitter) {
        emitter.setDisposable(ProfileAlbumRequest.fetchAlbum(commandRegistry, albumKey).subscribeOn(AppSchedulers.io())
                .observeOn(AppSchedulers.mainThread())
                .subscribe(result -> onAlbumResult(albumKey, emitter, (ProfileAlbumResult) result),
                        error -> onAlbumRequestFailed(albumKey, emitter, (Throwable) error)));
    }

    /**
     * Handles a room album answer. A successful album is applied through ImageLoadTask and then
     * passed to the subscriber. For a failure result, codes 1 and 2 hide the album and schedule a
     * reset, code 3 only hides it, and any other code changes nothing. In every case the failure
     * result is delivered as a success value, not as an error.
     */
    private void onRoomAlbumResult(RoomUserKey roomUserKey, SingleEmitter emitter, RenneFenAlbumResult loadResult) {
        if (loadResult.getResult().isLeft()) {
            RenneFenAlbum album = loadResult.getResult().getLeft();
            applyRoomAlbum(roomUserKey, album.getSizeCap(), album.getImages());
            if (!emitter.isDisposed()) {
                emitter.onSuccess(loadResult);
                return;
            }
        } else {
            int resultCode = loadResult.getResult().getRight().getResultCode();
            // For example, result code 2 takes the hideAndReloadRoomAlbum branch, code 3 takes
            // hideRoomAlbum, and code 4 reaches only the emitter below.
            if (resultCode != 1 && resultCode != 2) {
                if (resultCode == 3) {
                    hideRoomAlbum(roomUserKey);
                }
            } else {
                hideAndReloadRoomAlbum(roomUserKey);
            }
            if (!emitter.isDisposed()) {
                emitter.onSuccess(loadResult);
            }
        }
    }

    /**
     * A transport error for a room album hides it, then reaches the subscriber as an error unless
     * the subscriber has disposed.
     */
    private void onRoomAlbumRequestFailed(RoomUserKey roomUserKey, SingleEmitter emitter, Throwable error) {
        hideRoomAlbum(roomUserKey);
        if (!emitter.isDisposed()) {
            emitter.onError(error);
        }
    }

    /**
     * Returns the shared lock. Code outside this class that reads or changes the maps returned by
     * the other static accessors must synchronise on it, as every method here does.
     */
    public static Object lockOf(ImageCacheManager manager) {
        return manager.lock;
    }

    /**
     * The RoomUserKey built from the path and nickname is the same key getRoomAlbum uses. Results
     * and failures therefore update the very ImageSet that other callers see for this room and
     * nickname.
     */
    private void fetchRoomAlbum(RoomPath roomPath, VersionedRoomId versionedRoomId, ControlNick controlNick, SingleEmitter emitter) {
        RoomUserKey roomUserKey = new RoomUserKey(roomPath, controlNick);
        emitter.setDisposable(RenneFenAlbumRequest.fetchRenneFenAlbum(commandRegistry, roomPath, versionedRoomId, controlNick)
                .subscribeOn(AppSchedulers.io())
                .observeOn(AppSchedulers.mainThread())
                .subscribe(result -> onRoomAlbumResult(roomUserKey, emitter, (RenneFenAlbumResult) result),
                        error -> onRoomAlbumRequestFailed(roomUserKey, emitter, (Throwable) error)));
    }

    /**
     * Returns the live map, not a copy; hold lockOf while using it.
     */
    public static SparseArray<ImageSet> albumsByIdOf(ImageCacheManager manager) {
        return manager.albumsById;
    }

    /**
     * Decodes the stored full album image at full resolution in ARGB_8888 and writes it as a
     * quality-100 JPEG to a new shared-image handle. Every file step blocks on the io scheduler,
     * so loadAlbumImageForPosition runs this off the main thread. Listeners get true on success,
     * and false on out-of-memory or on any runtime exception.
     */
    private void saveAlbumImageToPublicStorage(String imageId, int albumId, int position) {
        FileHandle source = Ig2Image.maxImage(imageId);
        FileHandle target = FileHandle.Companion.forShareImageJvm(GoApp.getAppInstance().getContentResolver(), null)
                .subscribeOn(AppSchedulers.io()).blockingGet();
        Bitmap bitmap = null;
        InputStream inStream = null;
        OutputStream outputStream = null;
        try {
            inStream = source.inputStreamJvm(GoApp.getAppInstance().getContentResolver())
                    .subscribeOn(AppSchedulers.io()).blockingGet();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmap = BitmapFactory.decodeStream(inStream, null, options);
            outputStream = target.outputStreamJvm(GoApp.getAppInstance().getContentResolver())
                    .subscribeOn(AppSchedulers.io()).blockingGet();
            // If the decode returned null, this call throws NullPointerException. That is a
            // RuntimeException, so it is caught below and listeners receive false.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            // Marks the target as no longer pending, once the whole JPEG has been written.
            target.setPendingJvm(GoApp.getAppInstance().getContentResolver(), false).subscribeOn(AppSchedulers.io()).blockingGet();
            // On API 29 and older, the media scanner is asked to index the new file's path.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                MediaFiles.scanMediaPath(target.toString());
            }
            notifyImageSaved(albumId, position, true);
        } catch (OutOfMemoryError e) {
            AppStateMonitor.getInstance().recordOutOfMemory(e, "ImageModel, saveProfileAlbumImageToPublicStorage()");
            notifyImageSaved(albumId, position, false);
        } catch (RuntimeException e) {
            notifyImageSaved(albumId, position, false);
        } finally {
            // The bitmap is never cached, so it is recycled on every path. Streams close output
            // first, then input. A failing close is ignored.
            if (bitmap != null) {
                bitmap.recycle();
            }
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inStream != null) {
                    inStream.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    public static ImageRequestQueue imageLoaderOf(ImageCacheManager manager) {
        return manager.imageLoader;
    }

    /**
     * Error path of requestRoomAlbumLoad. The error itself is not used; only the album's
     * last-touch state is reset, in one lock hold.
     */
    private void markRoomAlbumFailed(RoomUserKey roomUserKey, Throwable error) {
        synchronized (lock) {
            getRoomAlbum(roomUserKey).resetLastTouch(true);
        }
    }

    /**
     * Returns the live room map; hold lockOf while using it.
     */
    public static Map<RoomUserKey, ImageSet> albumsByRoomOf(ImageCacheManager manager) {
        return manager.albumsByRoom;
    }

    /**
     * Error path of requestAlbumLoad. As in the room version, the error is not inspected.
     */
    private void markAlbumFailed(Jid albumKey, Throwable error) {
        synchronized (lock) {
            getAlbum(albumKey).resetLastTouch(true);
        }
    }

    /**
     * Returns the live upload map. Its keys are slot ids or upload keys as strings.
     */
    public static Map<String, ProfileAlbumUpload> pendingUploadsOf(ImageCacheManager manager) {
        return manager.pendingUploads;
    }

    /**
     * Decodes a whole file without sampling in the requested config. Returns null if the file
     * cannot be opened or decoded. OutOfMemoryError is not caught here, so the decode methods that
     * call this catch it themselves.
     */
    @Deprecated
    public static RecyclingBitmapDrawable loadBitmapFromPath(String filePath, Bitmap.Config config) {
        File file = new File(filePath);
        // try-with-resources closes the buffered stream and the file stream on every path,
        // including the early null return.
        try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = config;
            Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
            if (bitmap == null) {
                return null;
            }
            return new RecyclingBitmapDrawable(GoApp.getInstance().getResources(), bitmap);
        } catch (IOException e) {
            return null;
        }
    }

    public static Map<Jid, ImageSet> albumsByAccountOf(ImageCacheManager manager) {
        return manager.albumsByAccount;
    }

    /**
     * URI counterpart of loadBitmapFromPath. The input stream is obtained by blocking on the
     * handle. Runtime errors from that lookup or from decoding return null, just like I/O errors.
     */
    public static RecyclingBitmapDrawable loadBitmapFromUri(FileHandle imageUri, Bitmap.Config config) {
        try (InputStream input = imageUri.inputStreamJvm(GoApp.getAppInstance().getContentResolver()).blockingGet()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = config;
            Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
            if (bitmap == null) {
                return null;
            }
            return new RecyclingBitmapDrawable(GoApp.getInstance().getResources(), bitmap);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Writes the own image id directly, without taking the lock that setOwnProfileImage and
     * OwnImageIdTask take.
     */
    public static void storeOwnProfileImageOf(ImageCacheManager manager, String imageId) {
        manager.ownProfileImage = imageId;
    }

    /**
     * Starts a network download of one album image. Type 1 is the full image and type 0 the
     * thumbnail, as the flag updates below show. It returns early if the album or slot no longer
     * exists in albumsById, if that slot already has its downloading flag set, or if
     * MediaSessionManager has an active session for this image and type.
     */
    private void downloadAlbumImage(String callbackKey, int albumId, int position, String imageId, String imageUrl, FileHandle file, int type) {
        synchronized (lock) {
            ImageSet album = albumsById.get(albumId);
            if (album == null) {
                return;
            }
            ProfileAlbumImageState state = album.findById(position);
            if (state == null) {
                return;
            }
            // The per-slot downloading flags stop repeated getter calls from enqueueing the same
            // file again while one download is in flight.
            if (type == 1) {
                if (state.isFullImageDownloading) {
                    return;
                }
            } else if (type == 0 && state.isThumbImageDownloading) {
                return;
            }
        }
        // Second guard, outside the lock: the media session manager itself may already be fetching
        // this image at this type.
        if (MediaSessionManager.getInstance().isActive(imageId, type)) {
            return;
        }
        ContentResolver contentResolver = GoApp.getAppInstance().getContentResolver();
        // The callback key travels with the download, so completion wakes exactly the listeners
        // that wait for this album image key.
        CallbackFileDownload download = new CallbackFileDownload(contentResolver, imageId, imageUrl, file, callbackKey) {
            @Override
            public void onDownloadFailed(String id, String url, int error) {
                // Only error code 2 is recorded as a failed download, through the flag matching
                // the type.
                if (error == 2) {
                    if (type == 1) {
                        ImageCacheManager.this.setFullDownloadFailed(albumId, position, true);
                        return;
                    }
                    if (type == 0) {
                        ImageCacheManager.this.setThumbDownloadFailed(albumId, position, true);
                    }
                }
            }

            @Override
            public void onDownloadComplete(String id, String url, FileHandle downloaded) {
                // Listeners are woken first, so they can request a decode; the downloading flag is
                // cleared afterwards, which may refresh the album.
                ImageCacheManager.this.notifyImageReady(getCallbackKey());
                if (type == 1) {
                    ImageCacheManager.this.setFullDownloading(albumId, position, false);
                    return;
                }
                if (type == 0) {
                    ImageCacheManager.this.setThumbDownloading(albumId, position, false);
                }
            }

            @Override
            public void onDownloadProgress(String id, int progress, int total) {
            }
        };
        // The flag is set before enqueueing, so any refresh it triggers already shows the slot as
        // downloading.
        if (type == 1) {
            setFullDownloading(albumId, position, true);
        } else if (type == 0) {
            setThumbDownloading(albumId, position, true);
        }
        // Queued with the thumbnail quality setting from ImageUtils, whatever the type.
        MediaSessionManager.getInstance().enqueue(download, type, ImageUtils.getThumbnailQuality());
    }

    /**
     * Notifies all album listeners that they should hide the profile photo album.
     *
     * @param serialNumber the {@link ImageSet#serialNumber} of the album.
     */
    private void notifyAlbumChanged(int serialNumber) {
        for (ProfileAlbumListener listener : getListenersCopy()) {
            listener.hideProfileAlbum(serialNumber);
        }
    }

    public static void deleteAlbumImageFilesOf(ImageCacheManager manager, String imageId) {
        manager.deleteAlbumImageFiles(imageId);
    }

    /**
     * Passes false as the last enqueue flag, whereas requestMissingImages passes true for its
     * batch requests.
     */
    private void requestImageDownload(String userId, String fileName, String filePath, ImageRequestQueue.ImageSize size, String callbackKey) {
        imageLoader.enqueue(userId, fileName, filePath, size, callbackKey, false);
    }

    /**
     * Tells every album listener, from a copy taken under the lock, that deleting the image at
     * this slot failed.
     */
    private void notifyImageDeletionFailed(int albumId, int position) {
        for (ProfileAlbumListener listener : getListenersCopy()) {
            listener.onImageDeletionFailed(albumId, position);
        }
    }

    public static void downloadAlbumImageOf(ImageCacheManager manager, String callbackKey, int albumId, int position, String imageId, String imageUrl, FileHandle file, int type) {
        manager.downloadAlbumImage(callbackKey, albumId, position, imageId, imageUrl, file, type);
    }

    @Deprecated
    private static boolean fileExists(String path) {
        // A blank path counts as missing, so callers never test an empty path against the file
        // system.
        if (ViewUtils.isBlank(path)) {
            return false;
        }
        return new File(path).exists();
    }

    /**
     * Notify all image listeners that an image is ready.
     */
    private void notifyImageReady(String callbackKey) {
        // Live listeners are gathered under the imageListeners monitor and called after it is
        // released. A listener can therefore add or remove listeners from inside onImageReady
        // without disturbing the loop.
        List<Identifiable> listeners = new LinkedList<>();
        synchronized (imageListeners) {
            for (int index = 0; index < imageListeners.size(); index++) {
                // keyAt, followed by get with that key, reads the entry at this index; the loop
                // walks the array in key order.
                int key = imageListeners.keyAt(index);
                WeakReference<Identifiable> weakRef = imageListeners.get(key);
                if (weakRef != null) {
                    Identifiable listener = weakRef.get();
                    if (listener != null) {
                        listeners.add(listener);
                    }
                }
            }
        }
        for (Identifiable listener : listeners) {
            listener.onImageReady(callbackKey);
        }
        listeners.clear();
        // Each notification also sets visible to false. When visible was true, that schedules a
        // refresh of the local user's album through setVisible.
        setVisible(false);
    }

    public static void requestImageDownloadOf(ImageCacheManager manager, String userId, String fileName, String filePath, ImageRequestQueue.ImageSize size, String callbackKey) {
        manager.requestImageDownload(userId, fileName, filePath, size, callbackKey);
    }

    /**
     * Static accessor for the cache lookup, with the same blank-key and two-cache rules.
     */
    public static RecyclingBitmapDrawable getCachedImageOf(ImageCacheManager manager, String cacheKey) {
        return manager.getCachedImage(cacheKey);
    }

    /**
     * Looks first in the cache the key belongs to and then in the other one, so a drawable put
     * under the other cache is still found. For example, a key starting with THUMB_ checks
     * thumbnailCache, then fullSizeCache. A blank key returns null. LruCache.get also marks a
     * found entry as most recently used.
     */
    private RecyclingBitmapDrawable getCachedImage(String cacheKey) {
        if (ViewUtils.isBlank(cacheKey)) {
            return null;
        }
        RecyclingBitmapDrawable drawable;
        synchronized (lock) {
            if (!isThumbnailKey(cacheKey)) {
                RecyclingBitmapDrawable fullSize = fullSizeCache.get(cacheKey);
                if (fullSize == null) {
                    fullSize = thumbnailCache.get(cacheKey);
                }
                return fullSize;
            }
            drawable = thumbnailCache.get(cacheKey);
            if (drawable == null) {
                drawable = fullSizeCache.get(cacheKey);
            }
        }
        return drawable;
    }

    /**
     * Reports to every album listener whether the image at this slot reached public storage.
     */
    private void notifyImageSaved(int albumId, int position, boolean saved) {
        for (ProfileAlbumListener listener : getListenersCopy()) {
            listener.onImageSavedToPublicStorage(albumId, position, saved);
        }
    }

    public static RecyclingBitmapDrawable loadProfileThumbnailOf(ImageCacheManager manager, String cacheKey, String sourcePath, String callbackKey, String cropKey, int size) {
        return manager.loadProfileThumbnail(cacheKey, sourcePath, callbackKey, cropKey, size);
    }

    /**
     * Reads the album's count and items under the lock, but only if the album is loaded (isPaused
     * or hasBeenPaused). Otherwise it passes 0 and null, which refreshAlbumItems turns into a hide
     * notification. An unknown serial number is handled the same way.
     */
    private void refreshAlbum(int serialNumber) {
        int imageCount;
        List<ProfileAlbumImageState> items;
        synchronized (lock) {
            ImageSet album = albumsById.get(serialNumber);
            if (album != null && (album.isPaused() || album.hasBeenPaused)) {
                imageCount = album.imageCount;
                items = album.getItems();
            } else {
                imageCount = 0;
                items = null;
            }
        }
        refreshAlbumItems(serialNumber, imageCount, items);
    }

    public static RecyclingBitmapDrawable loadBlurredImageOf(ImageCacheManager manager, String cacheKey, String sourcePath, String outputPath, String callbackKey, String cropKey) {
        return manager.loadBlurredImage(cacheKey, sourcePath, outputPath, callbackKey, cropKey);
    }

    /**
     * Decides whether an album is shown or hidden. While the room album feature flag is off, a
     * persistent ImageSet (the kind getRoomAlbum creates) is hidden whatever its contents.
     * Otherwise the album is shown only if imageCount is positive and items is non-null and
     * non-empty. The attach methods pass -1 and null for unloaded albums, which therefore hide.
     */
    private void refreshAlbumItems(int serialNumber, int imageCount, List<ProfileAlbumImageState> items) {
        if (!FeatureFlags.isChatRenneFenAlbumPhotosEnabled()) {
            boolean roomAlbum;
            synchronized (lock) {
                ImageSet album = albumsById.get(serialNumber);
                roomAlbum = album != null && album.persistent;
            }
            if (roomAlbum) {
                notifyAlbumChanged(serialNumber);
                return;
            }
        }
        if (imageCount > 0 && items != null) {
            if (!items.isEmpty()) {
                showAlbum(serialNumber, imageCount, items);
                return;
            }
            notifyAlbumChanged(serialNumber);
            return;
        }
        notifyAlbumChanged(serialNumber);
    }

    public static ImageSet getRoomAlbumOf(ImageCacheManager manager, RoomUserKey roomUserKey) {
        return manager.getRoomAlbum(roomUserKey);
    }

    public static ImageCacheManager getInstance() {
        return INSTANCE;
    }

    /**
     * Schedules ImageRemoveListener for the account on a background thread. The setters that
     * change a slot's uploading state, and setVisible, call this.
     */
    private void scheduleAlbumRefresh(Jid albumKey) {
        ThreadUtils.runOffMainThread(new ImageRemoveListener(this, albumKey, albumKey));
    }

    public static ImageSet getAlbumOf(ImageCacheManager manager, Jid albumKey) {
        return manager.getAlbum(albumKey);
    }

    /**
     * Copied under the lock, so callbacks run without it and a listener removed during the loop
     * does not break iteration.
     */
    private List<ProfileAlbumListener> getListenersCopy() {
        synchronized (lock) {
            return new LinkedList<>(albumListeners);
        }
    }

    /**
     * Applies the same feature-flag gate as refreshAlbumItems, so a persistent room album is
     * hidden rather than shown while the flag is off.
     */
    private void showAlbum(int serialNumber, int imageCount, List<ProfileAlbumImageState> items) {
        if (!FeatureFlags.isChatRenneFenAlbumPhotosEnabled()) {
            boolean roomAlbum;
            synchronized (lock) {
                ImageSet album = albumsById.get(serialNumber);
                roomAlbum = album != null && album.persistent;
            }
            if (roomAlbum) {
                notifyAlbumChanged(serialNumber);
                return;
            }
        }
        for (ProfileAlbumListener listener : getListenersCopy()) {
            listener.showProfileAlbum(serialNumber, imageCount, items);
        }
    }

    public static RecyclingBitmapDrawable loadBlurredThumbnailOf(ImageCacheManager manager, String cacheKey, String sourcePath, String outputPath, String callbackKey) {
        return manager.loadBlurredThumbnail(cacheKey, sourcePath, outputPath, callbackKey);
    }

    /**
     * Returns a cached drawable, or null while work is pending. On a miss it claims sourcePath in
     * pendingLoads and schedules decodeProfileThumbnail. The crop key selects the stored crop
     * region, and size is the target edge used for sampling, where 0 means no sampling.
     */
    private RecyclingBitmapDrawable loadProfileThumbnail(String cacheKey, String sourcePath, String callbackKey, String cropKey, int size) {
        if (!ViewUtils.hasLength(cacheKey)) {
            return null;
        }
        RecyclingBitmapDrawable cachedDrawable = getCachedImage(cacheKey);
        if (cachedDrawable != null) {
            return cachedDrawable;
        }
        synchronized (lock) {
            // pendingLoads holds source paths, not cache keys. getFullImage and getThumbImage of
            // one user both decode maximisedPath, so whichever asks second gets null and is
            // decoded on a later call, after listeners are notified.
            if (pendingLoads.contains(sourcePath)) {
                return null;
            }
            pendingLoads.add(sourcePath);
        }
        ThreadUtils.runOffMainThread(() -> decodeProfileThumbnail(sourcePath, size, cropKey, cacheKey, callbackKey));
        return null;
    }

    public static RecyclingBitmapDrawable loadUriThumbnailOf(ImageCacheManager manager, String cacheKey, FileHandle fileUri, String callbackKey) {
        return manager.loadUriThumbnail(cacheKey, fileUri, callbackKey);
    }

    /**
     * Same contract as loadProfileThumbnail, except that the claim is on outputPath, the blurred
     * file, rather than on the source.
     */
    private RecyclingBitmapDrawable loadBlurredImage(String cacheKey, String sourcePath, String outputPath, String callbackKey, String cropKey) {
        if (ViewUtils.isBlank(cacheKey)) {
            return null;
        }
        RecyclingBitmapDrawable cachedImage = getCachedImage(cacheKey);
        if (cachedImage != null) {
            return cachedImage;
        }
        synchronized (lock) {
            if (pendingLoads.contains(outputPath)) {
                return null;
            }
            pendingLoads.add(outputPath);
        }
        ThreadUtils.runOffMainThread(() -> decodeBlurredImage(outputPath, cacheKey, callbackKey, sourcePath, cropKey));
        return null;
    }

    /**
     * Hides the room album immediately, then resets it on a background thread through
     * RemoveImageTask.
     */
    private void hideAndReloadRoomAlbum(RoomUserKey roomUserKey) {
        notifyAlbumChanged(getRoomAlbum(roomUserKey).serialNumber);
        resetRoomAlbum(roomUserKey);
    }

    public static RecyclingBitmapDrawable loadFileImageOf(ImageCacheManager manager, String cacheKey, String filePath, String callbackKey, Bitmap.Config config) {
        return manager.loadFileImage(cacheKey, filePath, callbackKey, config);
    }

    /**
     * Get-or-create. A missing room album is created as a persistent ImageSet and registered in
     * albumsByRoom and albumsById together. Callers never receive null, so even a read-only lookup
     * allocates state; removeRoomAlbum, clearRoomAlbums and clearAllCaches drop it again.
     */
    private ImageSet getRoomAlbum(RoomUserKey roomUserKey) {
        ImageSet album;
        synchronized (lock) {
            album = albumsByRoom.get(roomUserKey);
            if (album == null) {
                album = new ImageSet(true);
                albumsByRoom.put(roomUserKey, album);
                albumsById.put(album.serialNumber, album);
            }
        }
        return album;
    }

    /**
     * Hides the account album and schedules ImageRemoveMoveListener through reloadAlbum.
     */
    private void hideAndReloadAlbum(Jid albumKey) {
        notifyAlbumChanged(getAlbum(albumKey).serialNumber);
        reloadAlbum(albumKey);
    }

    public static RecyclingBitmapDrawable loadImageFromUriOf(ImageCacheManager manager, String cacheKey, FileHandle fileUri, String callbackKey, Bitmap.Config config) {
        return manager.loadImageFromUri(cacheKey, fileUri, callbackKey, config);
    }

    /**
     * Account counterpart of getRoomAlbum. It creates a non-persistent ImageSet; persistent is the
     * field refreshAlbumItems uses to tell room albums apart.
     */
    private ImageSet getAlbum(Jid albumKey) {
        ImageSet album;
        synchronized (lock) {
            album = albumsByAccount.get(albumKey);
            if (album == null) {
                album = new ImageSet(false);
                albumsByAccount.put(albumKey, album);
                albumsById.put(album.serialNumber, album);
            }
        }
        return album;
    }

    private void hideRoomAlbum(RoomUserKey roomUserKey) {
        notifyAlbumChanged(getRoomAlbum(roomUserKey).serialNumber);
    }

    public static RecyclingBitmapDrawable loadAlbumFullImageOf(ImageCacheManager manager, String cacheKey, String imageId, FileHandle file, String callbackKey, Bitmap.Config config) {
        return manager.loadAlbumFullImage(cacheKey, imageId, file, callbackKey, config);
    }

    /**
     * Blurred-thumbnail counterpart of loadBlurredImage; the claim is also on outputPath.
     */
    private RecyclingBitmapDrawable loadBlurredThumbnail(String cacheKey, String sourcePath, String outputPath, String callbackKey) {
        if (!ViewUtils.hasLength(cacheKey)) {
            return null;
        }
        RecyclingBitmapDrawable cachedImage = getCachedImage(cacheKey);
        if (cachedImage != null) {
            return cachedImage;
        }
        synchronized (lock) {
            if (pendingLoads.contains(outputPath)) {
                return null;
            }
            pendingLoads.add(outputPath);
        }
        ThreadUtils.runOffMainThread(() -> decodeBlurredThumbnail(outputPath, cacheKey, callbackKey, sourcePath));
        return null;
    }

    private void hideAlbum(Jid albumKey) {
        notifyAlbumChanged(getAlbum(albumKey).serialNumber);
    }

    public static RecyclingBitmapDrawable loadAlbumThumbnailOf(ImageCacheManager manager, String cacheKey, String imageId, FileHandle file, String callbackKey, Bitmap.Config config) {
        return manager.loadAlbumThumbnail(cacheKey, imageId, file, callbackKey, config);
    }

    /**
     * Claims the URI's string form and schedules a 45 dp square decode of it.
     */
    private RecyclingBitmapDrawable loadUriThumbnail(String cacheKey, FileHandle fileUri, String callbackKey) {
        if (!ViewUtils.hasLength(cacheKey)) {
            return null;
        }
        RecyclingBitmapDrawable cachedImage = getCachedImage(cacheKey);
        if (cachedImage != null) {
            return cachedImage;
        }
        synchronized (lock) {
            if (pendingLoads.contains(fileUri.toString())) {
                return null;
            }
            pendingLoads.add(fileUri.toString());
        }
        ThreadUtils.runOffMainThread(() -> decodeUriThumbnail(fileUri, cacheKey, callbackKey));
        return null;
    }

    /**
     * Runs ImageLoadTask synchronously on the calling thread, which is the main thread when called
     * from onRoomAlbumResult.
     */
    private void applyRoomAlbum(RoomUserKey roomUserKey, int sizeCap, List<ProfileAlbumImage> images) {
        new ImageLoadTask(this, roomUserKey, images, sizeCap).run();
    }

    public static RecyclingBitmapDrawable loadMaximisedImageOf(ImageCacheManager manager, String cacheKey, String filePath, String callbackKey, Bitmap.Config config) {
        return manager.loadMaximisedImage(cacheKey, filePath, callbackKey, config);
    }

    /**
     * Besides the pendingLoads claim, it skips a path the download queue still holds. That
     * download's completion notifies listeners, who then call again once the file is there.
     */
    @Deprecated
    @SuppressLint("UseRequiresApi")
    @TargetApi(29)
    private RecyclingBitmapDrawable loadFileImage(String cacheKey, String filePath, String callbackKey, Bitmap.Config config) {
        if (!ViewUtils.hasLength(cacheKey)) {
            return null;
        }
        RecyclingBitmapDrawable cachedImage = getCachedImage(cacheKey);
        if (cachedImage != null) {
            return cachedImage;
        }
        if (imageLoader.isQueued(filePath)) {
            return null;
        }
        synchronized (lock) {
            if (pendingLoads.contains(filePath)) {
                return null;
            }
            pendingLoads.add(filePath);
        }
        ThreadUtils.runOffMainThread(() -> decodeFileImage(filePath, config, cacheKey, callbackKey));
        return null;
    }

    /**
     * Runs UploadImagesTask synchronously on the calling thread, which is the main thread when
     * called from onAlbumResult.
     */
    private void applyAlbum(Jid albumKey, int sizeCap, List<ProfileAlbumImage> images) {
        new UploadImagesTask(this, albumKey, sizeCap, images, albumKey).run();
    }

    public static RecyclingBitmapDrawable loadSquareThumbnailOf(ImageCacheManager manager, String cacheKey, String filePath, String callbackKey, Bitmap.Config config) {
        return manager.loadSquareThumbnail(cacheKey, filePath, callbackKey, config);
    }

    /**
     * The queued-download check uses hasEntry with the handle itself; the pendingLoads claim uses
     * the handle's string form.
     */
    private RecyclingBitmapDrawable loadImageFromUri(String cacheKey, FileHandle fileUri, String callbackKey, Bitmap.Config config) {
        if (!ViewUtils.hasLength(cacheKey)) {
            return null;
        }
        RecyclingBitmapDrawable cachedImage = getCachedImage(cacheKey);
        if (cachedImage != null) {
            return cachedImage;
        }
        if (imageLoader.hasEntry(fileUri)) {
            return null;
        }
        synchronized (lock) {
            if (pendingLoads.contains(fileUri.toString())) {
                return null;
            }
            pendingLoads.add(fileUri.toString());
        }
        ThreadUtils.runOffMainThread(() -> decodeUriImage(fileUri, config, cacheKey, callbackKey));
        return null;
    }

    public static RecyclingBitmapDrawable loadTinyImageOf(ImageCacheManager manager, String cacheKey, String filePath, String callbackKey, Bitmap.Config config, int size) {
        return manager.loadTinyImage(cacheKey, filePath, callbackKey, config, size);
    }

    /**
     * Loads a full album image from its local file. It returns null while MediaSessionManager has
     * an active type-1 session for the image, so a file that is still being fetched is not
     * decoded.
     */
    private RecyclingBitmapDrawable loadAlbumFullImage(String cacheKey, String imageId, FileHandle file, String callbackKey, Bitmap.Config config) {
        if (!ViewUtils.hasLength(cacheKey)) {
            return null;
        }
        RecyclingBitmapDrawable cachedImage = getCachedImage(cacheKey);
        if (cachedImage != null) {
            return cachedImage;
        }
        if (MediaSessionManager.getInstance().isActive(imageId, 1)) {
            return null;
        }
        synchronized (lock) {
            if (pendingLoads.contains(file.toString())) {
                return null;
            }
            pendingLoads.add(file.toString());
        }
        ThreadUtils.runOffMainThread(() -> decodeAlbumFullImage(file, config, cacheKey, callbackKey));
        return null;
    }

    public static void refreshAlbumOf(ImageCacheManager manager, int serialNumber) {
        manager.refreshAlbum(serialNumber);
    }

    public static void notifyAlbumChangedOf(ImageCacheManager manager, int serialNumber) {
        manager.notifyAlbumChanged(serialNumber);
    }

    /**
     * Thumbnail counterpart of loadAlbumFullImage, checking for an active type-0 session instead.
     */
    private RecyclingBitmapDrawable loadAlbumThumbnail(String cacheKey, String imageId, FileHandle file, String callbackKey, Bitmap.Config config) {
        if (!ViewUtils.hasLength(cacheKey)) {
            return null;
        }
        RecyclingBitmapDrawable cachedImage = getCachedImage(cacheKey);
        if (cachedImage != null) {
            return cachedImage;
        }
        if (MediaSessionManager.getInstance().isActive(imageId, 0)) {
            return null;
        }
        synchronized (lock) {
            if (pendingLoads.contains(file.toString())) {
                return null;
            }
            pendingLoads.add(file.toString());
        }
        ThreadUtils.runOffMainThread(() -> decodeAlbumThumbnail(file, config, cacheKey, callbackKey));
        return null;
    }

    public static void notifyImageDeletionFailedOf(ImageCacheManager manager, int albumId, int position) {
        manager.notifyImageDeletionFailed(albumId, position);
    }

    /**
     * Whole-file decode of a maximised profile image. It follows the same cache, queue and claim
     * steps as loadFileImage.
     */
    private RecyclingBitmapDrawable loadMaximisedImage(String cacheKey, String filePath, String callbackKey, Bitmap.Config config) {
        if (!ViewUtils.hasLength(cacheKey)) {
            return null;
        }
        RecyclingBitmapDrawable cachedImage = getCachedImage(cacheKey);
        if (cachedImage != null) {
            return cachedImage;
        }
        if (imageLoader.isQueued(filePath)) {
            return null;
        }
        synchronized (lock) {
            if (pendingLoads.contains(filePath)) {
                return null;
            }
            pendingLoads.add(filePath);
        }
        ThreadUtils.runOffMainThread(() -> decodeMaximisedImage(filePath, config, cacheKey, callbackKey));
        return null;
    }

    public static void notifyImageReadyOf(ImageCacheManager manager, String callbackKey) {
        manager.notifyImageReady(callbackKey);
    }

    /**
     * Square-cropped decode of a thumbnail file, guarded like loadMaximisedImage.
     */
    private RecyclingBitmapDrawable loadSquareThumbnail(String cacheKey, String filePath, String callbackKey, Bitmap.Config config) {
        if (!ViewUtils.hasLength(cacheKey)) {
            return null;
        }
        RecyclingBitmapDrawable cachedImage = getCachedImage(cacheKey);
        if (cachedImage != null) {
            return cachedImage;
        }
        if (imageLoader.isQueued(filePath)) {
            return null;
        }
        synchronized (lock) {
            if (pendingLoads.contains(filePath)) {
                return null;
            }
            pendingLoads.add(filePath);
        }
        ThreadUtils.runOffMainThread(() -> decodeSquareThumbnail(filePath, config, cacheKey, callbackKey));
        return null;
    }

    public static void refreshAlbumItemsOf(ImageCacheManager manager, int serialNumber, int imageCount, List<ProfileAlbumImageState> items) {
        manager.refreshAlbumItems(serialNumber, imageCount, items);
    }

    /**
     * Tiny square decode. size is the final edge in pixels passed to BitmapUtils.scaleBitmap.
     */
    private RecyclingBitmapDrawable loadTinyImage(String cacheKey, String filePath, String callbackKey, Bitmap.Config config, int size) {
        if (!ViewUtils.hasLength(cacheKey)) {
            return null;
        }
        RecyclingBitmapDrawable cachedImage = getCachedImage(cacheKey);
        if (cachedImage != null) {
            return cachedImage;
        }
        if (imageLoader.isQueued(filePath)) {
            return null;
        }
        synchronized (lock) {
            if (pendingLoads.contains(filePath)) {
                return null;
            }
            pendingLoads.add(filePath);
        }
        ThreadUtils.runOffMainThread(() -> decodeTinyImage(filePath, config, size, cacheKey, callbackKey));
        return null;
    }

    /**
     * Chooses the cache from the key's shape and increments the drawable's display count; the
     * matching decrement comes from entryRemoved. Callers hold lock. Putting under an existing key
     * replaces the old drawable, and entryRemoved then decrements that old drawable's count.
     */
    private void putBitmap(String cacheKey, RecyclingBitmapDrawable bitmap) {
        if (isThumbnailKey(cacheKey)) {
            thumbnailCache.put(cacheKey, bitmap);
        } else {
            fullSizeCache.put(cacheKey, bitmap);
        }
        bitmap.updateDisplayCount(true);
    }

    public static void scheduleAlbumRefreshOf(ImageCacheManager manager, Jid albumKey) {
        manager.scheduleAlbumRefresh(albumKey);
    }

    /**
     * For example, THUMB_x and x_120DPx120DP both go to the thumbnail cache, while a plain file
     * path with none of these markers goes to the full-size cache.
     */
    private static boolean isThumbnailKey(String key) {
        return key.contains("_THUMBNAIL") || key.startsWith("THUMB_") || key.contains("_120DPx120DP");
    }

    public static void putBitmapOf(ImageCacheManager manager, String cacheKey, RecyclingBitmapDrawable bitmap) {
        manager.putBitmap(cacheKey, bitmap);
    }

    public static void requestAlbumLoadOf(ImageCacheManager manager, Jid albumKey) {
        manager.requestAlbumLoad(albumKey);
    }

    /**
     * After the server confirms a deletion, ImageNameTask runs on a background thread for the
     * account and slot.
     */
    private void afterImageDeleted(Jid albumKey, int position) {
        ThreadUtils.runOffMainThread(new ImageNameTask(this, albumKey, position, albumKey));
    }

    public static void setFullDownloadingOf(ImageCacheManager manager, int albumId, int position, boolean downloading) {
        manager.setFullDownloading(albumId, position, downloading);
    }

    /**
     * Removes a user's two stored crop regions from memory and from the database, then deletes the
     * six cached files derived from the id: thumbnail, maximised, blurred, tiny, 120 dp and
     * blurred thumbnail. The memory caches are left as they are, so drawables already decoded stay
     * until they are evicted.
     */
    private void deleteProfileImageFiles(String userId) {
        String thumbnailCropKey = ImageSpec.igThumbKey(userId);
        String maximisedCropKey = ImageSpec.igMaxKey(userId);
        synchronized (lock) {
            rectCache.remove(thumbnailCropKey);
            rectCache.remove(maximisedCropKey);
        }
        ChatDatabase.deleteImageMetadata(thumbnailCropKey);
        ChatDatabase.deleteImageMetadata(maximisedCropKey);
        String thumbnailPath = CachedImage.thumbnailPath(userId);
        String maximisedPath = CachedImage.maximisedPath(userId);
        String blurredPath = CachedImage.croppedBlurredPath(userId);
        String tinyPath = CachedImage.tinyThumbnailPath(userId);
        String largePath = CachedImage.path120Dp(userId);
        String blurredThumbnailPath = CachedImage.croppedThumbBlurredPath(userId);
        deleteFile(thumbnailPath);
        deleteFile(maximisedPath);
        deleteFile(blurredPath);
        deleteFile(tinyPath);
        deleteFile(largePath);
        deleteFile(blurredThumbnailPath);
    }

    public static void setFullDownloadFailedOf(ImageCacheManager manager, int albumId, int position, boolean failed) {
        manager.setFullDownloadFailed(albumId, position, failed);
    }

    private void removeListenerInternal(ProfileAlbumListener listener) {
        synchronized (lock) {
            albumListeners.remove(listener);
        }
    }

    public static void setThumbDownloadingOf(ImageCacheManager manager, int albumId, int position, boolean downloading) {
        manager.setThumbDownloading(albumId, position, downloading);
    }

    /**
     * evictAll calls entryRemoved for each entry, so the display count of every cached drawable is
     * decremented.
     */
    private void evictCaches() {
        synchronized (lock) {
            fullSizeCache.evictAll();
            thumbnailCache.evictAll();
        }
    }

    public static void setThumbDownloadFailedOf(ImageCacheManager manager, int albumId, int position, boolean failed) {
        manager.setThumbDownloadFailed(albumId, position, failed);
    }

    /**
     * Background half of loadProfileThumbnail. It picks a square crop region, decodes only that
     * region in RGB_565 with power-of-two sampling, caches the result and notifies listeners. The
     * crop comes from rectCache, then from ChatDatabase, and otherwise a centred square is
     * computed and saved for later.
     */
    private void decodeProfileThumbnail(String sourcePath, int size, String cropKey, String cacheKey, String callbackKey) {
        Rect bounds = ImageUtils.readBounds(sourcePath);
        // Used only when the crop covers the whole image. For size 120 and a 2000x1500 source, the
        // halves are 1000 and 750 and doubling stops at 8, which gives a 250x187 bitmap.
        int sampleSize = size > 0 ? calculateSampleSize(bounds.width(), bounds.height(), size, size) : 1;
        ImageSpec region;
        synchronized (lock) {
            region = rectCache.get(cropKey);
        }
        if (region == null) {
            region = ChatDatabase.getImageMetadata(cropKey);
            if (region == null) {
                region = new ImageSpec(cropKey, ImageUtils.squareCropBounds(bounds));
                ChatDatabase.saveImageMetadata(region);
            }
        }
        Rect cropRect = region.getBounds();
        // An unusable stored crop is replaced by a centred square.
        if (cropRect.width() != cropRect.height() || cropRect.width() <= 0 || cropRect.height() <= 0 || !containsRect(bounds, cropRect)) {
            cropRect = ImageUtils.squareCropBounds(bounds);
            region = new ImageSpec(cropKey, cropRect);
            ChatDatabase.saveImageMetadata(region);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // If the crop equals the full bounds, a plain file decode is enough. Otherwise
        // BitmapRegionDecoder reads only the crop, sampled by the crop's own size.
        boolean equals = bounds.equals(cropRect);
        Bitmap bitmap = null;
        if (equals) {
            options.inSampleSize = sampleSize;
            try {
                bitmap = BitmapFactory.decodeFile(sourcePath, options);
            } catch (OutOfMemoryError e) {
                System.gc();
                AppStateMonitor.getInstance().recordOutOfMemory(e, "Error loading image from file.");
            }
        } else {
            options.inSampleSize = 1;
            if (size > 0) {
                // For example, a 1500x1500 crop with size 120 has halves of 750, and doubling
                // stops at 8, which gives a 187x187 bitmap.
                options.inSampleSize = calculateSampleSize(cropRect.width(), cropRect.height(), size, size);
            }
            try {
                BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(sourcePath, true);
                Bitmap regionBitmap = decoder.decodeRegion(cropRect, options);
                // The decoder is released as soon as the single region has been read.
                decoder.recycle();
                bitmap = regionBitmap;
            } catch (IOException ignored) {
            } catch (OutOfMemoryError e) {
                System.gc();
                AppStateMonitor.getInstance().recordOutOfMemory(e, "Error loading image from file.");
            }
        }
        if (bitmap != null) {
            RecyclingBitmapDrawable drawable = new RecyclingBitmapDrawable(GoApp.getInstance().getResources(), bitmap);
            synchronized (lock) {
                // The region is remembered, the claim on sourcePath released and the drawable
                // cached in one lock hold. Another thread never sees the claim gone without the
                // image present.
                rectCache.put(cropKey, region);
                pendingLoads.remove(sourcePath);
                putBitmap(cacheKey, drawable);
            }
            // Listeners are woken with the caller's key, not the cache key, so every view waiting
            // on this user asks again.
            notifyImageReady(callbackKey);
        }
    }

    public static void setAlbumSlotOf(ImageCacheManager manager, Jid albumKey, int albumId, boolean uploading) {
        manager.setAlbumSlot(albumKey, albumId, uploading);
    }

    /**
     * Reuses a blurred file at outputPath when it exists. Otherwise it crops the source with the
     * same region rules as decodeProfileThumbnail, applies a BlurFilter built with 10 in
     * ARGB_8888, writes the result to outputPath and caches it. No sampling is done on either
     * path.
     */
    private void decodeBlurredImage(String outputPath, String cacheKey, String callbackKey, String sourcePath, String cropKey) {
        if (fileExists(outputPath)) {
            try {
                // A stored blurred file is decoded in RGB_565, whereas a freshly blurred bitmap is
                // cached in ARGB_8888.
                RecyclingBitmapDrawable drawable = loadBitmapFromPath(outputPath, Bitmap.Config.RGB_565);
                if (drawable != null) {
                    synchronized (lock) {
                        pendingLoads.remove(outputPath);
                        putBitmap(cacheKey, drawable);
                    }
                    notifyImageReady(callbackKey);
                    return;
                }
            } catch (OutOfMemoryError e) {
                AppStateMonitor.getInstance().recordOutOfMemory(e, "Error loading image from file.");
            }
        } else {
            Rect bounds = ImageUtils.readBounds(sourcePath);
            ImageSpec region;
            synchronized (lock) {
                region = rectCache.get(cropKey);
            }
            if (region == null) {
                region = ChatDatabase.getImageMetadata(cropKey);
                if (region == null) {
                    region = new ImageSpec(cropKey, ImageUtils.squareCropBounds(bounds));
                    ChatDatabase.saveImageMetadata(region);
                }
            }
            Rect cropRect = region.getBounds();
            if (cropRect.width() != cropRect.height() || cropRect.width() == 0 || cropRect.height() == 0 || !containsRect(bounds, cropRect)) {
                cropRect = ImageUtils.squareCropBounds(bounds);
                region = new ImageSpec(cropKey, cropRect);
                ChatDatabase.saveImageMetadata(region);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            List<ImageFilter> filters = new LinkedList<>();
            filters.add(new BlurFilter(10));
            boolean equals = bounds.equals(cropRect);
            Bitmap bitmap = null;
            // When the crop covers the whole image the entire file is decoded, and
            // applyTransformations then blurs it.
            if (equals) {
                try {
                    Bitmap decoded = BitmapFactory.decodeFile(sourcePath, options);
                    if (decoded != null) {
                        decoded = ImageUtils.applyTransformations(filters, decoded);
                    }
                    bitmap = decoded;
                } catch (OutOfMemoryError e) {
                    System.gc();
                    AppStateMonitor.getInstance().recordOutOfMemory(e, "Error loading image from file.");
                }
            } else {
                try {
                    BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(sourcePath, true);
                    Bitmap regionBitmap = decoder.decodeRegion(cropRect, options);
                    decoder.recycle();
                    if (regionBitmap != null) {
                        bitmap = ImageUtils.applyTransformations(filters, regionBitmap);
                    }
                } catch (IOException ignored) {
                } catch (OutOfMemoryError e) {
                    System.gc();
                    AppStateMonitor.getInstance().recordOutOfMemory(e, "Error loading image from file.");
                }
            }
            if (bitmap != null) {
                // The format is the first element of the thumbnail format pair, written at quality
                // 90.
                Bitmap.CompressFormat format = (Bitmap.CompressFormat) ImageUtils.getThumbnailFormat().first;
                try {
                    // A failed write is ignored. The blurred bitmap is still cached, and after
                    // eviction the blur is recomputed because outputPath is missing.
                    MediaFiles.writeBitmapToFile(outputPath, bitmap, format, 90, false);
                } catch (IOException ignored) {
                }
                RecyclingBitmapDrawable drawable = new RecyclingBitmapDrawable(GoApp.getInstance().getResources(), bitmap);
                synchronized (lock) {
                    rectCache.put(cropKey, region);
                    pendingLoads.remove(outputPath);
                    putBitmap(cacheKey, drawable);
                }
                notifyImageReady(callbackKey);
            }
        }
    }

    /**
     * Public form of the path check: false for blank paths and for files that do not exist.
     */
    public static boolean imageFileExists(String path) {
        return fileExists(path);
    }

    /**
     * Like decodeBlurredImage, but with no stored crop region. A non-square thumbnail is cut to a
     * centred square, and a square one is decoded whole before blurring.
     */
    private void decodeBlurredThumbnail(String outputPath, String cacheKey, String callbackKey, String sourcePath) {
        if (fileExists(outputPath)) {
            try {
                RecyclingBitmapDrawable drawable = loadBitmapFromPath(outputPath, Bitmap.Config.RGB_565);
                if (drawable != null) {
                    synchronized (lock) {
                        pendingLoads.remove(outputPath);
                        putBitmap(cacheKey, drawable);
                    }
                    notifyImageReady(callbackKey);
                    return;
                }
            } catch (OutOfMemoryError e) {
                AppStateMonitor.getInstance().recordOutOfMemory(e, "Error loading image from file.");
            }
        } else {
            Rect bounds = ImageUtils.readBounds(sourcePath);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            List<ImageFilter> filters = new LinkedList<>();
            filters.add(new BlurFilter(10));
            int width = bounds.width();
            int height = bounds.height();
            Bitmap bitmap = null;
            // For example, a 160x120 thumbnail takes the region branch with the centred square
            // from squareCropBounds, while a 120x120 one is decoded whole.
            if (width != height) {
                Rect square = ImageUtils.squareCropBounds(bounds);
                try {
                    BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(sourcePath, true);
                    Bitmap regionBitmap = decoder.decodeRegion(square, options);
                    decoder.recycle();
                    if (regionBitmap != null) {
                        bitmap = ImageUtils.applyTransformations(filters, regionBitmap);
                    }
                } catch (IOException ignored) {
                } catch (OutOfMemoryError e) {
                    System.gc();
                    AppStateMonitor.getInstance().recordOutOfMemory(e, "Error loading image from file.");
                }
            } else {
                try {
                    Bitmap decoded = BitmapFactory.decodeFile(sourcePath, options);
                    if (decoded != null) {
                        decoded = ImageUtils.applyTransformations(filters, decoded);
                    }
                    bitmap = decoded;
                } catch (OutOfMemoryError e) {
                    System.gc();
                    AppStateMonitor.getInstance().recordOutOfMemory(e, "Error loading image from file.");
                }
            }
            if (bitmap != null) {
                Bitmap.CompressFormat format = (Bitmap.CompressFormat) ImageUtils.getThumbnailFormat().first;
                try {
                    MediaFiles.writeBitmapToFile(outputPath, bitmap, format, 90, false);
                } catch (IOException ignored) {
                }
                RecyclingBitmapDrawable drawable = new RecyclingBitmapDrawable(GoApp.getInstance().getResources(), bitmap);
                synchronized (lock) {
                    pendingLoads.remove(outputPath);
                    putBitmap(cacheKey, drawable);
                }
                notifyImageReady(callbackKey);
            }
        }
    }

    /**
     * Requests a room album from the server only when it is stale. The stale check and
     * resetLastTouch(false) happen in one lock hold, and a failed request calls
     * resetLastTouch(true). Without a cached id for the room, nothing is sent.
     */
    private void requestRoomAlbumLoad(RoomUserKey roomUserKey) {
        synchronized (lock) {
            ImageSet album = getRoomAlbum(roomUserKey);
            if (!album.isStale()) {
                return;
            }
            album.resetLastTouch(false);
        }
        // The request needs the room's versioned id, which is read from RoomCommands' cached
        // rooms.
        VersionedRoomId versionedRoomId = RoomCommands.getCachedRoom(roomUserKey.roomPath);
        if (versionedRoomId == null) {
            return;
        }
        // Success needs nothing here, because onRoomAlbumResult has already applied or hidden the
        // album. Only errors go on to markRoomAlbumFailed.
        createRoomAlbumObservable(roomUserKey.roomPath, roomUserKey.controlNickname, versionedRoomId)
                .subscribeOn(AppSchedulers.mainThread())
                .observeOn(AppSchedulers.mainThread())
                .subscribe(result -> {
                }, error -> markRoomAlbumFailed(roomUserKey, (Throwable) error));
    }

    /**
     * Samples the URI down toward 45 dp, centre-crops to exactly 45x45 dp in RGB_565, caches the
     * result and notifies listeners. An out-of-memory error only triggers System.gc() and is not
     * recorded.
     */
    private void decodeUriThumbnail(FileHandle fileUri, String cacheKey, String callbackKey) {
        int size = ViewUtils.dipToPixelsLegacy(45.0f);
        try {
            Bitmap bitmap = BitmapSampler.decodeSampledBitmap(fileUri, size, size, Bitmap.Config.RGB_565);
            if (bitmap == null) {
                return;
            }
            // CENTRE_CROP fills the square and trims the longer side, so a landscape photo loses
            // its left and right edges.
            Bitmap cropped = ImageUtils.transform(bitmap, size, size, ImageUtils.ScaleType.CENTRE_CROP, 0, false);
            RecyclingBitmapDrawable drawable = new RecyclingBitmapDrawable(GoApp.getInstance().getResources(), cropped);
            synchronized (lock) {
                pendingLoads.remove(fileUri.toString());
                putBitmap(cacheKey, drawable);
            }
            notifyImageReady(callbackKey);
        } catch (OutOfMemoryError e) {
            System.gc();
        }
    }

    /**
     * Account counterpart of requestRoomAlbumLoad, without the room id lookup. The stale check and
     * resetLastTouch(false) share one lock hold. The Single is subscribed on the main thread, and
     * its own inner fetch moves to the io scheduler.
     */
    private void requestAlbumLoad(Jid albumKey) {
        synchronized (lock) {
            ImageSet album = getAlbum(albumKey);
            if (!album.isStale()) {
                return;
            }
            album.resetLastTouch(false);
        }
        createAlbumObservable(albumKey).subscribeOn(AppSchedulers.mainThread()).observeOn(AppSchedulers.mainThread())
                .subscribe(result -> {
                }, error -> markAlbumFailed(albumKey, (Throwable) error));
    }

    /**
     * Returns 1 when the image already fits. Otherwise it doubles while both halved dimensions,
     * divided by the current sample size, stay at or above the target. Powers of two suit
     * BitmapFactory, which uses a power of two for inSampleSize. Example: 2000x1500 to 120x120
     * passes at 1, 2 and 4, stops at 8 because 750/8 = 93 is below 120, and returns 8.
     */
    private static int calculateSampleSize(int width, int height, int requiredWidth, int requiredHeight) {
        int sampleSize = 1;
        // A 100x500 image with target 120x120 skips this return because its height is too big,
        // then fails the loop test because its half width is 50, so it also gets 1.
        if (height <= requiredHeight && width <= requiredWidth) {
            return 1;
        }
        int halfHeight = height / 2;
        int halfWidth = width / 2;
        while (halfHeight / sampleSize >= requiredHeight && halfWidth / sampleSize >= requiredWidth) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * Background decode for loadImageFromUri; it releases the URI claim only when a drawable is
     * produced.
     */
    private void decodeUriImage(FileHandle fileUri, Bitmap.Config config, String cacheKey, String callbackKey) {
        try {
            RecyclingBitmapDrawable drawable = loadBitmapFromUri(fileUri, config);
            if (drawable != null) {
                synchronized (lock) {
                    pendingLoads.remove(fileUri.toString());
                    putBitmap(cacheKey, drawable);
                }
                notifyImageReady(callbackKey);
            }
        } catch (OutOfMemoryError e) {
            AppStateMonitor.getInstance().recordOutOfMemory(e, "Error loading image from file.");
        }
    }

    /**
     * Tests containment by checking that the union adds nothing to outer. Outer (0,0,100,100) with
     * inner (10,10,50,50) gives true; inner (50,50,150,150) grows the union to (0,0,150,150) and
     * gives false. Rect.union ignores an empty rectangle, so an empty inner gives true.
     */
    public static boolean containsRect(Rect outer, Rect inner) {
        Rect union = new Rect(outer);
        union.union(inner);
        return outer.equals(union);
    }

    /**
     * Background decode for loadFileImage; the whole file is decoded in the requested config.
     */
    private void decodeFileImage(String filePath, Bitmap.Config config, String cacheKey, String callbackKey) {
        try {
            RecyclingBitmapDrawable drawable = loadBitmapFromPath(filePath, config);
            if (drawable != null) {
                synchronized (lock) {
                    pendingLoads.remove(filePath);
                    putBitmap(cacheKey, drawable);
                }
                notifyImageReady(callbackKey);
            }
        } catch (OutOfMemoryError e) {
            AppStateMonitor.getInstance().recordOutOfMemory(e, "Error loading image from file.");
        }
    }

    /**
     * Changes the flag only for a loaded album. updateFullDownloading reports whether anything
     * changed, and only a change triggers refreshAlbum, which re-reads the album and notifies
     * listeners outside the lock.
     */
    private void setFullDownloading(int albumId, int position, boolean downloading) {
        boolean changed;
        synchronized (lock) {
            ImageSet album = albumsById.get(albumId);
            changed = album != null && (album.isPaused() || album.hasBeenPaused) ? album.updateFullDownloading(position, downloading) : false;
        }
        if (changed) {
            refreshAlbum(albumId);
        }
    }

    /**
     * Background decode for loadAlbumFullImage. Out-of-memory errors trigger System.gc() and are
     * also recorded.
     */
    private void decodeAlbumFullImage(FileHandle file, Bitmap.Config config, String cacheKey, String callbackKey) {
        try {
            RecyclingBitmapDrawable drawable = loadBitmapFromUri(file, config);
            if (drawable != null) {
                synchronized (lock) {
                    pendingLoads.remove(file.toString());
                    putBitmap(cacheKey, drawable);
                }
                notifyImageReady(callbackKey);
            }
        } catch (OutOfMemoryError e) {
            System.gc();
            AppStateMonitor.getInstance().recordOutOfMemory(e, "Error loading image from file.");
        }
    }

    /**
     * Same pattern as setFullDownloading, for the full image's failed flag.
     */
    private void setFullDownloadFailed(int albumId, int position, boolean failed) {
        boolean changed;
        synchronized (lock) {
            ImageSet album = albumsById.get(albumId);
            changed = album != null && (album.isPaused() || album.hasBeenPaused) ? album.updateFullFailed(position, failed) : false;
        }
        if (changed) {
            refreshAlbum(albumId);
        }
    }

    /**
     * Null bounds or square bounds lead to a whole-stream decode; non-square bounds lead to a
     * centred square region. Any other Throwable from the stream decode is logged. From the region
     * decode only OutOfMemoryError is caught.
     */
    private void decodeAlbumThumbnail(FileHandle file, Bitmap.Config config, String cacheKey, String callbackKey) {
        Rect bounds = ImageUtils.readBounds(file);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = config;
        Bitmap bitmap = null;
        if (bounds != null && bounds.width() != bounds.height()) {
            Rect square = ImageUtils.squareCropBounds(bounds);
            try {
                bitmap = ImageUtils.decodeRegion(file, square, options);
            } catch (OutOfMemoryError e) {
                System.gc();
                AppStateMonitor.getInstance().recordOutOfMemory(e, "Error loading image from file.");
            }
        } else {
            try {
                bitmap = ImageUtils.decodeStream(GoApp.getInstance().getContentResolver(), file, options);
            } catch (OutOfMemoryError e) {
                System.gc();
                AppStateMonitor.getInstance().recordOutOfMemory(e, "Error loading image from file.");
            } catch (Throwable e) {
                ErrorLogger.log(e);
            }
        }
        if (bitmap != null) {
            RecyclingBitmapDrawable drawable = new RecyclingBitmapDrawable(GoApp.getInstance().getResources(), bitmap);
            synchronized (lock) {
                pendingLoads.remove(file.toString());
                putBitmap(cacheKey, drawable);
            }
            notifyImageReady(callbackKey);
        }
    }

    /**
     * Same pattern as setFullDownloading, for the thumbnail's downloading flag.
     */
    private void setThumbDownloading(int albumId, int position, boolean downloading) {
        boolean changed;
        synchronized (lock) {
            ImageSet album = albumsById.get(albumId);
            changed = album != null && (album.isPaused() || album.hasBeenPaused) ? album.updateThumbDownloading(position, downloading) : false;
        }
        if (changed) {
            refreshAlbum(albumId);
        }
    }

    /**
     * Background decode for loadMaximisedImage, which decodes the whole file without sampling.
     */
    private void decodeMaximisedImage(String filePath, Bitmap.Config config, String cacheKey, String callbackKey) {
        try {
            RecyclingBitmapDrawable drawable = loadBitmapFromPath(filePath, config);
            if (drawable != null) {
                synchronized (lock) {
                    pendingLoads.remove(filePath);
                    putBitmap(cacheKey, drawable);
                }
                notifyImageReady(callbackKey);
            }
        } catch (OutOfMemoryError e) {
            AppStateMonitor.getInstance().recordOutOfMemory(e, "Error loading image from file.");
        }
    }

    /**
     * Same pattern as setFullDownloading, for the thumbnail's failed flag.
     */
    private void setThumbDownloadFailed(int albumId, int position, boolean failed) {
        boolean changed;
        synchronized (lock) {
            ImageSet album = albumsById.get(albumId);
            changed = album != null && (album.isPaused() || album.hasBeenPaused) ? album.updateThumbFailed(position, failed) : false;
        }
        if (changed) {
            refreshAlbum(albumId);
        }
    }

    /**
     * Returns false for blank or missing paths, and otherwise the result of File.delete;
     * deleteProfileImageFiles ignores the result.
     */
    @Deprecated
    @SuppressLint("UseRequiresApi")
    @TargetApi(29)
    private static boolean deleteFile(String path) {
        if (ViewUtils.isBlank(path)) {
            return false;
        }
        File file = new File(path);
        if (!file.exists()) {
            return false;
        }
        return file.delete();
    }

    /**
     * Centre-square crop of a non-square file at full resolution, or a whole decode of a square
     * one, with no sampling.
     */
    private void decodeSquareThumbnail(String filePath, Bitmap.Config config, String cacheKey, String callbackKey) {
        Rect bounds = ImageUtils.readBounds(filePath);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = config;
        int width = bounds.width();
        int height = bounds.height();
        Bitmap bitmap = null;
        if (width != height) {
            Rect square = ImageUtils.squareCropBounds(bounds);
            try {
                BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(filePath, true);
                Bitmap regionBitmap = decoder.decodeRegion(square, options);
                decoder.recycle();
                bitmap = regionBitmap;
            } catch (IOException ignored) {
            } catch (OutOfMemoryError e) {
                System.gc();
                AppStateMonitor.getInstance().recordOutOfMemory(e, "Error loading image from file.");
            }
        } else {
            try {
                bitmap = BitmapFactory.decodeFile(filePath, options);
            } catch (OutOfMemoryError e) {
                System.gc();
                AppStateMonitor.getInstance().recordOutOfMemory(e, "Error loading image from file.");
            }
        }
        if (bitmap != null) {
            RecyclingBitmapDrawable drawable = new RecyclingBitmapDrawable(GoApp.getInstance().getResources(), bitmap);
            synchronized (lock) {
                pendingLoads.remove(filePath);
                putBitmap(cacheKey, drawable);
            }
            notifyImageReady(callbackKey);
        }
    }

    /**
     * Unlike the download setters, this requires isPaused and does not accept hasBeenPaused. A
     * change schedules an account album refresh through ImageRemoveListener rather than calling
     * refreshAlbum.
     */
    private void setAlbumSlot(Jid albumKey, int albumId, boolean uploading) {
        boolean changed;
        synchronized (lock) {
            ImageSet album = getAlbum(albumKey);
            changed = album.isPaused() ? album.updateUploading(albumId, uploading) : false;
        }
        if (changed) {
            scheduleAlbumRefresh(albumKey);
        }
    }

    /**
     * Clears the two stored crop regions of an album image from memory and from the database, then
     * deletes its thumbnail and full files. Each delete blocks on the io scheduler, so this must
     * not run on the main thread.
     */
    @SuppressLint("CheckResult")
    private void deleteAlbumImageFiles(String imageId) {
        String thumbnailCropKey = ImageSpec.ig2ThumbKey(imageId);
        String maximisedCropKey = ImageSpec.ig2MaxKey(imageId);
        synchronized (lock) {
            rectCache.remove(thumbnailCropKey);
            rectCache.remove(maximisedCropKey);
        }
        ChatDatabase.deleteImageMetadata(thumbnailCropKey);
        ChatDatabase.deleteImageMetadata(maximisedCropKey);
        Ig2Image.thumbImage(imageId).deleteJvm(GoApp.getAppInstance().getContentResolver()).subscribeOn(AppSchedulers.io()).blockingGet();
        Ig2Image.maxImage(imageId).deleteJvm(GoApp.getAppInstance().getContentResolver()).subscribeOn(AppSchedulers.io()).blockingGet();
    }

    /**
     * Decodes a centred square, or the whole file if it is already square, then scales it to size
     * by size with BitmapUtils.scaleBitmap before caching.
     */
    private void decodeTinyImage(String filePath, Bitmap.Config config, int size, String cacheKey, String callbackKey) {
        Rect bounds = ImageUtils.readBounds(filePath);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = config;
        int width = bounds.width();
        int height = bounds.height();
        Bitmap bitmap = null;
        Bitmap decoded;
        if (width != height) {
            Rect square = ImageUtils.squareCropBounds(bounds);
            try {
                BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(filePath, true);
                decoded = decoder.decodeRegion(square, options);
                decoder.recycle();
            } catch (IOException e) {
                decoded = null;
            } catch (OutOfMemoryError e) {
                AppStateMonitor.getInstance().recordOutOfMemory(e, "Error loading image from file.");
                decoded = null;
            }
        } else {
            try {
                decoded = BitmapFactory.decodeFile(filePath, options);
            } catch (OutOfMemoryError e) {
                AppStateMonitor.getInstance().recordOutOfMemory(e, "Error loading image from file.");
                decoded = null;
            }
        }
        if (decoded != null) {
            try {
                bitmap = BitmapUtils.scaleBitmap(decoded, size, size);
            } catch (OutOfMemoryError e) {
                AppStateMonitor.getInstance().recordOutOfMemory(e, "Error creatign tiny Bitmap.");
            }
            // The intermediate crop is recycled once scaling has been attempted, whether or not
            // scaling succeeded.
            decoded.recycle();
            if (bitmap != null) {
                RecyclingBitmapDrawable drawable = new RecyclingBitmapDrawable(GoApp.getInstance().getResources(), bitmap);
                synchronized (lock) {
                    pendingLoads.remove(filePath);
                    putBitmap(cacheKey, drawable);
                }
                notifyImageReady(callbackKey);
            }
        }
    }

    /**
     * Adds the listener once, gives it the album's serial number and pushes the current state; an
     * unloaded album is passed as count -1 with null items, which hides it. A load is requested
     * only when the room album feature is on, the own profile is not private and the album was
     * stale when read. requestRoomAlbumLoad then checks staleness again under the lock.
     */
    private void attachRoomAlbumListener(RoomUserKey roomUserKey, ProfileAlbumListener listener) {
        Objects.requireNonNull(roomUserKey);
        int serialNumber;
        boolean isStale;
        int imageCount;
        List<ProfileAlbumImageState> items;
        synchronized (lock) {
            if (!albumListeners.contains(listener)) {
                albumListeners.add(listener);
            }
            ImageSet album = getRoomAlbum(roomUserKey);
            serialNumber = album.serialNumber;
            boolean isPaused = album.isPaused();
            boolean hasBeenPaused = album.hasBeenPaused;
            isStale = album.isStale();
            if (!isPaused && !hasBeenPaused) {
                items = null;
                imageCount = -1;
            } else {
                imageCount = album.imageCount;
                items = album.getItems();
            }
        }
        listener.setLocalAlbumId(serialNumber);
        refreshAlbumItems(serialNumber, imageCount, items);
        if (FeatureFlags.isChatRenneFenAlbumPhotosEnabled() && (!ProfileSettings.isOwnProfilePrivate() && isStale)) {
            requestRoomAlbumLoad(roomUserKey);
        }
    }

    /**
     * Same registration as the room version. An unloaded album runs ImageRemoveMoveListener
     * synchronously, the task reloadAlbum schedules, and returns without a server request. A
     * loaded album that is stale is requested from the server instead.
     */
    private void attachAlbumListener(Jid albumKey, ProfileAlbumListener listener) {
        Objects.requireNonNull(albumKey);
        int serialNumber;
        boolean isPaused;
        boolean hasBeenPaused;
        boolean isStale;
        int imageCount;
        List<ProfileAlbumImageState> items;
        synchronized (lock) {
            if (!albumListeners.contains(listener)) {
                albumListeners.add(listener);
            }
            ImageSet album = getAlbum(albumKey);
            serialNumber = album.serialNumber;
            isPaused = album.isPaused();
            hasBeenPaused = album.hasBeenPaused;
            isStale = album.isStale();
            if (!isPaused && !hasBeenPaused) {
                items = null;
                imageCount = -1;
            } else {
                imageCount = album.imageCount;
                items = album.getItems();
            }
        }
        listener.setLocalAlbumId(serialNumber);
        refreshAlbumItems(serialNumber, imageCount, items);
        if (!isPaused && !hasBeenPaused) {
            new ImageRemoveMoveListener(this, albumKey, albumKey).run();
            return;
        }
        if (isStale) {
            requestAlbumLoad(albumKey);
        }
    }

    /**
     * Account version of onRoomAlbumResult. Here result code 1 hides and reloads, code 2 only
     * hides, and every other failure code changes nothing.
     */
    private void onAlbumResult(Jid albumKey, SingleEmitter emitter, ProfileAlbumResult loadResult) {
        if (loadResult.getResult().isLeft()) {
            ProfileAlbum album = loadResult.getResult().getLeft();
            applyAlbum(albumKey, album.getSizeCap(), album.getImages());
            if (!emitter.isDisposed()) {
                emitter.onSuccess(loadResult);
                return;
            }
        } else {
            int resultCode = loadResult.getResult().getRight().getResultCode();
            if (resultCode != 1) {
                if (resultCode == 2) {
                    hideAlbum(albumKey);
                }
            } else {
                hideAndReloadAlbum(albumKey);
            }
            if (!emitter.isDisposed()) {
                emitter.onSuccess(loadResult);
            }
        }
    }

    /**
     * Empty ids are ignored; the file and metadata deletion runs on a background thread.
     */
    public void deleteProfileImage(String userId) {
        if (ViewUtils.hasLength(userId)) {
            ThreadUtils.runOffMainThread(() -> deleteProfileImageFiles(userId));
        }
    }

    /**
     * True for a loaded album that has at least one flagged slot or a ready item. An unloaded
     * album returns false and schedules ImageChangeListener on a background thread, so a later
     * call may find the album loaded.
     */
    public boolean isAlbumReady(Jid albumKey) {
        synchronized (lock) {
            ImageSet album = getAlbum(albumKey);
            if (album.isPaused() || album.hasBeenPaused) {
                if (album.countFlagged() > 0) {
                    return true;
                }
                return album.hasReadyItem();
            }
        }
        ThreadUtils.runOffMainThread(new ImageChangeListener(this, albumKey, albumKey));
        return false;
    }

    /**
     * Lists the app's files directory on the calling thread. It collects image ids from names that
     * contain the THUMBNAIL or MAXIMISED size name but not IG2, removes every id still used by
     * contacts, chat senders, rooms or the own profile, and deletes the files of the rest.
     */
    public void cleanUpUnusedImages() {
        List<String> imageIds = new LinkedList<>();
        File[] files = GoApp.getInstance().getFilesDir().listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.isDirectory()) {
                    String name = file.getName();
                    if (!name.contains("IG2") && (name.contains(ImageRequestQueue.ImageSize.THUMBNAIL.toString())
                            || name.contains(ImageRequestQueue.ImageSize.MAXIMISED.toString()))) {
                        // The id is the text before the first underscore; a name of the form
                        // abc_rest gives abc.
                        String imageId = file.getName().split("_")[0];
                        // contains on the list keeps each id once, so each id is checked and
                        // deleted only once.
                        if (!imageIds.contains(imageId)) {
                            imageIds.add(imageId);
                        }
                    }
                }
            }
            List<String> contactImageIds = ChatDatabase.getContactImageIds();
            List<String> chatImageIds = ChatDatabase.getSenderImageIds();
            List<String> roomImageIds = ChatDatabase.getRoomImageIds();
            String ownImageId = ChatDatabase.getProfileImageId();
            imageIds.removeAll(contactImageIds);
            imageIds.removeAll(chatImageIds);
            imageIds.removeAll(roomImageIds);
            imageIds.remove(ownImageId);
            // An id is skipped while either of its paths is claimed for decoding or queued for
            // download. The deletion itself runs on a background thread via deleteProfileImage.
            for (String imageId : imageIds) {
                synchronized (lock) {
                    String thumbnailPath = CachedImage.thumbnailPath(imageId);
                    if (pendingLoads.contains(thumbnailPath)) {
                        continue;
                    }
                    if (imageLoader.isQueued(thumbnailPath)) {
                        continue;
                    }
                    String maximisedPath = CachedImage.maximisedPath(imageId);
                    if (pendingLoads.contains(maximisedPath)) {
                        continue;
                    }
                    if (imageLoader.isQueued(maximisedPath)) {
                        continue;
                    }
                }
                deleteProfileImage(imageId);
            }
        }
    }

    /**
     * Removes by key alone; the listener argument plays no part.
     */
    public void removeImageListener(int key, Identifiable listener) {
        synchronized (imageListeners) {
            imageListeners.remove(key);
        }
    }

    /**
     * Removal runs on a background thread. A notification that is already under way may still
     * reach the listener from its copy.
     */
    public void removeAlbumListener(ProfileAlbumListener listener) {
        ThreadUtils.runOffMainThread(() -> removeListenerInternal(listener));
    }

    /**
     * The main image decodes the whole URI, and the default image is a 45 dp square thumbnail.
     * Both wake listeners with the URI's string form as callback key.
     */
    public void setUriImage(FileHandle fileUri, Identifiable view, int type) {
        ThumbnailImage wrapper = new ThumbnailImage(fileUri) {
            @Override
            public RecyclingBitmapDrawable getMainImage(Identifiable target) {
                RecyclingBitmapDrawable cached = ImageCacheManager.this.getCachedImage(getPath());
                if (cached != null) {
                    return cached;
                }
                return ImageCacheManager.this.loadImageFromUri(getPath(), getSource(), getSource().toString(), Bitmap.Config.RGB_565);
            }

            @Override
            public RecyclingBitmapDrawable getDefaultImage(Identifiable target) {
                RecyclingBitmapDrawable cached = ImageCacheManager.this.getCachedImage(getTitle());
                if (cached != null) {
                    return cached;
                }
                return ImageCacheManager.this.loadUriThumbnail(getTitle(), getSource(), getSource().toString());
            }
        };
        view.setImageWrapper(wrapper, wrapper.getSource().toString(), type);
    }

    /**
     * Builds one wrapper per user id, and only the badge getter produces a drawable. Every badge
     * uses the view's unique id as its callback key, so a finished download or decode for any of
     * these users wakes this view.
     */
    public void setTinyProfileImages(List<String> userIds, ImageOwner view, int type) {
        List<ImageSourceBase> wrappers = new LinkedList<>();
        String uniqueId = view.getUniqueStringId();
        // The tiny size is read once, outside the loop, and every wrapper shares it.
        int tinySize = GoApp.getInstance().getResources().getDimensionPixelSize(Dimens.ImageSizeTypeTinyDimensions);
        for (String userId : userIds) {
            wrappers.add(new CachedImage(userId) {
                @Override
                public RecyclingBitmapDrawable getFullImage(Identifiable target) {
                    return null;
                }

                @Override
                public RecyclingBitmapDrawable getMainImage(Identifiable target) {
                    return null;
                }

                @Override
                public RecyclingBitmapDrawable getThumbImage(Identifiable target) {
                    return null;
                }

                @Override
                public RecyclingBitmapDrawable getPreviewImage(Identifiable target) {
                    return null;
                }

                @Override
                public RecyclingBitmapDrawable getDefaultImage(Identifiable target) {
                    return null;
                }

                @Override
                public RecyclingBitmapDrawable getOverlayImage(Identifiable target) {
                    return null;
                }

                @Override
                public RecyclingBitmapDrawable getBadgeImage(Identifiable target) {
                    RecyclingBitmapDrawable cached = ImageCacheManager.this.getCachedImage(getCaption());
                    if (cached != null) {
                        return cached;
                    }
                    String id = getUniqueId();
                    String thumbnailPath = CachedImage.thumbnailPath(id);
                    if (!ViewUtils.isBlank(id) && !ViewUtils.isBlank(thumbnailPath)) {
                        if (!ImageCacheManager.fileExists(thumbnailPath)) {
                            String thumbnailName = CachedImage.thumbnailName(id);
                            Objects.requireNonNull(thumbnailName);
                            // A missing thumbnail is downloaded first. The tiny decode happens on
                            // a later call, after the download notifies this view's key.
                            ImageCacheManager.this.requestImageDownload(id, thumbnailName, thumbnailPath, ImageRequestQueue.ImageSize.THUMBNAIL, uniqueId);
                            return null;
                        }
                        if (ImageCacheManager.this.imageLoader.isQueued(thumbnailPath)) {
                            return null;
                        }
                        return ImageCacheManager.this.loadTinyImage(getCaption(), thumbnailPath, uniqueId, Bitmap.Config.RGB_565, tinySize);
                    }
                    return null;
                }
            });
        }
        view.setImageWrappers(wrappers, uniqueId, type);
    }

    /**
     * Only selected slots get a wrapper. callbackKey is the full-image key for type 1 and for any
     * type other than 0, and the thumbnail key for type 0. Downloads and decodes started by the
     * wrapper notify with this key.
     */
    public void setAlbumImage(ProfileAlbumImageState state, Identifiable view, int type) {
        if (!state.isSelected) {
            return;
        }
        ProfileAlbumImage image = state.image;
        String imageId = image.imageId;
        String imageUrl = image.imageHash;
        int albumId = state.albumId;
        int position = state.imageIndex;
        String callbackKey;
        if (type == 1) {
            callbackKey = ImageSpec.ig2MaxKey(imageId);
        } else if (type == 0) {
            callbackKey = ImageSpec.ig2ThumbKey(imageId);
        } else {
            callbackKey = ImageSpec.ig2MaxKey(imageId);
        }
        view.setImageWrapper(new Ig2Image(imageId, imageUrl) {
            @Override
            public RecyclingBitmapDrawable getMainImage(Identifiable target) {
                RecyclingBitmapDrawable cached = ImageCacheManager.this.getCachedImage(getPath());
                if (cached != null) {
                    return cached;
                }
                // A missing full file is downloaded rather than decoded. downloadAlbumImage's
                // guards stop repeated getter calls from starting duplicates.
                FileHandle file = Ig2Image.maxImage(imageId);
                if (!file.existsJvm(GoApp.getInstance().getContentResolver()).subscribeOn(AppSchedulers.io()).blockingGet()) {
                    ImageCacheManager.this.downloadAlbumImage(callbackKey, albumId, position, imageId, imageUrl, file, 1);
                    return null;
                }
                if (MediaSessionManager.getInstance().isActive(imageId, 1)) {
                    return null;
                }
                return ImageCacheManager.this.loadAlbumFullImage(getPath(), imageId, file, callbackKey, Bitmap.Config.RGB_565);
            }

            @Override
            public RecyclingBitmapDrawable getDefaultImage(Identifiable target) {
                RecyclingBitmapDrawable cached = ImageCacheManager.this.getCachedImage(getTitle());
                if (cached != null) {
                    return cached;
                }
                // The thumbnail handle is created once here but created again for the download
                // call; both identify the same image's thumbnail file.
                FileHandle file = Ig2Image.thumbImage(imageId);
                if (!file.existsJvm(GoApp.getInstance().getContentResolver()).subscribeOn(AppSchedulers.io()).blockingGet()) {
                    ImageCacheManager.this.downloadAlbumImage(callbackKey, albumId, position, imageId, imageUrl, Ig2Image.thumbImage(imageId), 0);
                    return null;
                }
                if (MediaSessionManager.getInstance().isActive(imageId, 0)) {
                    return null;
                }
                return ImageCacheManager.this.loadAlbumThumbnail(getTitle(), imageId, file, callbackKey, Bitmap.Config.RGB_565);
            }
        }, callbackKey, type);
    }

    /**
     * Builds a wrapper with seven variants, each cached under its own key from CachedImage: full
     * (120 dp crop of maximised), main (whole maximised), thumb (unsampled crop of maximised),
     * preview (blurred crop), default (square thumbnail), overlay (blurred thumbnail) and badge
     * (tiny thumbnail). Downloads and decodes call back with userId.
     */
    public void setProfileImage(String userId, Identifiable view, int type) {
        if (ViewUtils.isBlank(userId)) {
            return;
        }
        view.setImageWrapper(new CachedImage(userId) {
            @Override
            public RecyclingBitmapDrawable getFullImage(Identifiable target) {
                RecyclingBitmapDrawable cached = ImageCacheManager.this.getCachedImage(getSubtitle());
                if (cached != null) {
                    return cached;
                }
                String id = getUniqueId();
                String maximisedPath = CachedImage.maximisedPath(id);
                String largePath = CachedImage.path120Dp(id);
                // largePath is only checked for being non-blank; the decode reads maximisedPath.
                if (!ViewUtils.isBlank(id) && !ViewUtils.isBlank(maximisedPath) && !ViewUtils.isBlank(largePath)) {
                    if (!ImageCacheManager.fileExists(maximisedPath)) {
                        String maximisedName = CachedImage.maximisedName(id);
                        Objects.requireNonNull(maximisedName);
                        ImageCacheManager.this.requestImageDownload(id, maximisedName, maximisedPath, ImageRequestQueue.ImageSize.MAXIMISED, userId);
                        return null;
                    }
                    if (ImageCacheManager.this.imageLoader.isQueued(maximisedPath)) {
                        return null;
                    }
                    String cropKey = ImageSpec.igMaxKey(id);
                    String largeKey = getSubtitle();
                    Objects.requireNonNull(largeKey);
                    // The size is 120 dp converted to pixels, so the crop is sampled down to at
                    // least that edge.
                    return ImageCacheManager.this.loadProfileThumbnail(largeKey, maximisedPath, userId, cropKey,
                            ViewUtils.dipToPixelsInt(GoApp.getInstance().getResources(), 120.0F));
                }
                return null;
            }

            @Override
            public RecyclingBitmapDrawable getMainImage(Identifiable target) {
                RecyclingBitmapDrawable cached = ImageCacheManager.this.getCachedImage(getPath());
                if (cached != null) {
                    return cached;
                }
                String id = getUniqueId();
                String maximisedPath = CachedImage.maximisedPath(id);
                if (!ViewUtils.isBlank(id) && !ViewUtils.isBlank(maximisedPath)) {
                    if (!ImageCacheManager.fileExists(maximisedPath)) {
                        String maximisedName = CachedImage.maximisedName(id);
                        Objects.requireNonNull(maximisedName);
                        // After requesting the download this getter falls through to
                        // loadMaximisedImage, which returns null while the download queue still
                        // holds the path.
                        ImageCacheManager.this.requestImageDownload(id, maximisedName, maximisedPath, ImageRequestQueue.ImageSize.MAXIMISED, userId);
                    } else if (ImageCacheManager.this.imageLoader.isQueued(maximisedPath)) {
                        return null;
                    }
                    return ImageCacheManager.this.loadMaximisedImage(getPath(), maximisedPath, userId, Bitmap.Config.RGB_565);
                }
                return null;
            }

            @Override
            public RecyclingBitmapDrawable getThumbImage(Identifiable target) {
                RecyclingBitmapDrawable cached = ImageCacheManager.this.getCachedImage(getKey());
                if (cached != null) {
                    return cached;
                }
                String id = getUniqueId();
                String maximisedPath = CachedImage.maximisedPath(id);
                if (!ViewUtils.isBlank(id) && !ViewUtils.isBlank(maximisedPath)) {
                    if (!ImageCacheManager.fileExists(maximisedPath)) {
                        String maximisedName = CachedImage.maximisedName(id);
                        Objects.requireNonNull(maximisedName);
                        ImageCacheManager.this.requestImageDownload(id, maximisedName, maximisedPath, ImageRequestQueue.ImageSize.MAXIMISED, userId);
                        return null;
                    }
                    if (ImageCacheManager.this.imageLoader.isQueued(maximisedPath)) {
                        return null;
                    }
                    String cropKey = ImageSpec.igMaxKey(id);
                    String fullCropKey = getKey();
                    Objects.requireNonNull(fullCropKey);
                    // Size 0 disables sampling, so this variant keeps the crop at full resolution.
                    return ImageCacheManager.this.loadProfileThumbnail(fullCropKey, maximisedPath, userId, cropKey, 0);
                }
                return null;
            }

            @Override
            public RecyclingBitmapDrawable getPreviewImage(Identifiable target) {
                RecyclingBitmapDrawable cached = ImageCacheManager.this.getCachedImage(getDescription());
                if (cached != null) {
                    return cached;
                }
                String id = getUniqueId();
                String maximisedPath = CachedImage.maximisedPath(id);
                if (!ViewUtils.isBlank(id) && !ViewUtils.isBlank(maximisedPath)) {
                    if (!ImageCacheManager.fileExists(maximisedPath)) {
                        String maximisedName = CachedImage.maximisedName(id);
                        Objects.requireNonNull(maximisedName);
                        ImageCacheManager.this.requestImageDownload(id, maximisedName, maximisedPath, ImageRequestQueue.ImageSize.MAXIMISED, userId);
                        return null;
                    }
                    if (ImageCacheManager.this.imageLoader.isQueued(maximisedPath)) {
                        return null;
                    }
                    String cropKey = ImageSpec.igMaxKey(id);
                    // The blurred file for the crop is stored at croppedBlurredPath and reused on
                    // later decodes.
                    return ImageCacheManager.this.loadBlurredImage(getDescription(), maximisedPath, CachedImage.croppedBlurredPath(id), userId, cropKey);
                }
                return null;
            }

            @Override
            public RecyclingBitmapDrawable getDefaultImage(Identifiable target) {
                String thumbnailKey = getTitle();
                RecyclingBitmapDrawable cached = ImageCacheManager.this.getCachedImage(thumbnailKey);
                if (cached != null) {
                    return cached;
                }
                String id = getUniqueId();
                String thumbnailPath = CachedImage.thumbnailPath(id);
                if (!ViewUtils.isBlank(id) && !ViewUtils.isBlank(thumbnailPath)) {
                    if (!ImageCacheManager.fileExists(thumbnailPath)) {
                        String thumbnailName = CachedImage.thumbnailName(id);
                        Objects.requireNonNull(thumbnailName);
                        ImageCacheManager.this.requestImageDownload(id, thumbnailName, thumbnailPath, ImageRequestQueue.ImageSize.THUMBNAIL, userId);
                        // Fall back to a thumbnail cut from the maximised image while the thumbnail downloads.
                        if (ImageCacheManager.fileExists(CachedImage.maximisedPath(id))) {
                            String cropKey = ImageSpec.igMaxKey(id);
                            Objects.requireNonNull(thumbnailKey);
                            String maximisedPath = CachedImage.maximisedPath(id);
                            Objects.requireNonNull(maximisedPath);
                            return ImageCacheManager.this.loadProfileThumbnail(thumbnailKey, maximisedPath, userId, cropKey, ViewUtils.dipToPixelsLegacy(55.0F));
                        }
                        return null;
                    }
                    // While the thumbnail is still queued, the same 55 dp fallback from the
                    // maximised image applies as when it was missing.
                    if (ImageCacheManager.this.imageLoader.isQueued(thumbnailPath)) {
                        if (ImageCacheManager.fileExists(CachedImage.maximisedPath(id))) {
                            String cropKey = ImageSpec.igMaxKey(id);
                            Objects.requireNonNull(thumbnailKey);
                            String maximisedPath = CachedImage.maximisedPath(id);
                            Objects.requireNonNull(maximisedPath);
                            return ImageCacheManager.this.loadProfileThumbnail(thumbnailKey, maximisedPath, userId, cropKey, ViewUtils.dipToPixelsLegacy(55.0F));
                        }
                        return null;
                    }
                    // With the thumbnail present, a square crop of it is decoded without sampling.
                    return ImageCacheManager.this.loadSquareThumbnail(thumbnailKey, thumbnailPath, userId, Bitmap.Config.RGB_565);
                }
                return null;
            }

            @Override
            public RecyclingBitmapDrawable getOverlayImage(Identifiable target) {
                RecyclingBitmapDrawable cached = ImageCacheManager.this.getCachedImage(getTag());
                if (cached != null) {
                    return cached;
                }
                String id = getUniqueId();
                String thumbnailPath = CachedImage.thumbnailPath(id);
                if (!ViewUtils.isBlank(id) && !ViewUtils.isBlank(thumbnailPath)) {
                    if (!ImageCacheManager.fileExists(thumbnailPath)) {
                        String thumbnailName = CachedImage.thumbnailName(id);
                        Objects.requireNonNull(thumbnailName);
                        ImageCacheManager.this.requestImageDownload(id, thumbnailName, thumbnailPath, ImageRequestQueue.ImageSize.THUMBNAIL, userId);
                        return null;
                    }
                    if (ImageCacheManager.this.imageLoader.isQueued(thumbnailPath)) {
                        return null;
                    }
                    // The blurred thumbnail is written to croppedThumbBlurredPath so that later
                    // loads skip the blur.
                    return ImageCacheManager.this.loadBlurredThumbnail(getTag(), thumbnailPath, CachedImage.croppedThumbBlurredPath(id), userId);
                }
                return null;
            }

            @Override
            public RecyclingBitmapDrawable getBadgeImage(Identifiable target) {
                RecyclingBitmapDrawable cached = ImageCacheManager.this.getCachedImage(getCaption());
                if (cached != null) {
                    return cached;
                }
                String id = getUniqueId();
                String thumbnailPath = CachedImage.thumbnailPath(id);
                if (!ViewUtils.isBlank(id) && !ViewUtils.isBlank(thumbnailPath)) {
                    if (!ImageCacheManager.fileExists(thumbnailPath)) {
                        String thumbnailName = CachedImage.thumbnailName(id);
                        Objects.requireNonNull(thumbnailName);
                        ImageCacheManager.this.requestImageDownload(id, thumbnailName, thumbnailPath, ImageRequestQueue.ImageSize.THUMBNAIL, userId);
                        return null;
                    }
                    if (ImageCacheManager.this.imageLoader.isQueued(thumbnailPath)) {
                        return null;
                    }
                    // The tiny size comes from the dimension resource, so it follows the device
                    // density.
                    int dimensionPixelSize = GoApp.getInstance().getResources()
                            .getDimensionPixelSize(Dimens.ImageSizeTypeTinyDimensions);
                    return ImageCacheManager.this.loadTinyImage(getCaption(), thumbnailPath, userId, Bitmap.Config.RGB_565, dimensionPixelSize);
                }
                return null;
            }
        }, userId, type);
    }

    /**
     * The room placeholder is rendered from bundled resources, at 120 for the full variant and 55
     * for the default, and cached under the wrapper's keys. The callback key is the fixed string
     * DEFAULT_ROOM_IMAGE. Rendering is synchronous inside the getter, so no listener notification
     * is needed.
     */
    public void setDefaultRoomImage(Identifiable view, int type) {
        view.setImageWrapper(new DefaultRoomImage() {
            @Override
            public RecyclingBitmapDrawable getFullImage(Identifiable target) {
                RecyclingBitmapDrawable cached = ImageCacheManager.this.getCachedImage(getSubtitle());
                if (cached != null) {
                    return cached;
                }
                Resources resources = GoApp.getInstance().getResources();
                Bitmap bitmap = null;
                try {
                    bitmap = BitmapUtils.createBitmapFromResource(GoApp.getInstance(), DrawableIds.room_chat_default_large, 120.0F, 120.0F);
                } catch (OutOfMemoryError ignored) {
                }
                if (bitmap != null) {
                    RecyclingBitmapDrawable drawable = new RecyclingBitmapDrawable(resources, bitmap);
                    // putBitmap requires the lock. The new drawable is returned directly, so the
                    // caller shows it without waiting for a callback.
                    synchronized (ImageCacheManager.this.lock) {
                        String largeKey = getSubtitle();
                        Objects.requireNonNull(largeKey);
                        ImageCacheManager.this.putBitmap(largeKey, drawable);
                        return drawable;
                    }
                }
                return null;
            }

            @Override
            public RecyclingBitmapDrawable getMainImage(Identifiable target) {
                return null;
            }

            @Override
            public RecyclingBitmapDrawable getThumbImage(Identifiable target) {
                return null;
            }

            @Override
            public RecyclingBitmapDrawable getPreviewImage(Identifiable target) {
                return null;
            }

            @Override
            public RecyclingBitmapDrawable getDefaultImage(Identifiable target) {
                RecyclingBitmapDrawable cached = ImageCacheManager.this.getCachedImage(getTitle());
                if (cached != null) {
                    return cached;
                }
                Resources resources = GoApp.getInstance().getResources();
                Bitmap bitmap = null;
                try {
                    bitmap = BitmapUtils.createBitmapFromResource(GoApp.getInstance(), DrawableIds.room_chat_default_thumb, 55.0F, 55.0F);
                } catch (OutOfMemoryError ignored) {
                }
                if (bitmap != null) {
                    RecyclingBitmapDrawable drawable = new RecyclingBitmapDrawable(resources, bitmap);
                    synchronized (ImageCacheManager.this.lock) {
                        String thumbnailKey = getTitle();
                        Objects.requireNonNull(thumbnailKey);
                        ImageCacheManager.this.putBitmap(thumbnailKey, drawable);
                        return drawable;
                    }
                }
                return null;
            }

            @Override
            public RecyclingBitmapDrawable getOverlayImage(Identifiable target) {
                return null;
            }

            @Override
            public RecyclingBitmapDrawable getBadgeImage(Identifiable target) {
                return null;
            }
        }, "DEFAULT_ROOM_IMAGE", type);
    }

    /**
     * The wrapper key is derived only from a non-empty filePath, so it is null for a URI-only
     * source. The callback key is filePath, or the URI string when filePath is empty. The main
     * image decodes the URI, while the default image decodes sourcePath, the original path,
     * through loadFileImage.
     */
    public void setLocalImage(String filePath, FileHandle fileUri, Identifiable view, int type) {
        final String sourcePath = filePath;
        String wrapperKey = ViewUtils.hasLength(filePath) ? FileImageSource.keyForPath(filePath) : null;
        if (!ViewUtils.hasLength(filePath)) {
            if (fileUri != null) {
                filePath = fileUri.toString();
            } else {
                filePath = null;
            }
        }
        String callbackKey = filePath;
        view.setImageWrapper(new FileImageSource(wrapperKey, fileUri) {
            @Override
            public RecyclingBitmapDrawable getMainImage(Identifiable target) {
                RecyclingBitmapDrawable cached = ImageCacheManager.this.getCachedImage(getPath());
                if (cached != null) {
                    return cached;
                }
                return ImageCacheManager.this.loadImageFromUri(getPath(), getSource(), callbackKey, Bitmap.Config.RGB_565);
            }

            @Override
            public RecyclingBitmapDrawable getDefaultImage(Identifiable target) {
                RecyclingBitmapDrawable cached = ImageCacheManager.this.getCachedImage(getTitle());
                if (cached != null) {
                    return cached;
                }
                return ImageCacheManager.this.loadFileImage(getTitle(), sourcePath, callbackKey, Bitmap.Config.RGB_565);
            }
        }, filePath, type);
    }

    /**
     * Eviction runs on a background thread; through entryRemoved it decrements every cached
     * drawable's display count.
     */
    public void clearMemoryCaches() {
        ThreadUtils.runOffMainThread(() -> evictCaches());
    }

    /**
     * Does nothing when the value is unchanged. Otherwise it schedules an album refresh for the
     * logged-in account, if there is one.
     */
    public void setVisible(boolean visible) {
        synchronized (lock) {
            if (this.visible == visible) {
                return;
            }
            this.visible = visible;
        }
        Jid currentUser = AccountManager.getLocalUserId();
        if (currentUser != null) {
            scheduleAlbumRefresh(currentUser);
        }
    }

    public RecyclingBitmapDrawable getCachedImagePublic(String cacheKey) {
        return getCachedImage(cacheKey);
    }

    /**
     * For the local account it returns the stored own image id. If none is stored, it schedules
     * NameCallbackListener on a background thread and returns that missing value. For any other
     * account it returns the contact's image id, or null when no contact loads.
     */
    public String getOwnerKey(Jid accountId) {
        if (accountId.equals(AccountManager.getLocalUserId())) {
            String image;
            synchronized (lock) {
                image = ownProfileImage;
            }
            if (ViewUtils.hasText(image)) {
                return image;
            }
            ThreadUtils.runOffMainThread(new NameCallbackListener(this, accountId));
            return image;
        }
        ContactItem contact = ContactManager.getInstance().loadContact(accountId);
        if (contact != null) {
            return contact.getImageId();
        }
        return null;
    }

    /**
     * Always concerns the local account's album. Operation 1 reports a failed deletion for the
     * position. Operations 0 and 2 schedule SetImageLockTask on a background thread. Any other
     * value is ignored.
     */
    public void onAlbumEvent(String imageKey, int position, int operation) {
        Jid albumKey = AccountManager.getLocalUserId();
        if (operation != 0) {
            if (operation == 1) {
                int serialNumber;
                synchronized (lock) {
                    serialNumber = getAlbum(albumKey).serialNumber;
                }
                notifyImageDeletionFailed(serialNumber, position);
                return;
            }
            if (operation != 2) {
                return;
            }
        }
        ThreadUtils.runOffMainThread(new SetImageLockTask(this, albumKey, position, albumKey));
    }

    /**
     * Removes the upload from pendingUploads by its key; unknown keys are ignored. Result 0
     * deletes the local copy, saves the album image in the database and schedules SetImageTask.
     * Result 1 deletes the copy and clears the slot's uploading flag. Result 2 marks the slot as
     * uploading and sends the same file again through UploadManager.
     */
    public void onUploadConfirmed(String uploadId, String uploadKey, int result) {
        ProfileAlbumUpload upload;
        synchronized (lock) {
            upload = pendingUploads.remove(uploadKey);
        }
        if (upload != null) {
            Jid albumKey = upload.getUser();
            int albumId = upload.getAlbumId();
            String uploadUrl = upload.getUploadUrl();
            FileHandle image = upload.getImage();
            if (result == 0) {
                image.deleteJvm(GoApp.getAppInstance().getContentResolver()).subscribeOn(AppSchedulers.io()).blockingGet();
                ChatDatabase.saveProfileAlbumImage(albumKey, albumId, uploadKey, uploadUrl);
                ThreadUtils.runOffMainThread(new SetImageTask(this, albumKey, albumId, uploadKey, uploadUrl, albumKey));
                return;
            }
            if (result == 1) {
                image.deleteJvm(GoApp.getAppInstance().getContentResolver()).subscribeOn(AppSchedulers.io()).blockingGet();
                setAlbumSlot(albumKey, albumId, false);
                return;
            }
            if (result == 2) {
                setAlbumSlot(albumKey, albumId, true);
                UploadManager.getInstance().upload(upload.getImage(), ServerRequests.UploadType.UPLOAD_PROFILE_ALBUM_IMAGE, upload);
            }
        }
    }

    /**
     * Pauses the profile image download queue when disabled. LOGGED_OUT and the pre-login states
     * turn downloads back on.
     */
    public void setImageDownloadsEnabled(boolean enabled) {
        imageLoader.setPaused(!enabled);
    }

    /**
     * Decodes a user's thumbnail file on the calling thread and caches it under the file path, so
     * isThumbnailKey decides which cache holds it. It skips the work if that key is already cached
     * or the file does not exist. Out-of-memory errors are ignored.
     */
    public void preloadThumbnail(String userId) {
        String thumbnailPath = CachedImage.thumbnailPath(userId);
        if (thumbnailPath != null && getCachedImage(thumbnailPath) == null && new File(thumbnailPath).exists()) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                Bitmap bitmap = BitmapFactory.decodeFile(thumbnailPath, options);
                if (bitmap != null) {
                    RecyclingBitmapDrawable drawable = new RecyclingBitmapDrawable(GoApp.getInstance().getResources(), bitmap);
                    synchronized (lock) {
                        putBitmap(thumbnailPath, drawable);
                    }
                }
            } catch (OutOfMemoryError ignored) {
            }
        }
    }

    /**
     * Saves the region to the database first, then to rectCache, so a decode that misses memory
     * still finds it. The switch covers both ImageSize values.
     */
    public void storeCropRegion(String userId, ImageRequestQueue.ImageSize size, Rect rect) {
        String cropKey = switch (size) {
            case MAXIMISED -> ImageSpec.igMaxKey(userId);
            case THUMBNAIL -> ImageSpec.igThumbKey(userId);
        };
        if (ViewUtils.isBlank(cropKey)) {
            return;
        }
        ImageSpec region = new ImageSpec(cropKey, rect);
        ChatDatabase.saveImageMetadata(region);
        synchronized (lock) {
            rectCache.put(cropKey, region);
        }
    }

    /**
     * Enqueues every THUMBNAIL or MAXIMISED request whose file does not exist yet, with the last
     * flag set to true and userId as callback key. Pairs of any other size are skipped. A blank
     * name or path ends the whole loop, so later pairs are not queued.
     */
    public void requestMissingImages(List<Pair> requests) {
        for (Pair request : requests) {
            Object second = request.second;
            if (second == ImageRequestQueue.ImageSize.THUMBNAIL) {
                String userId = (String) request.first;
                ImageRequestQueue.ImageSize size = (ImageRequestQueue.ImageSize) second;
                String path = CachedImage.thumbnailPath(userId);
                String name = CachedImage.thumbnailName(userId);
                if (!ViewUtils.isBlank(name) && !ViewUtils.isBlank(path)) {
                    if (fileExists(path)) {
                        continue;
                    }
                    imageLoader.enqueue(userId, name, path, size, userId, true);
                    continue;
                }
            } else {
                if (second != ImageRequestQueue.ImageSize.MAXIMISED) {
                    continue;
                }
                String userId = (String) request.first;
                ImageRequestQueue.ImageSize size = (ImageRequestQueue.ImageSize) second;
                String path = CachedImage.maximisedPath(userId);
                String name = CachedImage.maximisedName(userId);
                if (!ViewUtils.isBlank(name) && !ViewUtils.isBlank(path)) {
                    if (fileExists(path)) {
                        continue;
                    }
                    imageLoader.enqueue(userId, name, path, size, userId, true);
                    continue;
                }
            }
            // Reached only after a blank name or path.
            break;
        }
    }

    /**
     * LOGGED_OUT clears the own image id; the pre-login states do nothing of their own. Both then
     * reach the common tail, which resets visible, clears the download queue and resumes
     * downloads. LOGGED_IN restarts every pending album upload and returns. Any other state
     * returns immediately.
     */
    @Override
    public void onLoginStateChanged(ConnectionManager.ConnectionState event, ConnectionManager.LoginState state) {
        switch (state) {
            case LOGGED_OUT:
                synchronized (lock) {
                    ownProfileImage = null;
                }
                break;
            case PRE_LOGIN:
            case SIGNUP:
            case AUTO_LOGIN:
            case LOGGING_IN:
                break;
            case LOGGED_IN: {
                List<ProfileAlbumUpload> uploads;
                synchronized (lock) {
                    uploads = new LinkedList<ProfileAlbumUpload>(pendingUploads.values());
                    // Uploads that already received a key are started again under their album id.
                    for (ProfileAlbumUpload upload : uploads) {
                        if (ViewUtils.hasLength(upload.getUploadKey())) {
                            pendingUploads.remove(upload.getUploadKey());
                            pendingUploads.put(String.valueOf(upload.getAlbumId()), upload);
                            upload.setUploadKey(null);
                            upload.setUploadUrl(null);
                        }
                    }
                }
                // Slot flags and upload restarts run after the lock is released, using the
                // snapshot list.
                for (ProfileAlbumUpload upload : uploads) {
                    setAlbumSlot(upload.getUser(), upload.getAlbumId(), true);
                    UploadManager.getInstance().upload(upload.getImage(), ServerRequests.UploadType.UPLOAD_PROFILE_ALBUM_IMAGE, upload);
                }
                return;
            }
            default:
                return;
        }
        setVisible(false);
        imageLoader.clearAll();
        setImageDownloadsEnabled(true);
    }

    /**
     * Putting under a key that is already present replaces the earlier listener.
     */
    public void addImageListener(int key, Identifiable listener) {
        synchronized (imageListeners) {
            imageListeners.put(key, new WeakReference<>(listener));
        }
    }

    /**
     * True when the user's maximised image is queued for download. When includeOwnImage is set and
     * nothing is queued, the result is the visible flag.
     */
    public boolean isProfileImageLoading(String userId, boolean includeOwnImage) {
        String maximisedPath = CachedImage.maximisedPath(userId);
        if (imageLoader.isQueued(maximisedPath)) {
            return true;
        }
        if (includeOwnImage) {
            synchronized (lock) {
                return visible;
            }
        }
        return false;
    }

    /**
     * Registration and the initial album push run on a background thread.
     */
    public void registerRoomAlbumListener(RoomUserKey roomUserKey, ProfileAlbumListener listener) {
        ThreadUtils.runOffMainThread(() -> attachRoomAlbumListener(roomUserKey, listener));
    }

    @Override
    public void onConnectionStateChanged(ConnectionManager.ConnectionState event, ConnectionManager.LoginState state) {
    }

    /**
     * Registration, the initial album push and any database fill run on a background thread.
     */
    public void registerAlbumListener(Jid albumKey, ProfileAlbumListener listener) {
        ThreadUtils.runOffMainThread(() -> attachAlbumListener(albumKey, listener));
    }

    /**
     * Nothing is sent until the Single is subscribed, and every subscription sends its own
     * request.
     */
    public Single createRoomAlbumObservable(RoomPath roomPath, ControlNick controlNick, VersionedRoomId versionedRoomId) {
        return Single.create(emitter -> fetchRoomAlbum(roomPath, versionedRoomId, controlNick, emitter));
    }

    public Single createAlbumObservable(Jid albumKey) {
        return Single.create(emitter -> fetchAlbum(albumKey, emitter));
    }

    /**
     * Always false while the room album feature is off. Otherwise it is true for a loaded album
     * that has a flagged slot or a ready item. An unloaded album returns false, and if it is stale
     * a server load is requested.
     */
    public boolean isRoomAlbumReady(RoomUserKey roomUserKey) {
        if (!FeatureFlags.isChatRenneFenAlbumPhotosEnabled()) {
            return false;
        }
        boolean stale;
        synchronized (lock) {
            ImageSet album = getRoomAlbum(roomUserKey);
            stale = album.isStale();
            if (album.isPaused() || album.hasBeenPaused) {
                if (album.countFlagged() > 0) {
                    return true;
                }
                return album.hasReadyItem();
            }
        }
        if (stale) {
            requestRoomAlbumLoad(roomUserKey);
        }
        return false;
    }

    /**
     * For a loaded album the slot must exist, because requireNonNull throws otherwise. An unloaded
     * album or an empty image id reports false at once; otherwise the save runs on a background
     * thread.
     */
    @SuppressLint("CheckResult")
    public void loadAlbumImageForPosition(int albumId, int position) {
        boolean loaded;
        String fileId;
        synchronized (lock) {
            ImageSet album = albumsById.get(albumId);
            loaded = album != null && (album.isPaused() || album.hasBeenPaused);
            if (loaded) {
                ProfileAlbumImageState state = album.findById(position);
                Objects.requireNonNull(state);
                fileId = state.image.imageId;
            } else {
                fileId = null;
            }
        }
        if (!loaded) {
            notifyImageSaved(albumId, position, false);
            return;
        }
        if (!ViewUtils.hasLength(fileId)) {
            notifyImageSaved(albumId, position, false);
            return;
        }
        String finalFileId = fileId;
        ThreadUtils.runOffMainThread(() -> saveAlbumImageToPublicStorage(finalFileId, albumId, position));
    }

    @SuppressLint("CheckResult")
    public boolean saveImageToPublicStorage(String userId) {
        if (ViewUtils.isBlank(userId)) {
            return false;
        }
        FileHandle fileHandle = FileHandle.Companion.forShareImageJvm(GoApp.getAppInstance().getContentResolver(), null)
                .subscribeOn(AppSchedulers.io()).blockingGet();
        String maximisedName = CachedImage.maximisedName(userId);
        Bitmap bitmap = null;
        OutputStream outputStream = null;
        FileInputStream inStream = null;
        try {
            inStream = GoApp.getInstance().openFileInput(maximisedName);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmap = BitmapFactory.decodeStream(inStream, null, options);
            if (bitmap == null) {
                return false;
            }
            outputStream = fileHandle.outputStreamJvm(GoApp.getAppInstance().getContentResolver())
                    .subscribeOn(AppSchedulers.io()).blockingGet();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            fileHandle.setPendingJvm(GoApp.getAppInstance().getContentResolver(), false).subscribeOn(AppSchedulers.io()).blockingGet();
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                MediaFiles.scanMediaPath(fileHandle.toString());
            }
            return true;
        } catch (OutOfMemoryError | IOException e) {
            return false;
        } finally {
            if (bitmap != null) {
                bitmap.recycle();
            }
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inStream != null) {
                    inStream.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public void onAccountDeactivationFeatureStatusChanged(boolean featureEnabled) {
    }

    @Override
    public void onAccountDeletionFeatureStatusChanged(boolean featureEnabled) {
    }

    @Override
    public void onAirtimeFeaturesOneChanged(boolean featuresOneEnabled) {
    }

    @Override
    public void onAirtimeFeaturesTwoChanged(boolean featuresTwoEnabled) {
    }

    @Override
    public void onChatRoomListingUserProfilePhotosFeatureStatusChanged(boolean enabled) {
    }

    @Override
    public void onChatRoomMessageUserProfilePhotosFeatureStatusChanged(boolean enabled) {
    }

    /**
     * Enabling the feature shows every room album again through refreshAlbum. Disabling it hides
     * them all and clears albumsByRoom. Serial numbers are collected under the lock and notified
     * after it is released.
     */
    @Override
    public void onChatRenneFenAlbumPhotosFeatureStatusChanged(boolean enabled) {
        List<Integer> serialNumbers = new LinkedList<>();
        synchronized (lock) {
            for (ImageSet album : albumsByRoom.values()) {
                serialNumbers.add(album.serialNumber);
            }
            if (!enabled) {
                albumsByRoom.clear();
            }
        }
        if (enabled) {
            for (Integer serialNumber : serialNumbers) {
                refreshAlbum(serialNumber);
            }
        } else {
            for (Integer serialNumber : serialNumbers) {
                notifyAlbumChanged(serialNumber);
            }
        }
    }

    @Override
    public void onChatRoomSlidingProfilesFeatureStatusChanged(boolean enabled) {
    }

    @Override
    public void onChatWindowNewIntroScreenFeatureStatusChanged(boolean enabled) {
    }

    @Override
    public void onModeratorStatusConfirmed(boolean moderatorStatus) {
    }

    /**
     * Once the own profile is confirmed private, every room album is dropped and hidden.
     */
    @Override
    public void onOwnProfilePrivateConfirmed(boolean confirmed) {
        if (confirmed) {
            clearRoomAlbums();
        }
    }

    @Override
    public void onShowOfflineProfileConfirmed(boolean showOffline) {
    }

    @Override
    public void onSmsIntentsFeatureStatusChanged(boolean enabled) {
    }

    /**
     * Maps the size to its target path and hands the chunk, with its offset, length and total
     * unchanged, to the download queue.
     */
    public void saveImageData(String userId, ImageRequestQueue.ImageSize size, int offset, int length, int total, byte[] data) {
        String path = switch (size) {
            case MAXIMISED -> CachedImage.maximisedPath(userId);
            case THUMBNAIL -> CachedImage.thumbnailPath(userId);
        };
        imageLoader.deliverData(userId, path, size, offset, length, total, data);
    }

    /**
     * Stores blank ids as null and returns early when the id is unchanged. A new non-blank id sets
     * visible, which schedules an album refresh. If its maximised file does not exist, the
     * download is queued with the id as callback key.
     */
    public void setOwnProfileImage(String imageId) {
        String normalised = ViewUtils.nullIfBlank(imageId);
        synchronized (lock) {
            if (Objects.equals(normalised, ownProfileImage)) {
                return;
            }
            ownProfileImage = normalised;
        }
        if (!ViewUtils.isBlank(normalised)) {
            setVisible(true);
            if (!fileExists(CachedImage.maximisedPath(normalised))) {
                String maximisedName = CachedImage.maximisedName(normalised);
                Objects.requireNonNull(maximisedName);
                String maximisedPath = CachedImage.maximisedPath(normalised);
                Objects.requireNonNull(maximisedPath);
                requestImageDownload(normalised, maximisedName, maximisedPath, ImageRequestQueue.ImageSize.MAXIMISED, normalised);
            }
        }
    }

    /**
     * Removes every room album from both maps under the lock, then tells listeners to hide each
     * one after the lock is released.
     */
    public void clearRoomAlbums() {
        List<ImageSet> albums;
        synchronized (lock) {
            albums = new LinkedList<>(albumsByRoom.values());
            albumsByRoom.clear();
            for (ImageSet album : albums) {
                albumsById.remove(album.serialNumber);
            }
        }
        for (ImageSet album : albums) {
            notifyAlbumChanged(album.serialNumber);
        }
    }

    /**
     * Drops every cached drawable, decode claim, album, pending upload, queued download and image
     * listener. evictAll decrements the display counts. The local files of the dropped uploads are
     * deleted after the lock is released, each blocking on the io scheduler.
     */
    @SuppressLint("CheckResult")
    public void clearAllCaches() {
        List<ProfileAlbumUpload> pendingUploadValues;
        synchronized (lock) {
            pendingLoads.clear();
            fullSizeCache.evictAll();
            thumbnailCache.evictAll();
            pendingUploadValues = new LinkedList<ProfileAlbumUpload>(pendingUploads.values());
            pendingUploads.clear();
            albumsByAccount.clear();
            albumsByRoom.clear();
            albumsById.clear();
            imageLoader.clearAll();
        }
        synchronized (imageListeners) {
            imageListeners.clear();
        }
        for (ProfileAlbumUpload upload : pendingUploadValues) {
            upload.getImage().deleteJvm(GoApp.getAppInstance().getContentResolver()).subscribeOn(AppSchedulers.io()).blockingGet();
        }
    }

    /**
     * Removes the room album from both maps and hides it. An unknown key changes nothing.
     */
    public void removeRoomAlbum(RoomUserKey roomUserKey) {
        List<Integer> serialNumbers = new LinkedList<>();
        synchronized (lock) {
            ImageSet album = albumsByRoom.get(roomUserKey);
            if (album != null) {
                albumsByRoom.remove(roomUserKey);
                albumsById.remove(album.serialNumber);
                serialNumbers.add(Integer.valueOf(album.serialNumber));
            }
        }
        for (Integer serialNumber : serialNumbers) {
            notifyAlbumChanged(serialNumber);
        }
    }

    /**
     * Records an uploaded album image on a background thread through ProfileImageTask.
     */
    public void onAlbumImageUploaded(Jid albumKey, int albumId, String uploadKey, String uploadUrl, long uploadTime) {
        ThreadUtils.runOffMainThread(new ProfileImageTask(this, albumKey, albumId, albumKey, uploadKey, uploadUrl, uploadTime));
    }

    /**
     * Always concerns the local account. A refresh is scheduled first in every case. For a loaded
     * album whose slot newly becomes deleting, sendPaidPurchase is called with the slot id and
     * onDeleted. An album that is not loaded runs SetImageVisibleTask on a background thread with
     * the same callback. A loaded album whose flag did not change sends nothing.
     */
    public void requestAlbumRefresh(int albumId) {
        Jid owner = AccountManager.getLocalUserId();
        boolean deleting;
        boolean loaded;
        synchronized (lock) {
            ImageSet album = getAlbum(owner);
            deleting = false;
            loaded = album.isPaused() || album.hasBeenPaused;
            if (loaded) {
                deleting = album.updateDeleting(albumId, true);
            }
        }
        scheduleAlbumRefresh(owner);
        Runnable onDeleted = () -> afterImageDeleted(owner, albumId);
        if (deleting) {
            ServerRequests.sendPaidPurchase("", albumId, null, onDeleted);
            return;
        }
        if (!loaded) {
            ThreadUtils.runOffMainThread(new SetImageVisibleTask(this, owner, albumId, owner, onDeleted));
        }
    }

    /**
     * Starts the upload at once and returns its output Single. Unlike startImageUpload, it does
     * not check login.
     */
    public Single uploadImage(String filePath, FileHandle fileHandle) {
        HeartbeatMonitor fileUpload = HeartbeatMonitor.createUpload(filePath, fileHandle, true);
        fileUpload.start();
        return fileUpload.getOutput();
    }

    /**
     * Resets a room album on a background thread through RemoveImageTask.
     */
    public void resetRoomAlbum(RoomUserKey roomUserKey) {
        ThreadUtils.runOffMainThread(new RemoveImageTask(this, roomUserKey, roomUserKey));
    }

    /**
     * Registers the upload under the slot id, marks the slot as uploading and hands the file to
     * UploadManager. On completion the entry moves to the returned upload key and the image update
     * is sent with the crop bounds. Terminal errors remove the entry under whichever key it holds,
     * clear the uploading flag and delete the local file.
     */
    public void startProfileAlbumUpload(FileHandle image, int albumId, Rect rect) {
        Jid albumKey = AccountManager.getLocalUserId();
        ProfileAlbumUpload pendingUpload = new ProfileAlbumUpload(image, albumKey, albumId, rect) {
            @Override
            public void onFileError(int error) {
                // File errors 0, 1 and 2 end the upload; any other code is ignored.
                if (error != 0 && error != 1 && error != 2) {
                    return;
                }
                synchronized (lock) {
                    if (ViewUtils.hasLength(getUploadKey())) {
                        pendingUploads.remove(getUploadKey());
                    } else {
                        pendingUploads.remove(String.valueOf(getAlbumId()));
                    }
                }
                setAlbumSlot(getUser(), albumId, false);
                getImage().deleteJvm(GoApp.getInstance().getContentResolver()).subscribeOn(AppSchedulers.io()).blockingGet();
            }

            @Override
            public void onUploadComplete(String uploadKey, String uploadUrl, long uploadTime) {
                synchronized (lock) {
                    // The entry is found by its slot id. If it is already gone, for example after
                    // clearAllCaches, nothing is moved and nothing is sent.
                    ProfileAlbumUpload pending = pendingUploads.remove(String.valueOf(getAlbumId()));
                    if (pending != null) {
                        pending.setUploadKey(uploadKey);
                        pending.setUploadUrl(uploadUrl);
                        pendingUploads.put(uploadKey, pending);
                        ServerRequests.sendProfileAlbumImageUpdate("", uploadKey, uploadUrl, albumId, bounds, null, null);
                    }
                }
            }

            @Override
            @SuppressLint("CheckResult")
            public void onUploadError(int error) {
                // Only upload error 1 ends the upload; other codes leave the entry and the slot
                // flag as they are.
                if (error == 1) {
                    synchronized (lock) {
                        if (ViewUtils.hasLength(getUploadKey())) {
                            pendingUploads.remove(getUploadKey());
                        } else {
                            pendingUploads.remove(String.valueOf(getAlbumId()));
                        }
                    }
                    setAlbumSlot(getUser(), albumId, false);
                    getImage().deleteJvm(GoApp.getInstance().getContentResolver()).subscribeOn(AppSchedulers.io()).blockingGet();
                }
            }

            @Override
            public void onUploadProgressChanged(int progress) {
            }

            // Start error 2 retries the same file with this same listener. Errors 1 and 3 end the
            // upload, and any other code is ignored.
            @Override
            public void onUploadStartError(int error) {
                if (error != 1) {
                    if (error != 2) {
                        if (error != 3) {
                            return;
                        }
                        synchronized (lock) {
                            if (ViewUtils.hasLength(getUploadKey())) {
                                pendingUploads.remove(getUploadKey());
                            } else {
                                pendingUploads.remove(String.valueOf(getAlbumId()));
                            }
                        }
                        setAlbumSlot(getUser(), albumId, false);
                        getImage().deleteJvm(GoApp.getInstance().getContentResolver()).subscribeOn(AppSchedulers.io()).blockingGet();
                        return;
                    }
                    setAlbumSlot(getUser(), albumId, true);
                    UploadManager.getInstance().upload(image, ServerRequests.UploadType.UPLOAD_PROFILE_ALBUM_IMAGE, this);
                    return;
                }
                synchronized (lock) {
                    if (ViewUtils.hasLength(getUploadKey())) {
                        pendingUploads.remove(getUploadKey());
                    } else {
                        pendingUploads.remove(String.valueOf(getAlbumId()));
                    }
                }
                setAlbumSlot(getUser(), albumId, false);
                getImage().deleteJvm(GoApp.getInstance().getContentResolver()).subscribeOn(AppSchedulers.io()).blockingGet();
            }

            @Override
            public void onUploadStarted() {
            }
        };
        // Registered before the upload starts, so early callbacks already find it under the slot
        // id.
        synchronized (lock) {
            pendingUploads.put(String.valueOf(albumId), pendingUpload);
        }
        setAlbumSlot(albumKey, albumId, true);
        UploadManager.getInstance().upload(image, ServerRequests.UploadType.UPLOAD_PROFILE_ALBUM_IMAGE, pendingUpload);
    }

    /**
     * Runs ImageRemoveMoveListener for the account on a background thread.
     */
    public void reloadAlbum(Jid albumKey) {
        ThreadUtils.runOffMainThread(new ImageRemoveMoveListener(this, albumKey, albumKey));
    }

    /**
     * Starts the cropped upload immediately when logged in; otherwise UploadScheduler queues it
     * for later.
     */
    public void startImageUpload(String filePath, FileHandle fileHandle, Rect bounds) {
        HeartbeatMonitor fileUpload = HeartbeatMonitor.createCropped(filePath, fileHandle, true, bounds);
        if (ConnectionManager.getInstance().isLoggedIn()) {
            fileUpload.start();
            return;
        }
        UploadScheduler.getInstance().enqueue(fileUpload);
    }

    /**
     * Upload listener that carries the album slot, the owning account, the local file and the crop
     * bounds. uploadKey and uploadUrl stay null until the upload completes and are cleared again
     * on re-login, so that the upload restarts under its slot id.
     */
    public abstract static class ProfileAlbumUpload implements UploadListener {
        private String uploadKey;
        private String uploadUrl;
        private final FileHandle image;
        private final Jid user;
        private final int albumId;
        /**
         * Package-visible so that onUploadComplete can send the crop with the image update.
         */
        final Rect bounds;

        public ProfileAlbumUpload(FileHandle image, Jid user, int albumId, Rect bounds) {
            this.image = image;
            this.user = user;
            this.albumId = albumId;
            this.bounds = bounds;
        }

        public int getAlbumId() {
            return albumId;
        }

        public FileHandle getImage() {
            return image;
        }

        public String getUploadUrl() {
            return uploadUrl;
        }

        public Jid getUser() {
            return user;
        }

        public String getUploadKey() {
            return uploadKey;
        }

        public void setUploadUrl(String uploadUrl) {
            this.uploadUrl = uploadUrl;
        }

        public void setUploadKey(String uploadKey) {
            this.uploadKey = uploadKey;
        }
    }

    /**
     * Reads an account's album state, filling it from the database when it has not been loaded yet.
     */
    public abstract class AlbumLoadTask implements Runnable {
        private final Jid albumKey;

        public AlbumLoadTask(Jid albumKey) {
            this.albumKey = albumKey;
        }

        @Override
        public void run() {
            int serialNumber;
            boolean isStale;
            boolean isPaused;
            boolean hasBeenPaused;
            int imageCount;
            List<ProfileAlbumImageState> items;
            synchronized (lock) {
                ImageSet album = getAlbum(albumKey);
                serialNumber = album.serialNumber;
                isStale = album.isStale();
                isPaused = album.isPaused();
                hasBeenPaused = album.hasBeenPaused;
                if (!isPaused && !hasBeenPaused) {
                    items = null;
                    imageCount = -1;
                } else {
                    imageCount = album.imageCount;
                    items = album.getItems();
                }
            }
            // Fills an unloaded album from the database. Entries whose slot lies outside 0 to
            // sizeCap-1 are dropped, and each drop marks the result as stale. A size cap of 0 or
            // less leaves the album unloaded.
            if (!isPaused && !hasBeenPaused) {
                int sizeCap = ChatDatabase.getProfileAlbumSizeCap(albumKey);
                if (sizeCap > 0) {
                    List<Triple<Integer, String, String>> images = ChatDatabase.getProfileAlbumImages(albumKey);
                    Iterator<Triple<Integer, String, String>> iterator = images.iterator();
                    while (iterator.hasNext()) {
                        Triple<Integer, String, String> nextImage = iterator.next();
                        if (nextImage.first.intValue() >= 0 && nextImage.first.intValue() < sizeCap) {
                            continue;
                        }
                        iterator.remove();
                        isStale = true;
                    }
                    synchronized (lock) {
                        ImageSet album = getAlbum(albumKey);
                        // Checked again under the lock, because another thread may have filled the
                        // album between the first read and this point.
                        if (!album.isPaused() && !album.hasBeenPaused) {
                            if (images.size() < sizeCap) {
                                // Marks slots that already hold an image, which is needed only
                                // when there are fewer images than slots. For example, sizeCap 4
                                // with images in slots 0 and 2 gives new empty items for slots 1
                                // and 3; the two images are then added and imageCount becomes 4.
                                boolean[] presentValues = new boolean[sizeCap];
                                Iterator<Triple<Integer, String, String>> presentIterator = images.iterator();
                                while (presentIterator.hasNext()) {
                                    presentValues[presentIterator.next().first.intValue()] = true;
                                }
                                for (int slotNumber = 0; slotNumber < sizeCap; slotNumber++) {
                                    if (!presentValues[slotNumber]) {
                                        album.addNewItem(slotNumber);
                                    }
                                }
                            }
                            album.imageCount = sizeCap;
                            for (Triple<Integer, String, String> image : images) {
                                album.addItem(image.first, image.second, image.third);
                            }
                            // hasBeenPaused marks the album as loaded, so later readers and fills
                            // take the loaded path.
                            album.hasBeenPaused = true;
                        }
                        // The state is read back from the album whether this thread filled it or
                        // another thread did.
                        sizeCap = album.imageCount;
                        items = album.getItems();
                        if (!isStale) {
                            isStale = album.isStale();
                        }
                        isPaused = album.isPaused();
                        hasBeenPaused = album.hasBeenPaused;
                    }
                }
                if (!isPaused && !hasBeenPaused) {
                    onAlbumNotLoaded(serialNumber, isStale);
                    return;
                }
                onAlbumLoaded(serialNumber, sizeCap, items, isStale);
                return;
            }
            // Already loaded on the first read: the snapshot is reported with no database access.
            onAlbumLoaded(serialNumber, imageCount, items, isStale);
        }

        public abstract void onAlbumNotLoaded(int albumId, boolean stale);

        public abstract void onAlbumLoaded(int albumId, int sizeCap, List<ProfileAlbumImageState> items, boolean stale);
    }

    /**
     * Hands an account's album to {@link #onAlbumReady} under the lock, filling it from the database first if needed.
     */
    public abstract class AlbumSyncTask implements Runnable {
        private final Jid albumKey;

        public AlbumSyncTask(Jid albumKey) {
            this.albumKey = albumKey;
        }

        /**
         * Same database fill as AlbumLoadTask, but without stale tracking. onAlbumReady runs while
         * lock is held. onLoadSkipped follows when the album was or became loaded, so no server
         * load is needed; onSynced follows when the database has no positive size cap and the
         * album must come from the server.
         */
        @Override
        public void run() {
            boolean available;
            synchronized (lock) {
                ImageSet album = getAlbum(albumKey);
                if (!album.isPaused() && !album.hasBeenPaused) {
                    available = false;
                } else {
                    onAlbumReady(album);
                    available = true;
                }
            }
            if (available) {
                onLoadSkipped();
                return;
            }
            // Reached only if the album was still unloaded under the first lock.
            int sizeCap = ChatDatabase.getProfileAlbumSizeCap(albumKey);
            boolean synced = sizeCap > 0;
            if (synced) {
                List<Triple<Integer, String, String>> images = ChatDatabase.getProfileAlbumImages(albumKey);
                Iterator<Triple<Integer, String, String>> iterator = images.iterator();
                while (iterator.hasNext()) {
                    Triple<Integer, String, String> nextImage = iterator.next();
                    if (nextImage.first.intValue() >= 0 && nextImage.first.intValue() < sizeCap) {
                        continue;
                    }
                    // Out-of-range slots are dropped without stale tracking, unlike in
                    // AlbumLoadTask.
                    iterator.remove();
                }
                synchronized (lock) {
                    ImageSet album = getAlbum(albumKey);
                    if (!album.isPaused() && !album.hasBeenPaused) {
                        if (images.size() < sizeCap) {
                            boolean[] presentValues = new boolean[sizeCap];
                            Iterator<Triple<Integer, String, String>> presentIterator = images.iterator();
                            while (presentIterator.hasNext()) {
                                presentValues[presentIterator.next().first.intValue()] = true;
                            }
                            for (int slotNumber = 0; slotNumber < sizeCap; slotNumber++) {
                                if (!presentValues[slotNumber]) {
                                    album.addNewItem(slotNumber);
                                }
                            }
                        }
                        album.imageCount = sizeCap;
                        for (Triple<Integer, String, String> image : images) {
                            album.addItem(image.first, image.second, image.third);
                        }
                        album.hasBeenPaused = true;
                    }
                    onAlbumReady(album);
                }
            }
            if (synced) {
                onLoadSkipped();
                return;
            }
            onSynced();
        }

        public abstract void onLoadSkipped();

        public abstract void onSynced();

        public abstract void onAlbumReady(ImageSet album);
    }

    /**
     * Runs onAlbumAvailable with the room album, created if missing, while holding the lock, then
     * calls onComplete after the lock is released.
     */
    public abstract class RoomAlbumTask implements Runnable {
        private final RoomUserKey roomKey;

        public RoomAlbumTask(RoomUserKey roomKey) {
            this.roomKey = roomKey;
        }

        @Override
        public void run() {
            synchronized (lock) {
                onAlbumAvailable(getRoomAlbum(roomKey));
            }
            onComplete();
        }

        public abstract void onComplete();

        public abstract void onAlbumAvailable(ImageSet album);
    }

    /**
     * Reads the own profile image id from the database and stores it.
     */
    public abstract class OwnImageIdTask implements Runnable {

        protected OwnImageIdTask() {
        }

        @Override
        public void run() {
            // Stored even when blank, so a missing id overwrites any earlier value.
            String imageId = ChatDatabase.getProfileImageId();
            synchronized (lock) {
                ownProfileImage = imageId;
            }
            if (ViewUtils.hasText(imageId)) {
                onImageIdLoaded(imageId);
                return;
            }
            onImageIdMissing();
        }

        public abstract void onImageIdMissing();

        public abstract void onImageIdLoaded(String imageId);
    }

    /**
     * File download that keeps the listener callback key for use on completion; it always passes 1
     * as the last constructor argument to FileDownloadTask.
     */
    public abstract static class CallbackFileDownload extends FileDownloadTask {
        private final String callbackKey;

        public CallbackFileDownload(ContentResolver resolver, String imageId, String imageUrl, FileHandle file, String callbackKey) {
            super(resolver, imageId, imageUrl, file, 1);
            this.callbackKey = callbackKey;
        }

        public String getCallbackKey() {
            return callbackKey;
        }
    }
}
