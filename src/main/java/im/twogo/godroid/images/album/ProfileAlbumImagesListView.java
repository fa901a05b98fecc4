/*
 * A horizontally scrolling strip of album images for one chat owner, identified by a room key or a
 * jid. setOwner or bind stores the owner, and once the view is attached, loadImages registers it
 * with the ImageAlbumController singleton. The controller reports back through the
 * ProfileAlbumCallbacks methods. setLocalAlbumId records which album is current, and
 * showProfileAlbum and hideProfileAlbum post work to the view's thread. There the album id is
 * matched against localAlbumId, so results for an earlier owner are dropped. setOwner, reset and
 * detaching all unregister the view before its state changes or goes away.
 */
package im.twogo.godroid.images.album;

import adapters.AlbumImagesAdapter;

import ag.ImageAlbumController;
import ag.ProfileAlbumCallbacks;
import ag.AlbumImage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.base.Supplier;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;

import eg.RoomKey;

import im.twogo.godroid.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import app.db.Jid;

import kotlin.Lazy;
import kotlin.LazyKt;

import kotlin.collections.CollectionsKt;
import kotlin.collections.CollectionsKt;

import t0.ViewLookup;

public final class ProfileAlbumImagesListView extends FrameLayout implements ProfileAlbumCallbacks {

    /**
     * When false, showAlbumIfCurrent keeps only images whose visible flag is set.
     */
    public boolean showAllImages;

    /**
     * Resolved on first getValue, so the lookup runs only after the constructor has added the
     * inflated layout.
     */
    public final Lazy albumImagesViewLazy;
    public final AlbumImagesAdapter albumImagesAdapter;

    public ProfileAlbumImagesListView(Context context) {
        this(context, null, 0, 6, null);
        Intrinsics.checkNotNullParameter(context, "context");

    }

    public ProfileAlbumImagesListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 4, null);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    /**
     * Mask bit 2 means attrs was omitted and becomes null, and bit 4 means defStyle was omitted
     * and becomes 0. For example, the one-argument constructor passes 6, so both defaults apply.
     */
    public ProfileAlbumImagesListView(Context context, AttributeSet attrs, int defStyle, int mask, DefaultConstructorMarker marker) {
        this(context, (mask & 2) != 0 ? null : attrs, (mask & 4) != 0 ? 0 : defStyle);
    }

    public ProfileAlbumImagesListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Intrinsics.checkNotNullParameter(context, "context");
        // Only creates the lazy reference; the id lookup waits until getAlbumImagesView is first
        // called below, after addView.
        albumImagesViewLazy = this.findLazyView(R.id.profile_album_images_recycler_view);
        // Inflated with attachToRoot false and then added explicitly, so the layout becomes this
        // frame's own child.
        View view = LayoutInflater.from(context).inflate(R.layout.profile_album_images_list_view, this, false);
        this.addView(view);

        LinearLayoutManager albumImagesThumbnailLayoutManager = new LinearLayoutManager(context);
        albumImagesThumbnailLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        getAlbumImagesView().setLayoutManager(albumImagesThumbnailLayoutManager);
        // Starts empty; rows arrive only through showAlbumIfCurrent.
        albumImagesAdapter = new AlbumImagesAdapter(context, CollectionsKt.emptyList());
        getAlbumImagesView().setAdapter(albumImagesAdapter);
    }

    private RecyclerView getAlbumImagesView() {
        return (RecyclerView) albumImagesViewLazy.getValue();
    }

    /**
     * In loadImages the room key takes precedence over the jid when both are set.
     */
    public RoomKey ownerRoomKey;
    @Nullable
    public Jid ownerJid;
    /**
     * Volatile because setLocalAlbumId writes it without posting, while the posted show and hide
     * runnables read it on the view's thread.
     */
    public volatile Integer localAlbumId;

    /**
     * Set up the view to load album images for the specified chat.
     * One of the key arguments must not be null.
     *
     * @param ownerRoomKey Room key for chatting with the album's owner.
     * @param ownerJid     Full jid of a client owned by the album's owner.
     * @param showAllImages Whether images that are not marked visible are shown too.
     * @param callback     An optional callback to be notified of user actions.
     */
    public static /* synthetic */ void bind(ProfileAlbumImagesListView view, RoomKey ownerRoomKey, Jid ownerJid, boolean showAllImages, AlbumImagesAdapter.Callback callback, int mask, Object object) {
        // Mask bit 1 drops ownerRoomKey, 2 drops ownerJid, 4 forces showAllImages to false, and 8
        // drops callback. For example, mask 9 keeps only ownerJid and showAllImages.
        ownerRoomKey = (mask & 1) != 0 ? null : ownerRoomKey;
        ownerJid = (mask & 2) != 0 ? null : ownerJid;
        showAllImages = (mask & 4) != 0 ? false : showAllImages;
        callback = (mask & 8) != 0 ? null : callback;
        view.setOwner(ownerRoomKey, ownerJid, showAllImages, callback);
    }

    public final void setOwner(@Nullable RoomKey ownerRoomKey, @Nullable Jid ownerJid,
                               boolean showAllImages, @Nullable AlbumImagesAdapter.Callback callback) {
        // At least one key is required. If neither is given, an IllegalArgumentException is thrown
        // before any state changes.
        boolean hasOwner = ownerRoomKey != null || ownerJid != null;

        if (!hasOwner) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        } else {
            // Unregistering first stops callbacks for the previous owner. Clearing localAlbumId
            // below also makes any show or hide already posted for the old album fail its id
            // check.
            ImageAlbumController.getInstance().unregister((ProfileAlbumCallbacks) this);
            this.ownerRoomKey = ownerRoomKey;
            this.ownerJid = ownerJid;
            this.showAllImages = showAllImages;
            this.localAlbumId = (Integer) null;
            this.albumImagesAdapter.reset();
            this.albumImagesAdapter.setListener(callback);
            // A detached view defers loading to onAttachedToWindow.
            if (this.isAttachedToWindow()) {
                this.loadImages();
            }

        }
    }

    public static void showAlbumIfCurrent(int albumId, ProfileAlbumImagesListView listView, List images) {
        Intrinsics.checkNotNullParameter(listView, "this$0");
        Integer currentAlbumId = listView.localAlbumId;
        // Acts only for the current album while attached. A null localAlbumId, as left by setOwner
        // or reset, makes every result a no-op.
        if (currentAlbumId != null && albumId == currentAlbumId && listView.isAttachedToWindow()) {
            List copyImages;
            if (listView.showAllImages) {
                if (images != null) {
                    copyImages = CollectionsKt.toList(images);
                    if (copyImages == null) {
                        copyImages = CollectionsKt.emptyList();
                    }
                } else {
                    copyImages = CollectionsKt.emptyList();
                }
            } else {
                // Keeps only images flagged visible, in their original order.
                List<AlbumImage> profileImages;
                if (images != null) {
                    Iterable allImages = images;
                    Collection visibleImages = (Collection) (new ArrayList());
                    Iterator iterator = allImages.iterator();

                    while (iterator.hasNext()) {
                        Object element = iterator.next();
                        AlbumImage image = (AlbumImage) element;
                        if (image.visible) {
                            visibleImages.add(element);
                        }
                    }

                    profileImages = (List) visibleImages;
                    copyImages = CollectionsKt.toList(profileImages);
                    if (copyImages == null) {
                        copyImages = CollectionsKt.emptyList();
                    }
                } else {
                    copyImages = CollectionsKt.emptyList();
                }
            }

            List nonNullImages = copyImages;
            listView.albumImagesAdapter.setData((List) nonNullImages);
            // The whole view is hidden when the resulting list is empty. For example, three images
            // with none visible and showAllImages false leave it GONE.
            listView.setVisibility(!nonNullImages.isEmpty() ? View.VISIBLE : View.GONE);
        }

    }

    public static void hideAlbumIfCurrent(int albumId, ProfileAlbumImagesListView listView) {
        Intrinsics.checkNotNullParameter(listView, "this$0");
        Integer currentAlbumId = listView.localAlbumId;
        // The same guard as showAlbumIfCurrent, so a hide for a stale album leaves the current
        // display alone.
        if (currentAlbumId != null && albumId == currentAlbumId && listView.isAttachedToWindow()) {
            listView.setVisibility(View.GONE);
            listView.albumImagesAdapter.reset();
        }

    }

    /**
     * Leaves the view hidden with no owner. A later attach then loads nothing until setOwner is
     * called again.
     */
    public final void reset() {
        this.setVisibility(View.GONE);
        ImageAlbumController.getInstance().unregister((ProfileAlbumCallbacks) this);
        this.ownerRoomKey = (RoomKey) null;
        this.ownerJid = (Jid) null;
        this.showAllImages = false;
        this.localAlbumId = (Integer) null;
        this.albumImagesAdapter.reset();
        this.albumImagesAdapter.setListener((AlbumImagesAdapter.Callback) null);
    }

    public final void loadImages() {
        // A room key takes precedence; a jid is used only when no room key is set.
        if (this.ownerRoomKey != null) {

            ImageAlbumController.getInstance().registerRoom(this.ownerRoomKey, this);
        } else {
            if (this.ownerJid == null) {
                // Reached when both keys are null, for example after reset.
                throw new RuntimeException("Must have either an ownerRoomKey or an ownerJid!");
            }

            ImageAlbumController.getInstance().registerJid(this.ownerJid, this);
        }

    }

    @Override
    public void setLocalAlbumId(int localAlbumId) {
        this.localAlbumId = (Integer) localAlbumId;
    }

    @Override
    public void showProfileAlbum(int albumId, int imageCount, @Nullable List<AlbumImage> images) {
        // The id and attachment check runs when the posted runnable executes, not when it is
        // queued, so a setOwner in between discards this result.
        this.post(() -> showAlbumIfCurrent(albumId, this, images));
    }

    @Override
    public void hideProfileAlbum(final int albumId) {
        this.post((Runnable) (new Runnable() {
            public void run() {
                ProfileAlbumImagesListView.hideAlbumIfCurrent(albumId, ProfileAlbumImagesListView.this);
            }
        }));
    }

    @Override
    public void onImageDeletionFailed(int albumId, int imageId) {
    }

    @Override
    public void onImageSavedToPublicStorage(int albumId, int imageId, boolean success) {
    }

    @Override
    public void onAttachedToWindow() {
        // Loading starts on attach only when an owner has been set by setOwner or bind.
        if (this.ownerRoomKey != null || this.ownerJid != null) {
            this.loadImages();
            super.onAttachedToWindow();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Stops controller callbacks and empties the adapter. Visibility is left unchanged, and
        // reattaching registers again through onAttachedToWindow.
        ImageAlbumController.getInstance().unregister((ProfileAlbumCallbacks) this);
        this.albumImagesAdapter.reset();
        super.onDetachedFromWindow();
    }

    /**
     * Returns a kotlin Lazy whose ViewFinder resolves viewId on first access and caches the view.
     */
    public final <T extends View> Lazy<T> findLazyView(final int viewId) {
        // Looks the view up inside the first child on first access
        final class ViewFinder extends Lambda<T> implements Supplier<T> {
            ViewFinder() {
                super(0);
            }

            @Override
            public final T invoke() {
                View firstChild = ViewLookup.findOwnerView(ProfileAlbumImagesListView.this, 0);
                return firstChild.findViewById(viewId);
            }
        }
        return LazyKt.lazy(new ViewFinder());
    }
}
