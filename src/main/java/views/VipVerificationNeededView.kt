/*
 * Inflates a banner that shows a message with a fixed VIP icon in front and an optional click
 * handler. setAction sets the text, icon and listener, while show and hide only toggle visibility.
 * The message view is resolved once during init from the inflated layout.
 */
package views

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import app.db.DrawableUtils
import app.resources.DrawableIds
import app.resources.LayoutIds
import app.resources.ViewIds
import app.system.ActivityManagerProvider

class VipVerificationNeededView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    private val messageView: TextView

    init {
        val inflater = ActivityManagerProvider.getLayoutInflater(context)
        inflater.inflate(LayoutIds.vip_verification_needed_banner, this)
        messageView = findViewById(ViewIds.vip_verification_needed)
    }

    fun hide() {
        visibility = GONE
    }

    /**
     * Omitting the listener passes null, which replaces any handler set earlier.
     */
    fun setAction(text: String, listener: OnClickListener? = null) {
        setOnClickListener(listener)
        messageView.text = text
        // The non-null assertion throws a NullPointerException if loadSquareDrawable returns null,
        // so the icon resource must load before the text can show with its icon.
        messageView.setCompoundDrawables(DrawableUtils.loadSquareDrawable(context, DrawableIds.ic_vip_opaque_circular_1dp_insets, 24f)!!, null, null, null)
    }

    fun show() {
        visibility = VISIBLE
    }
}
