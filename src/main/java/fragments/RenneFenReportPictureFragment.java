/*
 * Shows a vertical list of a room user's pictures so the user can pick which one to report, and
 * passes that pick to the host activity. The fragment reads the user key, nick, current image id
 * and a preset reason from its arguments. It registers with ImageCacheManager while resumed and
 * gets album updates through the ProfileAlbumListener callbacks. setLocalAlbumId records which
 * album belongs to this fragment, and showProfileAlbum rebuilds the list from that album only: the
 * current profile image first, then the sorted visible album images. A click on a row reports
 * either the profile image id or the album image URLs, together with the preset reason.
 */
package fragments;

import app.resources.AttrIds;
import app.resources.LayoutIds;
import app.resources.StringResources;
import app.resources.ViewIds;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.image.ImageCacheManager;
import app.image.ProfileAlbumImageState;
import app.image.ProfileAlbumListener;

import app.chat.room.DisplayNick;
import app.chat.room.RoomUserKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import app.db.ViewUtils;
import app.db.ThemeUtils;

import views.ImageLoaderView;

public class RenneFenReportPictureFragment extends GoFragment implements ProfileAlbumListener {
	private static final String EXTRA_ROOMS_USER_KEY = "dialog_rooms_user_key";
	private static final String EXTRA_ROOMS_DISPLAY_NICK = "dialog_rooms_display_nick";
	private static final String EXTRA_ROOMS_USER_IMAGE_ID = "dialog_rooms_user_image_id";
	/**
	 * The reason is chosen before this fragment opens and is passed back unchanged with whichever
	 * picture is clicked.
	 */
	private static final String EXTRA_SELECTED_REASON_ID = "selected_reason_id";
	public static final String FRAGMENT_TAG = "RenneFenReportPictureFragment";

	private TextView messageView;
	private TextView postMessageView;
	private RecyclerView recyclerView;
	private Button cancelButton;

	private RenneFenReportPictureFragmentListener listener;
	private String imageId;
	private RoomUserKey roomUser;
	private DisplayNick displayNick;
	private int selectedReason;

	/**
	 * Id of the album that showProfileAlbum accepts; -1 matches no album until setLocalAlbumId
	 * supplies one. It is volatile, so a write made on one thread is seen by readers on another.
	 * onPause resets it, so updates that arrive after a pause are ignored until a new id is set.
	 */
	private volatile int localAlbumId = -1;

	private ProfileImageListAdapter imageListAdapter;

	public interface RenneFenReportPictureFragmentListener {
		void setWindowTitle(String title);

		void profilePictureSelected(int reason, String imageId);

		void profileAlbumPictureSelected(int reason, String thumbnailUrl, String fullUrl);

		void onProfilePictureReportCanceled();
	}

	/**
	 * Packs all four values into the arguments Bundle so they survive recreation;
	 * onActivityCreated reads them back with the same keys.
	 */
	public static RenneFenReportPictureFragment newInstance(final RoomUserKey roomUser, final DisplayNick displayNick,
			final String currentImageId, final int selectedReason) {
		final RenneFenReportPictureFragment fragment = new RenneFenReportPictureFragment();

		// Supply arguments
		final Bundle args = new Bundle();
		args.putParcelable(EXTRA_ROOMS_USER_KEY, roomUser);
		args.putParcelable(EXTRA_ROOMS_DISPLAY_NICK, displayNick);
		args.putInt(EXTRA_SELECTED_REASON_ID, selectedReason);
		args.putString(EXTRA_ROOMS_USER_IMAGE_ID, currentImageId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// requireArguments throws if the fragment has no arguments, so the keys here must match
		// those written in newInstance.
		roomUser = requireArguments().getParcelable(EXTRA_ROOMS_USER_KEY);
		displayNick = requireArguments().getParcelable(EXTRA_ROOMS_DISPLAY_NICK);
		imageId = requireArguments().getString(EXTRA_ROOMS_USER_IMAGE_ID);
		selectedReason = requireArguments().getInt(EXTRA_SELECTED_REASON_ID);

		String title = getString(StringResources.room_invite_profile_report_user_title_image_only);

		String message = getString(StringResources.room_invite_profile_report_reasons_message_multiple_images);

		if (listener != null) {
			listener.setWindowTitle(title);
		}
		messageView.setText(message);

		// The nick fills the format placeholder of the note string.
		String noticeMessage = getString(StringResources.room_profile_report_reasons_note, displayNick);
		postMessageView.setText(noticeMessage);

		cancelButton.setOnClickListener(v -> {
			if (listener != null) {
				listener.onProfilePictureReportCanceled();
			}
		});

		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		layoutManager.setOrientation(RecyclerView.VERTICAL);

		recyclerView.setLayoutManager(layoutManager);
		// The adapter starts empty and copies this list, so rows appear only once showProfileAlbum
		// calls setData.
		List<ProfileImageWrapper> profileImages = new LinkedList<>();
		imageListAdapter = new ProfileImageListAdapter(getActivity(), profileImages);
		recyclerView.setAdapter(imageListAdapter);
		imageListAdapter.setOnItemClickListener(new ProfileImageListAdapter.ViewHolderClicks() {
			@Override
			public void onItemViewClicked(View view, int position) {
				// The static accessors read the fragment's fields at click time rather than values
				// captured when this listener was built.
				RenneFenReportPictureFragmentListener listener =
						RenneFenReportPictureFragment.getListener(RenneFenReportPictureFragment.this);
				if (listener != null) {
					ProfileImageWrapper imagePath = RenneFenReportPictureFragment.getImageListAdapter(
							RenneFenReportPictureFragment.this)
							.getItem(position);
					if (imagePath != null) {
						// A row with a profile image id is the current profile picture. Any other
						// row carries album state, so its thumbnail and full URLs are reported
						// instead.
						if (ViewUtils.hasLength(imagePath.profileImageId)) {
							listener.profilePictureSelected(getSelectedReason(RenneFenReportPictureFragment.this),
									imagePath.profileImageId
							);
						}
						else {
							listener.profileAlbumPictureSelected(getSelectedReason(RenneFenReportPictureFragment.this),
									imagePath.profileAlbumImageState.thumbUrl, imagePath.profileAlbumImageState.fullUrl
							);
						}
					}
				}
			}
		});
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// The host context must implement the listener interface. Otherwise the cast fails and
			// is rethrown with a message naming the context.
			listener = (RenneFenReportPictureFragmentListener) context;
		}
		catch (ClassCastException e) {
			throw new ClassCastException(context + " must implement RenneFenReportPictureFragmentListener interface.");
		}
	}

	/**
	 * Cancels the report if a listener is attached.
	 *
	 * @return boolean was request handled
	 */
	public boolean onBackPressed() {
		// Returns false when no listener is attached, so the caller can apply its own back
		// handling.
		if (listener != null) {
			listener.onProfilePictureReportCanceled();
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only looks up the views; their text, listeners and adapter are set in onActivityCreated,
		// which runs after this method.
		View rootView = inflater.inflate(LayoutIds.fragment_report_profile_picture, container, false);
		messageView = rootView.findViewById(ViewIds.report_abuse_message);
		recyclerView = rootView.findViewById(ViewIds.recycler_view);
		postMessageView = rootView.findViewById(ViewIds.report_abuse_notice);
		cancelButton = rootView.findViewById(ViewIds.report_abuse_cancel);
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops album callbacks while paused; onResume registers again for the same room user.
		ImageCacheManager.getInstance().removeAlbumListener(this);
		localAlbumId = -1;
	}

	@Override
	public void onResume() {
		super.onResume();
		// From here until onPause, album callbacks for roomUser can reach setLocalAlbumId and
		// showProfileAlbum.
		ImageCacheManager.getInstance().registerRoomAlbumListener(roomUser, this);
	}

	@Override
	public void setLocalAlbumId(int albumId) {
		localAlbumId = albumId;
	}

	@Override
	public void showProfileAlbum(final int remoteAlbumId, final int remoteAlbumVersion,
			final List<ProfileAlbumImageState> images) {
		RenneFenReportPictureFragment.this.withResumed(() -> {
			// For example, with localAlbumId still at -1 after a pause, an update for any album id
			// other than -1 is dropped.
			if (remoteAlbumId != localAlbumId) {
				// Not our album. Ignored
				return;
			}
			// Only visible images are listed
			Iterator<ProfileAlbumImageState> iterator = images.iterator();
			// Unselected entries are removed from the caller's list itself, not from a copy.
			while (iterator.hasNext()) {
				ProfileAlbumImageState image = iterator.next();
				if (!image.isSelected) {
					iterator.remove();
				}
			}
			// Sorts by the natural order that ProfileAlbumImageState defines.
			Collections.sort(images);
			final List<ProfileImageWrapper> profileImages = new ArrayList<>();

			// The current profile image always takes row 0, even when the album is empty. For
			// example, an album with selected image A and unselected image B yields two rows: the
			// profile image, then A.
			profileImages.add(new ProfileImageWrapper(imageId, null));

			for (ProfileAlbumImageState image : images) {
				profileImages.add(new ProfileImageWrapper(null, image));
			}

			// setData is posted to the RecyclerView's message queue, so the adapter is changed on
			// that view's UI thread.
			recyclerView.post(() -> imageListAdapter.setData(profileImages));
		});
	}

	/**
	 * Album hiding, deletion failures and saves to public storage need no reaction in this picker,
	 * so these callbacks are empty.
	 */
	@Override
	public void hideProfileAlbum(int id) {
	}

	@Override
	public void onImageDeletionFailed(int avatarAlbumId, int imageId) {
	}

	@Override
	public void onImageSavedToPublicStorage(int avatarAlbumId, int imageId, boolean success) {
	}

	/**
	 * Static accessors used by the click listener built in onActivityCreated.
	 */
	public static ProfileImageListAdapter getImageListAdapter(
			RenneFenReportPictureFragment renneFenReportPictureFragment) {
		return renneFenReportPictureFragment.imageListAdapter;
	}

	public static RenneFenReportPictureFragmentListener getListener(
			RenneFenReportPictureFragment renneFenReportPictureFragment) {
		return renneFenReportPictureFragment.listener;
	}

	public static int getSelectedReason(RenneFenReportPictureFragment renneFenReportPictureFragment) {
		return renneFenReportPictureFragment.selectedReason;
	}

	/**
	 * Adapter that holds its own copy of the rows; every row uses one item layout and one view
	 * holder class.
	 */
	public static class ProfileImageListAdapter extends RecyclerView.Adapter<ProfileImageListAdapter.ViewHolder> {

		public interface ViewHolderClicks {

			void onItemViewClicked(View v, int position);
		}

		public static abstract class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

			/**
			 * Set on every bind from the adapter's clickListener, so a listener installed later
			 * reaches a holder only when that holder is bound again.
			 */
			ViewHolderClicks listener;

			public ViewHolder(final View itemView) {
				super(itemView);
			}
		}

		public static final class ImageItemViewHolder extends ViewHolder {

			final ImageLoaderView imageView;
			final TextView titleText;

			public ImageItemViewHolder(View itemView) {
				super(itemView);

				imageView = itemView.findViewById(ViewIds.image_view);
				imageView.setOnClickListener(this);

				titleText = itemView.findViewById(ViewIds.title_text_view);
				titleText.setOnClickListener(this);
			}

			@Override
			public void onClick(View view) {
				if (listener != null) {
					// NO_POSITION means the holder is not bound to an adapter position, for
					// example during a data change, so the click is dropped.
					final int clickPosition = getBindingAdapterPosition();
					if (clickPosition != RecyclerView.NO_POSITION) {
						listener.onItemViewClicked(view, clickPosition);
					}
				}
			}
		}

		private final List<ProfileImageWrapper> profileImages;
		private ViewHolderClicks clickListener;
		private final int imageFailedDrawableResourceId;
		private final int imagePlaceholderDrawableResourceId;

		public ProfileImageListAdapter(final Context context, final List<ProfileImageWrapper> profileImages) {
			if (profileImages == null) {
				throw new IllegalArgumentException("profileImages must not be null");
			}

			// Copies the list, so later changes to the caller's list do not affect the adapter;
			// setData is the way to replace the rows.
			this.profileImages = new ArrayList<>(profileImages);

			// Resolve attributes
			imageFailedDrawableResourceId =
					ThemeUtils.resolveAttrData(context, AttrIds.profileAlbumImageFailedIcon, false);
			imagePlaceholderDrawableResourceId =
					ThemeUtils.resolveAttrData(context, AttrIds.profileAlbumImagePlaceholderIcon, false);
		}

		public void setData(List<ProfileImageWrapper> profileImages) {
			this.profileImages.clear();
			this.profileImages.addAll(profileImages);
			// The whole list is replaced, so every visible row is bound again.
			notifyDataSetChanged();
		}

		public void setOnItemClickListener(final ViewHolderClicks listener) {
			clickListener = listener;
		}

		@Override
		public void onBindViewHolder(ViewHolder viewHolder, int position) {
			viewHolder.listener = clickListener;

			final ProfileImageWrapper imagePath = profileImages.get(position);

			// The cast holds because onCreateViewHolder creates only ImageItemViewHolder.
			final ImageItemViewHolder item = (ImageItemViewHolder) viewHolder;

			// For example, under the order below, an album image that is both uploading and marked
			// as failed shows the placeholder. A failed image that is also selected shows the
			// failure icon.
			ImageLoaderView imageView = item.imageView;

			// Order matters here. A pending upload, delete or thumbnail download wins over failed, and failed
			// wins over visible.
			if (ViewUtils.hasLength(imagePath.profileImageId)) {
				// This is our original id.
				ImageCacheManager.getInstance().setProfileImage(imagePath.profileImageId, imageView, 0);
			}
			else if (imagePath.profileAlbumImageState.isImageUploading
					|| imagePath.profileAlbumImageState.isImageDeleting
					|| imagePath.profileAlbumImageState.isThumbImageDownloading) {
				// The image is still being uploaded, deleted, or downloaded.
				imageView.setImageResource(imagePlaceholderDrawableResourceId, true);
			}
			else if (imagePath.profileAlbumImageState.hasThumbImageDownloadFailed) {
				// The image failed.
				imageView.setImageResource(imageFailedDrawableResourceId, true);
			}
			else if (imagePath.profileAlbumImageState.isSelected) {
				// Visible Image
				ImageCacheManager.getInstance().setAlbumImage(imagePath.profileAlbumImageState, imageView, 0);
			}
			else {
				// Invisible Image
				imageView.setImageResource(imagePlaceholderDrawableResourceId, true);
			}
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
			final View itemView;

			itemView = LayoutInflater.from(viewGroup.getContext())
					.inflate(LayoutIds.room_profile_report_picture_item_view, viewGroup, false);

			return new ImageItemViewHolder(itemView);
		}

		/**
		 * Returns a constant because only one holder type exists; onCreateViewHolder ignores the
		 * type argument.
		 */
		@Override
		public int getItemViewType(int position) {
			// All items use the same view type
			return 1;
		}

		@Override
		public int getItemCount() {
			return profileImages.size();
		}

		/**
		 * Throws IndexOutOfBoundsException for a position outside the current rows.
		 */
		public ProfileImageWrapper getItem(int position) {
			return profileImages.get(position);
		}
	}

	/**
	 * One row holds either a profile image id with null album state, or album state with a null
	 * id. The bind and click code test the id first to tell the two apart.
	 */
	public static class ProfileImageWrapper {
		final String profileImageId;
		final ProfileAlbumImageState profileAlbumImageState;

		public ProfileImageWrapper(String profileImageId, ProfileAlbumImageState profileAlbumImageState) {
			this.profileImageId = profileImageId;
			this.profileAlbumImageState = profileAlbumImageState;
		}
	}
}
