package app.roster;

import java.util.List;

import l7.Maybe;
import l7.MaybeSource;

import b8.Intrinsics;

import o7.Function;

public final class PageAtMapper implements Function {
    public final int pageNumber;

    public PageAtMapper(int i) {
        this.pageNumber = i;
    }

    /**
     * Index is in range when fed after PageSizeExceedsPredicate(pageNumber): the list then holds
     * more than pageNumber pages.
     */
    public final MaybeSource pageAt(List updatedPagesList) {
        Intrinsics.e(updatedPagesList, "updatedPagesList");
        return Maybe.p(updatedPagesList.get(this.pageNumber));
    }

    @Override
    public Object apply(Object obj) {
        return pageAt((List) obj);
    }
}
