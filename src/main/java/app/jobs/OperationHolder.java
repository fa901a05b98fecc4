package app.jobs;

import androidx.lifecycle.A_2;

import Z4.d_2;

/**
 * Holds both given handles; neither can be replaced after construction.
 */
public final class OperationHolder implements Operation {

    public final d_2 future;
    public final A_2 state;

    public OperationHolder(final A_2 state,
                    final d_2 future) {
        this.state = state;
        this.future = future;
    }
}
