package app.view

import androidx.core.view.ViewGroupKt
import android.view.ViewGroup

/**
 * Lazy sequence. The view itself always comes first, so a plain View yields only itself.
 */
fun descendants(view: android.view.View) = sequence {
	yield(view)

	if (view is ViewGroup)
	{
		yieldAll(ViewGroupKt.c(view))
	}
}
