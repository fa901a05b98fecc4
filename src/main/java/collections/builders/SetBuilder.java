/*
 * Mutable set stored as the keys of a MapBuilder, which a caller fills and then freezes with
 * build. Reads, adds and removals delegate to the backing map. Bulk operations first call
 * checkIsMutable and then reuse the inherited element-wise loops. build marks the backing map
 * read-only and returns this set, or the shared EMPTY instance when nothing was added.
 */
package collections.builders;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.AbstractMutableSet;

import kotlin.jvm.internal.markers.KMutableCollection;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public final class SetBuilder extends AbstractMutableSet implements Set, Serializable, KMutableCollection {
    public static final Companion Companion = new Companion(null);
    /**
     * Shared empty result of build, backed by MapBuilder.Companion.empty().
     */
    public static final SetBuilder EMPTY = new SetBuilder(MapBuilder.Companion.empty());
    public final MapBuilder backing;

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public SetBuilder(MapBuilder backing) {
        Intrinsics.checkNotNullParameter(backing, "backing");
        this.backing = backing;
    }

    @Override
    public boolean add(Object element) {
        // The result of addKey decides the answer: zero or more counts as a change, a negative
        // value as none.
        return this.backing.addKey(element) >= 0;
    }

    @Override
    public boolean addAll(Collection elements) {
        Intrinsics.checkNotNullParameter(elements, "elements");
        this.backing.checkIsMutable();
        // The mutability check runs before the inherited loop, which adds elements one at a time
        // through add.
        return super.addAll(elements);
    }

    @Override
    public void clear() {
        this.backing.clear();
    }

    @Override
    public boolean contains(Object element) {
        return this.backing.containsKey(element);
    }

    public final Set build() {
        this.backing.makeReadOnly();
        // An empty builder returns EMPTY, so empty results share one instance. Either way, this
        // builder's own backing map has already been made read-only.
        return size() > 0 ? this : EMPTY;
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
        return this.backing.removeKey(element);
    }

    @Override
    public int getSize() {
        return this.backing.size();
    }

    @Override
    public boolean removeAll(Collection elements) {
        Intrinsics.checkNotNullParameter(elements, "elements");
        this.backing.checkIsMutable();
        return super.removeAll(elements);
    }

    @Override
    public boolean retainAll(Collection elements) {
        Intrinsics.checkNotNullParameter(elements, "elements");
        this.backing.checkIsMutable();
        return super.retainAll(elements);
    }

    /**
     * Starts from a fresh MapBuilder of its own.
     */
    public SetBuilder() {
        this(new MapBuilder());
    }
}
