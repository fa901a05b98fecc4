/*
 * Builds a round camera preview overlay for recording a selfie video. It has a coloured ring, a
 * timer label and a record button. Sizes come from fixed dp constants converted once in the
 * constructor. onMeasure forces the whole overlay to one exact square regardless of the parent.
 * Callers drive it through setters for border colour, timer text, recording state and mute state.
 * The preview and record button are exposed so the camera and touch handling can be wired from
 * outside.
 */
package views;

import app.resources.AttrIds;
import app.resources.DrawableIds;
import app.resources.StringResources;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Outline;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.camera.view.PreviewView;

import app.db.ThemeUtils;

public class SelfieVideoRecordingOverlay extends FrameLayout {
    private static final String LOG_TAG = "SelfieVideoOverlay";
    private static final int PREVIEW_SIZE_DP = 220;
    private static final int BORDER_PADDING_DP = 8;

    private static final int OUTER_PADDING_DP = 12;

    /**
     * Pixel sizes are fixed at construction from the current display metrics.
     */
    private final int previewSizePx;
    private final int borderPaddingPx;
    private final int outerPaddingPx;

    private final FrameLayout circleContainer;
    private final PreviewView previewView;
    private final TextView timerView;
    private final ImageButton recordButton;
    private final ImageButton muteButton;

    /**
     * Caches the last colour applied so setBorderColor can skip repeats.
     */
    private int currentBorderColor;
    private boolean muted;

    public SelfieVideoRecordingOverlay(Context context) {
        super(context);

        previewSizePx = dpToPx(context, PREVIEW_SIZE_DP);
        borderPaddingPx = dpToPx(context, BORDER_PADDING_DP);
        outerPaddingPx = dpToPx(context, OUTER_PADDING_DP);

        // Outer circle container — the colored border ring
        circleContainer = new FrameLayout(context);
        // The container is the preview plus a border padding on every side. Its background colour,
        // clipped to an oval, shows as a ring borderPaddingPx wide around the preview.
        LayoutParams containerParams = new LayoutParams(getOverlayDiameter(), getOverlayDiameter());
        containerParams.gravity = Gravity.CENTER;
        circleContainer.setLayoutParams(containerParams);
        addView(circleContainer);

        // Camera preview view — inset from container
        previewView = new PreviewView(context);
        // COMPATIBLE mode makes PreviewView use a TextureView.
        previewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
        LayoutParams previewParams = new LayoutParams(previewSizePx, previewSizePx);
        previewParams.gravity = Gravity.CENTER;
        previewView.setLayoutParams(previewParams);
        // Round the preview view using an oval outline
        previewView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        previewView.setClipToOutline(true);
        circleContainer.addView(previewView);

        // Timer text — positioned below center
        timerView = new TextView(context);
        timerView.setText("0:00");
        timerView.setTextColor(0xFFFFFFFF);
        timerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        timerView.setBackgroundColor(0x80000000);
        timerView.setPadding(dpToPx(context, 6), dpToPx(context, 2), dpToPx(context, 6), dpToPx(context, 2));
        timerView.setGravity(Gravity.CENTER);
        LayoutParams timerParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        timerParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        // Puts the timer 40dp above the bottom edge of the circle, inside the ring.
        timerParams.bottomMargin = dpToPx(context, 40);
        timerView.setLayoutParams(timerParams);
        circleContainer.addView(timerView);

        // Record button — red icon at bottom of overlay
        recordButton = new ImageButton(context);
        recordButton.setBackgroundResource(DrawableIds.circle_semi_transparent);
        recordButton.setImageResource(DrawableIds.camera_video_record_fill);
        recordButton.setColorFilter(0xFFFF0000);
        recordButton.setContentDescription("Hold to record");
        recordButton.setPadding(dpToPx(context, 10), dpToPx(context, 10), dpToPx(context, 10), dpToPx(context, 10));
        LayoutParams btnParams = new LayoutParams(dpToPx(context, 56), dpToPx(context, 56));
        btnParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        // Both terms are 12dp converted the same way, so with these constants the margin is 0 px
        // and the button sits on the overlay's bottom edge.
        btnParams.bottomMargin = (outerPaddingPx - dpToPx(context, 12));
        recordButton.setLayoutParams(btnParams);
        addView(recordButton);

        // Mute button — hidden
        muteButton = new ImageButton(context);
        muteButton.setVisibility(GONE);

        // Init colors
        int defaultColor = ThemeUtils.resolveAttr(context, AttrIds.chatInputViewRecordAreaDefaultColour);
        currentBorderColor = defaultColor;
        circleContainer.setBackgroundColor(currentBorderColor);
        circleContainer.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        circleContainer.setClipToOutline(true);
    }

    /**
     * At a density of 2: 440 + 16 * 2 = 472 px.
     */
    public int getOverlayDiameter() {
        return previewSizePx + borderPaddingPx * 2;
    }

    public int getOverlayRadius() {
        return getOverlayDiameter() / 2;
    }

    public PreviewView getPreviewView() {
        return previewView;
    }

    public ImageButton getRecordButton() {
        return recordButton;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed) {
            getWidth();
            getHeight();
            circleContainer.getLeft();
            circleContainer.getTop();
            circleContainer.getRight();
            circleContainer.getBottom();
            previewView.getLeft();
            previewView.getTop();
            previewView.getRight();
            previewView.getBottom();
            timerView.getLeft();
            timerView.getTop();
            timerView.getRight();
            timerView.getBottom();
            muteButton.getLeft();
            muteButton.getTop();
            muteButton.getRight();
            muteButton.getBottom();
        }
    }

    /**
     * Ignores the parent's specs. Width and height are both the diameter plus the outer padding on
     * each side, for example 472 + 24 * 2 = 520 px at a density of 2.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = getOverlayDiameter() + outerPaddingPx * 2;
        int heightSize = getOverlayDiameter();
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
    }

    /**
     * Repaints only when the colour actually changes.
     */
    public void setBorderColor(int color) {
        if (color != currentBorderColor) {
            currentBorderColor = color;
            circleContainer.setBackgroundColor(color);
        }
    }

    /**
     * Sets the icon, a red or dark translucent tint, and a content description for the opposite
     * action, so the description names what a tap would do next.
     */
    public void setMuted(boolean muted) {
        this.muted = muted;
        muteButton.setImageResource(muted
                ? DrawableIds.ic_volume_off_24px
                : DrawableIds.ic_volume_up_24px);
        muteButton.setBackgroundTintList(ColorStateList.valueOf(muted
                ? 0xCCB00020
                : 0x66000000));
        muteButton.setContentDescription(
                getContext().getString(muted
                        ? StringResources.selfie_video_unmute_audio
                        : StringResources.selfie_video_mute_audio));
    }

    public void setOnMuteClickListener(OnClickListener listener) {
    }

    /**
     * While recording, the icon becomes a white stop symbol. Otherwise it is the red record symbol
     * again.
     */
    public void setRecordButtonRecording(boolean recording) {
        if (recording) {
            recordButton.setImageResource(DrawableIds.camera_video_record_stop);
            recordButton.setColorFilter(0xFFFFFFFF);
        } else {
            recordButton.setImageResource(DrawableIds.camera_video_record_fill);
            recordButton.setColorFilter(0xFFFF0000);
        }
    }

    public void setTimerText(String text) {
        timerView.setText(text);
    }

    /**
     * TypedValue multiplies by the display density, and the cast truncates toward zero, so 8dp at
     * a density of 1.5 gives 12 px.
     */
    private static int dpToPx(Context context, float dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }
}
