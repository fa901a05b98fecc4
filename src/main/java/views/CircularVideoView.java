/*
 * Plays one video from a URI inside a TextureView clipped to a circle, with the sound off at the
 * start. Playback needs both a URI and a ready surface texture, so setVideoUri and
 * onSurfaceTextureAvailable each call preparePlayer once both are present. preparePlayer builds a
 * new MediaPlayer each time. When auto-play is off, the player still starts once prepared, but an
 * info listener pauses it and rewinds it at the first rendered frame, so the view shows a still
 * first frame. Losing the surface or detaching from the window releases the player.
 */
package views;

import android.media.MediaPlayer;
import android.view.TextureView;

public class CircularVideoView extends TextureView implements TextureView.SurfaceTextureListener {

    private MediaPlayer mediaPlayer;
    private android.net.Uri videoUri;

    private boolean isMuted = true;
    private boolean surfaceReady = false;
    private boolean prepared = false;
    /**
     * Read by preparePlayer to set pauseOnFirstFrame; setVideoUri sets it and playFromStart forces
     * it to true.
     */
    private boolean autoPlayOnPrepared = true;
    private boolean pauseOnFirstFrame = false;

    private OnCompletionListener completionListener;

    public interface OnCompletionListener {
        void onCompletion();
    }

    public CircularVideoView(android.content.Context context) {
        this(context, null);
    }

    public CircularVideoView(android.content.Context context, android.util.AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularVideoView(android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setSurfaceTextureListener(this);
        setOpaque(false);

        // The oval's diameter is the smaller side and it is anchored top-left, so a 200x300 view
        // is clipped to a 200-pixel circle in its top 200 rows; setOpaque(false) leaves the rest
        // transparent.
        setOutlineProvider(new android.view.ViewOutlineProvider() {
            @Override
            public void getOutline(android.view.View view, android.graphics.Outline outline) {
                int width = view.getWidth();
                int height = view.getHeight();
                int diameter = Math.min(width, height);
                outline.setOval(0, 0, diameter, diameter);
            }
        });
        setClipToOutline(true);
    }

    private void preparePlayer() {
        // Releasing first means each call starts from a fresh player, with prepared and
        // pauseOnFirstFrame reset.
        releasePlayer();
        if (videoUri == null) return;

        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(getContext(), videoUri);

            // With no texture yet, the player is created without an output surface.
            android.graphics.SurfaceTexture surfaceTexture = getSurfaceTexture();
            if (surfaceTexture != null) {
                android.view.Surface surface = new android.view.Surface(surfaceTexture);
                mediaPlayer.setSurface(surface);
                surface.release();
            }

            mediaPlayer.setLooping(false);
            // Each new player starts silent, and isMuted is reset to match, whatever an earlier
            // toggle chose.
            mediaPlayer.setVolume(0f, 0f);
            isMuted = true;
            prepared = false;
            // When auto-play is off, onPrepared still calls start(); this flag makes the info
            // listener stop at the first rendered frame instead.
            pauseOnFirstFrame = !autoPlayOnPrepared;

            mediaPlayer.setOnPreparedListener(mp -> {
                prepared = true;
                mp.start();
            });

            // The flag is cleared after the first pause, so later rendering-start events, for
            // example after playFromStart, play through; returning true marks the event as
            // handled.
            mediaPlayer.setOnInfoListener((mp, what, extra) -> {
                if (pauseOnFirstFrame && what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    try {
                        mp.pause();
                        mp.seekTo(0);
                    } catch (IllegalStateException ignored) {}
                    pauseOnFirstFrame = false;
                    return true;
                }
                return false;
            });

            mediaPlayer.setOnCompletionListener(mp -> {
                if (completionListener != null) completionListener.onCompletion();
            });

            // Preparation is asynchronous, so prepared stays false until the listener above runs;
            // a playFromStart before then rebuilds the player instead of seeking.
            mediaPlayer.prepareAsync();

        } catch (Exception e) {
            // A failure in setDataSource or in the setup releases the half-built player and leaves
            // mediaPlayer null.
            releasePlayer();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        releasePlayer();
    }

    public void setVideoUri(android.net.Uri uri) {
        setVideoUri(uri, true);
    }

    public void setVideoUri(android.net.Uri uri, boolean autoPlay) {
        videoUri = uri;
        autoPlayOnPrepared = autoPlay;
        // Without a surface, only the URI and flag are stored; onSurfaceTextureAvailable prepares
        // later.
        if (surfaceReady && uri != null) preparePlayer();
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    public void playFromStart() {
        autoPlayOnPrepared = true;
        pauseOnFirstFrame = false;

        if (mediaPlayer != null && prepared) {
            try {
                mediaPlayer.seekTo(0);
                mediaPlayer.start();
            } catch (IllegalStateException e) {
                // If seeking or starting throws, the player is rebuilt; with autoPlayOnPrepared
                // now true, it plays once prepared.
                preparePlayer();
            }
        } else if (surfaceReady && videoUri != null) {
            preparePlayer();
        }
    }

    public void toggleMute() {
        if (mediaPlayer != null) {
            // When playback is stopped, playFromStart may rebuild the player, which resets the
            // volume to 0; the chosen volume is applied again below. Example: muted and stopped
            // gives volume 1f, the rebuild sets 0f, then isMuted becomes false and 1f is restored.
            isMuted = !isMuted;
            float volume = isMuted ? 0f : 1f;
            mediaPlayer.setVolume(volume, volume);
            if (!mediaPlayer.isPlaying()) {
                playFromStart();
                if (mediaPlayer != null) {
                    isMuted = volume == 0f;
                    mediaPlayer.setVolume(volume, volume);
                }
            }
        }
    }

    public boolean isMuted() {
        return isMuted;
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    @Override
    public void onSurfaceTextureAvailable(android.graphics.SurfaceTexture surface, int width, int height) {
        surfaceReady = true;
        if (videoUri != null) preparePlayer();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(android.graphics.SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        surfaceReady = false;
        releasePlayer();
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(android.graphics.SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(android.graphics.SurfaceTexture surface) {
        // No-op
    }

    /**
     * stop() can throw when the player never reached a playable state, but release still runs;
     * afterward setVideoUri or a new surface rebuilds the player.
     */
    public void releasePlayer() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException ignored) {}
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        pauseOnFirstFrame = false;
    }
}
