package utils.media

/**
 * Plays one audio file. Each call suspends until the player has done it.
 */
interface GoAudioPlayer {

    suspend fun startPlayback()

    suspend fun pausePlayback()

    suspend fun stopPlayback()

    suspend fun seekTo(position: Int)

    suspend fun setPlaybackSpeed(speed: Float)

    /** The playback position in milliseconds. */
    suspend fun getCurrentPosition(): Int
}
