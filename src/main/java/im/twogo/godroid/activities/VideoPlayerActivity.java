/*
 * Full-screen video player opened through playVideo, which passes a file path, an optional caption
 * and a timestamp as intent extras. onCreate finishes at once if the path is missing or the file
 * does not exist. Otherwise it binds the caption overlay, attaches a MediaController and loads the
 * file through a FileProvider URI. Caption expansion, overlay and controller visibility, and
 * playback position are kept in fields, written to the saved-instance bundle and read back in
 * onCreate. Tapping the video flips the overlay and the controller together, and the prepared
 * listener seeks to the stored position before starting.
 */
package im.twogo.godroid.activities;

import app.resources.LayoutIds;
import app.resources.StringResources;
import app.resources.ViewIds;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.Layout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.FileProvider;

import java.io.File;

import app.db.ViewUtils;
import app.db.ThemeUtils;
import app.db.TimeFormatter;

public class VideoPlayerActivity extends GoActivity {

    /**
     * Line limit while the caption is collapsed; updateVideoCaptionToggleVisibility checks for an
     * ellipsis on the last of these lines.
     */
    private static final int COLLAPSED_CAPTION_MAX_LINES = 2;
    private static final String STATE_VIDEO_CAPTION_EXPANDED = "video_caption_expanded";
    private static final String STATE_VIDEO_VIEWER_CHROME_VISIBLE = "video_viewer_chrome_visible";
    private static final String STATE_VIDEO_POSITION = "video_position";
    private VideoView videoView;
    private MediaController mediaController;
    private LinearLayout videoCaptionOverlay;
    private TextView videoCaptionTimestampView;
    private TextView videoCaptionView;
    private TextView videoCaptionToggleView;
    private String videoCaption;
    private long videoTimestamp;
    /**
     * Playback position in milliseconds; 0 makes the prepared listener start from the beginning
     * without seeking.
     */
    private int savedPosition = 0;
    private boolean captionExpanded = false;
    /**
     * Starts true so a fresh launch shows the caption overlay and the controller; onCreate
     * overwrites it from the bundle on recreation.
     */
    private boolean videoViewerChromeVisible = true;

    private static final String EXTRA_VIDEO_PATH = "video_path";
    private static final String EXTRA_VIDEO_CAPTION = "video_caption";
    private static final String EXTRA_VIDEO_TIMESTAMP = "video_timestamp";

    public static void playVideo(Context context, File videoFile) {
        // Sends no caption and a timestamp of 0, which bindVideoCaptionOverlay treats as no
        // timestamp to show.
        playVideo(context, videoFile, null, 0L);
    }

    public static void playVideo(
            Context context,
            File videoFile,
            String videoCaption,
            long videoTimestamp
    ) {
        Intent i = new Intent(context, VideoPlayerActivity.class);
        // Only the absolute path travels in the intent; onCreate rebuilds the File and checks that
        // it still exists.
        i.putExtra(EXTRA_VIDEO_PATH, videoFile.getAbsolutePath());
        i.putExtra(EXTRA_VIDEO_CAPTION, videoCaption);
        i.putExtra(EXTRA_VIDEO_TIMESTAMP, videoTimestamp);
        context.startActivity(i);
    }

    private void applyVideoCaptionExpansionState() {
        // Collapsed shows at most two lines ending in an ellipsis; expanded removes both the line
        // limit and the ellipsis.
        videoCaptionView.setMaxLines(captionExpanded ? Integer.MAX_VALUE : COLLAPSED_CAPTION_MAX_LINES);
        videoCaptionView.setEllipsize(captionExpanded ? null : TextUtils.TruncateAt.END);
        videoCaptionToggleView.setText(captionExpanded ? StringResources.help_less : StringResources.help_more);
    }

    private void applyVideoViewerChromeVisibility() {
        // The overlay is shown only when the chrome is visible and there is a caption.
        boolean hasOverlayCaption = ViewUtils.hasText(videoCaption);
        videoCaptionOverlay.setVisibility(videoViewerChromeVisible && hasOverlayCaption
                ? View.VISIBLE
                : View.GONE);
        // The controller is still null when bindVideoCaptionOverlay calls this, because onCreate
        // binds the overlay before it creates the controller.
        if (mediaController == null) {
            return;
        }
        if (videoViewerChromeVisible) {
            mediaController.show();
        } else {
            mediaController.hide();
        }
    }

    private void bindVideoCaptionOverlay() {
        if (!ViewUtils.hasText(videoCaption)) {
            videoCaptionOverlay.setVisibility(View.GONE);
            return;
        }
        videoCaptionOverlay.setVisibility(View.VISIBLE);
        videoCaptionView.setText(videoCaption);
        // A timestamp of 0 or below, as sent by the two-argument playVideo, hides the timestamp
        // line.
        if (videoTimestamp > 0L) {
            videoCaptionTimestampView.setText(TimeFormatter.formatShortDateTime(videoTimestamp));
            videoCaptionTimestampView.setVisibility(View.VISIBLE);
        } else {
            videoCaptionTimestampView.setVisibility(View.GONE);
        }
        videoCaptionToggleView.setOnClickListener(v -> {
            captionExpanded = !captionExpanded;
            applyVideoCaptionExpansionState();
            // Posted so the check runs after the text is laid out again with the new line limit;
            // until then the layout still reflects the previous state.
            videoCaptionView.post(this::updateVideoCaptionToggleVisibility);
        });
        applyVideoCaptionExpansionState();
        videoCaptionView.post(this::updateVideoCaptionToggleVisibility);
        applyVideoViewerChromeVisibility();
    }

    private void toggleVideoViewerChrome() {
        videoViewerChromeVisible = !videoViewerChromeVisible;
        applyVideoViewerChromeVisibility();
    }

    // The toggle is shown while expanded, or when the collapsed caption is ellipsized.
    private void updateVideoCaptionToggleVisibility() {
        Layout layout = videoCaptionView.getLayout();
        int linesToCheck = Math.min(
                videoCaptionView.getLineCount(),
                COLLAPSED_CAPTION_MAX_LINES
        ) - 1;
        boolean overflowing = layout != null
                && linesToCheck >= 0
                && layout.getEllipsisCount(linesToCheck) > 0;
        boolean shouldShowToggle = captionExpanded || overflowing;
        videoCaptionToggleView.setVisibility(shouldShowToggle
                ? View.VISIBLE
                : View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and before any view is inflated.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // Hides the status bar; onResume sets the same flags again.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN);

        setContentView(LayoutIds.activity_video_player);

        String videoPath = getIntent().getStringExtra(EXTRA_VIDEO_PATH);
        // A missing path or file closes the activity before any view field is set, so onPause,
        // onDestroy and onSaveInstanceState have to allow a null videoView.
        if (videoPath == null) {
            finish();
            return;
        }

        File file = new File(videoPath);
        if (!file.exists()) {
            finish();
            return;
        }

        videoView = findViewById(ViewIds.video_view);
        videoCaptionOverlay = findViewById(ViewIds.video_share_caption_overlay);
        videoCaptionTimestampView = findViewById(ViewIds.video_share_caption_timestamp);
        videoCaptionView = findViewById(ViewIds.video_share_caption_text);
        videoCaptionToggleView = findViewById(ViewIds.video_share_caption_toggle);

        videoCaption = getIntent().getStringExtra(EXTRA_VIDEO_CAPTION);
        videoTimestamp = getIntent().getLongExtra(EXTRA_VIDEO_TIMESTAMP, 0L);
        // The caption defaults to collapsed and the chrome to visible when there is no saved
        // state.
        captionExpanded = savedInstanceState != null
                && savedInstanceState.getBoolean(STATE_VIDEO_CAPTION_EXPANDED, false);
        videoViewerChromeVisible = savedInstanceState == null
                || savedInstanceState.getBoolean(STATE_VIDEO_VIEWER_CHROME_VISIBLE, true);
        if (savedInstanceState != null) {
            savedPosition = savedInstanceState.getInt(STATE_VIDEO_POSITION, 0);
        }
        bindVideoCaptionOverlay();

        mediaController = new MediaController(this) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                // Both the press and the release of the back key are consumed here, and only the
                // release finishes the activity.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        finish();
                    }

                    return true;
                }
                return super.dispatchKeyEvent(event);
            }
        };
        mediaController.setAnchorView(videoView);

        videoView.setMediaController(mediaController);
        videoView.setOnClickListener(v -> toggleVideoViewerChrome());
        // The authority is the package name plus ".provider", and it has to match a FileProvider
        // declared for the app or getUriForFile fails.
        Uri videoUri = FileProvider.getUriForFile(
                this,
                getPackageName() + ".provider",
                file);
        videoView.setVideoURI(videoUri);

        videoView.setOnPreparedListener(mp -> {
            // savedPosition is set when onPause interrupts playback or a saved instance is
            // restored, so 0 means start from the beginning.
            if (savedPosition > 0) {
                videoView.seekTo(savedPosition);
            }
            videoView.start();
            // Re-applied so that the controller, now attached to a prepared player, follows the
            // restored chrome state.
            applyVideoViewerChromeVisibility();
        });

        videoView.setOnCompletionListener(mp -> {
            // At the end of playback the video rewinds to 0 and pauses; show(0) keeps the
            // controller on screen with no timeout so playback can be restarted.
            videoView.seekTo(0);
            videoView.pause();
            if (mediaController != null) {
                mediaController.show(0);
            }
        });

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Null when onCreate finished early because the path or file was missing.
        if (videoView != null) {
            videoView.stopPlayback();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only a playing video records its position; the prepared listener seeks to it when the
        // player is prepared again.
        if (videoView != null && videoView.isPlaying()) {
            savedPosition = videoView.getCurrentPosition();
            videoView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies the same full-screen flags as onCreate each time the activity returns to the
        // foreground.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(STATE_VIDEO_CAPTION_EXPANDED, captionExpanded);
        outState.putBoolean(STATE_VIDEO_VIEWER_CHROME_VISIBLE, videoViewerChromeVisible);
        // Uses the live position when the view exists; otherwise it keeps the last stored value.
        outState.putInt(STATE_VIDEO_POSITION,
                videoView != null ? videoView.getCurrentPosition() : savedPosition);
        super.onSaveInstanceState(outState);
    }
}
