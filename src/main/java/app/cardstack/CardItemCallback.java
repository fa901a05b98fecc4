/*
 * DiffUtil callback for Identifiable cards. areItemsTheSame matches two cards by getId, and
 * areContentsTheSame matches them by equals; both use the null-safe Intrinsics.areEqual.
 */
package app.cardstack;

import kotlin.jvm.internal.Intrinsics;

public final class CardItemCallback extends androidx.recyclerview.widget.DiffUtil.ItemCallback
{
    public CardItemCallback() {
        super();
    }

    public boolean compareItems(Identifiable oldItem, Identifiable newItem) {
        Intrinsics.checkNotNullParameter(oldItem, "oldItem");
        Intrinsics.checkNotNullParameter(newItem, "newItem");
        return Intrinsics.areEqual(oldItem, newItem);
    }

    public boolean compareIds(Identifiable oldItem, Identifiable newItem) {
        Intrinsics.checkNotNullParameter(oldItem, "oldItem");
        Intrinsics.checkNotNullParameter(newItem, "newItem");
        return Intrinsics.areEqual(oldItem.getId(), newItem.getId());
    }

    @Override
    public boolean areContentsTheSame(Object oldItem, Object newItem) {
        return this.compareItems((Identifiable)oldItem, (Identifiable)newItem);
    }

    /**
     * Both items must be non-null Identifiable values, because the casts and checkNotNullParameter
     * throw otherwise. For example, two cards with id "7" but different fields count as the same
     * item with changed contents. DiffUtil then reports a change rather than a removal plus an
     * insertion.
     */
    @Override
    public boolean areItemsTheSame(Object oldItem, Object newItem) {
        return this.compareIds((Identifiable)oldItem, (Identifiable)newItem);
    }
}
