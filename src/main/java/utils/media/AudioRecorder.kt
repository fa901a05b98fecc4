/*
 * Records microphone audio to an AAC file in an MPEG-4 container and hands the finished file back
 * to the caller. Each instance works only once: after a stop or a failed start, the two volatile
 * flags make any later start do nothing. Both calls run on the IO dispatcher. A failed start or
 * stop releases the recorder and closes and publishes the partial file.
 */
package utils.media

import android.content.ContentResolver
import android.media.MediaRecorder
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import utils.file.FileHandle

class AudioRecorder(
    val contentResolver: ContentResolver
) : GoAudioRecorderJvmBase() {
    @Volatile
    private var recording = false
    @Volatile
    private var stopped = false
    private val tag = "AudioRecorder"
    @Volatile
    private var audioFile: FileHandle? = null
    @Volatile
    private var recorder: MediaRecorder? = null
    private val scope = CoroutineScope(Dispatchers.IO)

    override suspend fun startRecording(): Unit = withContext(scope.coroutineContext) {
        // A second start while recording does nothing, and so does any start once this instance
        // has stopped.
        if (recording || stopped) return@withContext

        recording = true
        try {
            audioFile = FileHandle.forVoiceNoteRecording(contentResolver)

            recorder = MediaRecorder()
            recorder!!.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setAudioSamplingRate(44100)
                setAudioEncodingBitRate(128000)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)

                // MediaRecorder needs this order: source, then format, then encoder, then output
                // file, then prepare(), then start().
                audioFile!!.setOutputFile(contentResolver, this)
                prepare()
                start()
            }
        } catch (e: Exception) {
            Log.e(tag, e.message, e)
            releaseAfterFailure()
            audioFile = null
            recording = false
            // After a failed start the instance counts as stopped, so it cannot be started again.
            stopped = true
        }
    }

    /** Releases the recorder and closes and publishes the file after a failed start or stop. */
    private suspend fun releaseAfterFailure() {
        recorder?.release()
        recorder = null
        audioFile?.let {
            runCatching {
                it.closeFileDescriptor()
                it.setPending(contentResolver, false)
            }
        }
    }

    override suspend fun stopRecording() = withContext(scope.coroutineContext) {
        // If recording never started, or the start failed, this returns null.
        if (!recording) return@withContext null

        try {
            audioFile!!.apply {
                recorder!!.apply {
                    // stop() can throw if no audio was captured; the catch then cleans up and
                    // returns null.
                    stop()
                    release()
                    recorder = null
                }
                closeFileDescriptor()
                setPending(contentResolver, false)

                recording = false
                stopped = true
                // The file handle is returned only when the file was finished without an error.
                return@withContext audioFile
            }
        } catch (e: Exception) {
            Log.e(tag, e.message, e)
            releaseAfterFailure()
        }

        // Reached only after an error; the instance still ends up stopped.
        recording = false
        stopped = true
        null
    }

    fun isRecording() = recording
}
