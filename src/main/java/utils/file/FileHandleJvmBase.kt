package utils.file

import android.content.ContentResolver
import kotlinx.coroutines.rx3.RxSingleKt
import java.io.InputStream
import java.io.OutputStream
import io.reactivex.rxjava3.core.Single

/**
 * Each method runs one suspend operation of this handle inside RxSingleKt and returns a Single result.
 * The result keeps the operation's nullability, so inputStreamJvm and imageMetaDataJvm may yield
 * null.
 */
abstract class GoFileHandleJvmBase : FileHandle {

    open suspend fun closeFileDescriptorJvm(): Single<Unit> =
        RxSingleKt { closeFileDescriptorPlatform() }

    open fun deleteJvm(contentResolver: ContentResolver): Single<Boolean> =
        RxSingleKt { delete(contentResolver) }

    open fun existsJvm(contentResolver: ContentResolver): Single<Boolean> =
        RxSingleKt { exists(contentResolver) }

    open fun lengthJvm(contentResolver: ContentResolver): Single<Long> =
        RxSingleKt { length(contentResolver) }

    open fun inputStreamJvm(contentResolver: ContentResolver): Single<InputStream?> =
        RxSingleKt { inputStream(contentResolver) }

    open fun outputStreamJvm(contentResolver: ContentResolver): Single<OutputStream> =
        RxSingleKt { outputStream(contentResolver) }

    open fun nameJvm(contentResolver: ContentResolver): Single<String> =
        RxSingleKt { name(contentResolver) }

    open fun imageMetaDataJvm(contentResolver: ContentResolver): Single<ImageMetaData?> =
        RxSingleKt { imageMetaData(contentResolver) }
}
