/*
 * Plays and records voice notes through one shared instance. For playback, playVoiceNote builds an
 * AudioPlayer, takes audio focus and registers a call receiver. The prepared callback then seeks,
 * starts and sets the speed, and a 200 ms timer reports the position to ChatModel until
 * pausePlayback, stopPlayback, completion or releasePlayer ends it. Recording runs on
 * TaskScheduler: startRecording opens an AudioRecorder and a 200 ms progress timer, and
 * stopRecordingAndCommit stops it and keeps the file. finishRecording or discardRecording then
 * hands the file to the RecordingListener or deletes it. playerLock guards player, currentNote and
 * playbackReady, timeLock guards the recorder and its times, and each timer has its own lock.
 */
package app.contacts;

import app.resources.StringResources;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import app.db.ViewUtils;
import app.db.StoragePermissions;
import app.db.TaskScheduler;
import app.chat.MessageState;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import im.twogo.godroid.GoApp;
import im.twogo.godroid.activities.permissions.PermissionsUseCases;

import java.util.Objects;

import java.util.Timer;
import java.util.TimerTask;

import utils.file.FileHandle;
import utils.media.AudioPlayer;
import utils.media.AudioRecorder;
import utils.media.GoAudioPlayerJvmBase;

public class VoiceNotePlayer {

    private final static VoiceNotePlayer instance;

    /**
     * Speeds offered by cycleSpeed, in order; speedIndex points into this array and is kept across
     * notes.
     */
    private final static float[] playbackSpeeds;

    private final Object timeLock;

    private final Object playerLock;

    private final Object recordTimerLock;

    private final Object playbackTimerLock;

    private final AudioManager.OnAudioFocusChangeListener audioFocusListener;

    private final BroadcastReceiver callReceiver;

    private final AudioManager audioManager;

    private final IntentFilter callFilter;

    private PermissionListener permissionListener;

    private volatile AudioRecorder recorder;

    private volatile RecordingListener recordingListener;

    private volatile boolean recordingPending;

    private volatile long recordStartTime;

    private volatile long recordEndTime;

    private volatile AudioPlayer player;

    /**
     * A copy of the note being played, set only in the prepared callback; it is null after
     * stopPlayback or completion.
     */
    private volatile VoiceNoteMessage currentNote;

    private volatile Timer recordingTimer;

    private volatile Timer playbackTimer;

    private volatile int speedIndex = 0;

    /**
     * File of the last stopped recording; finishRecording hands it on or deletes it, and
     * discardRecording deletes it.
     */
    private volatile FileHandle recordedFile;

    /**
     * True while the player is prepared and running and false while paused or released, which is
     * what lets playVoiceNote resume instead of reopening the file.
     */
    private volatile boolean playbackReady;

    private VoiceNotePlayer() {
        this.timeLock = new Object();
        this.playerLock = new Object();
        this.recordTimerLock = new Object();
        this.playbackTimerLock = new Object();
        this.audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                switch (focusChange) {
                    // Every kind of focus loss, short or lasting, pauses and keeps the position;
                    // focus gains are ignored, so playback does not restart by itself.
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    case AudioManager.AUDIOFOCUS_LOSS: {
                        synchronized (playerLock) {
                            pausePlayback();
                        }
                        break;
                    }
                }
            }
        };
        this.callReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int state = TelephonyManager.CALL_STATE_IDLE;
                // An outgoing call counts as ringing; for phone state changes the extra is mapped
                // to a call state, and an unknown value stays idle.
                if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
                    state = TelephonyManager.CALL_STATE_RINGING;
                } else {
                    String extra = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
                    if (extra.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                        state = TelephonyManager.CALL_STATE_IDLE;
                    } else if (extra.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                        state = TelephonyManager.CALL_STATE_OFFHOOK;
                    } else if (extra.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                        state = TelephonyManager.CALL_STATE_RINGING;
                    }
                }
                handleCallState(state);
            }

            public void handleCallState(int state) {
                // Only ringing pauses; going off-hook or back to idle leaves playback as it is.
                switch (state) {
                    case TelephonyManager.CALL_STATE_RINGING: {
                        pausePlayback();
                    }
                }
            }
        };
        this.audioManager = (AudioManager) GoApp.getInstance().getSystemService(Context.AUDIO_SERVICE);
        this.callFilter = new IntentFilter();
        this.callFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        this.callFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
    }

    public static VoiceNotePlayer getInstance() {
        return instance;
    }

    public float cycleSpeed() {
        float newSpeed;
        synchronized (playerLock) {
            // Wraps round, e.g. from 2x at index 2 to (2 + 1) % 3 = 0, which is 1x; the new speed
            // is applied at once only to a prepared, running player, and otherwise it is only
            // stored for the next onPrepared.
            speedIndex = (speedIndex + 1) % playbackSpeeds.length;
            newSpeed = playbackSpeeds[speedIndex];
            if (player != null && playbackReady) {
                player.setPlaybackSpeedJvm(newSpeed).blockingGet();
            }
        }
        return newSpeed;
    }

    public void playVoiceNote(Activity activity, VoiceNoteMessage voiceNoteMessage) {
        voiceNoteMessage.getMessageId();
        voiceNoteMessage.getTimestamp();
        Objects.toString(voiceNoteMessage.getFileHandle());
        Objects.toString(voiceNoteMessage.getState());
        voiceNoteMessage.getLength();
        if (voiceNoteMessage.getFileHandle() != null) {
            // Without permission (one the device's Android asks for), the listener is asked to
            // run the check and this call returns without playing.
            if (!PermissionsUseCases.checkVoiceNotePlaybackPermissions(activity).allDenialsIrrelevant()) {
                PermissionListener notify;
                synchronized (this) {
                    notify = permissionListener;
                }
                if (notify != null) {
                    notify.performPlayAudioPermissionCheck();
                }
                return;
            }
            Objects.toString(player);
            if (currentNote != null) {
                currentNote.getMessageId();
            }
            // Same note with a player that exists but is paused: continue from where it stopped
            // rather than reopening the file.
            if (player != null && currentNote != null && currentNote.getMessageId() == voiceNoteMessage.getMessageId() && !playbackReady) {
                resumePlayback();
                return;
            }
            // Otherwise start playback
            releasePlayer();
            // Receiver and focus are taken here and given back in releasePlayer, which does so
            // only when a player exists.
            synchronized (playerLock) {
                GoApp.getInstance().registerReceiver(callReceiver, callFilter);
                audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                player = new AudioPlayer(GoApp.getAppInstance().getContentResolver(), voiceNoteMessage.getFileHandle(), new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        TaskScheduler.getInstance().execute(new Runnable() {
                            @Override
                            public void run() {
                                // currentNote is cleared before releasing so the timer and
                                // isPlaying stop treating this note as current.
                                VoiceNoteMessage localNote = currentNote;
                                currentNote = null;
                                releasePlayer();
                                // A note that was current is reset to position 0; with no current
                                // note, an incoming voice note with a positive timestamp is marked
                                // read.
                                if (localNote != null) {
                                    ChatModel.getInstance().updateChatStatus(localNote.getMessageId(), 0);
                                } else {
                                    if (voiceNoteMessage.getTimestamp() > 0
                                            && (voiceNoteMessage.getState() == MessageState.ChatItemListener.INCOMING_VN_SEEN
                                            || voiceNoteMessage.getState() == MessageState.ChatItemListener.INCOMING_VN_UNSEEN)) {
                                        ChatModel.getInstance().markMessageRead(voiceNoteMessage.getChatId(), voiceNoteMessage.getSenderId(), voiceNoteMessage.getMessageId());
                                    }
                                }
                            }
                        });
                    }
                }, new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        synchronized (playerLock) {
                            if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
                                Toast.makeText(GoApp.getInstance(), GoApp.getInstance().getString(StringResources.general_volume_low), Toast.LENGTH_LONG).show();
                            }
                            // A note saved at its very end starts over, e.g. position 8000 of
                            // length 8000 seeks to 0; any other saved position is resumed.
                            player.seekToJvm(voiceNoteMessage.getPositionMs() == voiceNoteMessage.getLength() ? 0 : voiceNoteMessage.getPositionMs()).blockingGet();
                            player.startPlaybackJvm().blockingGet();
                            float speed = playbackSpeeds[speedIndex];
                            // Speed 1 is the player's default, so only other speeds need setting.
                            if (speed != 1) {
                                player.setPlaybackSpeedJvm(speed).blockingGet();
                            }
                            // A copy is kept so later changes to the caller's message do not alter
                            // what is treated as current.
                            currentNote = voiceNoteMessage.copy();
                            playbackReady = true;
                        }
                        // Started after the lock is released, since each tick also takes
                        // playerLock.
                        startPlaybackTimer();
                    }
                });
                // Not waited for: opening the file leaves the main thread, which this call is on,
                // and comes back to it; readiness is reported through the prepared listener.
                player.startPlaybackJvm().subscribe();
            }
        } else {
            // A missing file is only logged; nothing plays and no listener is told.
            FirebaseCrashlytics.getInstance().recordException(
                    new Throwable("Cannot play a voice with a null file handle. Can this edge case even happen?")
            );
        }
    }

    private void resumePlayback() {
        synchronized (playerLock) {
            if (player != null && currentNote != null) {
                player.startPlaybackJvm().blockingGet();
                playbackReady = true;
            } else {
                return;
            }
        }
        startPlaybackTimer();
    }

    public void pausePlayback() {
        int position;
        VoiceNoteMessage note;
        synchronized (playerLock) {
            // Nothing to pause unless a note is prepared and running, so a second pause does
            // nothing.
            if (player == null || currentNote == null || !playbackReady) {
                return;
            } else {
                player.pausePlaybackJvm().blockingGet();
                position = player.getCurrentPositionJvm().blockingGet();
                note = currentNote;
                playbackReady = false;
            }
        }
        cancelPlaybackTimer();
        // Reported after the timer is cancelled, so no later tick overwrites the paused position.
        ChatModel.getInstance().updateChatStatus(note.getMessageId(), position);
    }

    public void stopPlayback(long remoteId) {
        synchronized (playerLock) {
            // Cleared first so the completion callback and timer ticks no longer report for this
            // note.
            currentNote = null;
        }
        releasePlayer();
        ChatModel.getInstance().onReadSynced(remoteId);
    }

    private void cancelPlaybackTimer() {
        synchronized (playbackTimerLock) {
            if (playbackTimer != null) {
                playbackTimer.cancel();
                playbackTimer = null;
            }
        }
    }

    public void seekTo(VoiceNoteMessage voiceNoteMessage, int position) {
        synchronized (playerLock) {
            // A null note or negative position is ignored; otherwise the ChatModel position is
            // updated even when the note is not the one in the player, e.g. a row that is not
            // playing.
            if (voiceNoteMessage == null || position < 0) {
                return;
            }
            if (player != null && currentNote != null && currentNote.getMessageId() == voiceNoteMessage.getMessageId()) {
                player.seekToJvm(position).blockingGet();
            }
        }
        ChatModel.getInstance().updateChatStatus(voiceNoteMessage.getMessageId(), position);
    }

    public void finishRecordingAsync() {
        Objects.toString(recordedFile);
        // Stopping and saving run off the caller's thread, at the same priority as the other
        // recording tasks.
        TaskScheduler.getInstance().executeWithPriority(new Runnable() {
            @Override
            public void run() {
                finishRecording();
            }
        }, -2);
    }

    private void finishRecording() {
        boolean commit, sendAllowed;
        long duration;
        FileHandle uriCopy;
        ContentResolver resolver;
        resolver = GoApp.getAppInstance().getContentResolver();
        // Only a recording that was running and produced a file goes on; if none was running, any
        // file left from before is deleted.
        if (stopRecordingAndCommit()) {
            uriCopy = recordedFile;
            if (uriCopy != null) {
                recordedFile = null;
            } else {
                return;
            }
        } else {
            if (recordedFile != null) {
                recordedFile.deleteJvm(resolver).blockingGet();
            }
            return;
        }
        synchronized (timeLock) {
            duration = recordEndTime - recordStartTime;
        }
        // Recordings under one second are deleted, e.g. 800 ms; 1000 ms or more go to the
        // listener, so commit is always true when onRecordingFinish is called.
        sendAllowed = duration >= 1000;
        commit = sendAllowed;
        if (!commit) {
            uriCopy.deleteJvm(resolver).blockingGet();
        } else {
            RecordingListener notify = recordingListener;
            if (notify != null) {
                notify.onRecordingFinish(uriCopy, duration, commit);
            }
        }
    }

    /**
     * Focus and the call receiver are given up in finally, even if stopping throws. This happens
     * only when a player exists, matching the registration in playVoiceNote. The player is
     * stopped outside playerLock: stopping runs on the main thread, which may be waiting for the
     * lock (isPlaying, as a row is shown).
     */
    public void releasePlayer() {
        // Cancelled first so no further position ticks are sent for the note being released.
        cancelPlaybackTimer();
        GoAudioPlayerJvmBase released;
        synchronized (playerLock) {
            released = player;
            player = null;
            playbackReady = false;
        }
        if (released != null) {
            try {
                released.stopPlaybackJvm().blockingGet();
            } finally {
                audioManager.abandonAudioFocus(audioFocusListener);
                GoApp.getInstance().unregisterReceiver(callReceiver);
            }
        }
    }

    public void startPlaybackTimer() {
        synchronized (playbackTimerLock) {
            if (playbackTimer != null) {
                playbackTimer.cancel();
                playbackTimer = null;
            }
            playbackTimer = new Timer();
            // Fires at once and then every 200 ms on the Timer's own thread; any previous timer is
            // cancelled above, so only one runs.
            playbackTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    VoiceNoteMessage note;
                    GoAudioPlayerJvmBase notNullPlayer;
                    int currentTime = -1;
                    synchronized (playerLock) {
                        note = currentNote;
                        notNullPlayer = player;
                    }
                    // Read on the main thread, so not under playerLock, which the main thread takes.
                    if (notNullPlayer != null) {
                        currentTime = notNullPlayer.getCurrentPositionJvm().blockingGet();
                    }
                    if (note != null) {
                        // With no player the position stays -1 and is reported as 0.
                        ChatModel.getInstance().updateChatStatus(note.getMessageId(), currentTime == -1 ? 0 : currentTime);
                    }
                }
            }, 0, 200);
        }
    }

    @SuppressLint("InlinedApi")
    public void startRecording() {
        // Storage space is only checked up to Android 10
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            // A failed permission check is logged and recording does not start, without telling
            // the listener; lack of space tells the listener with an error message.
            try {
                if (!ViewUtils.isExternalStorageMounted()) {
                    RecordingListener notify = recordingListener;
                    if (notify != null) {
                        notify.onRecordingError(GoApp.getInstance().getString(StringResources.chat_unable_to_record_voice_note_not_enough_space));
                    }
                    return;
                }
            } catch (StoragePermissions.PermissionDeniedException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                return;
            } catch (StoragePermissions.PermissionCheckException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                return;
            }
        }
        TaskScheduler.getInstance().executeWithPriority(new Runnable() {
            @SuppressLint("CheckResult")
            @Override
            public void run() {

                /* Stop any recording still in progress */
                stopRecordingAndCommit();

                // The recorder is created and started under timeLock, so stopRecordingAndCommit
                // cannot see a half-started recorder or a stale start time.
                synchronized (timeLock) {
                    recorder = new AudioRecorder(GoApp.getAppInstance().getContentResolver());
                    boolean recording = false;
                    try {
                        recorder.startRecordingJvm().blockingGet();
                        recording = recorder.isRecording();
                    } catch (RuntimeException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    // A failure to start, whether thrown or reported by isRecording, drops the
                    // recorder and reports an error; recordingPending stays false, so no timer
                    // starts.
                    if (!recording) {
                        recorder = null;
                        RecordingListener notify = recordingListener;
                        if (notify != null) {
                            notify.onRecordingError(GoApp.getInstance().getString(StringResources.chat_unable_to_start_voice_note_recording));
                        }
                        return;
                    }
                    recordStartTime = System.currentTimeMillis();
                    RecordingListener notify = recordingListener;
                    if (notify != null) {
                        notify.onRecordingStarted();
                    }
                    // Set last, after the start time, so stopRecordingAndCommit never measures
                    // from an old start.
                    recordingPending = true;
                }
                if (recordingPending) {
                    startRecordingTimer();
                }

            }
        }, -2);
    }

    public void startRecordingTimer() {
        synchronized (recordTimerLock) {
            if (recordingTimer != null) {
                recordingTimer.cancel();
                recordingTimer = null;
            }
            recordingTimer = new Timer();
            // Reports the elapsed time every 200 ms, e.g. 1200 ms after recordStartTime it passes
            // 1200; the one-second finish check uses recordEndTime instead.
            recordingTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    long startTime;
                    synchronized (timeLock) {
                        startTime = recordStartTime;
                    }
                    long passed = System.currentTimeMillis() - startTime;
                    RecordingListener notify = recordingListener;
                    if (notify != null) {
                        notify.onRecordingProgressChanged(passed);
                    }
                }
            }, 0, 200);
        }
    }

    public boolean stopRecordingAndCommit() {
        // Returns true only when a running recording was stopped; recordingPending is cleared
        // before the recorder check, so even a missing recorder ends the pending state.
        if (!isRecordingPending()) {
            return false;
        }
        cancelRecordingTimer();
        synchronized (timeLock) {
            recordingPending = false;
            if (recorder == null) {
                return false;
            }
            recordEndTime = System.currentTimeMillis();
            // If stopping throws, recordedFile keeps its earlier value and true is still returned,
            // so callers check it for null.
            try {
                recordedFile = recorder.stopRecordingJvm().blockingGet();
                Objects.toString(recordedFile);
            } catch (Exception e) {
            }
            recorder = null;
        }
        return true;
    }

    public boolean isRecordingPending() {
        return recordingPending;
    }

    private void cancelRecordingTimer() {
        if (recordingTimer != null) {
            synchronized (recordTimerLock) {
                recordingTimer.cancel();
                recordingTimer = null;
            }
        }
    }

    @SuppressLint("CheckResult")
    public void discardRecordingAsync() {
        TaskScheduler.getInstance().executeWithPriority(new Runnable() {
            @Override
            public void run() {
                discardRecording();
            }
        }, -2);
    }

    private void discardRecording() {
        /* Recording must be stopped */
        stopRecordingAndCommit();
        // Any file from this or an earlier stop is deleted and forgotten.
        if (recordedFile != null) {
            recordedFile.deleteJvm(GoApp.getAppInstance().getContentResolver()).blockingGet();
            recordedFile = null;
        }
    }

    public void setRecordingListener(RecordingListener recordingListener) {
        this.recordingListener = recordingListener;
    }

    public void setPermissionListener(PermissionListener permissionListener) {
        synchronized (this) {
            this.permissionListener = permissionListener;
        }
    }

    public void clearPermissionListener(PermissionListener permissionListener) {
        synchronized (this) {
            if (this.permissionListener == permissionListener) {
                this.permissionListener = null;
            }
        }
    }

    public void release() {
        discardRecordingAsync();
        // The listener is cleared at once, before the queued discard runs.
        recordingListener = null;
    }

    public String getSpeedLabel() {
        float speed = playbackSpeeds[speedIndex];
        // Exact float comparison holds because the value comes straight from playbackSpeeds; any
        // other value is labelled 2x.
        if (speed == 1f) {
            return "1x";
        } else if (speed == 1.5f) {
            return "1.5x";
        } else {
            return "2x";
        }
    }

    public boolean isPlaying(VoiceNoteMessage voice) {
        boolean playing;
        synchronized (playerLock) {
            // A paused note counts as not playing, since playbackReady is false while paused.
            playing =
                    player != null
                            && voice != null
                            && currentNote != null
                            && voice.getMessageId() == currentNote.getMessageId()
                            && playbackReady;
        }
        return playing;
    }

    public interface RecordingListener {

        void onRecordingStarted();

        void onRecordingProgressChanged(long time);

        /**
         * sendAllowed is true in every call this class makes.
         */
        void onRecordingFinish(FileHandle uri, long duration, boolean sendAllowed);

        void onRecordingError(String message);

    }

    public interface PermissionListener {
        void performPlayAudioPermissionCheck();
    }

    static {
        // The speeds are assigned before the instance is created, in source order.
        playbackSpeeds = new float[]{1f, 1.5f, 2f};
        instance = new VoiceNotePlayer();
    }

}
