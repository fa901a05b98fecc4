/*
 * Provides linear search over a slice of a long array and a fixed-size, writable List<Long> view
 * of such a slice. asList wraps a whole array in a LongArrayList. The view's lookups go through
 * indexOfRange and lastIndexOfRange to the scanning methods, and its hashCode folds each element
 * through hashCode2. A view and each subList taken from it share one backing array, so a set
 * through one is seen by all overlapping views.
 */
package collections;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.Collections;
import java.util.List;
import java.util.RandomAccess;
import java.util.Spliterator;
import java.util.Spliterators;

/**
 * Static utility methods for arrays of {@code long} values.
 */
public abstract class Longs {

    /**
     * Returns the absolute array index of the first match in [start, end), or -1; an empty or
     * reversed range returns -1 without reading the array.
     */
    public static int indexOfRange(long[] array, long target, int start, int end) {
        return indexOfRange2(array, target, start, end);
    }

    public static int lastIndexOfRange(long[] array, long target, int start, int end) {
        return lastIndexOfRange2(array, target, start, end);
    }

    /**
     * Returns a fixed-size list backed by the specified array. The list supports
     * {@link List#set(int, Object)}, but any attempt to set a value to
     * {@code null} will result in a {@link NullPointerException}.
     *
     * @param backingArray the array to back the list
     * @return a list view of the array
     */
    public static List<Long> asList(long... backingArray) {
        // Empty input gets Collections.emptyList(), so a view built here holds at least one
        // element.
        if (backingArray.length == 0) {
            return Collections.emptyList();
        }
        return new LongArrayList(backingArray);
    }

    /** Fixed-size list view over the range [start, end) of a long array. */
    public static class LongArrayList extends AbstractList<Long>
    implements RandomAccess, Serializable {
        /**
         * The view covers values[start] through values[end - 1] of the caller's array, which is
         * held by reference.
         */
        public final long[] values;
        public final int start;
        public final int end;

        public LongArrayList(long[] array) {
            this(array, 0, array.length);
        }

        public LongArrayList(long[] values, int start, int end) {
            this.values = values;
            this.start = start;
            this.end = end;
        }

        @Override
        public int size() {
            return end - start;
        }

        @Override
        public boolean isEmpty() {
            // Returns false without checking the range, relying on asList and subList never
            // building an empty view.
            return false;
        }

        @Override
        public Long get(int index) {
            Preconditions.checkElementIndex(index, size());
            return values[start + index];
        }

        @Override
        public boolean contains(Object target) {
            // Only Long targets match: contains(5) with an Integer argument is false even if the
            // array holds 5L.
            return (target instanceof Long)
            && indexOfRange(values, (Long) target, start, end) != -1;
        }

        @Override
        public int indexOf(Object target) {
            if (target instanceof Long) {
                int i = indexOfRange(values, (Long) target, start, end);
                if (i >= 0) {
                    // Converts the array index to a view index, e.g. start 2 and a match at
                    // values[5] gives 3.
                    return i - start;
                }
            }
            return -1;
        }

        @Override
        public int lastIndexOf(Object target) {
            if (target instanceof Long) {
                int i = lastIndexOfRange(values, (Long) target, start, end);
                if (i >= 0) {
                    return i - start;
                }
            }
            return -1;
        }

        public Long replaceAt(int index, Long newValue) {
            Preconditions.checkElementIndex(index, size());
            // checkNotNull throws NullPointerException for a null newValue before the array is
            // written, so the array stays unchanged.
            long oldValue = values[start + index];
            values[start + index] = Preconditions.checkNotNull(newValue);
            return oldValue;
        }

        @Override
        public Long set(int index, Long element) {
            return replaceAt(index, element);
        }

        @Override
        public List<Long> subList(int fromIndex, int toIndex) {
            int size = size();
            Preconditions.checkPositionIndexes(fromIndex, toIndex, size);
            if (fromIndex == toIndex) {
                return Collections.emptyList();
            }
            // Offsets are relative to this view's start: with start 2, subList(1, 3) covers
            // values[3] and values[4].
            return new LongArrayList(values, start + fromIndex, start + toIndex);
        }

        @Override
        public boolean equals(Object object) {
            if (object == this) {
                return true;
            }
            // Compares primitive longs pairwise without boxing; other lists fall back to
            // AbstractList's element-wise equals.
            if (object instanceof LongArrayList) {
                LongArrayList that = (LongArrayList) object;
                int size = size();
                if (that.size() != size) {
                    return false;
                }
                for (int i = 0; i < size; i++) {
                    if (values[start + i] != that.values[that.start + i]) {
                        return false;
                    }
                }
                return true;
            }
            return super.equals(object);
        }

        @Override
        public int hashCode() {
            int result = 1;
            for (int i = start; i < end; i++) {
                // Uses the List.hashCode formula, and hashCode2 matches Long.hashCode, so a view
                // hashes like any equal List<Long>.
                result = 31 * result + hashCode2(values[i]);
            }
            return result;
        }

        @Override
        public String toString() {
            // Reads values[start] before the loop, relying on the view being non-empty.
            StringBuilder builder = new StringBuilder(size() * 10);
            builder.append('[').append(values[start]);
            for (int i = start + 1; i < end; i++) {
                builder.append(", ").append(values[i]);
            }
            return builder.append(']').toString();
        }

        @Override
        public Spliterator.OfLong spliterator() {
            return Spliterators.spliterator(values, start, end, Spliterator.ORDERED);
        }
    }

    public static int hashCode2(long value) {
        // Folds the high 32 bits into the low ones: 1L << 32 becomes 0x100000001 and hashes to 1,
        // and -1L hashes to 0.
        return ((int) (value ^ (value >>> 32)));
    }

    public static int indexOfRange2(long[] array, long target, int start, int end) {
        for (int i = start; i < end; i++) {
            if (array[i] == target) {
                return i;
            }
        }
        return -1;
    }

    public static int lastIndexOfRange2(long[] array, long target, int start, int end) {
        for (int i = end - 1; i >= start; i--) {
            if (array[i] == target) {
                return i;
            }
        }
        return -1;
    }
}
