package utils.media

import kotlinx.coroutines.rx3.rxSingle

/**
 * Exposes each suspend call as an RxJava Single, run only once subscribed, for Java callers.
 */
abstract class GoAudioPlayerJvmBase : GoAudioPlayer {
    open fun getCurrentPositionJvm() = rxSingle { getCurrentPosition() }
    open fun pausePlaybackJvm() = rxSingle { pausePlayback() }
    open fun seekToJvm(position: Int) = rxSingle { seekTo(position) }
    open fun setPlaybackSpeedJvm(speed: Float) = rxSingle { setPlaybackSpeed(speed) }
    open fun startPlaybackJvm() = rxSingle { startPlayback() }
    open fun stopPlaybackJvm() = rxSingle { stopPlayback() }
}
