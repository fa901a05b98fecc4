/*
 * A fixed-capacity stack of reusable instances: release pushes onto the top of items, acquire pops
 * from it, and size counts the filled slots from 0 to size-1.
 */
package app.pool

import androidx.core.util.Pools

open class SimplePool<T : Any>(maxPoolSize: Int) : Pools.Pool<T> {
    private val items: Array<Any?>
    private var size = 0

    init {
        require(maxPoolSize > 0) { "The max pool size must be > 0" }
        items = arrayOfNulls(maxPoolSize)
    }

    override fun release(instance: T): Boolean {
        // The duplicate check compares identity across every pooled slot, so each release costs
        // time in proportion to the current size.
        if (isInPool(instance)) {
            throw IllegalStateException("Already in the pool!")
        }
        if (size < items.size) {
            items[size] = instance
            size++
            return true
        }
        // When all slots are full, the instance is not kept and the caller gets false.
        return false
    }

    @Suppress("UNCHECKED_CAST")
    override fun acquire(): T? {
        if (size > 0) {
            val index = size - 1
            val instance = items[index] as T
            // Clearing the slot drops the pool's reference to the instance it hands out.
            items[index] = null
            size--
            return instance
        }
        return null
    }

    private fun isInPool(instance: T): Boolean {
        for (i in 0 until size) {
            if (items[i] === instance) {
                return true
            }
        }
        return false
    }
}
