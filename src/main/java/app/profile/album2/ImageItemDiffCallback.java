package app.profile.album2;

import androidx.recyclerview.widget.DiffUtil;

import kotlin.jvm.internal.Intrinsics;

/**
 * Items match when the position text, for example "3", is the same: a page whose state changes
 * (its download ends) stays the same page and is bound again in place. Contents match only when
 * fully equal.
 */
public final class ImageItemDiffCallback extends DiffUtil.ItemCallback {
    public ImageItemDiffCallback() {
    }

    @Override
    public boolean areItemsTheSame(Object p1, Object p2) {
        return this.isSameItem((ImageItem) p1, (ImageItem) p2);
    }

    @Override
    public boolean areContentsTheSame(Object p1, Object p2) {
        return this.hasSameContent((ImageItem) p1, (ImageItem) p2);
    }

    public boolean isSameItem(ImageItem oldItem, ImageItem newItem) {
        Intrinsics.checkNotNullParameter(oldItem, "oldItem");
        Intrinsics.checkNotNullParameter(newItem, "newItem");
        return Intrinsics.areEqual(oldItem.getPositionText(), newItem.getPositionText());
    }

    public boolean hasSameContent(ImageItem oldItem, ImageItem newItem) {
        Intrinsics.checkNotNullParameter(oldItem, "oldItem");
        Intrinsics.checkNotNullParameter(newItem, "newItem");
        return Intrinsics.areEqual(oldItem, newItem);
    }
}
