/*
 * Maps the currently loaded pages to the requested page: an already loaded page is returned at
 * once, the next unloaded page is fetched, and a request further ahead fails.
 */
package app.roster;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;

import io.reactivex.rxjava3.functions.Function;

public final class LoadPageOrFetchMapper implements Function {
    public final int pageNumber;
    public final RosterPresenter presenter;

    public LoadPageOrFetchMapper(int pageNumber, RosterPresenter presenter) {
        this.pageNumber = pageNumber;
        this.presenter = presenter;
    }

    public final MaybeSource loadPageOrFetch(List loadedPages) {
        Intrinsics.checkNotNullParameter(loadedPages, "loadedPages");
        // Example with three pages loaded (0 to 2): page 1 is returned directly, page 3 takes the
        // fetch path, and page 5 errors saying page 3 was expected.
        if (this.pageNumber < loadedPages.size()) {
            return Maybe.just(loadedPages.get(this.pageNumber));
        }
        int size = loadedPages.size();
        if (this.pageNumber > size) {
            return Maybe.error(new Throwable("Expected the next page request to be page " + size + ", but was " + this.pageNumber + " instead"));
        }
        // Wait for the next page to arrive, then request it
        int size2 = loadedPages.size();
        // The filter waits for a list longer than the current one, so PageAtMapper can index
        // pageNumber, which equals that old size here; no such list within ten seconds ends in a
        // timeout error.
        Maybe maybe = presenter.pagesObservable.filter(new PageSizeExceedsPredicate(size2)).firstOrError().timeout(10L, TimeUnit.SECONDS).flatMapMaybe(new PageAtMapper(this.pageNumber));
        Intrinsics.checkNotNullExpressionValue(maybe, "flatMapMaybe(...)");
        presenter.getPagesFlow();
        return maybe;
    }

    @Override
    public Object apply(Object obj) {
        return loadPageOrFetch((List) obj);
    }
}
