/*
 * Shows one message at a time as a non-touchable popup anchored to rootView, fades it in, and
 * after a delay fades it out and dismisses it. show inflates and styles the view, places the
 * PopupWindow, stores it in popup, and then posts the fade-out on a main-looper handler. dismiss
 * clears popup and runs the completion callback. popup is the shared state: while it is showing,
 * show refuses new messages, and a delayed fade-out dismisses only if popup still refers to the
 * window that show created.
 */
package app.toast

import androidx.core.content.ContextCompat
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow
import android.widget.TextView
import app.db.CompatUtils
import app.db.ShadowedRoundRectDrawable
import app.db.ViewUtils
import app.resources.DrawableIds
import app.resources.LayoutIds
import app.resources.ViewIds
import logging.ErrorLogger

class ToastPresenter(val rootView: ViewGroup)
{
	companion object
	{
		private val tag = ToastPresenter::class.java.simpleName
		private fun applyNotFocusable(vg:ViewGroup)
		{
			// The cast assumes the popup's root carries WindowManager.LayoutParams. Adding
			// FLAG_NOT_TOUCHABLE and then calling updateViewLayout lets touches pass through to
			// the windows below.
			val params = vg.layoutParams as WindowManager.LayoutParams
			params.flags = params.flags or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE

			val windowManager = ViewUtils.getContextWindowManager(vg.context)
			windowManager.updateViewLayout(vg, params)
		}

		private fun createInflater(context:Context):LayoutInflater
		{
			// On API 31 and above, a non-UI context is logged with a stack trace but is still used
			// for inflating.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !context.isUiContext)
			{
				Log.w(tag, Throwable("Warning, supplied context is not a UI Context!"))
			}
			return LayoutInflater.from(context)
		}

		private fun applyIcon(_textView:TextView, icon:Int)
		{
			// setCompoundDrawables draws with the bounds as set, so the icon is given a 16dp
			// square first.
			val iconDimension = ViewUtils.dipToPixels(_textView.resources, 16f).toInt()
			val drawable = ContextCompat.getDrawable(_textView.context, icon)!!
			drawable.setBounds(0, 0, iconDimension, iconDimension)
			_textView.setCompoundDrawables(drawable, null, null, null)
		}
	}

	private var popup : PopupWindow? = null
	private val handler = Handler(Looper.getMainLooper())

	fun dismiss(onDismissed:(() -> Unit)?)
	{
		popup?.let {
			// popup is cleared before dismissing, so a repeated call does nothing. The callback
			// runs only if the window was actually showing.
			popup = null
			if (it.isShowing)
			{
				it.dismiss()
				onDismissed?.invoke()
			}
		}
	}

	@Suppress("MemberVisibilityCanBePrivate")
	fun isAttached(view:View):Boolean = view.windowToken != null

	fun show(
		message:String,
		locationXOffset:Int,
		locationYOffset:Int,
		duration:Long,
		onToastCompleted:(()->Unit)?
	) : Boolean
	{
		if (popup?.isShowing == true)
		{
			return false
		}

		val inflater = createInflater(rootView.context)
		val view = inflater.inflate(LayoutIds.go_toast, rootView, false)
		val container = view.findViewById<ViewGroup>(ViewIds.toast_container)!!
		val bgColor = CompatUtils.getColorCompat(rootView.context, android.R.color.white)

		CompatUtils.setBackgroundCompat(
			container,
			ShadowedRoundRectDrawable(
				bgColor,
				64f
			)
		)
		view.findViewById<TextView>(ViewIds.toast_text)!!.let {
			it.text = message
			applyIcon(it,DrawableIds.ic_launcher)
		}

		val popup = PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false)
		popup.inputMethodMode = PopupWindow.INPUT_METHOD_NEEDED
		popup.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
		// If rootView has no window token, show returns false without storing or showing the
		// popup.
		if (isAttached(rootView).not())
		{
			return false
		}
		try
		{
			popup.showAtLocation(
				rootView,
				Gravity.CENTER_HORIZONTAL.or(Gravity.TOP),
				locationXOffset,
				locationYOffset - ViewUtils.dipToPixels(rootView.resources, 128f).toInt()
			)
			// The popup is stored only after showAtLocation succeeds.
			this.popup = popup
			(view.parent as? ViewGroup)?.let()
			{
				applyNotFocusable(it)
			}

			ViewUtils.fadeInWithCallback(
				container,
				400L,
				null
			)
			handler.postDelayed(
				{
					ViewUtils.fadeOutWithCallback(
						container,
						400L
					)
					{
						// The identity check stops a stale fade-out from dismissing a newer toast.
						if (this.popup === popup) dismiss(onToastCompleted)
					}
				},
				duration
			)
			return true
		} catch (e : WindowManager.BadTokenException)
		{
			// A bad window token is logged, and show then returns false.
			ErrorLogger.logException(e)
		}
		return false
	}

	fun showMessage(message: String,onToastCompleted: () -> Unit) : Boolean
	{
		// With a 2000px screen at density 2, y is 2000 - 256 = 1744px from the top, which places
		// the toast near the bottom.
		return show(message,0,ViewUtils.getContextScreenHeight(rootView.context),3500L, onToastCompleted)
	}
}
