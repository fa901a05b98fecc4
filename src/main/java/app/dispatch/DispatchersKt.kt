/*
 * Lazily wraps a database's query and transaction executors as coroutine dispatchers. Each
 * dispatcher is stored in the database's attribute map under its own key, so later calls for the
 * same database return the same instance.
 */
package app.dispatch

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

// The dispatcher is created once and cached in the database's attribute map
fun getQueryDispatcher(database: Database): CoroutineDispatcher {
    val attributes = database.attributes()
    var dispatcher = attributes["QueryDispatcher"]
    if (dispatcher == null) {
        dispatcher = database.queryExecutor().asCoroutineDispatcher()
        attributes["QueryDispatcher"] = dispatcher
    }

    return dispatcher as CoroutineDispatcher
}

/**
 * This is kept internal and cached under a separate key from the query dispatcher, so the two
 * executors never share one dispatcher.
 */
internal fun getTransactionDispatcher(database: Database): CoroutineDispatcher {
    val attributes = database.attributes()
    var dispatcher = attributes["TransactionDispatcher"]
    if (dispatcher == null) {
        dispatcher = database.transactionExecutor().asCoroutineDispatcher()
        attributes["TransactionDispatcher"] = dispatcher
    }

    return dispatcher as CoroutineDispatcher
}
