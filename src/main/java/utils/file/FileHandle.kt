/*
 * Wraps a file location that is either a content Uri or a filesystem path, so callers can read,
 * write, size, name, delete, record to or play from it without knowing which kind it is. Each
 * operation asks the Uri handle first and uses the path handle only when no Uri handle is held.
 * The companion factories create recording, share, camera, wallpaper and profile-image targets.
 * They build a path handle below Android R and a Uri handle from R on. Handles survive process
 * boundaries through Parcel and through a small JSON form. Rx wrappers expose the suspend
 * functions to Java callers.
 */
package utils.file

import android.content.ContentResolver
import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import app.db.CompatUtils
import app.db.MediaFiles
import app.db.StoragePermissions
import app.image2.ImageUtils
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.rx3.rxCompletable
import kotlinx.coroutines.rx3.rxSingle
import kotlinx.coroutines.withContext
import org.json.JSONObject

/*
 * Information about a file in a case where both a File and a Uri are possible
 */

class FileHandle private constructor(
   private val uriHandle: FileUriHandle?,
   private val pathHandle: FilePathHandle?
) : GoFileHandleJvmBase() {
  /**
   * The Uri handle wins whenever it exists. Only a path-only handle converts its path. A handle
   * with neither part, which fromJson or a parcel can produce, throws a NullPointerException at
   * the `!!`.
   */
  fun getUri(): Uri {
    return uriHandle?.getUri() ?: pathHandle!!.toUri()
  }

  /**
   * Same delegation rule as getUri: `?:` falls through only when uriHandle is null, because the
   * handles' results are non-null types.
   */
  override suspend fun inputStream(resolver: ContentResolver): InputStream {
    return uriHandle?.inputStream(resolver) ?: pathHandle!!.inputStream(resolver)
  }

  override suspend fun outputStream(resolver: ContentResolver): OutputStream {
    return uriHandle?.outputStream(resolver) ?: pathHandle!!.outputStream(resolver)
  }

  /**
   * A path handle has no pending state, so the flag is passed to allowsOverwrite instead, and its
   * Boolean becomes the result.
   */
  suspend fun setPending(resolver: ContentResolver, pending: Boolean): Boolean {
    return uriHandle?.setPending(resolver, pending) ?: pathHandle!!.allowsOverwrite(resolver,
      pending)
  }

  /**
   * rxSingle is cold, so each subscription runs setPending again rather than sharing one result.
   */
  fun setPendingJvm(contentResolver: ContentResolver, pending: Boolean): Single<Boolean> {
    return rxSingle { setPending(contentResolver, pending) }
  }

  override suspend fun length(resolver: ContentResolver): Long {
    return uriHandle?.length(resolver) ?: pathHandle!!.length(resolver)
  }

  override suspend fun name(resolver: ContentResolver): String {
    return uriHandle?.name(resolver) ?: pathHandle!!.name(resolver)
  }

  /**
   * The call returns Unit, which is non-null, so `?:` still reaches the path handle only when
   * uriHandle is null.
   */
  override suspend fun setOutputFile(resolver: ContentResolver, out: MediaRecorder) {
    uriHandle?.setOutputFile(resolver, out) ?: pathHandle!!.setOutputFile(resolver,
      out)
  }

  override suspend fun setDataSource(resolver: ContentResolver, player: MediaPlayer) {
    uriHandle?.setDataSource(resolver, player) ?: pathHandle!!.setDataSource(
      resolver, player)
  }

  override suspend fun exists(resolver: ContentResolver): Boolean {
    return uriHandle?.exists(resolver) ?: pathHandle!!.exists(resolver)
  }

  override suspend fun delete(resolver: ContentResolver): Boolean {
    return uriHandle?.delete(resolver) ?: pathHandle!!.delete(resolver)
  }

  /**
   * Unlike getUri, a path-only handle is turned into a share Uri through the Context, not a plain
   * file Uri.
   */
  fun resolveUri(context: Context): Uri {
    return uriHandle?.resolveUri(context) ?: pathHandle!!.getShareUri(context)
  }

  override suspend fun closeFileDescriptor() {
    uriHandle?.closeFileDescriptor() ?: pathHandle!!.closeFileDescriptor()
  }

  /**
   * org.json's put removes the key when the value is null. A path-only handle therefore serializes
   * with just a "path" key, and fromJson's isNull check reads the missing "uri" as null.
   */
  fun toJson(): String {
    val json = JSONObject()
    json.put("uri", uriHandle?.getUri())
    json.put("path", pathHandle?.path)
    return json.toString()
  }

  override suspend fun imageMetaData(resolver: ContentResolver): ImageUtils.ExtendedImageInfo {
    return uriHandle?.imageMetaData(resolver) ?: pathHandle!!.imageMetaData(resolver)
  }

  override fun toString(): String {
    return uriHandle?.toString() ?: pathHandle!!.toString()
  }

  /**
   * The public constructors always produce exactly one non-null part. Only the parcel creator and
   * fromJson can set both or neither.
   */
  constructor(path: String): this(FilePathHandle(path))
  constructor(uri: Uri): this(FileUriHandle(uri))

  /**
   * The overloads differ by parameter type, so each wraps the raw argument and then fills the
   * other slot with null.
   */
  private constructor(pathHandle: FilePathHandle): this(null, pathHandle)
  private constructor(uriHandle: FileUriHandle): this(uriHandle, null)

  //Parcel serialization
  override fun describeContents(): Int {
    // Zero means the flattened form carries no file descriptors.
    return 0
  }

  /**
   * The format is a presence int followed by the handle's own data, first for the Uri part and
   * then for the path part. A Uri-only handle writes 1, its Uri data, then 0.
   */
  override fun writeToParcel(out: Parcel, flags: Int) {
    if (uriHandle == null) {
      out.writeInt(0)
    } else {
      out.writeInt(1)
      uriHandle.writeToParcel(out, flags)
    }
    if (pathHandle == null) {
      out.writeInt(0)
    } else {
      out.writeInt(1)
      pathHandle.writeToParcel(out, flags)
    }
  }

  class FileHandleCreator: Parcelable.Creator<FileHandle?> {
    /**
     * Reads must follow writeToParcel's order exactly: Uri flag and data first, then path flag and
     * data. Otherwise the path bytes would be parsed as a Uri handle.
     */
    override fun createFromParcel(parcel: Parcel): FileHandle? {
      val uriHandle =
        if (parcel.readInt() == 0) { null } else { FileUriHandle.CREATOR.createFromParcel(parcel) }
      val pathHandle =
        if (parcel.readInt() == 0) { null } else { FilePathHandle.CREATOR.createFromParcel(parcel) }

      return FileHandle(uriHandle, pathHandle)
    }
    override fun newArray(i: Int): Array<FileHandle?>? {
      return arrayOfNulls(i)
    }
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<FileHandle?> = FileHandleCreator()

    /*
     * Copies a stream from one FileHandle to another, then clears the pending state of the target
     */
    suspend fun copy(resolver: ContentResolver, from: FileHandle, to: FileHandle) {
      // Both streams are obtained through the base class's Rx variants and wait on the calling
      // thread with blockingGet. The suspend function therefore blocks its thread until each
      // stream is open.
      val inputStream = from.inputStreamJvm(resolver).subscribeOn(Schedulers.io())
        .blockingGet()
      val outputStream = to.outputStreamJvm(resolver).subscribeOn(Schedulers.io())
        .blockingGet()
      MediaFiles.copyStream(inputStream, outputStream)
      // This runs only after the copy returns. The target leaves its pending state once its bytes
      // are written, and an exception during copying skips it.
      to.setPending(resolver, false)
    }

    /*
     * Creates a handle that represents a given recording file
     */
    @Suppress("deprecation")
    suspend fun forVoiceNoteRecording(
      resolver: ContentResolver,
      name: String? = null,
      extension: String? = null
    ): FileHandle = withContext(Dispatchers.IO) {
      // Below Android R the target is a plain path, and write-storage permission is consulted
      // first. From R on, the resolver creates a Uri-backed entry. The call runs on Dispatchers.IO
      // because either branch touches storage.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
        StoragePermissions.hasWriteStoragePermission()
        FileHandle(FilePathHandle.forVoiceNoteRecording(name, extension))
      } else {
        FileHandle(FileUriHandle.forVoiceNoteRecording(resolver, name, extension))
      }
    }

    /*
     * Creates a handle that represents a shared image
     */
    @Suppress("deprecation")
    suspend fun forShareImage(resolver: ContentResolver, extension: String?): FileHandle =
      withContext(Dispatchers.IO) {
        // Same version split as forVoiceNoteRecording, with the extension passed through unchanged
        // to either handle factory.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
          StoragePermissions.hasWriteStoragePermission()
          FileHandle(FilePathHandle.forShareImage(extension))
        } else {
          FileHandle(FileUriHandle.forShareImage(resolver, extension))
        }
      }

    /*
     * Creates a handle that represents a shared file
     */
    @Suppress("deprecation")
    suspend fun forShareFile(resolver: ContentResolver, extension: String): FileHandle =
      withContext(Dispatchers.IO) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
          StoragePermissions.hasWriteStoragePermission()
          FileHandle(FilePathHandle.forShareFile(extension))
        } else {
          FileHandle(FileUriHandle.forShareFile(resolver, extension))
        }
      }

    /*
     * Creates a handle that represents a shared audio file
     */
    @Suppress("deprecation")
    suspend fun forShareAudio(resolver: ContentResolver, extension: String?): FileHandle =
      withContext(Dispatchers.IO) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
          StoragePermissions.hasWriteStoragePermission()
          FileHandle(FilePathHandle.forShareAudio(extension))
        } else {
          FileHandle(FileUriHandle.forShareAudio(resolver, extension))
        }
      }

    /*
     * Creates a handle that represents a shared video
     */
    @Suppress("deprecation")
    suspend fun forShareVideo(resolver: ContentResolver, extension: String?): FileHandle =
      withContext(Dispatchers.IO) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
          StoragePermissions.hasWriteStoragePermission()
          FileHandle(FilePathHandle.forShareVideo(extension))
        } else {
          FileHandle(FileUriHandle.forShareVideo(resolver, extension))
        }
      }

    /*
     * Creates a handle that represents a chat background wallpaper
     */
    @Suppress("deprecation")
    suspend fun forChatWallpaper(resolver: ContentResolver): FileHandle =
      withContext(Dispatchers.IO) {
        // Takes no name or extension, so the chosen handle factory alone decides the wallpaper
        // location.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
          StoragePermissions.hasWriteStoragePermission()
          FileHandle(FilePathHandle.forChatWallpaper())
        } else {
          FileHandle(FileUriHandle.forChatWallpaper(resolver))
        }
      }

    /*
     * Creates a uri handle that represents a camera picture
     */
    @Suppress("deprecation")
    suspend fun forCamera(context: Context, resolver: ContentResolver): FileHandle =
      withContext(Dispatchers.IO) {
        // Before Android R, the camera file is created by path. It is then wrapped as a uri handle
        // built from CompatUtils.getFileUri, so getUri returns that uri rather than
        // a plain file uri.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
          StoragePermissions.hasWriteStoragePermission()
          @Suppress("DEPRECATION")
          val handle = FilePathHandle.forCamera()
          // The Uri comes from the created file's path, so the path must exist in handle.path
          // before the Uri is built.
          val uri = CompatUtils.getFileUri(context, File(handle.path))
          FileHandle(FileUriHandle(uri))
        } else {
          FileHandle(FileUriHandle.forCamera(resolver))
        }
      }

    /*
     * Creates a handle that represents a profile image
     */
    @Suppress("deprecation")
    suspend fun forProfileImage(resolver: ContentResolver, extension: String): FileHandle =
      withContext(Dispatchers.IO) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
          StoragePermissions.hasWriteStoragePermission()
          FileHandle(FilePathHandle.forProfileImage(extension))
        } else {
          FileHandle(FileUriHandle.forProfileImage(resolver, extension))
        }
      }

    /*
     * Creates a handle for a file in the app's files directory
     */
    @JvmStatic
    fun forAppFile(context: Context, fileName: String): FileHandle {
      // The path is joined by plain string concatenation. For example, filesDir "/data/x/files"
      // and fileName "a.txt" give "/data/x/files/a.txt", and the file itself is not created here.
      return FileHandle(FilePathHandle(context.filesDir.toString() + File.separator + fileName))
    }

    /*
     * Convert JSON to a FileHandle
     */
    @JvmStatic
    fun fromJson(json: String): FileHandle {
      val obj = JSONObject(json)
      // isNull is true both for a missing key and for an explicit JSON null, so either form yields
      // no path handle.
      val pathJson = if (obj.isNull("path")) null else obj.getString("path")
      val uriJson = if (obj.isNull("uri")) null else obj.getString("uri")

      val pathHandle = pathJson?.let({ FilePathHandle(it) })
      val uriHandle = uriJson?.let({ FileUriHandle(Uri.parse(it)) })

      // Both parts are kept if both keys are present. Delegation then uses the Uri, and the path
      // is ignored except by toJson and writeToParcel.
      return FileHandle(uriHandle, pathHandle)
    }

    /*
     * -- Rx variants -- *
     */

    @JvmStatic
    fun copyJvm(contentResolver: ContentResolver, from: FileHandle, to: FileHandle): Completable {
      // rxCompletable completes after copy returns, including the pending-state reset, and signals
      // an error if any step throws.
      return rxCompletable { copy(contentResolver, from, to) }
    }

    @JvmStatic
    fun forChatWallpaperJvm(contentResolver: ContentResolver): Single<FileHandle> {
      return rxSingle { forChatWallpaper(contentResolver) }
    }

    @JvmStatic
    fun forCameraJvm(context: Context, contentResolver: ContentResolver): Single<FileHandle> {
      return rxSingle { forCamera(context, contentResolver) }
    }

    @JvmStatic
    fun forProfileImageJvm(contentResolver: ContentResolver, extension: String): Single<FileHandle> {
      return rxSingle {
        forProfileImage(contentResolver, extension)
      }
    }

    @JvmStatic
    fun forShareImageJvm(contentResolver: ContentResolver, extension: String?): Single<FileHandle> {
      return rxSingle {
        forShareImage(contentResolver, extension)
      }
    }

    fun forShareVideoJvm(contentResolver: ContentResolver, extension: String?): Single<FileHandle> {
      return rxSingle {
        forShareVideo(contentResolver, extension)
      }
    }

    fun forShareAudioJvm(contentResolver: ContentResolver, extension: String?): Single<FileHandle> {
      return rxSingle {
        forShareAudio(contentResolver, extension)
      }
    }

    /**
     * The argument is forwarded as forShareFile's extension parameter.
     */
    fun forShareFileJvm(contentResolver: ContentResolver, name: String): Single<FileHandle> {
      return rxSingle {
        forShareFile(contentResolver, name)
      }
    }

    fun forVoiceNoteRecordingJvm(contentResolver: ContentResolver, name: String?,
      extension: String?): Single<FileHandle> {
      return rxSingle {
        forVoiceNoteRecording(contentResolver, name, extension)
      }
    }
  }
}
