package utils.file

import android.content.ContentResolver
import app.flow.rxSingle
import java.io.InputStream
import java.io.OutputStream
import l7.t_2

/**
 * Each method runs one suspend operation of this handle inside rxSingle and returns a t_2 result.
 * The result keeps the operation's nullability, so inputStreamJvm and imageMetaDataJvm may yield
 * null.
 */
abstract class GoFileHandleJvmBase : FileHandle {

    open suspend fun closeFileDescriptorJvm(): t_2<Unit> =
        rxSingle { closeFileDescriptorPlatform() }

    open fun deleteJvm(contentResolver: ContentResolver): t_2<Boolean> =
        rxSingle { delete(contentResolver) }

    open fun existsJvm(contentResolver: ContentResolver): t_2<Boolean> =
        rxSingle { exists(contentResolver) }

    open fun lengthJvm(contentResolver: ContentResolver): t_2<Long> =
        rxSingle { length(contentResolver) }

    open fun inputStreamJvm(contentResolver: ContentResolver): t_2<InputStream?> =
        rxSingle { inputStream(contentResolver) }

    open fun outputStreamJvm(contentResolver: ContentResolver): t_2<OutputStream> =
        rxSingle { outputStream(contentResolver) }

    open fun nameJvm(contentResolver: ContentResolver): t_2<String> =
        rxSingle { name(contentResolver) }

    open fun imageMetaDataJvm(contentResolver: ContentResolver): t_2<ImageMetaData?> =
        rxSingle { imageMetaData(contentResolver) }
}
