package im.twogo.godroid.toast

import android.view.ViewGroup
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.withResumed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import toastwindow.ToastWindow
import java.util.LinkedList
import java.util.Queue

class GoToast(
    rootView: ViewGroup,
    private val lifecycle: Lifecycle,
    private val onDismissed: ((List<String>) -> Unit)?
) {
    private val lifecycleObserver = object : DefaultLifecycleObserver {
        override fun onDestroy(owner: LifecycleOwner) {
            clearAll()
        }
    }

    private val view = ToastWindow(rootView)

    private val messageQueue: Queue<String> = LinkedList()

    private val scope = CoroutineScope(Dispatchers.Main)

    private var job: Job? = null

    private var headShown = false

    init {
        lifecycle.addObserver(lifecycleObserver)
    }

    // Hands the messages that were never shown to the callback.
    private fun clearAll() {
        // The head is dropped before the rest are reported only if it is the message on screen.
        if (headShown) messageQueue.poll()
        val messageList = mutableListOf<String>()
        messageList.addAll(messageQueue)
        messageQueue.clear()
        job?.cancel()
        view.dismiss(null)
        lifecycle.removeObserver(lifecycleObserver)
        onDismissed?.let { callback ->
            if (messageList.isNotEmpty()) {
                callback.invoke(messageList.toList())
            }
        }
    }

    private fun pollPeekAndShow() {
        // Runs when the current message is dismissed: drops it and shows the new head; an empty
        // queue ends the chain.
        messageQueue.poll()
        val nextMessage = messageQueue.peek() ?: return
        view.show(nextMessage, ::pollPeekAndShow)
    }

    // The head of the queue is the message on screen; later ones wait for it to be dismissed.
    fun show(message: String) {
        // A non-empty queue means a message is already showing or pending, so this one waits
        // behind it.
        if (messageQueue.isNotEmpty()) {
            messageQueue.add(message)
            return
        }
        messageQueue.add(message)
        headShown = false
        job?.cancel()
        job = scope.launch {
            // Waits until the lifecycle is resumed before showing.
            lifecycle.withResumed {
                headShown = true
                view.show(message, ::pollPeekAndShow)
            }
        }
    }
}
