/*
 * Wraps the recorder's calls for Java; the stop Maybe completes empty when there is no file.
 */
package utils.media

import kotlinx.coroutines.rx3.rxMaybe
import kotlinx.coroutines.rx3.rxSingle

abstract class GoAudioRecorderJvmBase : GoAudioRecorder {
    open fun startRecordingJvm() = rxSingle { startRecording() }
    open fun stopRecordingJvm() = rxMaybe { stopRecording() }
}
