/*
 * Inflates a status banner into this frame and shows formatted status text that can be tapped.
 * Text and click handler are set by setAction, while show and hide only toggle visibility, so a
 * caller must call show for the banner to appear.
 */
package views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import app.contacts.EmoticonModel
import app.resources.LayoutIds
import app.resources.ViewIds

class StatusView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    constructor(context: Context) : this(context, null)

    private val messageView: EmoticonUpdatingTextView

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflating with this as the root attaches the banner's views here, which lets
        // findViewById below find the message view.
        inflater.inflate(LayoutIds.status_banner, this)
        messageView = findViewById(ViewIds.status_view)
    }

    fun hide() {
        visibility = GONE
    }

    /**
     * Passing null as the listener removes any earlier click handler.
     */
    fun setAction(status: String, listener: OnClickListener?) {
        setOnClickListener(listener)
        messageView.setTextAndFormat(status, true, false, true, true, EmoticonModel.getInstance())
    }

    fun show() {
        visibility = VISIBLE
    }
}
