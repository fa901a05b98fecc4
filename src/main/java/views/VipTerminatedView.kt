/*
 * Inflates a banner with a message and a leading VIP status icon built from the given VIP status
 * and star level. setAction fills in the text, icon and click handler, and show and hide only
 * change visibility. The message view is looked up once during init, so setAction relies on the
 * inflated layout containing that id.
 */
package views

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import app.badge.VipStatusDrawable
import app.db.StarLevel
import app.model.vip.VipStatus
import app.resources.LayoutIds
import app.resources.ViewIds
import app.system.ActivityManagerProvider

/**
 * JvmOverloads generates the context-only, context-plus-attributes and full constructors, so the
 * view can be built from code or from XML layouts.
 */
class VipTerminatedView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    private val messageView: TextView

    init {
        val inflater = ActivityManagerProvider.getLayoutInflater(context)
        inflater.inflate(LayoutIds.vip_terminated_banner, this)
        messageView = findViewById(ViewIds.vip_terminated)
    }

    fun hide() {
        visibility = GONE
    }

    /**
     * The listener defaults to null, so calling without one clears any earlier click handler.
     */
    fun setAction(text: String, vip: VipStatus, startLevel: StarLevel, listener: OnClickListener? = null) {
        setOnClickListener(listener)
        messageView.text = text
        // setCompoundDrawables keeps the drawable's current bounds instead of its intrinsic size,
        // and the icon goes at the start, with no top, end or bottom drawables.
        messageView.setCompoundDrawables(VipStatusDrawable(context, startLevel, vip, true, true, 24f, 2f).drawable, null, null, null)
    }

    fun show() {
        visibility = VISIBLE
    }
}
