/*
 * Holds a LiveData state and a ListenableFuture, stored as given without null checks, as an
 * Operation with no further behavior.
 */
package app.jobs;

import androidx.lifecycle.LiveData;

import com.google.common.util.concurrent.ListenableFuture;

public final class OperationHolder implements Operation {

    public final ListenableFuture future;
    public final LiveData state;

    public OperationHolder(final LiveData state,
                    final ListenableFuture future) {
        this.state = state;
        this.future = future;
    }
}
