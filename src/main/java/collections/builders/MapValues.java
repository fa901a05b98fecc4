/*
 * Live values view of a MapBuilder: membership, size, iteration, clearing and removals delegate to
 * the backing map. Adds are refused with UnsupportedOperationException, since the view has no key
 * to store a value under.
 */
package collections.builders;

import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.AbstractMutableCollection;

import kotlin.jvm.internal.markers.KMutableCollection;

import java.util.Collection;
import java.util.Iterator;

public final class MapValues extends AbstractMutableCollection implements Collection, KMutableCollection {
    public final MapBuilder backing;

    public MapValues(MapBuilder backing) {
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
        // Membership is answered by the backing map's containsValue rather than by scanning this
        // view.
        return this.backing.containsValue(element);
    }

    @Override
    public boolean isEmpty() {
        return this.backing.isEmpty();
    }

    @Override
    public Iterator iterator() {
        return this.backing.valuesIterator();
    }

    @Override
    public boolean remove(Object element) {
        // Removal by value is handled entirely by the backing map's removeValue.
        return this.backing.removeValue(element);
    }

    @Override
    public int getSize() {
        return this.backing.size();
    }

    @Override
    public boolean removeAll(Collection elements) {
        Intrinsics.checkNotNullParameter(elements, "elements");
        // The mutability check comes before the inherited bulk removal, so it runs even when no
        // value would match.
        this.backing.checkIsMutable();
        return super.removeAll(elements);
    }

    @Override
    public boolean retainAll(Collection elements) {
        Intrinsics.checkNotNullParameter(elements, "elements");
        // Same check-first order as removeAll, applied before any value is dropped.
        this.backing.checkIsMutable();
        return super.retainAll(elements);
    }
}
