/*
 * Lazily yields view first, then every descendant when view is a ViewGroup.
 */
package app.view

import androidx.core.view.descendants
import android.view.ViewGroup

fun descendants(view: android.view.View) = sequence {
	yield(view)

	if (view is ViewGroup)
	{
		yieldAll(view.descendants)
	}
}
