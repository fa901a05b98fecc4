/*
 * A text view that sends its caps setting and input filters through an emoji2 helper. The helper
 * is set up in init so that emoji display through the compat library.
 */
package im.twogo.godroid.reactions

import android.content.Context
import android.text.InputFilter
import android.util.AttributeSet
import androidx.emoji2.viewsintegration.EmojiTextViewHelper
import androidx.appcompat.widget.AppCompatTextView

class EmojiCompatTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private var emojiTextViewHelper: EmojiTextViewHelper? = null

    /**
     * Built on first access and then reused, so init and both overrides share one helper instance.
     */
    private val emojiHelper: EmojiTextViewHelper
        get() {
            if (emojiTextViewHelper == null) {
                emojiTextViewHelper = EmojiTextViewHelper(this)
            }
            return emojiTextViewHelper!!
        }

    init {
        emojiHelper.updateTransformationMethod()
    }

    override fun setAllCaps(allCaps: Boolean) {
        super.setAllCaps(allCaps)
        emojiHelper.setAllCaps(allCaps)
    }

    override fun setFilters(filters: Array<InputFilter>) {
        // The helper returns the given filters with its own emoji filter added, and that combined
        // array is what the view stores.
        super.setFilters(emojiHelper.getFilters(filters))
    }
}
