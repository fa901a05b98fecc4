/*
 * Base for constraint checks that read a tracked value of type T and test it against a subclass's
 * limit. The test runs once through isWorkSpecConstrained or on every update through the flow from
 * track.
 */
package work.constraints.controllers

import androidx.work.Constraints
import androidx.work.impl.constraints.trackers.ConstraintTracker
import androidx.work.impl.model.WorkSpec
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import androidx.work.impl.constraints.controllers.ConstraintController.OnConstraintUpdatedCallback
import androidx.work.impl.constraints.ConstraintsState

abstract class ConstraintController<T : Any>(
    val tracker: ConstraintTracker<T>
) : ConstraintChecker {

    abstract val limit: Int

    abstract fun isWithinLimit(value: T): Boolean

    override fun isWorkSpecConstrained(workSpec: WorkSpec): Boolean {
        return canTrack(workSpec) && isWithinLimit(tracker.currentValue())
    }

    /**
     * The constraints argument is not read; the listener is removed when the flow is cancelled or
     * closed.
     */
    override fun track(constraints: Constraints): Flow<ConstraintsState> = callbackFlow {
        val listener = object : OnConstraintUpdatedCallback<T> {
            override fun onConstraintChanged(value: T) {
                val state = if (isWithinLimit(value)) {
                    ConstraintsState.Constrained(limit)
                } else {
                    ConstraintsState.Unconstrained
                }

                // trySend does not suspend; it drops this state if the channel cannot take it.
                channel.trySend(state)
            }
        }
        tracker.addListener(listener)
        awaitClose {
            tracker.removeListener(listener)
        }
    }
}
