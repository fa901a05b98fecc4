/*
 * Implements a chat input bar that combines a length-limited message field with send, GIF, share,
 * voice-note and selfie-video controls, and forwards user actions to one ChatInputListener. The
 * record and selfie buttons share one touch-listener factory. A release within 300 ms, before any
 * recording is pending, just tears the overlays down. A longer hold starts a voice note through
 * the VoiceNoteManager singleton, or a SelfieVideoRecorder shown in a centred popup. Releasing
 * outside the drawn circle cancels. Gesture state kept in fields (downTouch,
 * activeRecordingButton, activeRecordingUsesVideo, isVideoRecording, wakeLock) links the delayed
 * starts to the move and release handlers. updateSendButtonState is posted to the view's queue and
 * recomputes which buttons are enabled and visible. It does nothing while a recording is pending
 * or running.
 */
package views;

import selfie.SelfieVideoRecorder;

import app.system.ActivityManagerProvider;
import tracking.ActivityTracker;

import app.contacts.VoiceNoteManager;

import app.db.AppPrefs;
import app.db.ViewUtils;
import app.db.CompatUtils;
import app.db.ThemeUtils;
import app.db.ThreadUtils;

import app.resources.AttrIds;
import app.resources.Colors;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.StringResources;
import app.resources.ViewIds;

import app.transcode.VideoTrimmer;

import utils.file.FileHandle;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.lifecycle.LifecycleOwner;

import java.util.Objects;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class ChatInputView extends RelativeLayout implements VoiceNoteManager.RecordingListener {
    private static final String LOG_TAG = "ChatInputView";
    /**
     * Used as the hold threshold and as the length of every show and hide animation. Voice
     * recording starts when the 300 ms scale-in ends, and the video start is posted 300 ms after
     * the press, so changing this shifts both the tap threshold and the moment recording begins.
     */
    private static final long RECORDING_DELAY_MILLIS = 300L;
    /**
     * Enforced through an InputFilter.LengthFilter in initialise, so typed or pasted text is
     * truncated at 1000 characters rather than rejected.
     */
    public static final int CHAT_MAX_CHARS = 1000;
    /**
     * sendMessage detaches this watcher while it clears the field, so emptying the text after a
     * send does not reach onMessageTextChanged.
     */
    protected TextWatcher messageTextChangedWatcher;
    protected EmoticonKeyboardEditText editText;
    private ImageButton recordButton;
    private ImageButton selfieButton;
    private ImageButton shareButton;
    private ImageButton gifButton;
    private ImageButton attachButton;
    private ImageButton sendButton;
    /**
     * A full-screen, non-focusable transparent popup shown over the parent while a voice note is
     * held. It is dismissed together with the other recording overlays.
     */
    private PopupWindow invisiblePopup;
    private FrameLayout invisibleLayout;
    private TextView recordingTimer;
    private ChatInputListener listener;
    /**
     * The popup that hosts recordingAreaView, whose circle radius marks the boundary between
     * keeping and cancelling a recording.
     */
    private PopupWindow recordingArea;
    private RecordingAreaView recordingAreaView;
    private ViewGroup recordingAreaParent;
    /**
     * Held only from the start of a record gesture until its release or detach. It is released and
     * nulled at each of those points so it is never released twice.
     */
    private android.os.PowerManager.WakeLock wakeLock;
    /**
     * Created in initialise, so it posts to the looper of the thread that built the view. It
     * carries the pending video start and the delayed recorder start, and
     * removeCallbacksAndMessages(null) on it clears both at once.
     */
    private Handler recordingDelayHandler;
    private PowerManager powerManager;

    /**
     * True from an accepted ACTION_DOWN until release. The delayed start runnables check it so
     * that a release during the delay prevents any recording.
     */
    private boolean downTouch;
    /**
     * Wall-clock time of the last accepted press, compared at release against
     * RECORDING_DELAY_MILLIS to tell a tap from a hold.
     */
    private long downTouchTime;

    private boolean gifPickerEnabled;
    private boolean audioRecordingEnabled;

    /**
     * When set, isSendButtonEnabled and sendMessage accept blank or whitespace-only text.
     */
    private boolean allowEmptySend;
    private boolean imageSharingEnabled = true;
    /**
     * Makes the 55-second warning fire once per voice note. It is cleared on release and when the
     * 60-second limit forces a stop.
     */
    private boolean warningGiven = false;

    private LifecycleOwner lifecycleOwner;
    private SelfieVideoRecorder selfieVideoRecorder;
    private SelfieVideoRecordingOverlay videoOverlay;
    private PopupWindow videoRecordingPopup;

    /**
     * Set by the recorder callbacks and by the context-menu selfie flow. While it is true,
     * updateSendButtonState leaves every button untouched.
     */
    private boolean isVideoRecording;
    private boolean selfieVideoEnabled;
    /**
     * While true, the selfie button is disabled and dimmed to 35% alpha and the upload spinner is
     * shown.
     */
    private boolean selfieVideoUploadInProgress;
    /**
     * Toggled by the overlay's mute button and read exactly once in onRecordingCompleted.
     * dismissVideoPopup also resets it, so every new overlay starts unmuted.
     */
    private boolean selfieVideoMuteRequested;
    /**
     * Together with activeRecordingUsesVideo, identifies which button and mode own the current
     * gesture. The scheduled video start compares against both, so a stale runnable from an
     * earlier press does nothing.
     */
    private View activeRecordingButton;
    private boolean activeRecordingUsesVideo;
    /**
     * Kept so that a release, or a new press, can remove the not-yet-fired video start.
     * cancelPendingVideoRecordingStart nulls it after removal.
     */
    private Runnable pendingVideoRecordingStartRunnable;
    private ProgressBar selfieUploadSpinner;
    /**
     * Created fresh by each startVideoTimer call and nulled by stopVideoTimer. The timer runnable
     * re-posts itself every 500 ms while a video records.
     */
    private Handler videoTimerHandler;
    private Runnable videoTimerRunnable;
    /**
     * These three fields drive the hold-to-record button inside the context-menu selfie overlay.
     * They work independently of the main record-button gesture.
     */
    private long selfieRecordDownTime;
    private Runnable selfieRecordStartRunnable;
    private boolean selfieRecordStarted;

    /**
     * Receives every user action from this view. Because listener is null-checked before each
     * call, no callback fires after clearChatInputListener.
     */
    public interface ChatInputListener {
        void onGifButtonPressed();

        /**
         * Receives the live Editable together with a callback. Only when that callback reports
         * true does the view clear the field and refresh the buttons, so a failed send leaves the
         * text in place.
         */
        void onSendMessage(CharSequence message, MessageSentListener messageSentListener);

        void onShareImagePressed();

        void onRecordButtonPressed();

        void onShareAudioPressed();

        void onShareFilePressed();

        void onShareCreditsPressed();

        /**
         * Invoked only when VoiceNoteManager reports that the minimum duration was met. Shorter
         * notes produce a toast instead.
         */
        void onRecordingFinished(FileHandle result, long durationMillis);

        void onRecordingCancelled();

        void onRecordButtonRelease();

        /**
         * Returning false at ACTION_DOWN aborts the voice gesture before any wake lock, overlay or
         * timer is set up.
         */
        boolean performRecordingPermissionCheck();

        /**
         * Consulted at ACTION_DOWN for the selfie button and before the menu's selfie entry.
         * Returning false stops the video flow from starting.
         */
        boolean performCameraPermissionCheck();

        void onSelfieVideoFromCameraPressed();

        void onVideoFromCameraPressed();

        void onPhotoFromCameraPressed();

        void onVideoFromGalleryPressed();

        void onPhotoFromGalleryPressed();

        void onShareFriendPressed();

        /**
         * Receives either the recorder's file or, when mute was requested, a re-encoded temporary
         * file; in the second case the original has already been deleted.
         */
        void onSelfieVideoCompleted(File file);

        /**
         * Fires when text is edited, provided the field has length either before or after the
         * change, so edits that leave an empty field empty are not reported.
         */
        void onMessageTextChanged();
    }

    /**
     * Lets the listener report asynchronously whether a message went out.
     */
    public interface MessageSentListener {
        void onMessageSent(boolean success);
    }

    public ChatInputView(Context context) {
        this(context, null);
    }

    public ChatInputView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public ChatInputView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        // Every constructor funnels here, and the touch-listener fields have already been
        // initialised by the time this runs, because field initialisers run right after the
        // superclass constructor.
        initialise(context);
    }

    /**
     * Removes only the queued video-start runnable, leaving any other callbacks on
     * recordingDelayHandler in place.
     */
    private void cancelPendingVideoRecordingStart() {
        if (pendingVideoRecordingStartRunnable != null) {
            recordingDelayHandler.removeCallbacks(pendingVideoRecordingStartRunnable);
            pendingVideoRecordingStartRunnable = null;
        }
    }

    /**
     * Builds one listener per mode: false for the voice button and true for the selfie button.
     * Both instances share this view's gesture fields, so only one recording gesture is tracked at
     * a time.
     */
    private View.OnTouchListener createRecordingTouchListener(final boolean videoMode) {
        return new View.OnTouchListener() {
            @SuppressLint({"Wakelock", "NewApi"})
            @Override
            public boolean onTouch(final View view, MotionEvent motionEvent) {
                // getX and getY are relative to the touched button, which the move and release
                // handlers rely on when they measure distance from its centre.
                int action = motionEvent.getAction();
                float motionX = motionEvent.getX();
                float motionY = motionEvent.getY();

                // Ownership and timing are recorded before the permission check so that a denial
                // can roll them back in one place.
                if (action == MotionEvent.ACTION_DOWN) {
                    downTouchTime = System.currentTimeMillis();
                    activeRecordingButton = view;
                    activeRecordingUsesVideo = videoMode;
                    downTouch = true;

                    if (videoMode) {
                        // On denial, the ownership fields are cleared and the event is still
                        // consumed. A scheduled video start that checks them therefore sees no
                        // active gesture.
                        if (listener != null && !listener.performCameraPermissionCheck()) {
                            downTouch = false;
                            activeRecordingButton = null;
                            activeRecordingUsesVideo = false;
                            return true;
                        }
                    } else {
                        if (listener != null && !listener.performRecordingPermissionCheck()) {
                            downTouch = false;
                            activeRecordingButton = null;
                            activeRecordingUsesVideo = false;
                            return true;
                        }
                    }
                    VoiceNoteManager.getInstance().isRecordingPending();
                    // Video defers all setup to a runnable 300 ms later, whereas voice shows its
                    // overlay immediately and begins recording only when the scale-in animation
                    // ends.
                    if (videoMode) {
                        scheduleVideoRecordingStart(view);
                    } else {
                        // The timeout of 10 × 60 × 1000 = 600000 ms caps how long the screen stays
                        // dimmed-on if no release event ever arrives.
                        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "app.example.chat:record_lock");
                        wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
                        if (listener != null) {
                            listener.onRecordButtonPressed();
                        }
                        // The timer is sized to the edit text's current size so that it covers the
                        // field while it shows the elapsed time.
                        recordingTimer.getLayoutParams().height = editText.getHeight();
                        recordingTimer.getLayoutParams().width = editText.getWidth();
                        recordingTimer.setCompoundDrawablesWithIntrinsicBounds(DrawableIds.recording_indicator, 0, 0, 0);
                        recordingTimer.setTextColor(ThemeUtils.resolveAttr(getContext(), AttrIds.windowBackgroundPrimaryText));
                        recordingTimer.setText(" 00:00");

                        // The button's screen position is passed on so that the recording circle
                        // can be centred over the button.
                        int[] location = new int[2];
                        view.getLocationOnScreen(location);
                        int x = location[0];
                        int y = location[1];

                        startVoiceRecordingOverlay(x, y, view);
                        invisiblePopup.showAtLocation((ViewGroup) getParent(), Gravity.CENTER, 0, 0);
                        // Starts fully transparent and fades in over 300 ms. The start listener
                        // hides the cursor and hint and makes the timer visible, and the end
                        // listener pins alpha at 1.
                        recordingTimer.setAlpha(0);
                        recordingTimer.animate().setInterpolator(new AccelerateDecelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationCancel(Animator animator) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                recordingTimer.setAlpha(1);
                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {
                            }

                            @Override
                            public void onAnimationStart(Animator animator) {
                                editText.setCursorVisible(false);
                                editText.setHint("");
                                recordingTimer.setVisibility(VISIBLE);
                            }
                        }).setDuration(RECORDING_DELAY_MILLIS).alpha(1).start();
                    }
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    // Example: press at t=1000, release at t=1200 gives a delta of 200 ms, which
                    // is below 300. For voice, recording begins only at the end of the 300 ms
                    // animation, so nothing is pending yet. For video, videoOverlay is created
                    // only by the delayed start, so it is still null.
                    long timeDelta = System.currentTimeMillis() - downTouchTime;
                    boolean pending = VoiceNoteManager.getInstance().isRecordingPending();
                    if (videoMode) {
                        // Cancelling first makes a video press released during the delay unable to
                        // start later, whichever branch follows.
                        cancelPendingVideoRecordingStart();
                    }
                    // The tap branch tears everything down without animation and returns early. It
                    // notifies onRecordButtonRelease only in voice mode.
                    if (timeDelta < RECORDING_DELAY_MILLIS && downTouch && !VoiceNoteManager.getInstance().isRecordingPending() && !isVideoRecording && !(videoMode && videoOverlay != null)) {
                        downTouch = false;
                        if (wakeLock != null) {
                            wakeLock.release();
                            wakeLock = null;
                        }
                        if (!videoMode && listener != null) {
                            listener.onRecordButtonRelease();
                        }
                        dismissRecordingOverlays();
                        resetRecordingTimerUI();
                        activeRecordingButton = null;
                        activeRecordingUsesVideo = false;
                        return true;
                    }
                    // performClick is issued once per gesture, only while downTouch is still set,
                    // and the flag is cleared straight after.
                    if (downTouch) {
                        view.performClick();
                        downTouch = false;
                    }
                    if (wakeLock != null) {
                        wakeLock.release();
                        wakeLock = null;
                    }
                    if (listener != null) {
                        // On this longer-hold path, the release is reported for both modes, unlike
                        // the tap path above.
                        listener.onRecordButtonRelease();
                    }
                    // The mode decides whether the release stops or cancels the selfie recorder or
                    // the voice note, based on where the finger was lifted.
                    if (videoMode) {
                        handleVideoRecordingRelease(view, motionX, motionY);
                    } else {
                        handleVoiceRecordingRelease(view, motionX, motionY);
                    }
                    // Re-arms the 55-second warning for the next voice note.
                    warningGiven = false;
                    updateSendButtonState();
                    recordingTimer.setTextColor(ThemeUtils.resolveAttr(getContext(), AttrIds.windowBackgroundPrimaryText));

                    // Animated teardown here versus immediate teardown on the tap path. The timer
                    // fade restores the cursor and hint only after its 300 ms animation ends.
                    dismissRecordingOverlaysAnimated();
                    fadeOutRecordingTimer();
                    activeRecordingButton = null;
                    activeRecordingUsesVideo = false;
                } else if (action == MotionEvent.ACTION_MOVE) {
                    // The video border is recoloured only once video recording has begun.
                    // Otherwise the voice handler recolours recordingAreaView.
                    if (videoMode && isVideoRecording) {
                        handleVideoRecordingMove(view, motionX, motionY);
                    } else {
                        handleVoiceRecordingMove(view, motionX, motionY);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Immediate teardown for the tap path. The running scale-in animation loses its listener
     * before clearAnimation so that its onAnimationEnd cannot call VoiceNoteManager.startRecording
     * after the gesture has ended.
     */
    private void dismissRecordingOverlays() {
        if (!activeRecordingUsesVideo) {
            Animation runningAnim = recordingAreaView.getAnimation();
            if (runningAnim != null) {
                runningAnim.setAnimationListener(null);
            }
            recordingAreaView.clearAnimation();
            recordingAreaView.setVisibility(View.INVISIBLE);
            recordingArea.dismiss();
        } else {
            dismissVideoPopup();
        }
        invisiblePopup.dismiss();
    }

    /**
     * In video mode, the popup stays open while the recorder is still running, and the recorder's
     * terminal callbacks close it through releaseVideoRecorder. The voice circle shrinks over 300
     * ms before both popups are dismissed.
     */
    private void dismissRecordingOverlaysAnimated() {
        if (activeRecordingUsesVideo) {
            if (!isVideoRecording) {
                dismissVideoPopup();
            }
            invisiblePopup.dismiss();
        } else if (recordingArea.isShowing()) {
            // A pivot type of 1 with pivots of 0.5 scales relative to the view itself around its
            // centre, so the circle shrinks toward the point it grew from.
            Animation scaleDownAnim = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, 1, 0.5f, 1, 0.5f);
            scaleDownAnim.setDuration(300L);
            scaleDownAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    recordingAreaView.setVisibility(View.INVISIBLE);
                    recordingArea.dismiss();
                    invisiblePopup.dismiss();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            recordingAreaView.startAnimation(scaleDownAnim);
        } else {
            invisiblePopup.dismiss();
        }
    }

    /**
     * Unlike dismissVideoPopup, this also releases the recorder. The context-menu flow uses it so
     * that an earlier recorder never survives into a new overlay.
     */
    private void dismissSelfieOverlay() {
        if (videoRecordingPopup != null) {
            videoRecordingPopup.dismiss();
            videoRecordingPopup = null;
        }
        if (selfieVideoRecorder != null) {
            selfieVideoRecorder.release();
            selfieVideoRecorder = null;
        }
        videoOverlay = null;
    }

    /**
     * Closes only the popup and resets the mute request and overlay reference, leaving any
     * recorder alive. releaseVideoRecorder calls it after releasing the recorder.
     */
    private void dismissVideoPopup() {
        if (videoRecordingPopup != null) {
            videoRecordingPopup.dismiss();
            videoRecordingPopup = null;
        }
        selfieVideoMuteRequested = false;
        videoOverlay = null;
    }

    /**
     * The cursor and hint come back only in onAnimationEnd. This is the 300 ms counterpart of the
     * fade-in done on press.
     */
    private void fadeOutRecordingTimer() {
        recordingTimer.animate().setInterpolator(new AccelerateDecelerateInterpolator())
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        recordingTimer.setVisibility(GONE);
                        editText.setCursorVisible(true);
                        editText.setHint(StringResources.chat_input_text_hint);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }

                    @Override
                    public void onAnimationStart(Animator animator) {
                        // No initial setup needed; called at start of animation
                    }
                })
                .setDuration(RECORDING_DELAY_MILLIS)
                .alpha(0.0f)
                .start();
    }

    /**
     * Distance is measured from the button's centre. Example: on a 100×100 button, a touch at
     * (130, 90) gives dx=80 and dy=40, so the distance is √8000 ≈ 89.4. If the overlay radius is
     * 80, the border turns to the alert colour.
     */
    private void handleVideoRecordingMove(View view, float motionX, float motionY) {
        double deltaX = motionX - (view.getWidth() / 2.0);
        double deltaY = motionY - (view.getHeight() / 2.0);
        double distance = Math.sqrt((deltaX * deltaX) + (deltaY * deltaY));
        int recordingAreaRadius = videoOverlay != null ? videoOverlay.getOverlayRadius() : recordingAreaView.getCircleRadius();
        // The radius is computed before this guard, but nothing is drawn until an overlay exists.
        if (videoOverlay == null) {
            return;
        }

        if (distance > recordingAreaRadius) {
            videoOverlay.setBorderColor(getResources().getColor(Colors.recording_area_alert));
        } else {
            videoOverlay.setBorderColor(ThemeUtils.resolveAttr(getContext(), AttrIds.chatInputViewRecordAreaDefaultColour));
        }
    }

    /**
     * If the recorder never started, for example when the finger lifted before the delayed start,
     * everything is released at once. Otherwise the lift position decides between cancel and stop.
     */
    private void handleVideoRecordingRelease(View view, float motionX, float motionY) {
        double deltaX = motionX - (view.getWidth() / 2.0);
        double deltaY = motionY - (view.getHeight() / 2.0);
        double distance = Math.sqrt((deltaX * deltaX) + (deltaY * deltaY));
        if (selfieVideoRecorder == null || !selfieVideoRecorder.isRecording()) {
            releaseVideoRecorder();
            return;
        }

        int recordingAreaRadius = videoOverlay != null ? videoOverlay.getOverlayRadius() : recordingAreaView.getCircleRadius();
        // Lifting outside the circle cancels, with a 20 ms vibration and a toast. Lifting inside
        // stops the recorder, and its result arrives through
        // selfieVideoRecordingListener.onRecordingCompleted.
        if (distance > recordingAreaRadius) {
            CompatUtils.vibrate(getContext(), 20);
            Toast.makeText(getContext(), StringResources.selfie_video_cancelled, Toast.LENGTH_SHORT).show();
            if (selfieVideoRecorder != null) {
                selfieVideoRecorder.cancelRecording();
            }
            isVideoRecording = false;
        } else if (selfieVideoRecorder != null) {
            selfieVideoRecorder.stopRecording();
        }
    }

    /**
     * Uses the same centre-distance geometry as the video handler. Only the circle's colour
     * changes, and the recording itself is untouched until release.
     */
    private void handleVoiceRecordingMove(View view, float motionX, float motionY) {
        double deltaX = motionX - (view.getWidth() / 2.0);
        double deltaY = motionY - (view.getHeight() / 2.0);
        double radius = Math.sqrt((deltaX * deltaX) + (deltaY * deltaY));
        if (radius > recordingAreaView.getCircleRadius()) {
            recordingAreaView.setCircleColour(getResources().getColor(Colors.recording_area_alert));
        } else {
            recordingAreaView.setCircleColour(ThemeUtils.resolveAttr(getContext(), AttrIds.chatInputViewRecordAreaDefaultColour));
        }
    }

    private void handleVoiceRecordingRelease(View view, float motionX, float motionY) {
        double deltaX = motionX - (view.getWidth() / 2.0);
        double deltaY = motionY - (view.getHeight() / 2.0);
        double radius = Math.sqrt((deltaX * deltaX) + (deltaY * deltaY));
        int diameter = recordingAreaView != null ? recordingAreaView.getCircleRadius() : 0;
        boolean recordingPending = VoiceNoteManager.getInstance().isRecordingPending();
        // Outside the radius, the note is discarded asynchronously and the listener is told it was
        // cancelled. Inside, finishRecordingAsync is called. A null recordingAreaView always takes
        // the finish path.
        if (recordingAreaView != null && radius > recordingAreaView.getCircleRadius()) {
            CompatUtils.vibrate(getContext(), 20);
            Toast.makeText(getContext(), StringResources.chat_voice_note_cancelled, Toast.LENGTH_SHORT).show();
            VoiceNoteManager.getInstance().discardRecordingAsync();
            if (listener != null) {
                listener.onRecordingCancelled();
            }
        } else {
            VoiceNoteManager.getInstance().finishRecordingAsync();
        }
    }

    /**
     * The order matters here: the layout must be inflated before any findViewById, and
     * recordingDelayHandler must exist before a touch listener can schedule onto it. The final
     * call posts the first button-state refresh.
     */
    private void initialise(Context context) {
        ActivityManagerProvider.getLayoutInflater(getContext()).inflate(LayoutIds.chat_input_view, this);
        powerManager = ActivityManagerProvider.getPowerManager(getContext());
        editText = findViewById(ViewIds.message_text);
        editText.setHint(StringResources.chat_input_text_hint);

        // When the preference is on, both paths send. The key listener reacts only to ACTION_DOWN
        // of Enter, so a single key press sends once, and the editor-action listener covers
        // IME_ACTION_SEND and IME_NULL from soft keyboards.
        if (AppPrefs.getBooleanPref("press_enter_to_send", false)) {
            editText.setImeOptions(EditorInfo.IME_ACTION_SEND);

            OnKeyListener onKeyListener = (view, i, keyEvent) -> {
                if (i == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    sendMessage();
                    return true;
                }

                return false;
            };

            editText.setOnKeyListener(onKeyListener);

            editText.setOnEditorActionListener((textView, i, keyEvent) -> {
                if (i == EditorInfo.IME_NULL || i == EditorInfo.IME_ACTION_SEND) {
                    sendMessage();
                    return true;
                }
                return false;
            });
        }

        recordingTimer = findViewById(ViewIds.chat_recording_timer);
        gifButton = findViewById(ViewIds.gif_button);

        gifButton.setOnClickListener(view -> {
            if (listener != null) {
                listener.onGifButtonPressed();
            }
        });

        selfieButton = findViewById(ViewIds.selfie_button);
        selfieUploadSpinner = findViewById(ViewIds.selfie_upload_spinner);
        selfieButton.setOnTouchListener(selfieButtonTouchListener);
        shareButton = findViewById(ViewIds.share_button);
        shareButton.setOnClickListener(view -> showCameraContextMenu(view));
        attachButton = findViewById(ViewIds.attach_button);
        sendButton = findViewById(ViewIds.send_button);
        sendButton.setOnClickListener(view -> sendMessage());
        // Starts disabled, and the posted updateSendButtonState then enables it from the current
        // text.
        sendButton.setEnabled(false);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        invisibleLayout = new FrameLayout(context);
        @ColorInt int transparent = CompatUtils.getColorCompat(getContext(), android.R.color.transparent);
        invisibleLayout.setLayoutParams(params);
        // The last constructor argument of false makes the popup non-focusable, so keyboard focus
        // stays with the window below.
        invisiblePopup = new PopupWindow(invisibleLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);

        recordingAreaView = new RecordingAreaView(context);
        recordingAreaView.setVisibility(View.INVISIBLE);

        recordingAreaParent = new FrameLayout(context);
        recordingAreaParent.addView(recordingAreaView);
        FrameLayout.LayoutParams recordingViewLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        recordingAreaParent.setLayoutParams(recordingViewLayoutParams);
        recordingAreaView.setLayoutParams(recordingViewLayoutParams);

        recordingArea = new PopupWindow(recordingAreaParent, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        // With clipping disabled, the popup may be positioned partly outside the screen, which
        // happens when the circle is centred on a button near an edge.
        recordingArea.setClippingEnabled(false);
        recordingDelayHandler = new Handler();

        recordButton = findViewById(ViewIds.record_button);
        recordButton.setOnTouchListener(recordButtonTouchListener);
        // Replaces any filters that the inflated layout set on the field with this single length
        // limit.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(CHAT_MAX_CHARS)});

        // hadText is captured in beforeTextChanged. Deleting the last character still notifies,
        // because the field had length before the change. An edit that leaves an empty field empty
        // does not notify.
        messageTextChangedWatcher = new TextWatcher() {
            private boolean hadText;

            @Override
            public void afterTextChanged(Editable editable) {
                updateSendButtonState();
                if (listener != null && (hadText || ViewUtils.hasLength(editable))) {
                    listener.onMessageTextChanged();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                hadText = ViewUtils.hasLength(charSequence);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }
        };
        editText.addTextChangedListener(messageTextChangedWatcher);

        // Registers this view with the shared VoiceNoteManager so that its progress, finish, start
        // and error callbacks land in the overrides below.
        VoiceNoteManager.getInstance().setRecordingListener(this);

        updateSendButtonState();
    }

    /**
     * Removes every callback on recordingDelayHandler, including a queued video start and a
     * delayed startRecording, before releasing the recorder. This keeps a queued start from
     * reaching a released recorder.
     */
    private void releaseVideoRecorder() {
        if (recordingDelayHandler != null) {
            recordingDelayHandler.removeCallbacksAndMessages(null);
        }
        if (selfieVideoRecorder != null) {
            selfieVideoRecorder.release();
            selfieVideoRecorder = null;
        }
        dismissVideoPopup();
    }

    /**
     * The synchronous counterpart of fadeOutRecordingTimer, used when a tap ends before any
     * recording.
     */
    private void resetRecordingTimerUI() {
        recordingTimer.clearAnimation();
        recordingTimer.setVisibility(View.GONE);
        editText.setCursorVisible(true);
        editText.setHint(StringResources.chat_input_text_hint);
    }

    /**
     * Any earlier pending start is dropped first, so at most one is ever queued. The runnable
     * bails out unless the same button still holds the gesture in video mode.
     */
    private void scheduleVideoRecordingStart(final View button) {
        cancelPendingVideoRecordingStart();
        pendingVideoRecordingStartRunnable = () -> {
            if (!downTouch || activeRecordingButton != button || !activeRecordingUsesVideo) {
                return;
            }
            button.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            // The wake lock is set up as for voice, with the same 600000 ms cap. The text timer is
            // hidden because the video overlay shows its own elapsed time.
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "app.example.chat:record_lock");
            wakeLock.acquire(600000L);
            if (listener != null) {
                listener.onRecordButtonPressed();
            }
            int[] location = new int[2];
            button.getLocationOnScreen(location);
            startVideoRecordingOverlay(location[0], location[1], button);
            editText.setCursorVisible(false);
            editText.setHint("");
            recordingTimer.clearAnimation();
            recordingTimer.setVisibility(GONE);
        };
        recordingDelayHandler.postDelayed(pendingVideoRecordingStartRunnable, RECORDING_DELAY_MILLIS);
    }

    /**
     * Item ids 1 to 4 map one-to-one to listener callbacks. With no listener, the click returns
     * false and is reported as unhandled.
     */
    private void showAttachContextMenu(View anchorView) {
        PopupMenu popupMenu = new PopupMenu(getContext(), anchorView);
        popupMenu.getMenu().add(Menu.NONE, 1, 0, "Share Audio");
        popupMenu.getMenu().add(Menu.NONE, 2, 1, "Share File");
        popupMenu.getMenu().add(Menu.NONE, 3, 2, "Share GoCredits");
        popupMenu.getMenu().add(Menu.NONE, 4, 3, "Share Friend");
        popupMenu.setOnMenuItemClickListener(item -> {
            if (listener == null) return false;
            switch (item.getItemId()) {
                case 1:
                    listener.onShareAudioPressed();
                    return true;
                case 2:
                    listener.onShareFilePressed();
                    return true;
                case 3:
                    listener.onShareCreditsPressed();
                    return true;
                case 4:
                    listener.onShareFriendPressed();
                    return true;
                default:
                    return false;
            }
        });
        popupMenu.show();
    }

    /**
     * Builds nine fixed items, and each icon is applied only when its theme attribute resolves.
     * The single TypedValue is overwritten by every resolveAttribute call, so each resourceId is
     * read straight after its own lookup.
     */
    private void showCameraContextMenu(View anchorView) {
        PopupMenu popupMenu = new PopupMenu(getContext(), anchorView);

        TypedValue outValue = new TypedValue();
        Resources.Theme theme = getContext().getTheme();

        popupMenu.getMenu().add(Menu.NONE, 1, 0, "Photo from Camera");
        popupMenu.getMenu().add(Menu.NONE, 2, 1, "Photo from Gallery");
        popupMenu.getMenu().add(Menu.NONE, 3, 2, "Video from Camera");
        popupMenu.getMenu().add(Menu.NONE, 4, 3, "Video from Gallery");
        popupMenu.getMenu().add(Menu.NONE, 5, 4, "Selfie Video");
        popupMenu.getMenu().add(Menu.NONE, 6, 5, "Share Audio");
        popupMenu.getMenu().add(Menu.NONE, 7, 6, "Share File");
        popupMenu.getMenu().add(Menu.NONE, 8, 7, "Share GoCredits");
        popupMenu.getMenu().add(Menu.NONE, 9, 8, "Share Friend");

        if (theme.resolveAttribute(AttrIds.menuPhotoFromCameraIcon, outValue, true)) {
            popupMenu.getMenu().findItem(1).setIcon(outValue.resourceId);
        }

        if (theme.resolveAttribute(AttrIds.menuPhotoFromGalleryIcon, outValue, true)) {
            popupMenu.getMenu().findItem(2).setIcon(outValue.resourceId);
        }

        if (theme.resolveAttribute(AttrIds.menuVideoFromCameraIcon, outValue, true)) {
            popupMenu.getMenu().findItem(3).setIcon(outValue.resourceId);
        }

        if (theme.resolveAttribute(AttrIds.menuVideoFromGalleryIcon, outValue, true)) {
            popupMenu.getMenu().findItem(4).setIcon(outValue.resourceId);
        }

        if (theme.resolveAttribute(AttrIds.menuSelfieVideoIcon, outValue, true)) {
            popupMenu.getMenu().findItem(5).setIcon(outValue.resourceId);
        }

        if (theme.resolveAttribute(AttrIds.chatShareAudioIcon, outValue, true)) {
            popupMenu.getMenu().findItem(6).setIcon(outValue.resourceId);
        }

        if (theme.resolveAttribute(AttrIds.chatShareFileIcon, outValue, true)) {
            popupMenu.getMenu().findItem(7).setIcon(outValue.resourceId);
        }

        if (theme.resolveAttribute(AttrIds.chatShareCreditsIcon, outValue, true)) {
            popupMenu.getMenu().findItem(8).setIcon(outValue.resourceId);
        }

        if (theme.resolveAttribute(AttrIds.chatShareFriendIcon, outValue, true)) {
            popupMenu.getMenu().findItem(9).setIcon(outValue.resourceId);
        }

        // Ensure icons show on API 29+ (if needed)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            popupMenu.setForceShowIcon(true);
        }

        popupMenu.setOnMenuItemClickListener(item -> {
            if (listener == null) return false;
            switch (item.getItemId()) {
                case 1:
                    listener.onPhotoFromCameraPressed();
                    return true;
                case 2:
                    listener.onPhotoFromGalleryPressed();
                    return true;
                case 3:
                    listener.onVideoFromCameraPressed();
                    return true;
                case 4:
                    listener.onVideoFromGalleryPressed();
                    return true;
                case 5:
                    // The selfie entry consumes the click even when the permission check fails, so
                    // the menu never treats it as unhandled.
                    if (listener.performCameraPermissionCheck()) {
                        startSelfieVideoFromContextMenu();
                    }
                    return true;
                case 6:
                    listener.onShareAudioPressed();
                    return true;
                case 7:
                    listener.onShareFilePressed();
                    return true;
                case 8:
                    listener.onShareCreditsPressed();
                    return true;
                case 9:
                    listener.onShareFriendPressed();
                    return true;
                default:
                    return false;
            }
        });
        popupMenu.show();
    }

    /**
     * Does nothing without a lifecycleOwner. Otherwise it replaces any earlier overlay and
     * recorder with a centred popup whose record button is hold-to-record. The popup stays up
     * after a recording stops and is closed by the recorder callbacks through
     * releaseVideoRecorder.
     */
    private void startSelfieVideoFromContextMenu() {
        if (lifecycleOwner == null) return;

        dismissSelfieOverlay();

        selfieVideoMuteRequested = false;

        videoOverlay = new SelfieVideoRecordingOverlay(getContext());

        FrameLayout container = new FrameLayout(getContext());
        container.addView(videoOverlay);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        container.setLayoutParams(lp);
        videoOverlay.setLayoutParams(lp);

        // No touchable=false here; we want button clicks
        videoRecordingPopup = new PopupWindow(container,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                false);

        videoRecordingPopup.setClippingEnabled(false);
        videoRecordingPopup.showAtLocation((ViewGroup) getParent(), Gravity.CENTER, 0, 0);

        selfieVideoRecorder = new SelfieVideoRecorder(getContext(), lifecycleOwner, selfieVideoRecordingListener);
        selfieVideoRecorder.setPreviewView(videoOverlay.getPreviewView());

        // This inner button runs its own 300 ms hold check, separate from the selfie button's
        // gesture. A release before the runnable fires only shows a hint, and a later release
        // stops the recorder.
        videoOverlay.getRecordButton().setOnTouchListener((v, event) -> {
            int action = event.getAction();

            if (action == MotionEvent.ACTION_DOWN) {
                if (videoOverlay == null) return false;

                selfieRecordDownTime = System.currentTimeMillis();
                selfieRecordStarted = false;

                selfieRecordStartRunnable = () -> {
                    if (videoOverlay == null) return;

                    selfieRecordStarted = true;
                    isVideoRecording = true;
                    activeRecordingUsesVideo = true;
                    downTouch = true;

                    videoOverlay.setRecordButtonRecording(true);
                    videoOverlay.setBorderColor(Color.RED);

                    if (selfieVideoRecorder != null) {
                        selfieVideoRecorder.startRecording();
                    }
                    CompatUtils.vibrate(getContext(), 20);
                    startVideoTimer();
                };

                // This is posted on the view's own queue rather than on recordingDelayHandler, so
                // releaseVideoRecorder does not remove it. The removeCallbacks call on release is
                // what cancels it.
                postDelayed(selfieRecordStartRunnable, RECORDING_DELAY_MILLIS);
                return true;
            }

            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // remove queued start if it never fired
                if (selfieRecordStartRunnable != null) {
                    removeCallbacks(selfieRecordStartRunnable);
                    selfieRecordStartRunnable = null;
                }

                if (!selfieRecordStarted) {
                    // released before recording started
                    post(() -> Toast.makeText(getContext(), "Hold to record", Toast.LENGTH_SHORT).show());
                    return true;
                }

                // we were recording short or long, now stop
                if (isVideoRecording && selfieVideoRecorder != null) {
                    selfieVideoRecorder.stopRecording();
                }

                isVideoRecording = false;
                downTouch = false;
                stopVideoTimer();
                if (videoOverlay != null) {
                    videoOverlay.setRecordButtonRecording(false);
                }
                return true;
            }

            return false;
        });
    }

    /**
     * Invoked from the scheduled start, so the recorder's own start is posted a further 300 ms
     * later. A press at t=0 that is still held begins recording near t=600 ms. If downTouch has
     * been cleared by then, nothing starts.
     */
    private void startVideoRecordingOverlay(int x, int y, View view) {
        if (lifecycleOwner == null) return;

        selfieVideoMuteRequested = false;

        videoOverlay = new SelfieVideoRecordingOverlay(getContext());
        videoOverlay.setMuted(false);
        // Each tap flips the requested mute state, updates the overlay's icon and gives a 12 ms
        // vibration. The request is applied only after recording completes.
        videoOverlay.setOnMuteClickListener(v -> {
            selfieVideoMuteRequested = !selfieVideoMuteRequested;
            if (videoOverlay != null) {
                videoOverlay.setMuted(selfieVideoMuteRequested);
            }
            CompatUtils.vibrate(getContext(), 12);
        });

        FrameLayout container = new FrameLayout(getContext());
        container.addView(videoOverlay);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        container.setLayoutParams(lp);
        videoOverlay.setLayoutParams(lp);

        videoRecordingPopup = new PopupWindow(container,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                false);

        videoRecordingPopup.setClippingEnabled(false);

        // Centre the popup in the window
        videoRecordingPopup.showAtLocation((ViewGroup) getParent(), Gravity.CENTER, 0, 0);

        container.post(() -> {
            if (videoOverlay == null) return;
            int containerWidth = container.getMeasuredWidth();
            int containerHeight = container.getMeasuredHeight();
            int overlayWidth = videoOverlay.getMeasuredWidth();
            int overlayHeight = videoOverlay.getMeasuredHeight();
            int overlayDiameter = videoOverlay.getOverlayDiameter();
            int overlayRadius = videoOverlay.getOverlayRadius();
        });

        // The recorder is bound to the overlay's preview view before recording is requested, so
        // the preview is attached by the time startRecording runs.
        selfieVideoRecorder = new SelfieVideoRecorder(getContext(), lifecycleOwner, selfieVideoRecordingListener);
        selfieVideoRecorder.setPreviewView(videoOverlay.getPreviewView());

        recordingDelayHandler.postDelayed(() -> {
            if (selfieVideoRecorder != null && downTouch) {
                selfieVideoRecorder.startRecording();
                CompatUtils.vibrate(getContext(), 20);
            }
        }, RECORDING_DELAY_MILLIS);
    }

    /**
     * Polls every 500 ms and stops re-posting once isVideoRecording turns false or the recorder is
     * gone. Example: 75400 ms elapsed gives 75 s, shown as 1:15.
     */
    private void startVideoTimer() {
        videoTimerHandler = new Handler();
        videoTimerRunnable = new Runnable() {
            @Override
            public void run() {
                if (selfieVideoRecorder != null && isVideoRecording) {
                    long elapsed = selfieVideoRecorder.getElapsedMillis();
                    int seconds = (int) (elapsed / 1000);
                    int minutes = seconds / 60;
                    int remainingSeconds = seconds % 60;
                    String timeText = String.format(Locale.US, " %02d:%02d", minutes, remainingSeconds);
                    final int finalMinutes = minutes;
                    final int finalRemainingSeconds = remainingSeconds;

                    post(() -> {
                        if (videoOverlay != null) {
                            videoOverlay.setTimerText(String.format(Locale.US, "%d:%02d", finalMinutes, finalRemainingSeconds));
                        }
                    });

                    videoTimerHandler.postDelayed(this, 500L);
                }
            }
        };
        videoTimerHandler.postDelayed(videoTimerRunnable, 500L);
    }

    /**
     * The popup's top-left is offset by the radius so that the circle's centre sits on the
     * button's centre. Example: a 120×120 button at (900, 1700) with radius 200 places it at (760,
     * 1560).
     */
    private void startVoiceRecordingOverlay(int x, int y, View view) {
        int colour = ThemeUtils.resolveAttr(getContext(), AttrIds.chatInputViewRecordAreaDefaultColour);
        recordingAreaView.setCircleColour(colour);
        recordingArea.showAtLocation(
                (ViewGroup) getParent(),
                Gravity.NO_GRAVITY,
                x + (view.getWidth() / 2) - recordingAreaView.getCircleRadius(),
                y + (view.getHeight() / 2) - recordingAreaView.getCircleRadius()
        );

        Animation scaleAnim = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, 1, 0.5f, 1, 0.5f);
        scaleAnim.setDuration(RECORDING_DELAY_MILLIS);
        scaleAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        scaleAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                recordingAreaView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            // Recording begins only here, after the full 300 ms scale-in. dismissRecordingOverlays
            // detaches this listener, so a quick tap never reaches startRecording.
            @Override
            public void onAnimationEnd(Animation animation) {
                VoiceNoteManager.getInstance().startRecording();
                CompatUtils.vibrate(getContext(), 20);
            }
        });

        recordingAreaView.startAnimation(scaleAnim);
    }

    /**
     * Safe to call repeatedly. Both fields are nulled even when no timer was running.
     */
    private void stopVideoTimer() {
        if (videoTimerHandler != null && videoTimerRunnable != null) {
            videoTimerHandler.removeCallbacks(videoTimerRunnable);
        }
        videoTimerHandler = null;
        videoTimerRunnable = null;
    }

    public void addTextChangedListener(TextWatcher textWatcher) {
        editText.addTextChangedListener(textWatcher);
    }

    /**
     * The current listener is told of a cancellation before it is dropped. Touch listeners are
     * then detached, and setChatInputListener reattaches them. Voice and video recordings are
     * discarded, and all popups and queued starts are cleared.
     */
    public void clearChatInputListener() {
        if (listener != null) {
            listener.onRecordingCancelled();
            listener = null;
        }

        VoiceNoteManager.getInstance().discardRecordingAsync();
        if (isVideoRecording && selfieVideoRecorder != null) {
            selfieVideoRecorder.cancelRecording();
        }
        isVideoRecording = false;
        stopVideoTimer();
        releaseVideoRecorder();
        setSelfieVideoUploadInProgress(false);

        recordButton.setOnTouchListener(null);
        selfieButton.setOnTouchListener(null);

        if (recordingDelayHandler != null) {
            recordingDelayHandler.removeCallbacksAndMessages(null);
        }

        if (recordingArea != null) {
            recordingArea.dismiss();
        }

        if (invisiblePopup != null) {
            invisiblePopup.dismiss();
        }

        if (recordingTimer != null) {
            recordingTimer.setVisibility(GONE);
        }
    }

    /**
     * Enabling succeeds only if the device reports a microphone, so audioRecordingEnabled can stay
     * false after enableAudioRecording(true). The early return skips a redundant refresh when the
     * value is unchanged.
     */
    public void enableAudioRecording(boolean enabled) {
        if (audioRecordingEnabled == enabled) {
            return;
        }

        if (!enabled) {
            audioRecordingEnabled = false;
            updateSendButtonState();
        } else {
            audioRecordingEnabled = getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
            updateSendButtonState();
        }
    }

    public void enableGifPicker(boolean enabled) {
        this.gifPickerEnabled = enabled;
        updateSendButtonState();
    }

    public void enableImageSharing(boolean enabled) {
        this.imageSharingEnabled = enabled;
        updateSendButtonState();
    }

    /**
     * The feature is turned on only when the caller asks for it and the device reports both a
     * camera (any or front) and a microphone.
     */
    public void enableSelfieVideo(boolean enabled) {
        PackageManager packageManager = getContext().getPackageManager();
        boolean hasCamera = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
                || packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
        boolean hasMicrophone = packageManager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
        selfieVideoEnabled = enabled && hasCamera && hasMicrophone;
        updateSendButtonState();
    }

    public EmoticonKeyboardEditText getEditText() {
        return editText;
    }

    /**
     * Throws NullPointerException instead of returning null, unlike getEditText.
     */
    public EmoticonKeyboardEditText getEmoticonKeyboardEditText() {
        return Objects.requireNonNull(editText);
    }

    public int getSelectionEnd() {
        return editText.getSelectionEnd();
    }

    public int getSelectionStart() {
        return editText.getSelectionStart();
    }

    public Editable getText() {
        return editText.getText();
    }

    public float getTextSize() {
        return editText.getTextSize();
    }

    /**
     * Without allowEmptySend, the trimmed text must be non-empty, so "  " gives false and " a "
     * gives true. trim strips characters up to U+0020.
     */
    public boolean isSendButtonEnabled() {
        if (allowEmptySend) {
            return true;
        }

        Editable editable = editText.getText();
        if (editable == null) {
            return false;
        }
        return editable.toString().trim().length() != 0;
    }

    /**
     * Stops the wake lock, queued callbacks, popups, timer and recorder, then runs
     * clearChatInputListener, and finally releases the shared VoiceNoteManager instance itself.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        if (recordingDelayHandler != null) {
            recordingDelayHandler.removeCallbacksAndMessages(null);
        }
        if (recordingArea != null) {
            recordingArea.dismiss();
        }
        if (invisiblePopup != null) {
            invisiblePopup.dismiss();
        }
        stopVideoTimer();
        releaseVideoRecorder();
        clearChatInputListener();
        VoiceNoteManager.getInstance().release();
    }

    /**
     * The vibration and toast are posted to this view's queue instead of running inside the
     * callback.
     */
    @Override
    public void onRecordingError(String errorMessage) {
        post(() -> {
            CompatUtils.vibrate(getContext(), 20);
            Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
        });
    }

    /**
     * A note that is too short never reaches the listener, and the user gets a quantity-string
     * toast built for a count of 1.
     */
    @Override
    public void onRecordingFinish(FileHandle result, long durationMillis, boolean isMinimumDurationMet) {
        CompatUtils.vibrate(getContext(), 20);
        if (isMinimumDurationMet) {
            if (listener != null) {
                listener.onRecordingFinished(result, durationMillis);
            }
        } else {
            post(() -> Toast.makeText(
                            getContext(),
                            getResources().getQuantityText(StringIds.chat_voice_note_not_long_enough, 1).toString(),
                            Toast.LENGTH_LONG
                    )
                    .show());
        }
    }

    /**
     * Example: current=57300 gives 57 s, shown as " 00:57". Because that is at least 55000 and no
     * warning has been given yet, the pattern vibrates and the timer turns red once. At 60000 or
     * more, recording is stopped and committed, and the warning is re-armed.
     */
    @Override
    public void onRecordingProgressChanged(long current) {
        if (recordingTimer != null) {
            recordingTimer.getVisibility();
        }

        post(() -> {
            long totalSeconds = current / 1000;
            recordingTimer.setText(String.format(" %02d:%02d", totalSeconds / 60, totalSeconds % 60));
        });

        if (current < 60000L) {
            if (current >= 55000L && !warningGiven) {
                CompatUtils.vibratePattern(getContext(), new long[]{0, 100, 100, 100}, -1);
                post(() -> this.recordingTimer.setTextColor(Color.RED));
                warningGiven = true;
            }
        } else {
            CompatUtils.vibrate(getContext(), 100);
            this.recordingTimer.setTextColor(Color.RED);
            VoiceNoteManager.getInstance().stopRecordingAndCommit();
            warningGiven = false;
        }
    }

    /**
     * Shows the start toast through the view's queue.
     */
    @Override
    public void onRecordingStarted() {
        if (recordingTimer != null) {
            recordingTimer.getVisibility();
        }

        post(() -> Toast.makeText(getContext(), StringResources.chat_voice_note_recording_start, Toast.LENGTH_LONG).show());
    }

    public void removeTextChangedListener(TextWatcher textWatcher) {
        editText.removeTextChangedListener(textWatcher);
    }

    /**
     * Because && binds tighter than ||, sending is refused when the Editable is null, or when the
     * text is blank and empty sends are not allowed. For example, "   " goes out when
     * allowEmptySend is true.
     */
    public void sendMessage() {
        if (listener == null) {
            // Can happen if view is released but still receiving events.
            return;
        }

        Editable editable = editText.getText();
        if (editable == null || editText.getText().toString().trim().isEmpty() && !allowEmptySend) {
            return;
        }

        // The field is cleared only after the listener confirms success, and the watcher is
        // detached during the clear. updateSendButtonState is then called explicitly because the
        // watcher did not see the change.
        listener.onSendMessage(editable, sent -> {
            if (sent) {
                editText.removeTextChangedListener(messageTextChangedWatcher);
                editText.setText("");
                editText.requestFocus();
                editText.addTextChangedListener(messageTextChangedWatcher);
                updateSendButtonState();
            }
        });
    }

    // When true, blank messages may be sent.
    public void setAllowEmptySend(boolean allowEmptySend) {
        this.allowEmptySend = allowEmptySend;
        updateSendButtonState();
    }

    /**
     * A null argument is ignored, so clearChatInputListener is the only way to drop the listener.
     * The touch listeners are reattached here because clearing removes them.
     */
    public void setChatInputListener(ChatInputListener chatInputListener) {
        if (chatInputListener != null) {
            listener = chatInputListener;
            recordButton.setOnTouchListener(recordButtonTouchListener);
            selfieButton.setOnTouchListener(selfieButtonTouchListener);
        }
    }

    public void setEmoEditTextEnabled(boolean enabled) {
        editText.setEnabled(enabled);
    }

    /**
     * The direct enables take effect at once, and the posted updateSendButtonState then recomputes
     * each button. While a recording is pending or running, that refresh returns early and the
     * direct values stay in place.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setEmoEditTextEnabled(enabled);
        setSendButtonEnabled(enabled);
        setShareButtonEnabled(enabled);
        updateSendButtonState();
    }

    public void setHint(CharSequence hint) {
        editText.setHint(hint);
    }

    /**
     * Both video flows return without showing anything while this is null.
     */
    public void setLifecycleOwner(LifecycleOwner owner) {
        this.lifecycleOwner = owner;
    }

    public void setSelection(int n) {
        editText.setSelection(n);
    }

    public void setSelection(int n, int m) {
        editText.setSelection(n, m);
    }

    /**
     * Built once per view and reused across setChatInputListener calls, so reattaching restores
     * the same gesture state machine.
     */
    private final View.OnTouchListener recordButtonTouchListener = createRecordingTouchListener(false);

    private final View.OnTouchListener selfieButtonTouchListener = createRecordingTouchListener(true);

    /**
     * Every terminal callback clears isVideoRecording, stops the timer and releases the recorder,
     * which also closes the popup. This lets the next press start from a clean state.
     */
    private final SelfieVideoRecorder.RecorderListener selfieVideoRecordingListener = new SelfieVideoRecorder.RecorderListener() {
        // Marks recording as active, which blocks updateSendButtonState, and starts polling
        // elapsed time.
        @Override
        public void onRecordingStarted() {
            isVideoRecording = true;
            startVideoTimer();
        }

        @Override
        public void onRecordingCompleted(final File file) {
            isVideoRecording = false;
            stopVideoTimer();
            // The mute request is read before releaseVideoRecorder, because dismissVideoPopup
            // inside it resets the flag to false.
            boolean muteAudio = selfieVideoMuteRequested;
            selfieVideoMuteRequested = false;

            releaseVideoRecorder();

            if (!muteAudio) {
                if (listener != null) {
                    listener.onSelfieVideoCompleted(file);
                }
                return;
            }

            // The work runs off the main thread. A temporary file is created in the cache
            // directory and the recording is passed through VideoTrimmer over the range 0 to
            // Long.MAX_VALUE. If creating the temporary file fails, the original is deleted, a
            // toast is shown and the listener is never called.
            ThreadUtils.runOffMainThread(() -> {
                File mutedFile;
                try {
                    mutedFile = File.createTempFile("selfie_muted_", ".mp4", getContext().getCacheDir());
                } catch (Exception e) {
                    post(() -> Toast.makeText(getContext(), StringResources.selfie_video_mute_failed, Toast.LENGTH_SHORT).show());
                    if (file.exists()) {
                        file.delete();
                    }
                    return;
                }

                try {
                    file.getAbsolutePath();
                    mutedFile.getAbsolutePath();
                    VideoTrimmer.INSTANCE.trim(
                            file.getAbsolutePath(),
                            mutedFile.getAbsolutePath(),
                            0,
                            Long.MAX_VALUE,
                            true,
                            new AtomicBoolean(false),
                            null
                    );
                    // On success, the original is deleted and the temporary file is delivered to
                    // the listener through the view's queue. On any exception, both files are
                    // removed and a toast is shown.
                    if (file.exists()) {
                        file.delete();
                    }
                    post(() -> {
                        if (listener != null) {
                            listener.onSelfieVideoCompleted(mutedFile);
                        }
                    });
                } catch (Exception e) {
                    if (mutedFile.exists()) {
                        mutedFile.delete();
                    }
                    if (file.exists()) {
                        file.delete();
                    }
                    post(() -> Toast.makeText(getContext(), StringResources.selfie_video_mute_failed, Toast.LENGTH_SHORT).show());
                }
            });
        }

        @Override
        public void onRecordingCancelled() {
            isVideoRecording = false;
            stopVideoTimer();
            releaseVideoRecorder();
        }

        // Unlike a cancel, a recording that is too short also tells the user through a toast.
        @Override
        public void onRecordingTooShort() {
            isVideoRecording = false;
            stopVideoTimer();
            releaseVideoRecorder();
            post(() -> Toast.makeText(getContext(), StringResources.selfie_video_too_short, Toast.LENGTH_SHORT).show());
        }

        @Override
        public void onRecordingError(String message) {
            isVideoRecording = false;
            stopVideoTimer();
            releaseVideoRecorder();
            post(() -> Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show());
        }
    };

    /**
     * The early return on an unchanged value avoids posting a redundant refresh.
     */
    public void setSelfieVideoUploadInProgress(boolean inProgress) {
        if (selfieVideoUploadInProgress == inProgress) {
            return;
        }

        selfieVideoUploadInProgress = inProgress;
        updateSendButtonState();
    }

    public void setSendButtonEnabled(boolean enabled) {
        sendButton.setEnabled(enabled);
    }

    /**
     * Enabling has an effect only when image sharing is turned on, so passing true cannot enable
     * the button while sharing is off.
     */
    public void setShareButtonEnabled(boolean enabled) {
        shareButton.setEnabled(imageSharingEnabled && enabled);
    }

    public void setText(CharSequence text) {
        editText.setText(text);
    }

    public void showSoftInput() {
        ActivityTracker.showSoftInput(editText);
    }

    /**
     * Runs later on the view's queue, so calls made during a touch event or a text change see the
     * final state. Example: with text "hi" and audio enabled, send fades to alpha 1 and becomes
     * visible, while record fades to 0, becomes INVISIBLE at the end and is disabled.
     */
    public void updateSendButtonState() {
        post(() -> {
            // Leave the buttons alone while a recording is pending or running
            if (VoiceNoteManager.getInstance().isRecordingPending() || isVideoRecording) {
                return;
            }

            // A disabled view disables all five buttons but still applies the visibility rules
            // below.
            if (!isEnabled()) {
                recordButton.setEnabled(false);
                selfieButton.setEnabled(false);
                sendButton.setEnabled(false);
                gifButton.setEnabled(false);
                shareButton.setEnabled(false);
            } else {
                boolean enabled = isSendButtonEnabled();
                recordButton.setEnabled(!enabled);
                selfieButton.setEnabled(selfieVideoEnabled && !selfieVideoUploadInProgress);
                sendButton.setEnabled(enabled);
                gifButton.setEnabled(gifPickerEnabled);
                shareButton.setEnabled(imageSharingEnabled);

                // The buttons cross-fade over 200 ms. The one fading out is set INVISIBLE at the
                // end, which keeps its layout space, and the one fading in is set VISIBLE at the
                // start. Without audio recording, the record button is GONE and send is always
                // shown.
                if (audioRecordingEnabled) {
                    sendButton.animate()
                            .alpha(enabled ? 1.0f : 0.0f)
                            .setDuration(200L)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    if (!enabled) {
                                        sendButton.setVisibility(INVISIBLE);
                                    }
                                }

                                @Override
                                public void onAnimationStart(Animator animation) {
                                    if (enabled) {
                                        sendButton.setVisibility(VISIBLE);
                                    }
                                }
                            });

                    recordButton.animate()
                            .alpha(!enabled ? 1.0f : 0.0f)
                            .setDuration(200L)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    if (enabled) {
                                        recordButton.setVisibility(INVISIBLE);
                                    }
                                }

                                @Override
                                public void onAnimationStart(Animator animation) {
                                    if (!enabled) {
                                        recordButton.setVisibility(VISIBLE);
                                    }
                                }
                            });
                } else {
                    recordButton.setVisibility(GONE);
                    sendButton.setVisibility(VISIBLE);
                }
            }

            // Visibility follows the feature flags alone, whatever the enabled state, so a
            // disabled but enabled-by-feature button stays on screen.
            shareButton.setVisibility(imageSharingEnabled ? VISIBLE : GONE);
            gifButton.setVisibility(gifPickerEnabled ? VISIBLE : GONE);
            selfieButton.setVisibility(selfieVideoEnabled ? VISIBLE : GONE);
            selfieButton.setAlpha(selfieVideoUploadInProgress ? 0.35f : 1.0f);

            selfieUploadSpinner.setVisibility(selfieVideoUploadInProgress ? VISIBLE : GONE);
        });
    }
}
