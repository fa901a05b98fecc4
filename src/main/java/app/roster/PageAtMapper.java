/*
 * Picks the page at a fixed index from an updated pages list. It runs after
 * PageSizeExceedsPredicate has passed a list longer than that index, so the get stays in range.
 */
package app.roster;

import java.util.List;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;

import kotlin.jvm.internal.Intrinsics;

import io.reactivex.rxjava3.functions.Function;

public final class PageAtMapper implements Function {
    public final int pageNumber;

    public PageAtMapper(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public final MaybeSource pageAt(List updatedPagesList) {
        Intrinsics.checkNotNullParameter(updatedPagesList, "updatedPagesList");
        return Maybe.just(updatedPagesList.get(this.pageNumber));
    }

    @Override
    public Object apply(Object obj) {
        return pageAt((List) obj);
    }
}
