package app.contacts

import android.media.MediaRecorder
import app.resources.StringResources
import im.twogo.godroid.GoApp
import kotlinx.coroutines.runBlocking
import utils.file.FileHandle
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Records one voice note at a time from the microphone into a voice-note file. The chat input
 * starts it when the record button is held and commits or discards it on release; the listener
 * hears when recording starts, how long it has run, and the finished file with its duration.
 * All recorder work runs on one background thread, so callers never block.
 */
class VoiceNoteManager private constructor() {

    /** Told about the recording in progress; calls arrive on the recorder thread. */
    interface RecordingListener {
        fun onRecordingStarted()

        fun onRecordingProgressChanged(current: Long)

        fun onRecordingFinish(result: FileHandle, durationMillis: Long, isMinimumDurationMet: Boolean)

        fun onRecordingError(errorMessage: String)
    }

    private val executor = Executors.newSingleThreadScheduledExecutor()

    @Volatile
    private var listener: RecordingListener? = null

    @Volatile
    private var pending = false

    private var recorder: MediaRecorder? = null
    private var file: FileHandle? = null
    private var startedAt = 0L
    private var progressTask: ScheduledFuture<*>? = null

    fun setRecordingListener(listener: RecordingListener?) {
        this.listener = listener
    }

    /** True from startRecording until the note is committed or discarded. */
    fun isRecordingPending(): Boolean = pending

    fun startRecording() {
        if (pending) {
            return
        }
        pending = true
        executor.execute { start() }
    }

    /** Stops the note and hands it to the listener. */
    fun stopRecordingAndCommit() {
        executor.execute { finish(true) }
    }

    fun finishRecordingAsync() {
        executor.execute { finish(true) }
    }

    /** Stops the note and deletes it; the listener hears nothing more about it. */
    fun discardRecordingAsync() {
        executor.execute { finish(false) }
    }

    /** Drops any note in progress and forgets the listener. */
    fun release() {
        discardRecordingAsync()
        listener = null
    }

    private fun start() {
        val app = GoApp.getInstance()
        val resolver = app.contentResolver
        try {
            val handle = runBlocking { FileHandle.forVoiceNoteRecording(resolver, null, FILE_EXTENSION) }
            val mediaRecorder = MediaRecorder()
            file = handle
            recorder = mediaRecorder
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            runBlocking { handle.setOutputFile(resolver, mediaRecorder) }
            mediaRecorder.prepare()
            mediaRecorder.start()
        } catch (e: Exception) {
            cleanUp(true)
            listener?.onRecordingError(app.getString(StringResources.chat_unable_to_start_voice_note_recording))
            return
        }
        startedAt = System.currentTimeMillis()
        listener?.onRecordingStarted()
        progressTask = executor.scheduleAtFixedRate({
            if (pending) {
                listener?.onRecordingProgressChanged(System.currentTimeMillis() - startedAt)
            }
        }, PROGRESS_INTERVAL_MILLIS, PROGRESS_INTERVAL_MILLIS, TimeUnit.MILLISECONDS)
    }

    private fun finish(commit: Boolean) {
        val mediaRecorder = recorder
        val handle = file
        if (!pending || mediaRecorder == null || handle == null) {
            return
        }
        val duration = System.currentTimeMillis() - startedAt
        var stopped = true
        try {
            mediaRecorder.stop()
        } catch (e: RuntimeException) {
            // Stopping right after starting throws: no audio was captured.
            stopped = false
        }
        val minimumMet = stopped && duration >= MINIMUM_DURATION_MILLIS
        cleanUp(!commit || !minimumMet)
        if (commit) {
            listener?.onRecordingFinish(handle, duration, minimumMet)
        }
    }

    private fun cleanUp(deleteFile: Boolean) {
        progressTask?.cancel(false)
        progressTask = null
        recorder?.release()
        recorder = null
        val handle = file
        file = null
        pending = false
        if (deleteFile && handle != null) {
            try {
                runBlocking { handle.delete(GoApp.getInstance().contentResolver) }
            } catch (ignored: Exception) {
            }
        }
    }

    companion object {
        /** Shorter notes are reported as not long enough. */
        const val MINIMUM_DURATION_MILLIS = 1000L
        private const val PROGRESS_INTERVAL_MILLIS = 200L
        private const val FILE_EXTENSION = "m4a"

        private val instance = VoiceNoteManager()

        @JvmStatic
        fun getInstance(): VoiceNoteManager = instance
    }
}
