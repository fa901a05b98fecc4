/*
 * Shows a profile album's images as a horizontal, one-page-per-fling pager whose toolbar title and
 * menu follow the image in view. The album arguments travel in a Bundle built by newArguments and
 * are read back lazily to build an AlbumViewModel. onStart subscribes on the main thread to the
 * view model's caption, items, starting index and message streams, which feed the toolbar title,
 * the adapter, the scroll position and toasts. Scroll events report the fully visible index back
 * to the view model and recompute which menu items show. Menu clicks act on the first visible
 * item, choosing the host activity, the image selector or a report screen by whether it is the
 * main picture or an album image.
 */
package im.twogo.godroid.images.album.views.full

import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.PagerSnapHelper

import app.db.ThreadUtils
import app.profile.album2.AlbumImageItem
import app.profile.album2.AlbumViewModel
import app.profile.album2.AlbumViewModelFactory
import app.profile.album2.ImageItem
import app.profile.album2.MainProfilePictureImageItem
import app.profile.album2.ProfileAlbumArgs
import app.profile.album2.ProfileImagesAdapter
import app.resources.DrawableIds
import app.resources.LayoutIds
import app.resources.MenuIds
import app.resources.ViewIds

import fragments.GoLayoutFragment

import im.twogo.godroid.activities.ProfileImageSelectorActivity
import im.twogo.godroid.activities.ReceivedRoomInviteReportUserActivity
import im.twogo.godroid.activities.RenneFenReportUserActivity
import im.twogo.godroid.views.toolbar.GoToolbar

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

class ProfileAlbumImagesPagerFragment : GoLayoutFragment() {

    /**
     * The key must match the one newArguments writes, or the album cannot be read back.
     */
    private val album: ProfileAlbumArgs by lazyRequireParcelableArgument("extra_album", ProfileAlbumArgs::class.java)
    /**
     * Built on first use from the album arguments through AlbumViewModelFactory; ViewModelProvider
     * scoped to this fragment hands back the same instance on later lookups.
     */
    private val viewModel: AlbumViewModel by lazy { createViewModel() }

    private val toolbar: GoToolbar by lazyView(ViewIds.profile_album_image_pager_tool_bar)
    private val recyclerView: RecyclerView by lazyView(ViewIds.profile_album_image_pager_recycler_view)

    private val adapter = ProfileImagesAdapter()
    /**
     * Lazy because requireContext throws until the fragment is attached; its first use is in
     * onViewCreated.
     */
    private val layoutManager: LinearLayoutManager by lazy { createLayoutManager() }

    override fun viewId(): Int {
        return LayoutIds.fragment_profile_album_images_pager
    }

    private fun createLayoutManager(): LinearLayoutManager {
        return LinearLayoutManager(requireContext(),
            LinearLayoutManager.HORIZONTAL, false)
    }

    // Moves at most one page away from the currently snapped item per fling.
    class ImagePagerSnapHelper : PagerSnapHelper() {
        /**
         * Clamps the fling target to one step from the item found through findSnapView and getPosition. For example,
         * current 3 and target 7 gives 4, and target 1 gives 2. It returns NO_POSITION when there
         * is no target, no view, or no position for that view.
         */
        override fun findTargetSnapPosition(layoutManager: RecyclerView.LayoutManager?, velocityX: Int, velocityY: Int): Int {
            val snapPosition = super.findTargetSnapPosition(layoutManager, velocityX, velocityY)
            if (snapPosition != RecyclerView.NO_POSITION) {
                val view: View? = findSnapView(layoutManager)
                if (view != null) {
                    val currentPosition = layoutManager!!.getPosition(view)
                    if (currentPosition != RecyclerView.NO_POSITION) {
                        return if (snapPosition > currentPosition) {
                            currentPosition + 1
                        } else if (snapPosition < currentPosition) {
                            currentPosition - 1
                        } else {
                            snapPosition
                        }
                    }
                }
            }
            return RecyclerView.NO_POSITION
        }
    }

    private fun onNavigateUp(view: View) {
        requireActivity().finish()
    }

    private fun onMenuItemSelected(item: MenuItem): Boolean {
        // While two pages are partly on screen this picks the left one; once snapped it is the
        // page shown.
        val index = layoutManager.findFirstVisibleItemPosition()
        if (index == RecyclerView.NO_POSITION) {
            return false
        }

        // If the item is neither type, the chosen branch below launches nothing but still reports
        // the click as handled.
        val imageItem = adapter.itemAt(index)

        return when (item.itemId) {
            ViewIds.menu_download -> {
                // Throws ClassCastException if the fragment is hosted by any other activity type.
                val activity = requireActivity() as ProfileAlbumImagesPagerActivity
                if (imageItem is MainProfilePictureImageItem) {
                    // The work is handed to runWithStoragePermission as a lambda rather than run
                    // here.
                    activity.runWithStoragePermission {
                        queueDownload(activity, imageItem)
                    }
                } else if (imageItem is AlbumImageItem) {
                    activity.runWithStoragePermission {
                        showImage(activity, imageItem)
                    }
                }
                true
            }
            ViewIds.menu_edit -> {
                if (imageItem is MainProfilePictureImageItem) {
                    ProfileImageSelectorActivity.startActivityForResult(requireActivity(),
                        129,
                        null,
                        false)
                } else if (imageItem is AlbumImageItem) {
                    // Only album images send a Bundle, carrying their index under
                    // "current_profile_album_index"; the main picture passes null and false
                    // instead.
                    val arguments = Bundle()
                    arguments.putInt("current_profile_album_index",
                        imageItem.albumImage.imageIndex)
                    ProfileImageSelectorActivity.startActivityForResult(requireActivity(),
                        128,
                        arguments,
                        true)
                }
                true
            }
            ViewIds.menu_report -> {
                // For the main picture, an album that is neither an invitation nor a room member
                // album launches nothing. For album images, every non-invitation album reports
                // through RenneFenReportUserActivity.
                val isInvitationAlbum = viewModel.isInvitationAlbum
                val isRoomMemberAlbum = viewModel.isRoomMemberAlbum
                if (imageItem is MainProfilePictureImageItem) {
                    if (isInvitationAlbum) {
                        ReceivedRoomInviteReportUserActivity.startActivity(requireActivity(),
                            viewModel.requireOwnerJid(),
                            viewModel.requireRoomOwner().controlNickname,
                            viewModel.requireDisplayNickname(),
                            viewModel.ownerProfileImageId,
                            viewModel.requireRoomOwner().roomPath,
                            121,
                            null,
                            null)
                    } else if (isRoomMemberAlbum) {
                        RenneFenReportUserActivity.startActivityForResult(requireActivity(),
                            viewModel.requireRoomOwner().controlNickname,
                            viewModel.requireDisplayNickname(),
                            viewModel.ownerProfileImageId,
                            viewModel.requireRoomOwner().roomPath,
                            124,
                            null,
                            null)
                    }
                } else if (imageItem is AlbumImageItem) {
                    // requireNotNull throws IllegalArgumentException when the album image has no
                    // id or hash, so report launches only with both present.
                    if (isInvitationAlbum) {
                        ReceivedRoomInviteReportUserActivity.startActivity(requireActivity(),
                            viewModel.requireOwnerJid(),
                            viewModel.requireRoomOwner().controlNickname,
                            viewModel.requireDisplayNickname(),
                            viewModel.ownerProfileImageId,
                            viewModel.requireRoomOwner().roomPath,
                            121,
                            requireNotNull(imageItem.albumImage.image.imageId),
                            requireNotNull(imageItem.albumImage.image.imageHash))
                    } else {
                        RenneFenReportUserActivity.startActivityForResult(requireActivity(),
                            viewModel.requireRoomOwner().controlNickname,
                            viewModel.requireDisplayNickname(),
                            viewModel.ownerProfileImageId,
                            viewModel.requireRoomOwner().roomPath,
                            124,
                            requireNotNull(imageItem.albumImage.image.imageId),
                            requireNotNull(imageItem.albumImage.image.imageHash))
                    }
                }
                true
            }
            else -> false
        }
    }

    private fun queueDownload(activity: ProfileAlbumImagesPagerActivity, imageItem: ImageItem) {
        // The download itself runs inside the lambda given to ThreadUtils.runOffMainThread, not on
        // the caller's thread.
        ThreadUtils.runOffMainThread {
            downloadImage(activity, imageItem)
        }
    }

    private fun downloadImage(activity: ProfileAlbumImagesPagerActivity, imageItem: ImageItem) {
        // The cast throws for any other item type; its single caller only passes a
        // MainProfilePictureImageItem.
        imageItem as MainProfilePictureImageItem
        activity.attemptProfileImageDownload(imageItem.profileImageId)
    }

    private fun showImage(activity: ProfileAlbumImagesPagerActivity, imageItem: ImageItem) {
        // Same rule as downloadImage: its single caller only passes an AlbumImageItem.
        imageItem as AlbumImageItem
        activity.notifyImageChanged(imageItem.albumImage.albumId, imageItem.albumImage.imageIndex)
    }

    private fun createViewModel(): AlbumViewModel {
        return ViewModelProvider(this, AlbumViewModelFactory(album))[AlbumViewModel::class.java]
    }

    /**
     * For example, an owner viewing a non-room album with an idle image sees edit and not report,
     * while a non-owner in a room member album sees report and not edit. Download stays hidden in
     * every case.
     */
    private fun updateMenu(imageItem: ImageItem) {
        val isOwnedByCurrentUser = viewModel.isOwnedByCurrentUser
        val downloadable = false
        val editable = isOwnedByCurrentUser && !viewModel.isRoomMemberAlbum
        val editVisible = editable && !imageItem.isBusy
        val reportable = viewModel.isRoomMemberAlbum && !viewModel.isOwnedByCurrentUser
        val reportVisible = reportable
        val menu = toolbar.getMenu()
        menu.findItem(ViewIds.menu_download)?.setVisible(downloadable)
        // editVisible already includes editable, so this equals editVisible alone.
        menu.findItem(ViewIds.menu_edit)?.setVisible(editable && editVisible)
        menu.findItem(ViewIds.menu_report)?.setVisible(reportVisible)
    }

    override fun onStart() {
        super.onStart()

        // Each subscription is passed to disposeOnStop and is made again on the next onStart.
        disposeOnStop(viewModel.captionObservable
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext { toolbar.setTitle(it as CharSequence?) }
            .subscribe())

        disposeOnStop(viewModel.itemsObservable
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext {
                @Suppress("UNCHECKED_CAST")
                val items = it as List<ImageItem>
                // Read before setItems so the menu follows the page that was in view; with
                // oldIndex 2 and a new list of 2 items, the menu is left unchanged.
                val oldIndex = layoutManager.findFirstVisibleItemPosition()
                adapter.setItems(items)
                if (oldIndex != RecyclerView.NO_POSITION && oldIndex < items.size) {
                    updateMenu(items[oldIndex])
                }
            }
            .subscribe())

        disposeOnStop(viewModel.currentIndexObservable
            .observeOn(AndroidSchedulers.mainThread())
            .first(0)
            .doOnSuccess {
                val index = it as Int
                layoutManager.scrollToPosition(index)
                val itemCount = adapter.getItemCount()
                // If the items have not arrived yet the adapter is empty, so the pager scrolls but
                // no index is reported and the menu is left as is.
                if (index < itemCount) {
                    viewModel.updateCurrentIndex(index, itemCount)
                    adapter.itemAt(index)?.also { imageItem -> updateMenu(imageItem) }
                }
            }
            .subscribe())

        disposeOnStop(viewModel.messageObservable
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext {
                // Each message from the view model is shown as a long toast.
                longToast(it as String)
            }
            .subscribe())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        toolbar.setNavigationIcon(DrawableIds.ic_arrow_back_24px)
        toolbar.setNavigationOnClickListener { onNavigateUp(it) }

        // All three menus merge into one toolbar menu; updateMenu then decides which of their
        // items show.
        toolbar.inflateMenu(MenuIds.image_pager_save_menu)
        toolbar.inflateMenu(MenuIds.image_pager_change_menu)
        toolbar.inflateMenu(MenuIds.image_pager_report_menu)

        toolbar.setOnMenuItemClickListener {
            onMenuItemSelected(it)
        }

        recyclerView.setLayoutManager(layoutManager)
        // Attached before the adapter is set so every fling moves at most one page.
        ImagePagerSnapHelper().attachToRecyclerView(recyclerView)
        recyclerView.setAdapter(adapter)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Checking at SETTLING as well as IDLE updates the index as soon as a fling heads
                // for its page; while no item is fully visible the position is NO_POSITION and the
                // update waits for IDLE.
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                    || newState == RecyclerView.SCROLL_STATE_SETTLING) {

                    val index = layoutManager.findFirstCompletelyVisibleItemPosition()
                    if (index != RecyclerView.NO_POSITION) {
                        viewModel.updateCurrentIndex(index, adapter.getItemCount())
                        adapter.itemAt(index)?.also { imageItem -> updateMenu(imageItem) }
                    }
                }
            }
        })
    }

    companion object {
        fun show(activity: androidx.appcompat.app.AppCompatActivity, containerId: Int, arguments: Bundle) {
            val fragmentManager: FragmentManager = activity.getSupportFragmentManager()
            val transaction = fragmentManager.beginTransaction()
            // Adding by class lets the FragmentManager create the fragment and attach the given
            // arguments, which should come from newArguments.
            transaction.add(containerId,
                ProfileAlbumImagesPagerFragment::class.java,
                arguments,
                "profile_album_images_pager_fragment")
            // commit schedules the transaction, so the fragment is added later on the main thread,
            // not before show returns.
            transaction.commit()
        }

        /**
         * Pairs with the "extra_album" key read by the album property.
         */
        fun newArguments(album: ProfileAlbumArgs): Bundle {
            val arguments = Bundle()
            arguments.putParcelable("extra_album", album)
            return arguments
        }
    }
}
