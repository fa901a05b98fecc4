/*
 * Live key-set view of a MapBuilder: membership, size, iteration, clearing and removals delegate
 * to the backing map. Adds are refused with UnsupportedOperationException.
 */
package collections.builders;

import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.AbstractMutableSet;

import kotlin.jvm.internal.markers.KMutableCollection;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public final class MapKeys extends AbstractMutableSet implements Set, KMutableCollection {
    public final MapBuilder backing;

    public MapKeys(MapBuilder backing) {
        Intrinsics.checkNotNullParameter(backing, "backing");
        this.backing = backing;
    }

    @Override
    public boolean add(Object element) {
        throw new UnsupportedOperationException();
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
    public boolean contains(Object element) {
        return this.backing.containsKey(element);
    }

    @Override
    public boolean isEmpty() {
        return this.backing.isEmpty();
    }

    @Override
    public Iterator iterator() {
        return this.backing.keysIterator();
    }

    @Override
    public boolean remove(Object element) {
        // Removing a key goes through the backing map's removeKey, so the whole mapping for that
        // key leaves the map.
        return this.backing.removeKey(element);
    }

    @Override
    public int getSize() {
        return this.backing.size();
    }

    @Override
    public boolean removeAll(Collection elements) {
        Intrinsics.checkNotNullParameter(elements, "elements");
        // The mutability check comes before the inherited bulk removal, so it runs even when no
        // key would be removed.
        this.backing.checkIsMutable();
        return super.removeAll(elements);
    }

    @Override
    public boolean retainAll(Collection elements) {
        Intrinsics.checkNotNullParameter(elements, "elements");
        // Same check-first order as removeAll, applied before any key is dropped.
        this.backing.checkIsMutable();
        return super.retainAll(elements);
    }
}
