/*
 * Horizontal thumbnail strip for one profile album that registers itself with ImageCacheManager as
 * a ProfileAlbumListener. The owner is identified either by a room key or by a Jid. setOwner
 * switches the owner and loads at once when attached; attaching registers the listener, and
 * detaching unregisters it and empties the adapter. showProfileAlbum and hideProfileAlbum post
 * their work to the UI thread. There the album id from setLocalAlbumId must match before the
 * adapter is filled or the strip hidden. The strip hides itself whenever the filtered list is
 * empty.
 */
package im.twogo.godroid.images.album.views.thumbnail;

import androidx.core.view.ViewGroupKt;

import kotlin.Lazy;
import kotlin.LazyKt;

import kotlin.collections.CollectionsKt;
import kotlin.collections.CollectionsKt;

import app.resources.ViewIds;
import app.resources.LayoutIds;

import adapters.AlbumAdapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.image.ImageCacheManager;
import app.image.ProfileAlbumImageState;
import app.image.ProfileAlbumListener;

import app.chat.room.RoomUserKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.db.Jid;

public final class ProfileAlbumImageThumbnailsView extends FrameLayout implements ProfileAlbumListener {

   /**
    * The recycler view sits inside the inflated child, so the lookup searches child 0. It is
    * deferred until first use, after the constructor has added that child.
    */
   public final Lazy albumImagesRecyclerView$delegate = this.lazyFindView(ViewIds.profile_album_images_recycler_view);
   public final AlbumAdapter adapter;
   /**
    * Album id reported through setLocalAlbumId. It is null until then and again after an owner
    * change or reset, and while null every album callback is ignored. It is volatile, so a write
    * on one thread is visible to the posted runnables.
    */
   public volatile Integer localAlbumId;
   /**
    * Set together with ownerJid by setOwner. If both were set, loadAlbumImages would prefer the
    * room key.
    */
   public RoomUserKey ownerRoomKey;
   public Jid ownerJid;
   /**
    * When false, only images whose isSelected flag is set are listed.
    */
   public boolean showAll;


   /**
    * Runs on the UI thread through post. It hides and empties the strip only when the event's
    * album id matches the current one and the view is still attached, so events for an earlier
    * owner are dropped.
    */
   public static final void hideIfAlbumMatches(final int serverAlbumId, final ProfileAlbumImageThumbnailsView receiver) {
      Integer currentAlbumId = receiver.localAlbumId;
      if(currentAlbumId != null) {
         int albumId = currentAlbumId.intValue();
         if(serverAlbumId == albumId && receiver.isAttachedToWindow()) {
            receiver.setVisibility(View.GONE);
            receiver.adapter.clearImages();
         }
      }

   }

   private final Lazy lazyFindView(final int id) {
      final ProfileAlbumImageThumbnailsView view = this;
      return LazyKt.lazy(() -> findInFirstChild(view, id));
   }

   /**
    * ViewGroupKt.get throws if the view has no children. The lookup therefore depends on the
    * constructor having added the inflated layout first.
    */
   public static final View findInFirstChild(final ProfileAlbumImageThumbnailsView view, final int id) {
      return ViewGroupKt.get(view, 0).findViewById(id);
   }

   private final RecyclerView getAlbumImagesView() {
      return (RecyclerView) this.albumImagesRecyclerView$delegate.getValue();
   }

   /**
    * Uses the same id and attachment guard as hideIfAlbumMatches. Example: with showAll false and
    * three images, one of them selected, the adapter gets one item and the view is set VISIBLE
    * (0). With none selected it gets an empty list and becomes GONE (8).
    */
   public static final void updateAlbumImages(final int serverAlbumId, final ProfileAlbumImageThumbnailsView view, final List albumImages) {
      Integer currentAlbumId = view.localAlbumId;
      if(currentAlbumId == null || serverAlbumId != currentAlbumId.intValue() || !view.isAttachedToWindow()) {
         return;
      }
      List shownImages;
      if(view.showAll) {
         shownImages = CollectionsKt.toList((Iterable) albumImages);
      } else {
         // Without showAll only the images flagged as visible are listed.
         Collection visibleImages = new ArrayList<>();
         for(Object image : (Iterable) albumImages) {
            if(((ProfileAlbumImageState) image).isSelected) {
               visibleImages.add(image);
            }
         }
         shownImages = CollectionsKt.toList(visibleImages);
      }
      view.adapter.setData(shownImages);
      view.setVisibility(!((Collection) shownImages).isEmpty() ? 0 : 8);
   }

   /**
    * Registers this view for whichever owner is set, room key first. It throws if neither is set,
    * so callers check for an owner first, as onAttachedToWindow does.
    */
   public final void loadAlbumImages() {
      RoomUserKey roomKey = this.ownerRoomKey;
      Jid jid = this.ownerJid;
      if(roomKey != null) {
         ImageCacheManager.getInstance().registerRoomAlbumListener(roomKey, this);
      } else if(jid != null) {
         ImageCacheManager.getInstance().registerAlbumListener(jid, this);
      } else {
         throw new RuntimeException("Must have either an ownerRoomKey or an ownerJid!");
      }
   }

   // Kotlin default-argument variant: bits in mask select the defaults.
   public static void setOwnerWithDefaults(final ProfileAlbumImageThumbnailsView view, final RoomUserKey ownerRoomKey, final Jid ownerJid, final boolean showAll, final AlbumAdapter.OnImageActionListener actionListener, final int mask, final Object unused) {
      // Example: mask 12 (bits 4 and 8) keeps the room key and Jid, but passes false for showAll
      // and no action listener.
      view.setOwner((mask & 1) != 0 ? null : ownerRoomKey, (mask & 2) != 0 ? null : ownerJid, (mask & 4) != 0 ? false : showAll, (mask & 8) != 0 ? null : actionListener);
   }

   @Override
   public void hideProfileAlbum(final int serverAlbumId) {
      final ProfileAlbumImageThumbnailsView view = this;
      this.post(new Runnable() {
         public void run() {
            ProfileAlbumImageThumbnailsView.hideIfAlbumMatches(serverAlbumId, view);
         }
      });
   }

   /**
    * Failed deletions and public-storage saves are not reflected in the thumbnail strip.
    */
   @Override
   public void onImageDeletionFailed(final int localImageId, final int localAlbumId) {
   }

   @Override
   public void onImageSavedToPublicStorage(final int localAlbumId, final int localImageId, final boolean saved) {
   }

   /**
    * Returns the view to its unowned state by unregistering and clearing the owner, filter, album
    * id, images and listener, so a later setOwner starts fresh.
    */
   public final void reset() {
      this.setVisibility(View.GONE);
      ImageCacheManager.getInstance().removeAlbumListener(this);
      this.ownerRoomKey = null;
      this.ownerJid = null;
      this.showAll = false;
      this.localAlbumId = null;
      this.adapter.clearImages();
      this.adapter.setListener(null);
   }

   @Override
   public void setLocalAlbumId(final int localAlbumId) {
      this.localAlbumId = Integer.valueOf(localAlbumId);
   }

   public final void setOwner(final RoomUserKey ownerRoomKey, final Jid ownerJid, final boolean showAll, final AlbumAdapter.OnImageActionListener actionListener) {
      // Exactly one of ownerRoomKey and ownerJid must be given.
      if(ownerRoomKey == null && ownerJid == null) {
         throw new IllegalArgumentException("Failed requirement.");
      }
      if(ownerRoomKey != null && ownerJid != null) {
         throw new IllegalArgumentException("Failed requirement.");
      }
      // The nested checks skip all work when the new key equals the current one. Example: calling
      // again with the Jid already in ownerJid leaves everything unchanged, including showAll and
      // the listener.
      RoomUserKey currentRoomKey = this.ownerRoomKey;
      if(currentRoomKey == null || !Intrinsics.areEqual(currentRoomKey, ownerRoomKey)) {
         Jid currentJid = this.ownerJid;
         if(currentJid == null || !Intrinsics.areEqual(currentJid, ownerJid)) {
            // Unregistering comes first so no callback for the old owner is received after the
            // fields change. Clearing localAlbumId makes any already-posted updates fail the id
            // check.
            ImageCacheManager.getInstance().removeAlbumListener(this);
            this.ownerRoomKey = ownerRoomKey;
            this.ownerJid = ownerJid;
            this.showAll = showAll;
            this.localAlbumId = null;
            this.adapter.clearImages();
            this.adapter.setListener(actionListener);
            // While detached, loading waits for onAttachedToWindow.
            if(this.isAttachedToWindow()) {
               this.loadAlbumImages();
            }
         }
      }
   }

   @Override
   public void onAttachedToWindow() {
      // Registers only when an owner is set, because loadAlbumImages throws otherwise.
      if(this.ownerRoomKey != null || this.ownerJid != null) {
         this.loadAlbumImages();
      }
      super.onAttachedToWindow();
   }

   @Override
   public void onDetachedFromWindow() {
      // Pairs with registration on attach. Updates posted before detaching are then dropped by
      // their isAttachedToWindow check.
      ImageCacheManager.getInstance().removeAlbumListener(this);
      this.adapter.clearImages();
      super.onDetachedFromWindow();
   }

   @Override
   public void showProfileAlbum(final int serverAlbumId, final int totalAlbumCount, final List albumImages) {
      // The list reference goes to the posted runnable as is; it is copied or filtered only when
      // that runnable runs.
      Intrinsics.checkNotNullParameter(albumImages, "albumImages");
      final ProfileAlbumImageThumbnailsView view = this;
      this.post(new Runnable() {
         public void run() {
            ProfileAlbumImageThumbnailsView.updateAlbumImages(serverAlbumId, view, albumImages);
         }
      });
   }

   public ProfileAlbumImageThumbnailsView(Context context, AttributeSet attrs) {
      // Mask 4 selects the default defStyle of 0 while keeping the given attrs.
      this(context, attrs, 0, 4, null);
   }

   // Kotlin default-argument constructor: bits in mask select the defaults.
   public ProfileAlbumImageThumbnailsView(Context context, AttributeSet attrs, int defStyle, int mask, DefaultConstructorMarker marker) {
      this(context, (mask & 2) != 0 ? null : attrs, (mask & 4) != 0 ? 0 : defStyle);
   }

   /**
    * Order matters: the layout is inflated and added before getAlbumImagesView, whose lazy lookup
    * reads child 0. The adapter starts with an empty list.
    */
   public ProfileAlbumImageThumbnailsView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      Intrinsics.checkNotNullParameter(context, "context");
      this.addView(LayoutInflater.from(context).inflate(LayoutIds.profile_album_images_list_view, this, false));
      LinearLayoutManager layoutManager = new LinearLayoutManager(context);
      layoutManager.setOrientation(RecyclerView.HORIZONTAL);
      this.getAlbumImagesView().setLayoutManager(layoutManager);
      this.adapter = new AlbumAdapter(context, CollectionsKt.emptyList());
      this.getAlbumImagesView().setAdapter(this.adapter);
   }
}
