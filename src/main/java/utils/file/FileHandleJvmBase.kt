/*
 * Exposes GoFileHandle's suspend operations to RxJava callers. Each method wraps one suspend call
 * in rxSingle, so nothing runs until the Single is subscribed. The call's return value or thrown
 * exception becomes the Single's success or error.
 */
package utils.file

import android.content.ContentResolver
import app.image2.ImageUtils
import kotlinx.coroutines.rx3.rxSingle
import java.io.InputStream
import java.io.OutputStream
import io.reactivex.rxjava3.core.Single

/**
 * Each method runs one suspend operation of this handle inside rxSingle and returns a Single result.
 */
abstract class GoFileHandleJvmBase : GoFileHandle {

    /**
     * rxSingle starts a new coroutine per subscriber, so subscribing twice calls
     * closeFileDescriptor twice.
     */
    open fun closeFileDescriptorJvm(): Single<Unit> =
        rxSingle { closeFileDescriptor() }

    open fun deleteJvm(contentResolver: ContentResolver): Single<Boolean> =
        rxSingle { delete(contentResolver) }

    open fun existsJvm(contentResolver: ContentResolver): Single<Boolean> =
        rxSingle { exists(contentResolver) }

    open fun lengthJvm(contentResolver: ContentResolver): Single<Long> =
        rxSingle { length(contentResolver) }

    /**
     * Each subscription calls inputStream again and yields whatever stream it returns.
     */
    open fun inputStreamJvm(contentResolver: ContentResolver): Single<InputStream> =
        rxSingle { inputStream(contentResolver) }

    open fun outputStreamJvm(contentResolver: ContentResolver): Single<OutputStream> =
        rxSingle { outputStream(contentResolver) }

    open fun nameJvm(contentResolver: ContentResolver): Single<String> =
        rxSingle { name(contentResolver) }

    /**
     * Like the others, this runs on rxSingle's default dispatcher, as no context is passed.
     */
    open fun imageMetaDataJvm(contentResolver: ContentResolver): Single<ImageUtils.ExtendedImageInfo> =
        rxSingle { imageMetaData(contentResolver) }
}
