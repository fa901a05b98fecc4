/*
 * Wraps a plain filesystem path as a file handle that opens streams, deletes, and reports size,
 * existence and name, and can also feed a media player or recorder or read image metadata, running
 * blocking file work on the IO dispatcher. The ContentResolver arguments the base type requires
 * are accepted but unused here, and each operation builds a fresh File from the stored path.
 * Parceling writes only the path, and CREATOR rebuilds the handle from that string. Companion
 * factories pick a directory, build a caller-given or timestamped file name, and throw
 * FileNotFoundException when the directory lookup returns null.
 */
package utils.file

import android.annotation.TargetApi
import android.content.ContentResolver
import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import androidx.core.content.FileProvider
import app.db.ViewUtils
import app.db.MediaFiles
import app.image2.ImageUtils
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The non-empty check runs only when JVM assertions are enabled, so an empty path can still get
 * through otherwise.
 */
class FilePathHandle(val path: String) : GoFileHandleJvmBase() {
    init {
        assert(path.isNotEmpty())
    }

    override suspend fun inputStream(resolver: ContentResolver): FileInputStream {
        return withContext(Dispatchers.IO) {
            FileInputStream(File(path))
        }
    }

    /**
     * Opening a FileOutputStream truncates an existing file or creates a missing one, and it
     * throws FileNotFoundException if the parent directory does not exist.
     */
    override suspend fun outputStream(resolver: ContentResolver): FileOutputStream {
        return withContext(Dispatchers.IO) {
            FileOutputStream(File(path))
        }
    }

    /**
     * A missing file yields false rather than an exception, the same result as a failed delete.
     */
    override suspend fun delete(resolver: ContentResolver): Boolean {
        return withContext(Dispatchers.IO) {
            if (File(path).exists()) {
                return@withContext File(path).delete()
            } else {
                return@withContext false
            }
        }
    }

    /**
     * On API 24 and up, this returns a content URI from FileProvider, which requires that
     * authority to match a provider declared in the manifest and the file to lie under its
     * configured paths. Older versions get a plain file URI.
     */
    fun getShareUri(context: Context): Uri {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(
                context,
                "im.twogo.godroid.provider",
                File(path)
            )
        } else {
            toUri()
        }
    }

    /**
     * MediaPlayer accepts a data source only in its idle state, so callers must reset or freshly
     * create the player first.
     */
    override suspend fun setDataSource(resolver: ContentResolver, player: MediaPlayer) {
        withContext(Dispatchers.IO) {
            player.setDataSource(path)
        }
    }

    /**
     * MediaRecorder requires this after setOutputFormat and before prepare.
     */
    override suspend fun setOutputFile(resolver: ContentResolver, recorder: MediaRecorder) {
        withContext(Dispatchers.IO) {
            recorder.setOutputFile(path)
        }
    }

    /**
     * Returns true whatever the overwrite flag is.
     */
    suspend fun allowsOverwrite(resolver: ContentResolver, overwrite: Boolean): Boolean {
        return true
    }

    fun toUri(): Uri {
        return Uri.fromFile(File(path))
    }

    /**
     * File.length gives 0 for a missing file, so 0 does not separate empty from absent.
     */
    override suspend fun length(resolver: ContentResolver): Long {
        return withContext(Dispatchers.IO) {
            File(path).length()
        }
    }

    override suspend fun exists(resolver: ContentResolver): Boolean {
        return withContext(Dispatchers.IO) {
            File(path).exists()
        }
    }

    override suspend fun closeFileDescriptor() {
        // Nothing to release for a plain file path
    }

    override fun toString(): String {
        return path
    }

    /**
     * Called on the caller's dispatcher, without the IO switch used by the other methods.
     */
    override suspend fun imageMetaData(resolver: ContentResolver): ImageUtils.ExtendedImageInfo {
        return ImageUtils.readImageInfo(path)
    }

    override suspend fun name(resolver: ContentResolver): String {
        return withContext(Dispatchers.IO) {
            File(path).name
        }
    }

    /**
     * 0 means the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(path)
    }

    class FilePathHandleCreator: Parcelable.Creator<FilePathHandle> {
        override fun createFromParcel(parcel: Parcel): FilePathHandle {
            // The non-null assertion throws if the parcel holds a null string, which writeToParcel
            // never writes because path is non-null.
            return FilePathHandle(parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<FilePathHandle?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, the form Android's Parcelable lookup
         * expects.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<FilePathHandle> = FilePathHandleCreator()

        /**
         * TargetApi only silences lint and does not gate this at runtime.
         */
        @TargetApi(Build.VERSION_CODES.Q)
        suspend fun forProfileImage(suffix: String?): FilePathHandle {
            return withContext(Dispatchers.IO) {
                // The pattern gives six date digits, an underscore and six time digits, with
                // Locale.US keeping the digits ASCII. Two calls in the same second produce the
                // same name.
                val timeStamp: String = SimpleDateFormat("yyMMdd_HHmmss", Locale.US).format(Date())
                // The suffix is appended as given. A null suffix falls back to ".jpg".
                val imageFileName = "IMG_$timeStamp${suffix ?: ".jpg"}"
                val imgDir = MediaFiles.getProfilePicturesDir()
                    ?: throw FileNotFoundException("Could not create public images directory!")
                // The string join here gives the same path as the File(dir, name) form used by the
                // audio, video, file and voice-note factories.
                FilePathHandle(imgDir.path + File.separator + imageFileName)
            }
        }

        @TargetApi(Build.VERSION_CODES.Q)
        suspend fun forChatWallpaper(): FilePathHandle {
            return withContext(Dispatchers.IO) {
                val timeStamp: String = SimpleDateFormat("yyMMdd_HHmmss", Locale.US).format(Date())
                val imageFileName = "IMG_$timeStamp.jpg"
                val imgDir = MediaFiles.getWallpapersDir()
                    ?: throw FileNotFoundException("Could not create public images directory!")
                FilePathHandle(imgDir.path + File.separator + imageFileName)
            }
        }

        @TargetApi(Build.VERSION_CODES.Q)
        suspend fun forShareImage(name: String?): FilePathHandle {
            return withContext(Dispatchers.IO) {
                val timeStamp: String = SimpleDateFormat("yyMMdd_HHmmss", Locale.US).format(Date())
                // ".jpg" is appended even to a supplied name, so "cat" becomes "cat.jpg". A null
                // name becomes IMG_ plus the timestamp.
                val imageFileName = (name ?: "IMG_$timeStamp") + ".jpg"
                val imgDir = MediaFiles.getSharedImagesDir()
                    ?: throw FileNotFoundException("Could not create public images directory!")
                FilePathHandle(imgDir.path + File.separator + imageFileName)
            }
        }

        @TargetApi(Build.VERSION_CODES.Q)
        suspend fun forShareAudio(name: String?): FilePathHandle {
            return withContext(Dispatchers.IO) {
                // A supplied name is used unchanged, and the AUDIO_ fallback gets no extension.
                val audioFileName = name ?: run {
                    val timeStamp: String =
                        SimpleDateFormat("yyMMdd_HHmmss", Locale.US).format(Date())
                    "AUDIO_$timeStamp"
                }
                val audioDir = MediaFiles.getAudioDir()
                    ?: throw FileNotFoundException("Could not create audio directory!")
                FilePathHandle(File(audioDir, audioFileName).path)
            }
        }

        @TargetApi(Build.VERSION_CODES.Q)
        suspend fun forShareVideo(name: String?): FilePathHandle {
            return withContext(Dispatchers.IO) {
                // As with audio, no extension is added in either branch.
                val videoFileName = name ?: run {
                    val timeStamp: String =
                        SimpleDateFormat("yyMMdd_HHmmss", Locale.US).format(Date())
                    "VIDEO_$timeStamp"
                }
                val videoDir = MediaFiles.getVideoDir()
                    ?: throw FileNotFoundException("Could not create videos directory!")
                FilePathHandle(File(videoDir, videoFileName).path)
            }
        }

        @TargetApi(Build.VERSION_CODES.Q)
        suspend fun forShareFile(name: String?): FilePathHandle {
            return withContext(Dispatchers.IO) {
                // The FILES_ fallback also has no extension.
                val fileName = name ?: run {
                    val timeStamp: String =
                        SimpleDateFormat("yyMMdd_HHmmss", Locale.US).format(Date())
                    "FILES_$timeStamp"
                }
                val fileDir = MediaFiles.getFileDir()
                    ?: throw FileNotFoundException("Could not create files directory!")
                FilePathHandle(File(fileDir, fileName).path)
            }
        }

        @TargetApi(Build.VERSION_CODES.Q)
        suspend fun forCamera(): FilePathHandle {
            return withContext(Dispatchers.IO) {
                val timeStamp: String = SimpleDateFormat("yyMMdd_HHmmss", Locale.US).format(Date())
                val imageFileName = "IMG_$timeStamp.jpg"
                // The directory comes from ViewUtils here, unlike the other factories, which use
                // MediaFiles.
                val imgDir = ViewUtils.getImageDirectory()
                    ?: throw FileNotFoundException("Could not create public images directory!")
                FilePathHandle(imgDir.path + File.separator + imageFileName)
            }
        }

        @TargetApi(Build.VERSION_CODES.Q)
        suspend fun forVoiceNoteRecording(
            name: String?,
            extension: String?
        ): FilePathHandle {
            return withContext(Dispatchers.IO) {
                // The fallback uses epoch milliseconds rather than the formatted timestamp, so it
                // is unique per millisecond rather than per second.
                val voiceNoteBaseName = name ?: "VN_${System.currentTimeMillis()}"
                // The extension is expected without a dot: name "a" with "ogg" gives "a.ogg", and
                // with null gives "a.m4a".
                val voiceNoteFileName =
                    if (extension == null) "$voiceNoteBaseName.m4a" else "$voiceNoteBaseName.$extension"
                val voiceNotesDir = MediaFiles.getVoiceNotesDir()
                    ?: throw FileNotFoundException("Could not create voice notes directory!")
                // A name containing separators makes File resolve it as a path below
                // voiceNotesDir.
                FilePathHandle(File(voiceNotesDir, voiceNoteFileName).path)
            }
        }
    }
}
