/*
 * Passes a pages list only when it holds strictly more entries than size; with size 3, a list of
 * four passes and a list of three does not.
 */
package app.roster;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

import io.reactivex.rxjava3.functions.Predicate;

public final class PageSizeExceedsPredicate implements Predicate {
    public final int size;

    public PageSizeExceedsPredicate(int size) {
        this.size = size;
    }

    public final boolean sizeExceeds(List it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return it.size() > size;
    }

    @Override
    public boolean test(Object obj) {
        return sizeExceeds((List) obj);
    }
}
