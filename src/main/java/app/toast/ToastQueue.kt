/*
 * Queues messages and shows them one at a time through ToastPresenter, bound to a Lifecycle. The
 * head of messages is the message currently displayed. enqueue starts display only when the queue
 * was empty, and each completion callback, pollPeekAndShow, removes the head and shows the next
 * message. When the lifecycle is destroyed, the observer cancels the job, dismisses the popup, and
 * passes any messages still waiting to onShown.
 */
package app.toast

import android.view.ViewGroup
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleDestroyedException
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.withResumed
import java.util.LinkedList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ToastQueue(
	rootView:ViewGroup,
	private val lifecycle:Lifecycle,
	private val onShown:((List<String>) -> Unit)?
)
{
	private val presenter = ToastPresenter(rootView)
	private val messages = LinkedList<String>()
	private val scope = CoroutineScope(Dispatchers.Main)
	private var job : Job? = null
	private val observer = object : DefaultLifecycleObserver
	{
		override fun onDestroy(owner:LifecycleOwner)
		{
			dispose()
		}
	}
	init
	{
		lifecycle.addObserver(observer)
	}

	private fun dispose()
	{
		// Drops the head, which is the message being shown, so only unshown messages are reported.
		messages.poll()
		val messagesLeft= ArrayList<String>().also{
			it.addAll(messages)
			messages.clear()
		}
		job?.cancel()
		presenter.dismiss(null)
		lifecycle.removeObserver(observer)

		if (messagesLeft.isNotEmpty())
		{
			onShown?.invoke(messagesLeft.toList())
		}
	}
	private fun pollPeekAndShow()
	{
		messages.poll()
		messages.peek()?.run {
			presenter.showMessage(this,::pollPeekAndShow)
		}
	}

	fun enqueue(message:String)
	{
		if (messages.isNotEmpty())
		{
			messages.add(message)
			return
		}
		// messages is empty
		messages.add(message)
		job?.cancel()
		job = scope.launch {
			val canRunImmediately =
				!Dispatchers.Main.immediate.isDispatchNeeded(coroutineContext) && lifecycle.currentState.run {
					if (this == Lifecycle.State.DESTROYED)
					{
						throw LifecycleDestroyedException()
					}
					this >= Lifecycle.State.RESUMED
				}
			if (canRunImmediately)
			{
				presenter.showMessage(message,::pollPeekAndShow)
			} else
			{
				// Otherwise suspends until the lifecycle reaches RESUMED.
				lifecycle.withResumed {
					presenter.showMessage(message,::pollPeekAndShow)
				}
			}
		}
	}
}
