/*
 * Wraps the tag, title, message, button label and URI of a link-open prompt as a chat action.
 * Performing it hands all five to the link-open dialog launcher and returns true, and equality and
 * hashing cover the same five fields.
 */
package im.twogo.godroid.linkopen

import android.app.Activity
import android.net.Uri
import app.db.ChatAction

class LinkOpenInfoMessage(
        val tag: String,
        val title: String,
        val message: String,
        val button: String,
        val uri: Uri) : ChatAction() {
    override fun perform(hostActivity: Activity): Boolean {
        LinkOpenDialogActivity.launcher.start(hostActivity, tag, title, message, button, uri)
        return true
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing javaClass instead of using an is-check means a subclass instance never equals
        // a plain instance, which keeps equals symmetric.
        if (javaClass != other?.javaClass) return false

        other as LinkOpenInfoMessage

        if (tag != other.tag) return false
        if (title != other.title) return false
        if (message != other.message) return false
        if (button != other.button) return false
        if (uri != other.uri) return false

        return true
    }

    override fun hashCode(): Int {
        var result = tag.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + message.hashCode()
        result = 31 * result + button.hashCode()
        result = 31 * result + uri.hashCode()
        return result
    }
}
