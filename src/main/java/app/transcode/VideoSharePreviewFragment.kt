/*
 * Shows a picked video for sharing, lets the user trim, mute and pick an output resolution, and
 * reports the chosen file plus caption through a fragment result. A view model built from the file
 * handle drives the screen through an EditState flow: Ready shows the editing controls and starts
 * playback, Processing shows a progress overlay, Processed sends the output file, and Error offers
 * to send the untouched file. Trim fractions, mute and resolution live in fields that the
 * timeline, spinner and mute button write. The caption send, the size estimate and the playback
 * loop all read those fields. A 100 ms handler loop moves the timeline playhead and keeps playback
 * inside the trimmed range.
 */
package app.transcode

import android.app.AlertDialog
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.VideoView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import fragments.GoFragment
import fragments.GoLayoutFragment

import java.io.File

import kotlin.math.abs

import kotlinx.coroutines.launch

import views.ChatInputView
import views.EmoticonKeyboardView
import views.VideoTrimTimelineView

import app.resources.LayoutIds
import im.twogo.godroid.R
import utils.file.FileHandle

/**
 * Video preview with integrated editing: trim, mute, quality presets.
 *
 * The video plays in a VideoView. The trim timeline is interactive. Quality
 * and mute controls are in a row. Users can also send the original video directly.
 *
 * Results: setFragmentResult("video_share_preview_request_key", GoFragment.forOkay(Result))
 * or GoFragment.forCanceled().
 */
class VideoSharePreviewFragment: GoLayoutFragment() {

    companion object {
        @JvmField
        val TAG: String = VideoSharePreviewFragment::class.java.simpleName

        /**
         * The handle is stored under the same key that the lazy fileHandle delegate reads, so the
         * fragment must be created here or given that argument some other way.
         */
        fun newInstance(fileHandle: FileHandle): VideoSharePreviewFragment {
            val fragment = VideoSharePreviewFragment()
            val bundle = Bundle()
            bundle.putParcelable("extra_file_handle", fileHandle)
            fragment.arguments = bundle
            return fragment
        }
    }

    // --- args ---

    private val fileHandle: FileHandle by lazyRequireParcelableArgument("extra_file_handle", FileHandle::class.java)

    // --- views ---

    private val toolBar: Toolbar by lazyView(R.id.video_share_preview_tool_bar)
    private val videoView: VideoView by lazyView(R.id.video_share_preview_video_view)
    private val trimTimeline: VideoTrimTimelineView by lazyView(R.id.video_share_preview_trim_timeline)
    private val controlsRow: LinearLayout by lazyView(R.id.video_share_preview_controls_row)
    private val muteButton: ImageButton by lazyView(R.id.video_share_preview_mute_button)
    private val durationLabel: TextView by lazyView(R.id.video_share_preview_duration_label)
    private val qualitySpinner: Spinner by lazyView(R.id.video_share_preview_quality_spinner)
    private val sizeLabel: TextView by lazyView(R.id.video_share_preview_size_label)
    private val chatInput: ChatInputView by lazyView(R.id.video_share_preview_input_view)
    private val emoticonKeyboardView: EmoticonKeyboardView by lazyView(R.id.video_share_preview_emoticon_keyboard_view)
    private val processingOverlay: FrameLayout by lazyView(R.id.video_share_preview_processing_overlay)
    private val progressBar: ProgressBar by lazyView(R.id.video_share_preview_progress_bar)
    private val progressLabel: TextView by lazyView(R.id.video_share_preview_progress_label)

    // --- state ---

    private val handler = Handler(Looper.getMainLooper())
    /**
     * The progress loop that is posted now, if any. It is kept so that stopProgressUpdates can
     * remove it, and at most one copy runs at a time.
     */
    private var progressRunnable: Runnable? = null
    /**
     * Captured in the prepared listener so that mute changes can set the volume on the live
     * player. It is cleared in onDestroyView.
     */
    private var mediaPlayer: MediaPlayer? = null

    private var isMuted = false
    private var videoDurationMs = 0L
    /**
     * Trim range as fractions of the full duration, from 0 to 1. For example, 0.25 to 0.75 of a
     * 10000 ms video keeps 2500 to 7500 ms.
     */
    private var trimStart = 0f
    private var trimEnd = 1f
    private var selectedQuality = Resolution.ORIGINAL
    /**
     * Set when the view model reports ReadyState. It guards seeks and the progress loop until the
     * duration is known.
     */
    private var isVideoPrepared = false
    /**
     * Shared by timeline scrubbing and swipe scrubbing. Playback resumes after a scrub only if the
     * video was playing when the scrub began.
     */
    private var wasPlayingBeforeScrub = false
    private var isScrubbing = false
    /**
     * Playback position in ms when a swipe scrub started. Drag offsets are added to this base, not
     * to the current position.
     */
    private var scrubPositionMs = 0
    /**
     * The caption is kept so that a later ProcessedState, or sending the original after an error,
     * reports the text typed before processing started.
     */
    private var caption = ""

    private lateinit var viewModel: VideoEditViewModel

    // --- lifecycle ---

    override fun viewId(): Int {
        return LayoutIds.fragment_video_share_preview
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The factory passes the file handle so that the view model loads this video. Scoping the
        // view model to the fragment keeps it across view recreation.
        val application = requireActivity().application
        val factory = VideoEditViewModelFactory(application, fileHandle)
        viewModel = ViewModelProvider(this, factory).get(VideoEditViewModel::class.java)

        setupToolbar()
        setupBackHandler()
        setupChatInput()
        setupMuteButton()
        setupQualitySpinner()
        setupTrimTimeline()
        // Observation starts only after every listener is set up, so the first Ready state finds
        // the views configured.
        observeState()
    }

    override fun onDestroyView() {
        // The loop is removed first, so that no queued tick reads the VideoView after the view is
        // gone.
        stopProgressUpdates()
        mediaPlayer = null
        chatInput.clearChatInputListener()
        videoView.setOnTouchListener(null)
        videoView.stopPlayback()
        // Thumbnails given to the trim timeline are released with the view, while the view model
        // itself lives on.
        viewModel.releaseThumbnails()
        super.onDestroyView()
    }

    // --- state coordination ---

    private fun observeState() {
        val lifecycleOwner = viewLifecycleOwner
        lifecycleOwner.lifecycleScope.launch {
            // Tied to the view lifecycle and STARTED. Collection stops while the fragment is
            // stopped, resumes on restart with the latest state, and ends when the view is
            // destroyed.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.state.collect { state ->
                    when (state) {
                        is EditState.LoadingState -> {
                            trimTimeline.visibility = View.GONE
                            controlsRow.visibility = View.GONE
                            processingOverlay.visibility = View.GONE
                        }
                        is EditState.ReadyState -> {
                            // isVideoPrepared and the duration must be set before onLoaded runs,
                            // because onLoaded formats the label and builds the size estimate from
                            // videoDurationMs.
                            isVideoPrepared = true
                            videoDurationMs = state.durationMs
                            onLoaded(state)
                        }
                        is EditState.ProcessingState -> {
                            processingOverlay.visibility = View.VISIBLE
                            // Progress arrives as a fraction, so 0.42 shows as 42 on the bar.
                            progressBar.progress = (state.progress * 100).toInt()
                            progressLabel.text = state.description
                        }
                        is EditState.ProcessedState -> {
                            processingOverlay.visibility = View.GONE
                            onSendRequested(state)
                        }
                        is EditState.ErrorState -> {
                            processingOverlay.visibility = View.GONE
                            // A failed edit does not close the screen. The user can still send the
                            // original file or cancel the dialog and keep editing.
                            showOriginalSendDialog()
                        }
                    }
                }
            }
        }
    }

    // --- UI setup ---

    private fun setupToolbar() {
        toolBar.setNavigationIcon(R.drawable.ic_close_24px)
        // Closing reports a cancelled result rather than popping itself. Whoever listens for this
        // request key handles the dismissal.
        toolBar.setNavigationOnClickListener {
            setFragmentResult("video_share_preview_request_key", GoFragment.forCanceled())
        }
    }

    private fun setupBackHandler() {
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // While the processing overlay is visible, back cancels the job and returns to
                    // editing. Otherwise it cancels the whole preview, as the close icon does.
                    if (processingOverlay.getVisibility() == View.VISIBLE) {
                        viewModel.cancelProcessing()
                        processingOverlay.setVisibility(View.GONE)
                    } else {
                        setFragmentResult("video_share_preview_request_key", GoFragment.forCanceled())
                    }
                }
            })
    }

    private fun setupChatInput() {
        emoticonKeyboardView.keepViewVisibleAtTop(chatInput)
        emoticonKeyboardView.registerInputEditText(chatInput.getEditText())
        emoticonKeyboardView.setGifPickerEnabled(false)
        emoticonKeyboardView.setGifPickerClickListener(null)

        chatInput.enableAudioRecording(false)
        chatInput.enableImageSharing(false)
        chatInput.enableGifPicker(false)
        chatInput.setHint("Add a caption...")
        // Sending an empty caption is allowed, since the send button is also the only way to
        // confirm the edit.
        chatInput.setAllowEmptySend(true)
        chatInput.setChatInputListener(object : ChatInputListenerAdapter() {
            override fun onSendMessage(text: CharSequence, listener: ChatInputView.MessageSentListener) {
                onCaptionSent(text)
                // The input is told the send succeeded at once, even though processing may still
                // be running.
                listener.onMessageSent(true)
            }
        })
        chatInput.setEnabled(true)
    }

    private fun setupMuteButton() {
        muteButton.setOnClickListener {
            isMuted = !isMuted
            updateMuteState()
            // Muting changes the estimate, because the view model receives isMuted in the
            // parameters.
            updateSizeEstimate()
        }
    }

    private fun setupQualitySpinner() {
        val options = arrayOf(
            getString(R.string.video_edit_original),
            getString(R.string.video_edit_720p),
            getString(R.string.video_edit_480p))
        val adapter = ArrayAdapter<String>(requireContext(), android.R.layout.simple_spinner_item, options)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        qualitySpinner.setAdapter(adapter)
        qualitySpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The positions follow the options array above: 0 is original, 1 is 720p and 2 is
                // 480p. Any other position falls back to original.
                selectedQuality = when (position) {
                    1 -> Resolution.HD_720
                    2 -> Resolution.SD_480
                    else -> Resolution.ORIGINAL
                }
                updateSizeEstimate()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        })
    }

    private fun setupTrimTimeline() {
        trimTimeline.setOnRangeChangeListener(object : VideoTrimTimelineView.OnRangeChangeListener {
            // Handle drags pause the playhead loop so that it does not jump playback back while
            // the range moves.
            override fun onRangeChangeStart() {
                stopProgressUpdates()
            }

            // When a drag ends, playback restarts at the new trim start. For example, a start of
            // 0.3 on a 10000 ms video seeks to 3000 ms.
            override fun onRangeChangeEnd(startFraction: Float, endFraction: Float) {
                trimStart = startFraction
                trimEnd = endFraction
                if (isVideoPrepared && videoDurationMs > 0) {
                    val seekMs = (videoDurationMs * startFraction).toInt()
                    videoView.seekTo(seekMs)
                    videoView.start()
                    startProgressUpdates()
                }
            }

            // Called during the drag. It updates the label and estimate live and shows the frame
            // at the current start handle without playing.
            override fun onRangeChanged(startFraction: Float, endFraction: Float) {
                trimStart = startFraction
                trimEnd = endFraction
                updateDurationLabel()
                updateSizeEstimate()

                if (isVideoPrepared && videoDurationMs > 0) {
                    val seekMs = (videoDurationMs * startFraction).toInt()
                    videoView.seekTo(seekMs)
                }
            }

            override fun onScrubStart(fraction: Float) {
                if (!isVideoPrepared || videoDurationMs <= 0) return
                // The playing state is recorded before pause, so onScrubEnd can tell whether to
                // resume.
                wasPlayingBeforeScrub = videoView.isPlaying
                videoView.pause()
                stopProgressUpdates()
                val seekMs = (videoDurationMs * fraction).toInt()
                videoView.seekTo(seekMs)
            }

            override fun onScrubMove(fraction: Float) {
                if (!isVideoPrepared || videoDurationMs <= 0) return
                val seekMs = (videoDurationMs * fraction).toInt()
                videoView.seekTo(seekMs)
            }

            // No seek happens here, because the last onScrubMove has already placed the position.
            override fun onScrubEnd(fraction: Float) {
                if (!isVideoPrepared || videoDurationMs <= 0) return
                if (wasPlayingBeforeScrub) {
                    videoView.start()
                    startProgressUpdates()
                }
            }
        })
    }

    // --- actions ---

    private abstract class ChatInputListenerAdapter: ChatInputView.ChatInputListener {
        /**
         * The adapter gives every callback except onSendMessage an empty body, so the setup code
         * only overrides sending.
         */
        override fun onGifButtonPressed() { /* not used */ }

        override fun onSelfieVideoCompleted(videoFile: File) { /* not supported */ }

        override fun onRecordingFinished(fileHandle: FileHandle, durationMs: Long) { /* not used */ }

        override fun onRecordingCancelled() { /* not used */ }

        override fun onShareImagePressed() { /* not used */ }

        override fun onMessageTextChanged() { /* not used */ }

        override fun onRecordButtonPressed() { /* not used */ }

        override fun onRecordButtonRelease() { /* not used */ }

        /**
         * Both permission checks report false. Recording and camera capture are also turned off on
         * the input.
         */
        override fun performCameraPermissionCheck(): Boolean { return false }

        override fun performRecordingPermissionCheck(): Boolean { return false }

        override fun onShareAudioPressed() { /* not used */ }

        override fun onShareFilePressed() { /* not used */ }

        override fun onShareCreditsPressed() { /* not used */ }

        override fun onSelfieVideoFromCameraPressed() { /* not used */ }

        override fun onVideoFromCameraPressed() { /* not used */ }

        override fun onPhotoFromCameraPressed() { /* not used */ }

        override fun onVideoFromGalleryPressed() { /* not used */ }

        override fun onPhotoFromGalleryPressed() { /* not used */ }

        override fun onShareFriendPressed() { /* not used */ }
    }

    // --- send options ---

    private fun showOriginalSendDialog() {
        // The error state can arrive after the fragment is detached, and requireContext would then
        // throw.
        if (!isAdded) return
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle(R.string.video_edit_failed)
        builder.setMessage(R.string.video_edit_send_original)
        // Sends the unedited handle with the stored caption, which was set in onCaptionSent before
        // processing began.
        builder.setPositiveButton(R.string.video_edit_send_original_button) { _, _ -> sendResult(fileHandle) }
        builder.setNegativeButton(android.R.string.cancel, null)
        builder.show()
    }

    // --- processing ---

    private fun onLoaded(state: EditState.ReadyState) {
        trimTimeline.visibility = View.VISIBLE
        controlsRow.visibility = View.VISIBLE

        trimTimeline.setThumbnails(state.thumbnails)

        // Videos without an audio track hide the mute button, so isMuted cannot be turned on
        // through it.
        muteButton.visibility = if (state.hasAudio) View.VISIBLE else View.GONE

        updateDurationLabel()
        updateSizeEstimate()

        videoView.setVideoURI(fileHandle.getUri())
        // Autoplay starts only after the player is prepared. Any mute chosen earlier is applied to
        // the new player here.
        videoView.setOnPreparedListener { mp ->
            mediaPlayer = mp
            mp.isLooping = false
            if (isMuted) {
                mp.setVolume(0f, 0f)
            }
            videoView.start()
            startProgressUpdates()
        }
        // When the file reaches its end, playback loops back to the trim start instead of the file
        // start.
        videoView.setOnCompletionListener { _ ->
            if (videoDurationMs > 0) {
                val seekMs = (trimStart * videoDurationMs).toInt()
                videoView.seekTo(seekMs)
                videoView.start()
            }
        }

        val gestureDetector = GestureDetector(requireContext(), object : GestureDetector.SimpleOnGestureListener() {
            // Returning true from onDown is what makes GestureDetector deliver the later tap and
            // scroll events for this gesture.
            override fun onDown(e: MotionEvent): Boolean { return true }

            // A confirmed single tap toggles play and pause. The playhead loop runs only while the
            // video plays.
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                if (videoView.isPlaying) {
                    videoView.pause()
                    stopProgressUpdates()
                } else {
                    videoView.start()
                    startProgressUpdates()
                }
                return true
            }

            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                if (e1 == null || !isVideoPrepared || videoDurationMs <= 0) return false
                // The scrub starts only once the drag is at least as horizontal as it is vertical.
                // A mostly vertical drag returns false and is checked again on the next scroll
                // event.
                if (!isScrubbing) {
                    val dx = abs(e2.x - e1.x)
                    val dy = abs(e2.y - e1.y)
                    if (dx < dy) return false
                    isScrubbing = true
                    wasPlayingBeforeScrub = videoView.isPlaying
                    videoView.pause()
                    stopProgressUpdates()
                    scrubPositionMs = videoView.currentPosition
                }
                val screenWidth = videoView.width.toFloat()
                if (screenWidth <= 0) return false
                // The view's full width maps to the length of the trimmed range. With a 1000 px
                // view, a range of 0.2 to 0.8 of 10000 ms gives 6000 ms, so a 250 px drag from
                // 3000 ms lands at 4500 ms. That is then kept within 2000 to 8000 ms.
                val totalVisibleMs = videoDurationMs * (trimEnd - trimStart)
                val dx = e2.x - e1.x
                val newPositionMs = scrubPositionMs + (dx / screenWidth * totalVisibleMs).toInt()
                val trimStartMs = (trimStart * videoDurationMs).toInt()
                val trimEndMs = (trimEnd * videoDurationMs).toInt()
                val clamped = newPositionMs.coerceIn(trimStartMs, trimEndMs)
                videoView.seekTo(clamped)
                // The playhead is placed by hand because the progress loop is stopped during a
                // scrub.
                trimTimeline.setPlayheadFraction(clamped.toFloat() / videoDurationMs)
                return true
            }
        })

        // Every event goes to the detector first. The listener returns true, so the VideoView
        // keeps the whole gesture.
        videoView.setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
            // The end of a swipe scrub is detected here because GestureDetector reports no
            // callback when a scroll ends.
            if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
                if (isScrubbing) {
                    isScrubbing = false
                    if (wasPlayingBeforeScrub) {
                        videoView.start()
                        startProgressUpdates()
                    }
                }
            }
            true
        }

        // If video is too short to trim meaningfully, disable trim handles
        if (state.durationMs < 2000) {
            // Under 2000 ms the trim timeline is disabled, and the trim stays at the full range
            // unless it was changed earlier.
            trimTimeline.setEnabled(false)
        }
    }

    private fun onCaptionSent(message: CharSequence) {
        // Without any edit, the original handle is sent at once with the typed text and no
        // processing is done.
        val hasChanges = trimStart > 0f || trimEnd < 1f || isMuted || selectedQuality != Resolution.ORIGINAL

        if (!hasChanges) {
            sendResult(fileHandle, message.toString())
            return
        }

        val startUs = (trimStart * videoDurationMs * 1000).toLong()
        // A trim end at the very end is sent as Long.MAX_VALUE. For example, 0.1 to 1.0 of 10000
        // ms gives a start of 1,000,000 µs and an open end.
        val endUs = if (trimEnd >= 1f) Long.MAX_VALUE else (trimEnd * videoDurationMs * 1000).toLong()

        caption = message.toString()

        // Playback and the playhead loop stop before processing. The result comes back later
        // through ProcessedState or ErrorState.
        videoView.pause()
        stopProgressUpdates()

        viewModel.startProcessing(VideoEditParams(
            startUs,
            endUs,
            isMuted,
            selectedQuality))
    }

    private fun onSendRequested(state: EditState.ProcessedState) {
        sendResult(state.outputFileHandle)
    }

    /**
     * The caption defaults to the stored field, so the processed and error paths reuse the text
     * from onCaptionSent.
     */
    private fun sendResult(fileHandle: FileHandle, caption: String = this.caption) {
        val result = Result(fileHandle, caption)
        setFragmentResult("video_share_preview_request_key", GoFragment.forOkay(result))
    }

    // --- progress loop ---

    private fun startProgressUpdates() {
        // Any earlier loop is removed first, so repeated starts never leave two loops ticking.
        stopProgressUpdates()
        val runnable = object : Runnable {
            override fun run() {
                // The loop ends without reposting once the fragment is detached or not prepared.
                // Only startProgressUpdates starts it again.
                if (!isAdded || !isVideoPrepared) return
                try {
                    val posMs = videoView.currentPosition
                    val fraction = if (videoDurationMs > 0) posMs.toFloat() / videoDurationMs else 0f
                    trimTimeline.setPlayheadFraction(fraction)

                    val endMs = (trimEnd * videoDurationMs).toInt()
                    // While playing past the trim end, playback jumps back to the trim start. With
                    // 0.2 to 0.6 of 10000 ms, a position of 6000 ms or more seeks to 2000 ms.
                    if (posMs >= endMs && videoView.isPlaying) {
                        val startMs = (trimStart * videoDurationMs).toInt()
                        videoView.seekTo(startMs)
                    }
                } catch (ignored: Exception) {
                }
                // The next tick is posted even when the body threw, so the loop keeps running
                // about every 100 ms.
                handler.postDelayed(this, 100)
            }
        }
        progressRunnable = runnable
        handler.post(runnable)
    }

    private fun stopProgressUpdates() {
        progressRunnable?.let { handler.removeCallbacks(it) }
        progressRunnable = null
    }

    // --- UI updates ---

    private fun updateDurationLabel() {
        if (videoDurationMs <= 0) {
            durationLabel.text = ""
            return
        }
        val totalMs = videoDurationMs
        // Shows the trimmed length, not the full length. For example, 0.25 to 0.75 of 9000 ms
        // gives 4500 ms, shown as 0:04.
        val selectedMs = ((trimEnd - trimStart) * totalMs).toLong()
        durationLabel.text = formatDuration(selectedMs)
    }

    private fun updateMuteState() {
        muteButton.setImageResource(
            if (isMuted) R.drawable.ic_volume_off_24px
            else R.drawable.ic_volume_up_24px)
        try {
            val vol = if (isMuted) 0f else 1f
            // Before the player is prepared, mediaPlayer is null and only the icon changes. The
            // prepared listener applies the mute later.
            mediaPlayer?.setVolume(vol, vol)
        } catch (ignored: Exception) {
        }
    }

    private fun updateSizeEstimate() {
        // Builds the same parameters as onCaptionSent, so the estimate matches what processing
        // would get. The trim end at 1.0 also maps to Long.MAX_VALUE here.
        val startUs = (trimStart * videoDurationMs * 1000).toLong()
        val endUs = if (trimEnd >= 1f) Long.MAX_VALUE else (trimEnd * videoDurationMs * 1000).toLong()
        val estimate = viewModel.estimateOutputBytes(VideoEditParams(
            startUs,
            endUs,
            isMuted,
            selectedQuality))
        sizeLabel.text = formatSize(estimate)
    }

    private fun formatDuration(millis: Long): String {
        // Whole seconds are truncated. For example, 75999 ms shows as 1:15.
        val totalSeconds = millis / 1000
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60
        return String.format("%d:%02d", minutes, seconds)
    }

    private fun formatSize(bytes: Long): String {
        // A zero or negative estimate clears the label. Sizes use 1024-based units, so 1536 bytes
        // shows as 1.5KB and 3145728 bytes as 3.0MB.
        if (bytes <= 0) return ""
        if (bytes < 1024) return "${bytes}B"
        if (bytes < 1024 * 1024) return String.format("%.1fKB", bytes / 1024.0)
        return String.format("%.1fMB", bytes / (1024.0 * 1024.0))
    }

    // --- data ---

    data class Result(
        val handle: FileHandle,
        val caption: String
    ): android.os.Parcelable {

        override fun describeContents(): Int { return 0 }

        /**
         * The handle is written before the caption. Creator reads them in the same order, and the
         * two must stay matched.
         */
        override fun writeToParcel(dest: android.os.Parcel, flags: Int) {
            handle.writeToParcel(dest, flags)
            dest.writeString(caption)
        }

        internal class Creator: android.os.Parcelable.Creator<Result> {
            override fun createFromParcel(source: android.os.Parcel): Result {
                // A null handle or caption throws here, so a Result always holds both values.
                val handle = FileHandle.CREATOR.createFromParcel(source)!!
                val caption = source.readString()!!
                return Result(handle, caption)
            }

            override fun newArray(size: Int): Array<Result?> { return arrayOfNulls(size) }
        }

        companion object {
            @JvmField
            val CREATOR: android.os.Parcelable.Creator<Result> = Creator()
        }
    }
}
