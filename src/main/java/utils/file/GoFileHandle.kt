package utils.file

import android.content.ContentResolver
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Parcelable
import app.image2.ImageUtils
import java.io.InputStream
import java.io.OutputStream

/**
 * A file the app reads or writes, reached either by a path or by a content Uri. Every operation
 * suspends, since each may touch storage or a content provider.
 */
interface GoFileHandle : Parcelable {

    suspend fun inputStream(resolver: ContentResolver): InputStream

    suspend fun outputStream(resolver: ContentResolver): OutputStream

    suspend fun length(resolver: ContentResolver): Long

    suspend fun name(resolver: ContentResolver): String

    suspend fun exists(resolver: ContentResolver): Boolean

    suspend fun delete(resolver: ContentResolver): Boolean

    suspend fun setDataSource(resolver: ContentResolver, player: MediaPlayer)

    suspend fun setOutputFile(resolver: ContentResolver, recorder: MediaRecorder)

    /** Closes the descriptor opened last by setDataSource or setOutputFile, if any. */
    suspend fun closeFileDescriptor()

    suspend fun imageMetaData(resolver: ContentResolver): ImageUtils.ExtendedImageInfo
}
