/*
 * Plays one audio file through a single MediaPlayer that is created only when needed, and exposes
 * pause, seek, speed, stop and position as suspend calls that each switch to the main thread.
 * startPlayback creates the player on first use and prepares it asynchronously, and the supplied
 * prepared listener is called when preparation completes; later starts resume the same player.
 * stopPlayback releases the player and closes the handle's file descriptor, so the next start
 * builds a fresh player. While no player exists, the other calls do nothing, and
 * getCurrentPosition returns 0.
 */
package utils.media

import android.content.ContentResolver
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Build
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import utils.file.FileHandle

class AudioPlayer (
    private val contentResolver: ContentResolver,
    private val handle: FileHandle,
    private val onCompletionListener: MediaPlayer.OnCompletionListener,
    private val onPreparedListener: MediaPlayer.OnPreparedListener,
): GoAudioPlayerJvmBase() {
    /**
     * Volatile, so a read made off the main thread sees the latest assignment; writes happen only
     * inside the main-thread blocks.
     */
    @Volatile
    private var mediaPlayer: MediaPlayer? = null
    private val tag = "AudioPlayer"
    /**
     * Every player call runs on the main thread through this scope, so the player is only touched
     * from one thread; a call made on the main thread runs there at once.
     */
    private val scope = CoroutineScope(Dispatchers.Main.immediate)

    override suspend fun pausePlayback() {
        withContext(scope.coroutineContext) {
            if (mediaPlayer != null) {
                mediaPlayer!!.pause()
            }
        }
    }

    override suspend fun seekTo(position: Int) {
        withContext(scope.coroutineContext) {
            if (mediaPlayer != null) {
                mediaPlayer!!.seekTo(position)
            }
        }
    }

    // Resumes an existing player, otherwise creates one and prepares it asynchronously.
    override suspend fun startPlayback() {
        withContext(scope.coroutineContext) {
            try {
                if (mediaPlayer != null) {
                    mediaPlayer!!.start()
                    return@withContext
                }
                mediaPlayer = MediaPlayer()
                mediaPlayer!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
                // The data source is set before the listeners and prepareAsync; if any step
                // throws, the catch releases the half-built player so the next start tries again
                // from scratch.
                handle.setDataSource(contentResolver, mediaPlayer!!)
                mediaPlayer!!.setOnCompletionListener(onCompletionListener)
                mediaPlayer!!.setOnPreparedListener(onPreparedListener)
                mediaPlayer!!.prepareAsync()
            } catch (e: Exception) {
                Log.e(tag, "Error when starting audio: ${e.message}")
                if (mediaPlayer != null) {
                    mediaPlayer!!.release()
                    mediaPlayer = null
                }
            }
        }
    }

    override suspend fun setPlaybackSpeed(speed: Float) {
        withContext(scope.coroutineContext) {
            // PlaybackParams needs API 23 (M); on older devices the speed request is ignored, just
            // as it is when no player exists.
            if (mediaPlayer != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    val params = PlaybackParams()
                    params.setSpeed(speed)
                    mediaPlayer!!.playbackParams = params
                } catch (e: Exception) {
                    Log.e(tag, "Error when setting playback speed: ${e.message}")
                }
            }
        }
    }

    override suspend fun stopPlayback() {
        withContext(scope.coroutineContext) {
            if (mediaPlayer == null) return@withContext
            try {
                // The player is released before the field is cleared and the descriptor is closed;
                // if stop throws, the catch still releases the player and closes the descriptor.
                mediaPlayer!!.stop()
                mediaPlayer!!.release()
                mediaPlayer = null
                handle.closeFileDescriptor()
            } catch (e: Exception) {
                Log.e(tag, "Error when stopping audio player: ${e.message}")
                if (mediaPlayer != null) {
                    mediaPlayer!!.release()
                    mediaPlayer = null
                }
                handle.closeFileDescriptor()
            }
        }
    }

    override suspend fun getCurrentPosition(): Int {
        return withContext(scope.coroutineContext) {
            if (mediaPlayer != null) mediaPlayer!!.currentPosition else 0
        }
    }
}
