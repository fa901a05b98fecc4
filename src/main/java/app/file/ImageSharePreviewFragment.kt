/*
 * Shows an image file full-size with a caption box, can open it in an external photo editor, and
 * reports either a ShareResult or a cancellation through the fragment result API under one request
 * key. The file handle and an integer source come from the arguments that newInstance writes. For
 * source 0 the preview and caption input are bound at once; for any other source they wait for the
 * view model's SuccessState. currentHandle is the handle being shown: the editor's output replaces
 * it, it is saved across recreation, and it is read when the caption is sent. requestSequence lets
 * only the newest preview load run its deferred refresh.
 */
package app.file

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.MenuItem
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.setFragmentResult
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.image.ImageCacheManager
import app.resources.DrawableIds
import app.resources.LayoutIds
import app.resources.MenuIds
import app.resources.ViewIds
import fragments.GoFragment
import fragments.GoLayoutFragment
import im.twogo.godroid.activities.PhotoEditorActivity
import java.io.File
import kotlinx.coroutines.launch
import utils.file.FileHandle
import views.ChatInputView
import views.EmoticonKeyboardView
import views.ZoomLoaderView

class ImageSharePreviewFragment : GoLayoutFragment() {
    /**
     * Written to a parcel as its three fields in order (what kotlin-parcelize would generate; the
     * Maven build has no parcelize compiler plugin).
     */
    data class ShareResult(
        val source: Int,
        val handle: FileHandle,
        val caption: String
    ) : Parcelable {
        /**
         * Prints the short name "Result" rather than the data class default "ShareResult".
         */
        override fun toString(): String =
            "Result(source=$source, handle=$handle, caption=$caption)"

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(source)
            dest.writeParcelable(handle, flags)
            dest.writeString(caption)
        }

        companion object {
            /**
             * Exposes CREATOR as a static Java field, which is where Android's Parcelable
             * machinery looks for it.
             */
            @JvmField
            val CREATOR: Parcelable.Creator<ShareResult> = object : Parcelable.Creator<ShareResult> {
                // Reads the fields in the same order writeToParcel writes them. The !! makes a
                // parcel with a null handle or caption throw instead of building a result.
                override fun createFromParcel(parcel: Parcel): ShareResult = ShareResult(
                    parcel.readInt(),
                    parcel.readParcelable(FileHandle::class.java.classLoader)!!,
                    parcel.readString()!!
                )

                override fun newArray(size: Int): Array<ShareResult?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * Read lazily because newInstance sets the arguments only after the constructor has run.
     */
    private val handleArg: FileHandle by lazyRequireParcelableArgument(ARG_FILE_HANDLE, FileHandle::class.java)
    @Suppress("UNCHECKED_CAST")
    private val sourceArg: Int by lazyRequireIntArgument(ARG_SOURCE) as Lazy<Int>

    private val toolbar: Toolbar by lazyView(ViewIds.image_share_preview_tool_bar)
    private val zoomView: ZoomLoaderView by lazyView(
        ViewIds.image_share_preview_zoom_view
    )
    private val inputView: ChatInputView by lazyView(
        ViewIds.image_share_preview_input_view
    )
    private val emoticonKeyboard: EmoticonKeyboardView by lazyView(
        ViewIds.image_share_preview_emoticon_keyboard_view
    )

    /**
     * Null until it is restored, seeded from the arguments for source 0, or taken from a
     * SuccessState. A successful photo edit overwrites it.
     */
    private var currentHandle: FileHandle? = null

    /**
     * Each loadPreview increments this. A posted refresh runs only if no later loadPreview has
     * happened since.
     */
    private var requestSequence: Long = 0L

    override fun viewId(): Int = LayoutIds.fragment_image_share_preview
    /**
     * Built from the argument handle. Its state stream drives handleState.
     */
    private val viewModel: FileViewModel by viewModels {
        FileViewModelFactory(requireActivity().application, handleArg)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // A saved handle, such as an edited image, takes precedence over the arguments after
        // recreation.
        currentHandle = savedInstanceState?.getParcelable(STATE_CURRENT_FILE_HANDLE)
        // Source 0 shows the handle from the arguments right away instead of waiting for the view model.
        if (sourceArg == 0 && currentHandle == null) {
            currentHandle = handleArg
        }
        toolbar.setNavigationIcon(DrawableIds.ic_close_24px)
        toolbar.setNavigationOnClickListener { this.onCancelClicked(it) }
        toolbar.inflateMenu(MenuIds.image_share_preview_menu)
        toolbar.setOnMenuItemClickListener { item -> onMenuItemClicked(item) }

        // Ties the emoticon keyboard to the caption field and turns GIF picking off.
        emoticonKeyboard.keepViewVisibleAtTop(inputView)
        emoticonKeyboard.registerInputEditText(inputView.editText)
        emoticonKeyboard.setGifPickerEnabled(false)
        emoticonKeyboard.setGifPickerClickListener(null)

        // Only a text caption can be entered. Empty sends are allowed, so the image can be shared
        // with no caption.
        inputView.enableAudioRecording(false)
        inputView.enableImageSharing(false)
        inputView.enableGifPicker(false)
        inputView.setHint("Add a caption...")
        inputView.setAllowEmptySend(true)

        // For source 0 the input is usable before the view model reports anything. A later
        // SuccessState rebinds it.
        if (sourceArg == 0) {
            val cameraHandle = currentHandle ?: handleArg
            loadPreview(cameraHandle)
            bindChatInput(cameraHandle)
        }

        // An enabled callback consumes the back press, so the dispatcher does not pop this
        // fragment. Only a cancel result is posted. Tying the callback to viewLifecycleOwner
        // removes it along with the view.
        requireActivity()
            .onBackPressedDispatcher
            .addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    setFragmentResult(
                        SHARE_PREVIEW_REQUEST_KEY,
                        GoFragment.forCanceled()
                    )
                }
            })

        lifecycleScope.launch {
            // Collection pauses below STARTED and restarts on each return to STARTED.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.state.collect { state ->
                    handleState(state)
                }
            }
        }
    }

    override fun onDestroyView() {
        // Detaches the send listener so the destroyed view no longer calls back into this
        // fragment.
        inputView.clearChatInputListener()
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Nothing is saved when no handle is shown, so onViewCreated restores null.
        currentHandle?.let {
            outState.putParcelable(STATE_CURRENT_FILE_HANDLE, it)
        }
    }

    private fun loadPreview(handle: FileHandle) {
        // Example: call A takes sequence 1, then call B takes 2 before A's posted block runs. A's
        // refresh sees 2 != 1 and returns, so only B refreshes.
        val sequence = ++requestSequence
        zoomView.resetZoomState()
        ImageCacheManager.getInstance().setLocalImage(
            null,
            handle,
            zoomView,
            1
        )
        // Sets the image a second time from a later run of the view's message queue.
        zoomView.post {
            refreshPreviewIfCurrent(
                sequence = sequence,
                handle = handle
            )
        }
    }

    private fun refreshPreviewIfCurrent(
        sequence: Long,
        handle: FileHandle
    ) {
        // The fragment may be removed, or its view destroyed, between posting and running.
        if (!isAdded || view == null) return
        if (requestSequence != sequence) {
            return
        }
        zoomView.resetZoomState()
        ImageCacheManager.getInstance().setLocalImage(
            null,
            handle,
            zoomView,
            1
        )
        zoomView.requestLayout()
        zoomView.invalidate()
    }

    /**
     * Posts the same cancel result as the back press.
     */
    private fun onCancelClicked(browse: View) {
        setFragmentResult(
            SHARE_PREVIEW_REQUEST_KEY,
            GoFragment.forCanceled()
        )
    }

    /**
     * Returns true only for the edit item, marking that click as handled.
     */
    private fun onMenuItemClicked(item: MenuItem) =
        when (item.itemId) {
            ViewIds.image_share_preview_edit -> {
                launchEditor()
                true
            }

            else -> false
        }

    private fun launchEditor() {
        // With no handle there is nothing to edit. The timestamp gives each edit its own output
        // file in the cache directory.
        val file = currentHandle ?: return
        val sourceUri = file.resolveUri(requireContext())
        val destPath: String = java.io.File(
            requireContext().cacheDir,
            "edited_${System.currentTimeMillis()}.jpg"
        ).absolutePath

        val intent = PhotoEditorActivity.createIntent(requireContext(), sourceUri, destPath)
        // The outcome arrives in onActivityResult under REQUEST_PHOTO_EDITOR.
        startActivityForResult(intent, REQUEST_PHOTO_EDITOR)
    }

    private fun postResult(
        fileHandle: FileHandle,
        caption: CharSequence
    ) {
        // source echoes the argument unchanged, and the caption may be empty.
        val result = ShareResult(
            source = sourceArg,
            handle = fileHandle,
            caption = caption.toString()
        )
        setFragmentResult(
            SHARE_PREVIEW_REQUEST_KEY,
            GoFragment.forOkay(result)
        )
    }

    @Suppress("DEPRECATION")
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled editor, missing data or a blank output path leaves the current image in
        // place.
        if (requestCode == REQUEST_PHOTO_EDITOR && resultCode == Activity.RESULT_OK && data != null) {
            val outPath = data.getStringExtra("extra_output_path")
            if (!outPath.isNullOrBlank()) {
                val editedHandle = FileHandle(outPath)
                // The edited file becomes what is saved and sent. No rebind is needed because the
                // send listener reads currentHandle when the send happens.
                currentHandle = editedHandle
                loadPreview(editedHandle)
            }
        }
    }

    private fun bindChatInput(handle: FileHandle) {
        inputView.setChatInputListener(object : ChatInputAdapter() {
            override fun onSendMessage(
                text: CharSequence,
                listener: ChatInputView.MessageSentListener
            ) {
                // Read at send time, so an edit made after binding is what gets shared. The bound
                // handle is only a fallback.
                val sourceHandle = currentHandle
                postResult(
                    fileHandle = sourceHandle ?: handle,
                    caption = text
                )
                // Reports the send as successful right after posting the result.
                listener.onMessageSent(true)
            }
        })
        inputView.isEnabled = true
        inputView.requestFocus()
    }

    private fun handleState(state: FileLoadState) {
        when (state) {
            is FileLoadState.SuccessState -> {
                // With no handle yet, the loaded one is adopted. For source 0 it is replaced only
                // while it still matches the argument handle, compared by toString. Example: after
                // an edit, currentHandle is the editor's file, so a later SuccessState keeps
                // showing the edit.
                if (currentHandle == null) {
                    currentHandle = state.fileHandle
                } else if (sourceArg == 0 && currentHandle.toString() == handleArg.toString()) {
                    currentHandle = state.fileHandle
                }
                val renderHandle = currentHandle ?: state.fileHandle
                loadPreview(renderHandle)
                bindChatInput(renderHandle)
            }

            is FileLoadState.LoadingState -> {
                // For source 0 with an image already shown, loading leaves the input active.
                // Otherwise the input is detached and disabled until SuccessState.
                if (sourceArg == 0 && currentHandle != null) {
                    return
                }
                inputView.clearChatInputListener()
                inputView.isEnabled = false
            }

            is FileLoadState.ErrorState -> {
                // Same rule as loading: an error never disables the input for source 0 once a
                // handle is shown.
                if (sourceArg == 0 && currentHandle != null) {
                    return
                }
                inputView.clearChatInputListener()
                inputView.isEnabled = false
            }
        }
    }


    /**
     * Gives every listener callback an empty default, so bindChatInput overrides only
     * onSendMessage. Both permission checks return false.
     */
    private abstract class ChatInputAdapter : ChatInputView.ChatInputListener {
        override fun onMessageTextChanged() = Unit
        override fun onGifButtonPressed() = Unit
        override fun onShareImagePressed() = Unit
        override fun onRecordButtonPressed() = Unit
        override fun onRecordingFinished(
            fileHandle: FileHandle,
            durationMillis: Long
        ) = Unit

        override fun onSelfieVideoCompleted(videoFile: File) = Unit
        override fun onRecordButtonRelease() = Unit
        override fun performCameraPermissionCheck(): Boolean = false
        override fun performRecordingPermissionCheck(): Boolean = false
        override fun onRecordingCancelled() = Unit
        override fun onShareAudioPressed() = Unit
        override fun onShareFilePressed() = Unit
        override fun onShareCreditsPressed() = Unit
        override fun onSelfieVideoFromCameraPressed() = Unit
        override fun onVideoFromCameraPressed() = Unit
        override fun onPhotoFromCameraPressed() = Unit
        override fun onVideoFromGalleryPressed() = Unit
        override fun onPhotoFromGalleryPressed() = Unit
        override fun onShareFriendPressed() = Unit
    }

    companion object {
        internal const val ARG_FILE_HANDLE: String = "extra_file_handle"
        internal const val ARG_SOURCE: String = "extra_source"

        private val TAG: String =
            ImageSharePreviewFragment::class.java.simpleName

        private const val STATE_CURRENT_FILE_HANDLE: String = "state_current_file_handle"
        private const val SHARE_PREVIEW_REQUEST_KEY: String = "image_share_preview_request_key"
        private const val REQUEST_PHOTO_EDITOR = 9001

        /**
         * Builds the instance with the arguments that handleArg and sourceArg read.
         */
        fun newInstance(
            fileHandle: FileHandle,
            source: Int
        ): ImageSharePreviewFragment {
            return ImageSharePreviewFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(
                        ARG_FILE_HANDLE,
                        fileHandle
                    )
                    putInt(
                        ARG_SOURCE,
                        source
                    )
                }
            }
        }
    }
}
