package toastwindow

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.resources.LayoutIds
import app.resources.ViewIds

/**
 * An in-window toast: a message bar laid over rootView (layout go_toast) that stays for
 * [DISPLAY_MILLIS] or until tapped, then hides and tells the caller it was dismissed.
 */
class ToastWindow(private val rootView: ViewGroup) {

    private var container: View? = null
    private var pendingDismissal: Runnable? = null

    /**
     * Shows the message, replacing one on screen. onDismissed runs once, when it goes away.
     */
    fun show(message: String, onDismissed: () -> Unit) {
        val toast = container ?: LayoutInflater.from(rootView.context)
            .inflate(LayoutIds.go_toast, rootView, false)
            .also {
                rootView.addView(it)
                container = it
            }
        pendingDismissal?.run()
        toast.findViewById<TextView>(ViewIds.toast_text)?.text = message
        toast.visibility = View.VISIBLE
        val dismissal = Runnable { dismiss(onDismissed) }
        pendingDismissal = dismissal
        toast.setOnClickListener { dismiss(onDismissed) }
        toast.postDelayed(dismissal, DISPLAY_MILLIS)
    }

    /**
     * Hides the toast at once; onDismissed (if any) is then called.
     */
    fun dismiss(onDismissed: (() -> Unit)?) {
        val toast = container ?: return
        pendingDismissal?.let { toast.removeCallbacks(it) }
        pendingDismissal = null
        toast.setOnClickListener(null)
        toast.visibility = View.GONE
        onDismissed?.invoke()
    }

    companion object {
        const val DISPLAY_MILLIS = 3500L
    }
}
