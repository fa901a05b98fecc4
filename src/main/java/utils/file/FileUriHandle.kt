/*
 * Wraps a content Uri, usually a MediaStore row, as a file handle. The companion factories insert
 * a new row with title, display name, MIME type and relative path, then wrap the Uri the resolver
 * returns. The instance methods open streams, descriptors and metadata queries on that Uri through
 * a ContentResolver passed in on each call, and all blocking resolver work runs on Dispatchers.IO.
 * Descriptors opened for MediaPlayer or MediaRecorder stay in an internal stack until
 * closeFileDescriptor closes them, so each setDataSource or setOutputFile call should be paired
 * with one close. Audio and video rows created on Android R or later start pending and are
 * published through setPending(false); the handle is parcelled as its Uri alone.
 */
package utils.file

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Environment
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.os.Parcelable
import android.provider.MediaStore
import android.provider.OpenableColumns
import app.db.ViewUtils
import app.image2.ImageUtils
import java.io.FileNotFoundException
import java.io.InputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A helper class for generating and parsing sharable content Uris
 * (i.e [Uri] instances that have been inserted into any content provider)
 */
@Suppress("BlockingMethodInNonBlockingContext")
class FileUriHandle internal constructor(
	val contentUri: Uri
) : GoFileHandleJvmBase()  {
	
	init {
		// Kotlin assert only checks when JVM assertions are enabled, so an empty Uri string is not
		// rejected in a normal run.
		assert(contentUri.toString().isNotEmpty()) { "Uri string is cannot be empty!" }
	}
	
	/**
	 * Stack of descriptors handed to a player or recorder. They must stay open while the media
	 * object uses them, so they are kept here instead of being closed at the end of the call.
	 */
	private val descriptors: MutableList<ParcelFileDescriptor> = ArrayList()
	
	override suspend fun inputStream(
		resolver: ContentResolver
	): InputStream {
		return withContext(Dispatchers.IO) {
			// A null stream from the resolver becomes a FileHandleException, so callers never see
			// null.
			resolver.openInputStream(contentUri) ?: throw FileHandleException(contentUri)
		}
	}
	
	override suspend fun outputStream(
		resolver: ContentResolver
	): OutputStream {
		return withContext(Dispatchers.IO) {
			resolver.openOutputStream(contentUri) ?: throw FileHandleException(contentUri)
		}
	}
	
	override suspend fun setDataSource(
		resolver: ContentResolver,
		player: MediaPlayer
	) {
		withContext(Dispatchers.IO) {
			// The descriptor is opened read-only. If the provider returns null, nothing is pushed
			// and the player is left untouched.
			val descriptor = resolver.openFileDescriptor(contentUri, "r")
				?: throw FileHandleException("Could not open file descriptor for: ${contentUri}")
			// Pushed before the player is given it, so a descriptor still sits in the stack for
			// closeFileDescriptor if setDataSource throws.
			descriptors.add(descriptor)
			player.setDataSource(descriptor.fileDescriptor)
		}
	}
	
	override suspend fun setOutputFile(
		resolver: ContentResolver,
		recorder: MediaRecorder
	) {
		withContext(Dispatchers.IO) {
			// Mode "w" opens the row for writing so the recorder can write its output through the
			// raw descriptor.
			val descriptor = resolver.openFileDescriptor(contentUri, "w")
				?: throw FileHandleException("Could not open file descriptor for: ${contentUri}")
			descriptors.add(descriptor)
			recorder.setOutputFile(descriptor.fileDescriptor)
		}
	}
	
	override suspend fun closeFileDescriptor() {
		withContext(Dispatchers.IO) {
			if (descriptors.isNotEmpty()) {
				// Closes only the most recently opened descriptor (last in, first out). With two
				// open descriptors, two calls are needed, and a call on an empty stack does
				// nothing.
				descriptors.removeAt(descriptors.lastIndex).close()
			}
		}
	}
	
	/**
	 * Resolve the path of this [Uri] location.
	 * The evaluated path may not be a valid [File] path but instead a reference to the [contentUri].
	 *
	 * This function must attempt to return a path that represents a valid path,
	 * i.e a path reference that can be indexed by file-based content providers such at the media store
	 */
	fun resolveUri(context: Context): Uri {
		// The context is not used; the result is always the wrapped contentUri.
		return getUri()
	}
	
	/**
	 * Returns the system content Uri (i.e an indexable path reference) for this sharable file
	 * that was generated with this handler
	 */
	fun getUri(): Uri {
		return contentUri
	}
	
	/**
	 * Set this file's [MediaStore.Images.Media.IS_PENDING] column value to
	 * [pending].
	 *
	 * This function only works on [android.os.Build.VERSION_CODES.R] or higher
	 *
	 * @return `true` if this media file entry has be updated
	 */
	suspend fun setPending(
		resolver: ContentResolver,
		pending: Boolean
	): Boolean {
		return withContext(Dispatchers.IO) {
			@Suppress("SimpleRedundantLet")
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				val values = ContentValues().apply {
					put(MediaStore.Video.Media.IS_PENDING, if (pending) 1 else 0)
				}
				resolver.update(contentUri, values, null).let {
					// True when the resolver reports at least one updated row; for example, an
					// update count of 0 means no row matched the Uri.
					it != 0
				}
			} else {
				false
			}
		}
	}
	
	
	override suspend fun imageMetaData(
		resolver: ContentResolver
	): ImageUtils.ExtendedImageInfo {
		// Not wrapped in withContext here, so any dispatcher switch is left to
		// ImageUtils.readImageInfo.
		return ImageUtils.readImageInfo(
			resolver,
			contentUri
		)
	}
	
	override suspend fun length(
		resolver: ContentResolver
	): Long {
		return withContext(Dispatchers.IO) {
			// An AssetFileDescriptor is used because it reports a length. Per the Android API,
			// that length is AssetFileDescriptor.UNKNOWN_LENGTH (-1) when the provider gives no
			// size.
			val descriptor = resolver.openAssetFileDescriptor(contentUri, "r")
				?: throw FileHandleException(contentUri)
			val length = descriptor.length
			// Closed before returning, since only the length is needed and the descriptor is not
			// kept in the stack.
			descriptor.close()
			length
		}
	}
	
	override suspend fun name(
		resolver: ContentResolver
	): String {
		return withContext(Dispatchers.IO) {
			val cursor = resolver.query(contentUri, arrayOf(OpenableColumns.DISPLAY_NAME),
				null, null, null)
			// A null cursor means the provider could not be queried, which is reported differently
			// from an empty result below.
			cursor ?: throw FileHandleException(contentUri)
			val count = cursor.count
			if (count == 0) {
				cursor.close()
				// An empty result is a FileNotFoundException rather than a FileHandleException, so
				// callers can tell a missing row from a failed query.
				throw FileNotFoundException("Query returned no results!")
			}
			
			cursor.count
			cursor.moveToFirst()
			val name = try {
				// getColumnIndexOrThrow throws if the provider leaves out DISPLAY_NAME; the
				// finally block closes the cursor either way.
				cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME))
			} finally {
				cursor.close()
			}
			name
		}
	}
	
	override suspend fun exists(
		resolver: ContentResolver
	): Boolean {
		return withContext(Dispatchers.IO) {
			val cursor = resolver.query(contentUri,
				arrayOf(OpenableColumns.DISPLAY_NAME),
				null,
				null, null)
			// A null cursor throws instead of returning false, so exists only answers false for a
			// query that succeeds with no rows.
			cursor ?: throw FileHandleException(contentUri)
			val count = cursor.count
			cursor.count
			(count >= 1).also { cursor.close() }
		}
	}
	
	override suspend fun delete(resolver: ContentResolver): Boolean {
		return withContext(Dispatchers.IO) {
			// True when at least one row was removed; deleting an already missing row gives false.
			resolver.delete(contentUri, null, null) > 0
		}
	}
	
	override fun writeToParcel(
		parcel: Parcel,
		flags: Int
	) {
		// Only the Uri is written. Open descriptors stay behind, so a handle rebuilt from a parcel
		// starts with an empty descriptor stack.
		parcel.writeParcelable(contentUri, flags)
	}
	
	override fun describeContents(): Int {
		return 0
	}
	
	/**
	 * Returns the string form of [contentUri]
	 */
	override fun toString(): String {
		return contentUri.toString()
	}
	
	class Creator : Parcelable.Creator<FileUriHandle> {
		override fun createFromParcel(parcel: Parcel): FileUriHandle {
			// Reads the Uri with this class's class loader. A null Uri fails here with a
			// NullPointerException instead of building a handle.
			val uri = parcel.readParcelable<Uri>(FileUriHandle::class.java.classLoader)!!
			return FileUriHandle(uri)
		}
		
		override fun newArray(size: Int): Array<FileUriHandle?> {
			return arrayOfNulls(size)
		}
	}
	
	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<FileUriHandle> = Creator()
		
		suspend fun forProfileImage(
			resolver: ContentResolver,
			extension: String
		): FileUriHandle {
			return withContext(Dispatchers.IO) {
				// Locale.US keeps the timestamp digits in ASCII whatever the device locale. The
				// timestamp has second resolution, so two calls in the same second get the same
				// base name.
				val timeStamp: String = SimpleDateFormat("yyMMdd_HHmmss", Locale.US).format(Date())
				val baseName = "IMG_$timeStamp"
				val fileName = "$baseName.$extension"
				val values = ContentValues().apply {
					put(MediaStore.Images.Media.TITLE, baseName)
					put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
					put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis())
					put(MediaStore.Images.Media.MIME_TYPE, "image/$extension")
					// Stored in a fixed subfolder under the shared Pictures directory, with the
					// caller's extension used both in the file name and as the image MIME subtype.
					put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/2go")
				}
				// A null insert result, for example when the provider refuses the row, is turned
				// into a FileHandleException.
				resolver.insert(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					values
				)?.let { FileUriHandle(it) } ?: throw FileHandleException("Could not create Uri for profile image!")
			}
		}
		
		suspend fun forChatWallpaper(
			resolver: ContentResolver
		): FileUriHandle {
			return withContext(Dispatchers.IO) {
				val timeStamp: String = SimpleDateFormat("yyMMdd_HHmmss", Locale.US).format(Date())
				val baseName = "IMG_$timeStamp"
				val fileName = "$baseName.jpg"
				val values = ContentValues().apply {
					put(MediaStore.Images.Media.TITLE, baseName)
					put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
					put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis())
					put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
					// Same layout as forProfileImage, but the extension and MIME type are fixed to
					// jpg and image/jpeg.
					put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/2go")
				}
				resolver.insert(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					values
				)?.let { FileUriHandle(it) } ?: throw FileHandleException("Could not create Uri for chat wallpaper!")
			}
		}
		
		suspend fun forCamera(resolver: ContentResolver): FileUriHandle {
			return withContext(Dispatchers.IO) {
				val timeStamp: String = SimpleDateFormat("yyMMdd_HHmmss", Locale.US).format(Date())
				val baseName = "IMG_$timeStamp"
				val fileName = "$baseName.jpg"
				val values = ContentValues().apply {
					put(MediaStore.Images.Media.TITLE, baseName)
					put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
					put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis())
					put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
					// Camera captures go to the top of DCIM rather than a subfolder under
					// Pictures.
					put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM)
				}
				resolver.insert(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					values
				)?.let { FileUriHandle(it) } ?: throw FileHandleException("Could not create Uri for camera image capture!")
			}
		}
		
		/**
		 * Create an audio content Uri, pointing to a [MediaStore] entry, for sharing some audio file
		 *
		 * @param name The name of the audio file
		 * @param extension An optional file extension that describes what type of file [name] parameter is.
		 */
		suspend fun forShareAudio(
			resolver: ContentResolver,
			name: String?,
			extension: String = "mpeg"
		): FileUriHandle {
			return withContext(Dispatchers.IO) {
				val contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
				// A given name is used as the title exactly as passed, extension included; only a
				// null name gets a generated AUDIO_ plus yyMMdd_HHmmss timestamp.
				val baseName = name ?: "AUDIO_" + SimpleDateFormat("yyMMdd_HHmmss", Locale.US).format(Date())
				// mimeExt is the extension found in name when ViewUtils finds one, otherwise the
				// extension parameter.
				val mimeExt = name?.let {
					ViewUtils.getFileExtension(it) ?: extension
				} ?: extension
				
				// Example: with name null and the default extension "mpeg", the generated base
				// name does not end with "mpeg", so the file name becomes the base name plus
				// ".mpeg" and the MIME type is audio/mpeg. A name that already ends with mimeExt
				// is used unchanged.
				val fileName = if (baseName.endsWith(mimeExt)) baseName else "$baseName.$extension"
				val values = ContentValues().apply {
					put(MediaStore.Audio.Media.TITLE, baseName)
					put(MediaStore.Audio.Media.DISPLAY_NAME, fileName)
					put(MediaStore.Audio.Media.DATE_ADDED, System.currentTimeMillis())
					put(MediaStore.Audio.Media.MIME_TYPE, "audio/$mimeExt")
					if (SDK_INT >= Build.VERSION_CODES.R) {
						// On R and later the row starts hidden from other apps; the caller clears
						// it with setPending(false) after writing.
						put(MediaStore.Audio.Media.IS_PENDING, 1)
					}
					put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + "/2go")
				}
				resolver.insert(
					contentUri,
					values
				)?.let {
					FileUriHandle(it)
				} ?: throw FileHandleException("Could not create Uri for audio share!")
			}
		}
		
		/**
		 * Create a video content Uri, pointing to a [MediaStore] entry, for sharing some video file
		 *
		 * @param name The name of the video file
		 * @param extension An optional file extension that describes what type of file [name] parameter is.
		 */
		suspend fun forShareVideo(
			resolver: ContentResolver,
			name: String?,
			extension: String = "mp4"
		): FileUriHandle {
			return withContext(Dispatchers.IO) {
				val contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
				// Same naming rules as forShareAudio, with a VIDEO_ prefix and mp4 as the default
				// extension.
				val baseName = name ?: "VIDEO_" + SimpleDateFormat("yyMMdd_HHmmss", Locale.US).format(Date())
				val mimeExt = name?.let {
					ViewUtils.getFileExtension(it) ?: extension
				} ?: extension
				
				// When baseName does not end with mimeExt, the extension parameter is appended,
				// not mimeExt, so the MIME subtype and the file suffix can differ.
				val fileName = if (baseName.endsWith(mimeExt)) baseName else "$baseName.$extension"
				val values = ContentValues().apply {
					put(MediaStore.Video.Media.TITLE, baseName)
					put(MediaStore.Video.Media.DISPLAY_NAME, fileName)
					put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis())
					put(MediaStore.Video.Media.MIME_TYPE, "video/$mimeExt")
					if (SDK_INT >= Build.VERSION_CODES.R) {
						put(MediaStore.Audio.Media.IS_PENDING, 1)
					}
					put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/2go")
				}
				resolver.insert(
					contentUri,
					values
				)?.let {
					FileUriHandle(it)
				} ?: throw FileHandleException("Could not create Uri for audio share!")
			}
		}
		
		suspend fun forShareImage(
			resolver: ContentResolver,
			name: String?,
			extension: String = "jpg"
		): FileUriHandle {
			return withContext(Dispatchers.IO) {
				val baseName = name ?: "IMG_" + SimpleDateFormat("yyMMdd_HHmmss", Locale.US).format(Date())
				val mimeExt = name?.let {
					ViewUtils.getFileExtension(it) ?: extension
				} ?: extension
				
				// Image shares are not marked pending, unlike the audio and video share factories.
				val fileName = if (baseName.endsWith(mimeExt)) baseName else "$baseName.$extension"
				val values = ContentValues().apply {
					put(MediaStore.Images.Media.TITLE, baseName)
					put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
					put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis())
					put(MediaStore.Images.Media.MIME_TYPE, "image/${mimeExt}")
					put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/2go")
				}
				resolver.insert(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					values
				)?.let { FileUriHandle(it) } ?: throw FileHandleException("Could not create Uri for camera image share!")
			}
		}
		
		suspend fun forShareFile(
			resolver: ContentResolver,
			name: String
		): FileUriHandle {
			return withContext(Dispatchers.IO) {
				val extension = ViewUtils.getFileExtension(name)
				val mimeType = ViewUtils.getMimeType(name)
				// The generic "external" Files collection is used, so any file type can be
				// inserted, not only media.
				val contentUri = MediaStore.Files.getContentUri("external")
				val fileName = name
				val values = ContentValues().apply {
					put(MediaStore.Files.FileColumns.TITLE, name)
					// DISPLAY_NAME is the given name whether or not an extension is found.
					if (ViewUtils.hasLength(extension))
						put(MediaStore.Files.FileColumns.DISPLAY_NAME, fileName)
					else
						put(MediaStore.Files.FileColumns.DISPLAY_NAME, name)
					put(MediaStore.Files.FileColumns.DATE_ADDED, System.currentTimeMillis())
					// The MIME type is only stored when ViewUtils.hasLength accepts it; otherwise
					// the provider is left to choose one.
					if (ViewUtils.hasLength(mimeType))
						put(MediaStore.Files.FileColumns.MIME_TYPE, mimeType)
					put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/2go")
				}
				resolver.insert(
					contentUri,
					values
				)?.let { FileUriHandle(it) } ?: throw FileHandleException("Could not create Uri for file share!")
			}
		}
		
		/**
		 * Create an audio file entry Uri, via the [MediaStore] at this current time
		 *
		 * @param name The name of the recording file
		 * @param extension An optional file extension that describes what type of file [name] parameter is.
		 */
		suspend fun forVoiceNoteRecording(
			resolver: ContentResolver,
			name: String?, extension: String?
		): FileUriHandle {
			return withContext(Dispatchers.IO) {
				val contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
				
				// Without a name, the base name is VN_ followed by the current epoch milliseconds.
				val baseName = name ?: "VN_" + System.currentTimeMillis()
				@Suppress("SimpleRedundantLet")
				val fileName = extension?.let {
					"$baseName.$it"
				} ?: "$baseName.m4a"
				
				val values = ContentValues().apply {
					put(MediaStore.Audio.Media.TITLE, baseName)
					put(MediaStore.Audio.Media.DISPLAY_NAME, fileName)
					put(MediaStore.Audio.Media.DATE_ADDED, System.currentTimeMillis())
					// The MIME type is audio/mpeg whatever extension was chosen above.
					put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg")
					if (SDK_INT >= Build.VERSION_CODES.R) {
						put(MediaStore.Audio.Media.IS_PENDING, 1)
					}
					// On S and later recordings go under the Recordings directory; older versions
					// use a subfolder under Music.
					if (SDK_INT >= Build.VERSION_CODES.S) {
						put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_RECORDINGS + "/2go")
					} else {
						put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + "/2go")
					}
					
				}
				resolver.insert(
					contentUri,
					values
				)?.let { FileUriHandle(it) } ?: throw FileHandleException("Could not create Uri for voice note!")
			}
		}
	}
}
