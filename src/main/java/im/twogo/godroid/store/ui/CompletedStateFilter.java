package im.twogo.godroid.store.ui;

import o7.i_2;

import purchase.options.OptionsState;

/**
 * Passes only LoadedState. Loading and failed states never reach the list, so it keeps its last
 * contents.
 */
public final class CompletedStateFilter implements i_2 {

    public static final CompletedStateFilter INSTANCE = new CompletedStateFilter();

    public final boolean matchesState(OptionsState state) {
        return state instanceof OptionsState.LoadedState;
    }

    @Override
    public boolean test(Object obj) {
        return matchesState((OptionsState) obj);
    }

    public CompletedStateFilter() {
    }
}
