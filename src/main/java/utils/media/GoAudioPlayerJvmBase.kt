package utils.media

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.rx3.rxSingle

/**
 * Exposes each suspend call as an RxJava Single, run only once subscribed, for Java callers. The
 * call starts on the subscribing thread, so a caller on the main thread that blocks on the result
 * (the voice note player does) is not left waiting for itself.
 */
abstract class GoAudioPlayerJvmBase : GoAudioPlayer {
    open fun getCurrentPositionJvm() = rxSingle(Dispatchers.Unconfined) { getCurrentPosition() }
    open fun pausePlaybackJvm() = rxSingle(Dispatchers.Unconfined) { pausePlayback() }
    open fun seekToJvm(position: Int) = rxSingle(Dispatchers.Unconfined) { seekTo(position) }
    open fun setPlaybackSpeedJvm(speed: Float) = rxSingle(Dispatchers.Unconfined) { setPlaybackSpeed(speed) }
    open fun startPlaybackJvm() = rxSingle(Dispatchers.Unconfined) { startPlayback() }
    open fun stopPlaybackJvm() = rxSingle(Dispatchers.Unconfined) { stopPlayback() }
}
