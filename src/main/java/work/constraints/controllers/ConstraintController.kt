package work.constraints.controllers

import app.jobs.Constraints
import work.constraints.trackers.ConstraintsTracker
import work.model.WorkSpec
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import work.constraints.Callback
import work.constraints.ConstraintState

abstract class ConstraintController<T : Any>(
    val tracker: ConstraintsTracker<T>
) : ConstraintChecker {

    abstract val limit: Int

    abstract fun isWithinLimit(value: T): Boolean

    override fun isWorkSpecConstrained(workSpec: WorkSpec): Boolean {
        // Constrained only if the spec can be tracked and the tracker's current value is within
        // the limit.
        return canTrack(workSpec) && isWithinLimit(tracker.currentValue())
    }

    override fun track(constraints: Constraints): Flow<ConstraintState> = callbackFlow {
        val listener = object : Callback<T> {
            override fun onConstraintChanged(value: T) {
                val state = if (isWithinLimit(value)) {
                    ConstraintState.Constrained(limit)
                } else {
                    ConstraintState.Unconstrained
                }

                // trySend never suspends inside the callback, and its result is ignored.
                channel.trySend(state)
            }
        }
        tracker.addListener(listener)
        // Keeps the flow open until the collector stops, then detaches the listener from the
        // tracker.
        awaitClose {
            tracker.removeListener(listener)
        }
    }
}
