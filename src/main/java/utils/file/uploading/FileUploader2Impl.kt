/*
 * Uploads a file, read through a ContentResolver, to the server as a numbered series of Base64
 * packets of at most 1020 raw bytes each. negotiateUploadRequest announces the file size, packet
 * count and name. start launches a job that reads the stream packet by packet, hands each encoded
 * packet to ServerRequests, and follows the last one with an end request. Both paths derive the
 * packet count the same way. All coroutines share one IO scope, and the state flags are volatile
 * because both coroutines and server callbacks write them.
 */
package utils.file.uploading

import android.content.ContentResolver
import android.util.Base64
import app.command.ServerCommands
import app.command.ServerRequests
import app.db.ViewUtils
import logging.ErrorLogger
import reporting.ErrorReporter
import java.io.FileNotFoundException
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers.IO
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import utils.file.FileHandle

abstract class FileUploader2Impl(
    private val uploadId: Int,
    private val handle: FileHandle,
    private val uploadType: ServerRequests.UploadType,
    private val contentResolver: ContentResolver
) : Upload {

    @Volatile
    private var lastProgress: Int = 0

    @Volatile
    private var failed: Boolean = false

    @Volatile
    private var completed: Boolean = false

    @Volatile
    private var sending: Boolean = false

    /**
     * Outer job created by start. Cancelling it alone does not stop the Deferred from startAsync,
     * because that Deferred is a child of scope rather than of this job.
     */
    @Volatile
    private var job: Job? = null

    private val tag: String = Upload::class.java.simpleName

    /**
     * Every coroutine in this class, including the startAsync Deferred, is a child of this single
     * scope.
     */
    private val scope = CoroutineScope(IO)

    /**
     * Gets the size, derives the packet count, opens the stream, then loops reading and sending
     * packets. The loop ends at end of stream, on a failed chunk, on a read error or on
     * cancellation. Each failure path clears sending, reports a FileError if none was reported
     * yet, and stops the coroutine.
     */
    private fun startAsync(): Deferred<Unit> {
        return scope.async {
            sending = true
            // onStarted runs in its own coroutine, so the hook cannot hold up the read loop.
            scope.launch(IO) {
                onStarted()
            }
            val fileSize =
                try {
                    handle.length(contentResolver)
                } catch (e: SecurityException) {
                    ErrorReporter.getInstance()
                        .report(Throwable("8", e))

                    // If we've already sent a cancel, don't send another one
                    if (!failed) {
                        failed = true
                        scope.launch(IO) {
                            onFileError(FileError.SECURITY)
                        }
                    }

                    cancel()

                    return@async
                }

            // Raw bytes per packet
            val chunkSize = 1020
            // Example: a 2500-byte file gives 2500 / 1020 = 2 full packets plus a remainder of
            // 460. totalPackets is therefore 3, and the last packet holds 460 bytes.
            val packetMod = fileSize % chunkSize
            var totalPackets = fileSize / chunkSize
            if (packetMod > 0) {
                totalPackets += 1
            }

            // An empty file has no packets to send
            if (totalPackets < 1) {
                sending = false

                if (!failed) {
                    failed = true
                    scope.launch(IO) {
                        onFileError(FileError.FILE_EMPTY)
                    }
                }

                cancel()

                return@async
            }

            val file =
                try {
                    handle.inputStream(contentResolver)
                } catch (e: FileNotFoundException) {
                    ErrorReporter.getInstance().report(e)

                    sending = false

                    if (!failed) {
                        failed = true
                        scope.launch(IO) {
                            onFileError(FileError.FILE_NOT_FOUND)
                        }
                    }

                    cancel()

                    return@async

                } catch (e: SecurityException) {
                    e.message

                    sending = false

                    if (!failed) {
                        failed = true
                        scope.launch(IO) {
                            onFileError(FileError.SECURITY)
                        }
                    }

                    cancel()

                    return@async
                }

            try {
                var i = 0L
                while (isActive) {
                    // Only the last index gets a shorter buffer, and only when there is a
                    // remainder. With 2500 bytes, index 2 allocates 460 bytes.
                    val byteBuffSize =
                        if (i == totalPackets - 1 && packetMod > 0) {
                            // Cast is safe because the last packet has to be less than max
                            packetMod.toInt()
                        } else {
                            chunkSize
                        }

                    val byteBuffer = ByteArray(byteBuffSize)

                    try {
                        // If the first read returns -1, the fill loop is skipped and the read > -1
                        // test fails, so the outer loop breaks. This is how the loop ends once
                        // every packet has been sent and the stream is exhausted.
                        var read = file.read(byteBuffer)
                        // Keeps reading until the buffer is full or the stream ends.
                        while (read in 0 until byteBuffer.size) {
                            val more = file.read(byteBuffer, read, byteBuffer.size - read)
                            if (more < 0) break
                            read += more
                        }
                        if (read > -1) {
                            // A short read at end of stream is trimmed with copyOf, so unread zero
                            // bytes are not encoded. A read of 0 gives an empty array, for which
                            // sendChunk returns false.
                            val sentChunk =
                                sendChunk(
                                    bytes = if (read < byteBuffer.size) byteBuffer.copyOf(read) else byteBuffer,
                                    i = i,
                                    totalPackets = totalPackets,
                                    scope = this
                                )

                            // true only means the requests were handed over. A server-side failure
                            // arrives later through onFail, which cancels this coroutine.
                            if (sentChunk) {
                                i++
                                continue
                            }

                            // Sending chunk failed, break out of the loop
                            cancel()
                        }
                    } catch (e: IOException) {
                        sending = false

                        // If we've already sent a cancel, don't send another one
                        if (!failed) {
                            failed = true
                            scope.launch(IO) {
                                onFileError(FileError.IO)
                            }
                        }
                    }
                    // End of stream, failed chunk or read error
                    break
                }
            } finally {
                try {
                    // Running the close in finally covers normal exit, every break and
                    // cancellation alike.
                    file.close()
                } catch (e: IOException) {
                    // Ignore
                }
            }
        }
    }

    /**
     * Encodes with NO_WRAP, so the string has no line breaks. Because 1020 is divisible by 3, a
     * full packet encodes to exactly 1360 characters with no padding. Returns false for an empty
     * packet or an empty encoding, and returns true once the requests are issued.
     */
    private fun sendChunk(
        bytes: ByteArray,
        i: Long,
        totalPackets: Long,
        scope: CoroutineScope
    ): Boolean {
        return if (bytes.isEmpty()) {
            false
        } else {
            val encodedBinaryFile = Base64.encode(bytes, Base64.NO_WRAP)

            val encodedStr = String(encodedBinaryFile)

            if (ViewUtils.hasLength(encodedStr)) {
                // Example: with 100 packets and lastProgress 0, i = 10 gives 11, which exceeds 10,
                // so a callback is built and lastProgress becomes 11. The next callback comes at
                // 22. The last index always yields exactly 100, so the final packet always gets a
                // callback.
                val percent = ((i + 1) * 100 / totalPackets).toInt()
                val onSuccess: (() -> Unit)? =
                    if (percent > lastProgress + 10 || percent >= 100) {
                        lastProgress = percent
                        val onSuccess = {
                            if (i == totalPackets - 1) {
                                completed = true
                                sending = false
                            } else {
                                onUploadProgressChanged(percent)
                            }
                            Unit
                        }
                        onSuccess
                    } else {
                        null
                    }

                // Cancels the scope passed in, which is the startAsync coroutine, so the read loop
                // stops at its next isActive check.
                val onFail = {
                    sending = false

                    if (!failed) {
                        failed = true
                        scope.launch(IO) {
                            onFileError(FileError.PACKET_FAILED_TO_SEND)
                        }
                    }

                    scope.cancel()
                    Unit
                }

                // Sending the file chunk
                ServerRequests.sendFileUploadProgress(
                    uploadId.toLong(),
                    i,
                    encodedStr,
                    onSuccess?.let { Runnable { onSuccess() } },
                    Runnable { onFail() }
                )

                // The end request reuses the same onSuccess and passes no failure callback.
                if (i == totalPackets - 1) {
                    ServerRequests.sendFileUploadEnd(
                        uploadId.toLong(),
                        onSuccess?.let { Runnable { onSuccess() } },
                        null
                    )
                }

                true
            } else {
                false
            }
        }
    }

    override fun negotiateUploadRequest() {
        // Runs independently of start and does not reject an empty file. The batch request has no
        // success callback; a failure reports ERROR_RETRY through onStartError.
        scope.launch(IO) {
            // Getting file size
            val fileSize =
                try {
                    handle.length(contentResolver)
                } catch (e: SecurityException) {
                    ErrorLogger.logException(Throwable("7", e))

                    // If we've already sent a cancel, don't send another one
                    if (!failed) {
                        failed = true
                        scope.launch(IO) {
                            onFileError(FileError.SECURITY)
                        }
                    }

                    cancel()

                    return@launch
                }

            // Getting number of packets
            val chunkSize = 1020
            val packetMod = fileSize % chunkSize
            var totalPackets = fileSize / chunkSize
            if (packetMod > 0) {
                totalPackets += 1
            }

            try {
                val userName = handle.name(contentResolver)

                // Sending upload request
                ServerRequests.sendFileUploadBatch(
                    uploadId,
                    totalPackets,
                    fileSize,
                    userName,
                    uploadType,
                    null,
                        Runnable {
                            onStartError(ServerCommands.UploadResult.ERROR_RETRY)
                        }
                )
            } catch (e: Exception) {
                // Any exception from the name lookup or the request is logged with the current
                // thread's stack trace and then reported as a retryable start error.
                val wrappedError =
                    Throwable("FileUploaderImpl2 - 91", e)
                wrappedError.stackTrace = Thread.currentThread().stackTrace
                ErrorLogger.logException(wrappedError)
                // Reported as a retryable start error after logging.
                onStartError(ServerCommands.UploadResult.ERROR_RETRY)
            }
        }
    }

    /**
     * Stops the current job and clears sending and completed. failed and lastProgress keep their
     * values, so a later start still skips file-error reports if one was already made.
     */
    override fun cancel() {
        job?.cancel()
        job = null

        sending = false
        completed = false
    }

    /**
     * Cancels any previous run and resets the flags before launching a new one. The upload itself
     * runs in the Deferred from startAsync, and this job only waits on it.
     */
    override fun start() {
        job?.cancel()

        sending = false
        completed = false

        job =
            scope.launch(IO) {
                val upload = startAsync()
                try {
                    upload.join()
                } catch (e: CancellationException) {
                    // join throws CancellationException when the outer job is cancelled. Because
                    // the Deferred is not a child of that job, it is cancelled here explicitly and
                    // the flags are cleared.
                    upload.cancel()
                    sending = false
                    completed = false
                }
            }
    }
}
