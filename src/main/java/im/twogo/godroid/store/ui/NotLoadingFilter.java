/*
 * Rx predicate that passes every options state except LoadingState; null also passes, because
 * instanceof is false for null.
 */
package im.twogo.godroid.store.ui;

import purchase.options.OptionsState;

public final class NotLoadingFilter implements io.reactivex.rxjava3.functions.Predicate {
    public static final NotLoadingFilter INSTANCE = new NotLoadingFilter();

    public final boolean isNotLoading(OptionsState optionsState) {
        return !(optionsState instanceof OptionsState.LoadingState);
    }

    @Override
    public boolean test(Object obj) {
        return isNotLoading((OptionsState) obj);
    }
}
