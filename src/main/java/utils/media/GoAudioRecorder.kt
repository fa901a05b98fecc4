package utils.media

import utils.file.FileHandle

/**
 * Records one voice note into a new file.
 */
interface GoAudioRecorder {

    suspend fun startRecording()

    /** Stops and returns the recorded file, or null when nothing was recorded. */
    suspend fun stopRecording(): FileHandle?
}
