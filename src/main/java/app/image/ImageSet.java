/*
 * Mutable per-album list of ProfileAlbumImageState items, each keyed by its album index. Items are
 * immutable, so every flag change goes through updateItem, which swaps the matching entry for a
 * copy or removes it. The set also tracks staleness (5 s since the last touch) and a paused flag.
 * Its serial number, taken from IdCounter, becomes part of each item's AlbumImageKey, so keys from
 * different sets differ.
 */
package app.image;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.functions.Function1;

import app.db.ViewUtils;

import app.media.IdAndHash;

import app.profile.ProfileAlbumImage;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public final class ImageSet {
    public final boolean persistent;
    /**
     * Upper bound used only by findById's range check; nothing in this class assigns it.
     */
    public int imageCount;
    public final int serialNumber;
    private final List<ProfileAlbumImageState> items;
    /**
     * Starts at 0, so a new set counts as stale until resetLastTouch(false) is called.
     */
    private long lastTouchTime;
    private boolean paused;
    /**
     * Sticky: setPaused sets it on pause, and no code in this class clears it.
     */
    public boolean hasBeenPaused;

    public ImageSet(boolean persistentIn)
    {
        persistent = persistentIn;
        serialNumber = IdCounter.getCounter().getAndIncrement();
        items = new ArrayList<>();
    }

    public boolean isStale()
    {
        // Stale means more than 5000 ms since the last touch; after resetLastTouch(true) the set
        // is stale at once.
        return (System.currentTimeMillis() - lastTouchTime) > 5000L;
    }

    public void resetLastTouch(boolean expired)
    {
        lastTouchTime = expired ? 0L : System.currentTimeMillis();
    }

    public boolean hasReadyItem()
    {
        for (ProfileAlbumImageState itm : items) {
            if (itm.isImageUploading()) {
                return true;
            }
        }
        return false;
    }

    public List<ProfileAlbumImageState> getItems()
    {
        // Returns a snapshot, so later adds, removals or updates to items do not show through the
        // returned list.
        return CollectionsKt.toList(items);
    }

    public ProfileAlbumImageState findById(int idIn)
    {
        // Ids outside 0..imageCount-1 return null without scanning; with imageCount 3, idIn 3
        // gives null even if an item with index 3 exists.
        if (idIn >= 0 && idIn < imageCount) {
            for (ProfileAlbumImageState itm : items) {
                if (itm.imageIndex == idIn) {
                    return itm;
                }
            }
            return null;
        }
        return null;
    }

    public int countFlagged()
    {
        int count = 0;
        for (ProfileAlbumImageState itm : items) {
            if (itm.isSelected) {
                count++;
            }
        }
        return count;
    }

    public boolean isPaused()
    {
        return paused;
    }

    /**
     * Each update method returns true only when an item with that index existed and the
     * replacement differs from it by equals.
     */
    public boolean updateThumbFailed(int idIn, boolean flag)
    {
        return updateItem(idIn, (ProfileAlbumImageState itm) -> toThumbFailed(flag, itm));
    }

    public boolean updateFullDownloading(int idIn, boolean flag)
    {
        return updateItem(idIn, (ProfileAlbumImageState itm) -> toFullDownloading(flag, itm));
    }

    public boolean updateFullFailed(int idIn, boolean flag)
    {
        return updateItem(idIn, (ProfileAlbumImageState itm) -> toFullFailed(flag, itm));
    }

    public boolean updateThumbDownloading(int idIn, boolean flag)
    {
        return updateItem(idIn, (ProfileAlbumImageState itm) -> toThumbDownloading(flag, itm));
    }

    public boolean updateDeleting(int idIn, boolean flag)
    {
        return updateItem(idIn, (ProfileAlbumImageState itm) -> toDeleting(flag, itm));
    }

    public boolean updateUploading(int idIn, boolean flag)
    {
        return updateItem(idIn, (ProfileAlbumImageState itm) -> toUploading(flag, itm));
    }

    // Bits 2 and 4 of the mask replace the image id and the thumbnail id with null.
    public static void addItemDefault(ImageSet setIn, int idIn, String imageIdIn, String thumbIdIn, int maskIn, Object ignored)
    {
        if ((maskIn & 2) != 0) {
            imageIdIn = null;
        }
        if ((maskIn & 4) != 0) {
            thumbIdIn = null;
        }
        setIn.addItem(idIn, imageIdIn, thumbIdIn);
    }

    public void addItem(int idIn, String id, String hash)
    {
        IdAndHash idAndHash;
        // IdAndHash is attached only when both id and hash have text; otherwise the album image
        // has none.
        if (ViewUtils.hasText(id) && ViewUtils.hasText(hash)) {
            Intrinsics.checkNotNull(id);
            Intrinsics.checkNotNull(hash);
            idAndHash = new IdAndHash(id, hash);
        } else {
            idAndHash = null;
        }
        // Removes any existing item with this index first, so re-adding an index replaces its
        // state instead of duplicating it.
        updateItem(idIn, (ProfileAlbumImageState ip) -> nullItem(ip));
        var albumImage = new ProfileAlbumImage(idIn, idAndHash);
        int ime = serialNumber;
        var key = new AlbumImageKey(ime, idIn);
        // Every state flag starts false in the new item.
        var item = new ProfileAlbumImageState(key, albumImage, false, false, false, false, false, false, 252, null);
        if (!items.contains(item)) {
            items.add(item);
        }
    }

    public void addNewItem(int imageIndex)
    {
        addItem(imageIndex, null, null);
    }

    public List<ProfileAlbumImageState> drainFlagged()
    {
        // Collects the selected items but then clears every item, unselected ones included, so the
        // set is empty afterwards.
        List<ProfileAlbumImageState> list = new LinkedList<>();
        for (ProfileAlbumImageState itm : items) {
            if (itm.isSelected) {
                list.add(itm);
            }
        }
        items.clear();
        return list;
    }

    public void setPaused(boolean new_paused)
    {
        paused = new_paused;
        if (new_paused) {
            hasBeenPaused = true;
        }
    }

    /**
     * Only the first item whose imageIndex matches is changed. A null result from update removes
     * that item, and a removal counts as a change because the old item is non-null. The iterator's
     * set and remove keep the list's order intact.
     */
    private boolean updateItem(int imageIndex, Function1<ProfileAlbumImageState, ProfileAlbumImageState> update)
    {
        ListIterator<ProfileAlbumImageState> iter = items.listIterator();
        while (iter.hasNext()) {
            var itm = iter.next();
            if (itm.imageIndex == imageIndex) {
                ProfileAlbumImageState mapped = update.invoke(itm);
                if (mapped != null) {
                    iter.set(mapped);
                } else {
                    iter.remove();
                }
                return !Intrinsics.areEqual(itm, mapped);
            }
        }
        return false;
    }

    /**
     * Returning null tells updateItem to remove the matched item.
     */
    private static final ProfileAlbumImageState nullItem(ProfileAlbumImageState p)
    {
        Intrinsics.checkNotNullParameter(p, "it");
        return null;
    }

    private static final ProfileAlbumImageState toUploading(boolean flag, ProfileAlbumImageState itm)
    {
        Intrinsics.checkNotNullParameter(itm, "it");
        return itm.withUploading(flag);
    }

    private static final ProfileAlbumImageState toDeleting(boolean flag, ProfileAlbumImageState itm)
    {
        Intrinsics.checkNotNullParameter(itm, "it");
        return itm.withDeleting(flag);
    }

    private static final ProfileAlbumImageState toThumbDownloading(boolean flag, ProfileAlbumImageState itm)
    {
        Intrinsics.checkNotNullParameter(itm, "it");
        return itm.withThumbDownloading(flag);
    }

    private static final ProfileAlbumImageState toFullDownloading(boolean flag, ProfileAlbumImageState itm)
    {
        Intrinsics.checkNotNullParameter(itm, "it");
        return itm.withFullDownloading(flag);
    }

    private static final ProfileAlbumImageState toThumbFailed(boolean flag, ProfileAlbumImageState itm)
    {
        Intrinsics.checkNotNullParameter(itm, "it");
        return itm.withThumbFailed(flag);
    }

    private static final ProfileAlbumImageState toFullFailed(boolean flag, ProfileAlbumImageState itm)
    {
        Intrinsics.checkNotNullParameter(itm, "it");
        return itm.withFullFailed(flag);
    }
}
