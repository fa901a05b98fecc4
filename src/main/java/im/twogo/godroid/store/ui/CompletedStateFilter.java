/*
 * Rx predicate that passes only loaded options states, so later stages can cast to LoadedState
 * without checking.
 */
package im.twogo.godroid.store.ui;

import io.reactivex.rxjava3.functions.Predicate;

import purchase.options.OptionsState;

public final class CompletedStateFilter implements Predicate {

    public static final CompletedStateFilter INSTANCE = new CompletedStateFilter();

    public final boolean matchesState(OptionsState state) {
        return state instanceof OptionsState.LoadedState;
    }

    @Override
    public boolean test(Object obj) {
        // A value that is not an OptionsState throws ClassCastException.
        return matchesState((OptionsState) obj);
    }

    public CompletedStateFilter() {
    }
}
