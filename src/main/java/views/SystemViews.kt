package views

import android.os.Build
import android.view.WindowInsets

/**
 * Top and bottom system-bar insets, read the same way on every API level: from API 30 through
 * the typed insets of the system bars, before that through the system window insets.
 */
fun WindowInsets.goSystemWindowInsetTop(): Int =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getInsets(WindowInsets.Type.systemBars()).top
    else @Suppress("DEPRECATION") systemWindowInsetTop

fun WindowInsets.goSystemWindowInsetBottom(): Int =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getInsets(WindowInsets.Type.systemBars()).bottom
    else @Suppress("DEPRECATION") systemWindowInsetBottom
