package utils.file

import android.net.Uri
import java.io.IOException

/**
 * Thrown when a content provider gives no stream, descriptor or cursor for a file handle's Uri.
 */
class FileHandleException(message: String) : IOException(message) {
    constructor(uri: Uri) : this("Could not access: $uri")
}
