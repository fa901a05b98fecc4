/*
 * Live entry-set view of a MapBuilder: size, emptiness, lookups, iteration, clearing and removals
 * all go straight to the backing map, so the view reflects its current contents. Adding entries is
 * refused with UnsupportedOperationException, both singly and in bulk.
 */
package collections.builders;

import kotlin.jvm.internal.Intrinsics;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public final class MapEntries extends AbstractMapBuilderEntrySet {
    public final MapBuilder backing;

    public MapEntries(MapBuilder backing) {
        Intrinsics.checkNotNullParameter(backing, "backing");
        this.backing = backing;
    }

    @Override
    public boolean add(Object element) {
        // Routes through addEntry, which refuses. An argument that is not a Map.Entry fails the
        // cast first with ClassCastException.
        return addEntry((Map.Entry) element);
    }

    @Override
    public boolean addAll(Collection elements) {
        Intrinsics.checkNotNullParameter(elements, "elements");
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        this.backing.clear();
    }

    @Override
    public boolean containsAll(Collection elements) {
        Intrinsics.checkNotNullParameter(elements, "elements");
        return this.backing.containsAllEntries(elements);
    }

    @Override
    public boolean isEmpty() {
        return this.backing.isEmpty();
    }

    @Override
    public Iterator iterator() {
        return this.backing.entriesIterator();
    }

    @Override
    public int getSize() {
        return this.backing.size();
    }

    public boolean addEntry(Map.Entry element) {
        Intrinsics.checkNotNullParameter(element, "element");
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeAll(Collection elements) {
        Intrinsics.checkNotNullParameter(elements, "elements");
        // The mutability check runs before the inherited bulk removal, so it applies even when no
        // element would match.
        this.backing.checkIsMutable();
        return super.removeAll(elements);
    }

    @Override
    public boolean retainAll(Collection elements) {
        Intrinsics.checkNotNullParameter(elements, "elements");
        // Same ordering as removeAll: the mutability check comes before any element is examined.
        this.backing.checkIsMutable();
        return super.retainAll(elements);
    }

    @Override
    public boolean containsEntry(Map.Entry element) {
        Intrinsics.checkNotNullParameter(element, "element");
        return this.backing.containsEntry(element);
    }

    @Override
    public boolean removeEntry(Map.Entry element) {
        Intrinsics.checkNotNullParameter(element, "element");
        return this.backing.removeEntry(element);
    }
}
