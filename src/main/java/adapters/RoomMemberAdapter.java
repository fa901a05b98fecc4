/*
 * Shows a room's member list in a RecyclerView, mixing section header rows, load-more and
 * no-more-profiles placeholder rows, and member rows drawn either as plain text or with a profile
 * image. setData replaces the backing list, skips all work when a cheap fingerprint of the new
 * list matches the last one, decides whether member rows use images, then dispatches a DiffUtil
 * result to the adapter. getItemViewType returns a layout id per row, onCreateViewHolder inflates
 * that same id, and onBindViewHolder fills the holder from the entry. Subclasses supply row-click
 * and load-more handling, and the header methods answer HeaderItemDecoration about header rows.
 */
package adapters;

import app.contacts.PlaceholderRoomEntry;
import app.contacts.RoomListEntry;

import app.badge.VipStatusDrawable;
import app.chat.room.DisplayNick;
import app.db.CompatUtils;
import app.db.StarLevel;
import app.db.ThemeUtils;
import app.db.ViewUtils;
import app.image.ImageCacheManager;
import app.resources.AttrIds;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ViewIds;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Objects;

import java.util.ArrayList;
import java.util.List;

import views.HeaderItemDecoration;
import views.ImageLoaderView;

/**
 * The three constructor flags are fixed for the adapter's life, while shouldShowProfileImages is
 * recomputed on every setData call that is not skipped by the fingerprint check.
 */
public abstract class RoomMemberAdapter extends RecyclerView.Adapter implements HeaderItemDecoration.StickyHeaderInterface {
	private static final String PERF_TAG = "MEMBERS_PERF";
	private static final boolean PERF_LOG = false;
	private int setDataCount = 0;
	private long lastSetDataTime = 0;
	private int skippedCount = 0;
	/**
	 * Zero means nothing has been recorded yet. An empty list also fingerprints to zero, so the
	 * skip in setData never applies to an empty list.
	 */
	private long dataFingerprint = 0; // Fast fingerprint of the last submitted data
	/**
	 * This is the live backing list. getItems returns this same instance, and setData replaces its
	 * contents in place rather than swapping the reference.
	 */
	private final List<PlaceholderRoomEntry> items = new ArrayList<>();
	private final boolean shouldShowExtraLargeProfileImageThumbs;
	private final boolean shouldShowOnlineProfileStars;
	private final boolean shouldShowOfflineProfileStars;
	/**
	 * Decides between the image and text member layouts in getItemViewType. It is true only when
	 * every member entry in the last accepted data has a name.
	 */
	private boolean shouldShowProfileImages;

	public RoomMemberAdapter(boolean vipStarsForOnline, boolean vipStarsForOffline, boolean extraLargeProfileThumbs) {
		shouldShowExtraLargeProfileImageThumbs = extraLargeProfileThumbs;
		shouldShowOnlineProfileStars = vipStarsForOnline;
		shouldShowOfflineProfileStars = vipStarsForOffline;
	}

	/**
	 * Computes a fast fingerprint of the data list for quick equality checking.
	 * This avoids the overhead of DiffUtil when data hasn't changed.
	 */
	private static long computeDataFingerprint(List<PlaceholderRoomEntry> data) {
		if (data.isEmpty()) {
			return 0;
		}

		// Seeding with the size separates lists of different lengths. For a single header whose
		// label hashes to h: 1, then 1*31+0 = 31, then 31*31+h = 961+h.
		long fingerprint = data.size();
		for (int i = 0; i < data.size(); i++) {
			PlaceholderRoomEntry entry = data.get(i);
			// Mix in position
			fingerprint = fingerprint * 31 + i;

			// Only position, header label, status text, isVip and isActive feed the fingerprint.
			// An entry whose name, avatar or VIP level changes alone fingerprints the same as
			// before.
			if (entry.isRecommended()) {
				// Mix in header label
				String label = entry.getLabel();
				fingerprint = fingerprint * 31 + (label != null ? label.hashCode() : 0);
			} else {
				// Mix in status (nick)
				String status = entry.getStatus() != null ? entry.getStatus().toString() : null;
				fingerprint = fingerprint * 31 + (status != null ? status.hashCode() : 0);
				// Mix in VIP status
				fingerprint = fingerprint * 31 + (entry.isVip() ? 1 : 0);
				// Mix in active status
				fingerprint = fingerprint * 31 + (entry.isActive() ? 2 : 0);
			}
		}
		// Long arithmetic wraps on overflow, so long lists just produce a wrapped value and never
		// throw.
		return fingerprint;
	}

	@Override
	public void bindHeaderData(View headerView, int headerPosition) {
		// headerPosition must index an existing entry, or items.get throws.
		PlaceholderRoomEntry viewData = items.get(headerPosition);
		TextView nameView = headerView.findViewById(ViewIds.header_name_view);
		nameView.setText(viewData.getLabel());
	}

	@Override
	@LayoutRes
	public int getHeaderLayout(int headerPosition) {
		return LayoutIds.room_member_listing_section_header_view;
	}

	@Override
	public int getHeaderPositionForItem(int itemPosition) {
		// Walks backwards from itemPosition until it reaches a header row. It returns -1 when the
		// start position is out of range or no header lies at or above it. For example, rows
		// [header, member, member] map position 2 to 0.
		int headerPosition = -1;
		do {
			if (itemPosition < 0 || itemPosition >= getItemCount()) {
				break;
			}
			if (this.isHeader(itemPosition)) {
				headerPosition = itemPosition;
				break;
			}
			itemPosition -= 1;
		} while (true);
		return headerPosition;
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public int getItemViewType(int position) {
		// The checks run in order: header, then load-more placeholder, then no-more placeholder.
		// Only ordinary members reach the image or text choice. Each returned type is a layout id
		// that onCreateViewHolder inflates directly.
		PlaceholderRoomEntry viewData = items.get(position);
		if (viewData.isRecommended()) {
			return HeaderViewHolder.headerViewType;
		}
		if (viewData.isVipPlaceholder()) {
			return LoadMoreViewHolder.loadMoreViewType;
		}
		if (viewData.isNonVipPlaceholder()) {
			return NoMoreProfilesViewHolder.noMoreViewType;
		}
		if (shouldShowProfileImages) {
			if (shouldShowExtraLargeProfileImageThumbs) {
				return LargeImageMemberViewHolder.largeImageViewType;
			} else {
				return ImageMemberViewHolder.imageViewType;
			}
		}
		return TextMemberViewHolder.textViewType;
	}

	public List<PlaceholderRoomEntry> getItems() {
		return items;
	}

	public RoomListEntry getMemberBestEffort(int i) {
		// Starting at i, skips forward past headers and both placeholder kinds and returns the
		// first ordinary member. It returns null if none follows. A starting i outside the list
		// makes items.get throw before the loop runs.
		PlaceholderRoomEntry placeholder = items.get(i);
		do {
			if (placeholder.isRecommended() || placeholder.isNonVipPlaceholder() || placeholder.isVipPlaceholder()) {
				i++;
				if (i >= items.size()) {
					break;
				}
				placeholder = items.get(i);
			} else {
				return placeholder;
			}
		} while (true);
		return null;
	}

	@Override
	public boolean isHeader(int itemPosition) {
		try {
			// Out-of-range positions report false instead of throwing, so callers can probe past
			// either end of the list.
			return items.get(itemPosition).isRecommended();
		} catch (IndexOutOfBoundsException e1) {
			return false;
		}
	}

	public abstract void onItemClicked(@Nullable View v, int position);

	public abstract void onLoadMoreButtonClicked();

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
		// Every holder made by onCreateViewHolder extends BaseViewHolder, so this cast holds for
		// this adapter's own holders.
		this.onBindViewHolder((BaseViewHolder) viewHolder, position);
	}

	public void setData(List<PlaceholderRoomEntry> data) {
		setDataCount++;
		lastSetDataTime = System.currentTimeMillis();

		// Fast path: compute fingerprint and skip if unchanged
		long fingerprint = computeDataFingerprint(data);
		// Equal non-zero fingerprints are treated as unchanged data: nothing is copied, diffed or
		// redrawn, and only skippedCount grows.
		if (fingerprint == dataFingerprint && dataFingerprint != 0) {
			skippedCount++;
			return;
		}
		dataFingerprint = fingerprint;

		// The old contents are snapshotted before clearing, because items is refilled in place and
		// DiffUtil needs both lists.
		List<PlaceholderRoomEntry> oldEntries = new ArrayList<>(items);
		int oldItemCount = oldEntries.size();
		items.clear();
		items.addAll(data);

		boolean shouldShowImages = true;

		// Headers and placeholders are ignored. The first member without a name turns images off
		// for the whole list, and an empty list leaves images on.
		for (PlaceholderRoomEntry item : data) {
			if (!item.isRecommended() && !item.isVipPlaceholder() && !item.isNonVipPlaceholder()) {
				if (ViewUtils.hasLength(item.getName())) {
					continue;
				} else {
					shouldShowImages = false;
					break;
				}
			}
		}

		shouldShowProfileImages = shouldShowImages;

		long phase4Start = System.nanoTime();
		DiffUtil.Callback callback = new MemberDiffCallback(oldEntries, items);
		// Move detection is off, so reordered members show up as removals and insertions.
		// dispatchUpdatesTo then sends those changes to this adapter after items already holds the
		// new data.
		DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(callback, false);
		long phase5Start = System.nanoTime();
		diffResult.dispatchUpdatesTo(this);
	}

	public void onBindViewHolder(@NonNull BaseViewHolder itemViewHolder, int itemPosition) {
		RoomListEntry roomListEntry;
		// Both image layouts share the code after this block. The text and header rows are handled
		// here and return early.
		if (getItemViewType(itemPosition) != ImageMemberViewHolder.imageViewType
				&& getItemViewType(itemPosition) != LargeImageMemberViewHolder.largeImageViewType) {
			if (getItemViewType(itemPosition) == TextMemberViewHolder.textViewType) {
				roomListEntry = items.get(itemPosition);
				TextMemberViewHolder textViewHolder = (TextMemberViewHolder) itemViewHolder;
				ImageView presenceView = textViewHolder.presenceView;
				TextView nameView = textViewHolder.nameView;
				ImageView ignoredView = textViewHolder.ignoredView;
				Context context = nameView.getContext();

				// VIP members hide the presence dot and get a 10dp start margin. Others show the
				// online indicator with a 4dp margin. The margin is reset on every bind because
				// holders are recycled.
				if (roomListEntry.isVip()) {
					presenceView.setVisibility(View.GONE);
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) nameView.getLayoutParams();
					layoutParams.setMarginStart(ViewUtils.dipToPixelsInt(context.getResources(), 10.0F));
					nameView.setLayoutParams(layoutParams);
				} else {
					presenceView.setImageResource(DrawableIds.presence_indicator_online);
					presenceView.setVisibility(View.VISIBLE);
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) nameView.getLayoutParams();
					layoutParams.setMarginStart(ViewUtils.dipToPixelsInt(context.getResources(), 4.0F));
					nameView.setLayoutParams(layoutParams);
				}
				// A star shows for non-VIP members when online stars are on, or for VIP members
				// when offline stars are on. With online=true and offline=false, a VIP member gets
				// no star.
				boolean isMemberCurrentlyActive = shouldShowOnlineProfileStars && !roomListEntry.isVip();
				boolean isMemberPreviouslyActive = shouldShowOfflineProfileStars && roomListEntry.isVip();
				boolean shouldShowStar = isMemberCurrentlyActive || isMemberPreviouslyActive;
				int starId;
				int nameColorId;
				// Active entries use the offline star icon and the disabled text colour. Inactive
				// entries use the entry's own avatar icon and the primary text colour.
				if (roomListEntry.isActive()) {
					int resId;
					if (shouldShowStar) {
						resId = StarLevel.getOffline().getIconResId();
					} else {
						resId = CompatUtils.getZero();
					}
					starId = resId;
					nameColorId = ThemeUtils.resolveAttr(nameView.getContext(), AttrIds.colorTextDisabled);
				} else {
					int type2;
					if (shouldShowStar) {
						type2 = roomListEntry.getAvatar().getIconResId();
					} else {
						type2 = CompatUtils.getZero();
					}

					starId = type2;
					nameColorId = ThemeUtils.resolveAttr(nameView.getContext(), AttrIds.windowBackgroundPrimaryText);
				}
				DisplayNick status = roomListEntry.getStatus();
				// A member row with a null status fails here with a NullPointerException instead
				// of showing empty text.
				Objects.requireNonNull(status);
				nameView.setText(status.toString());
				nameView.setTextColor(nameColorId);
				nameView.setCompoundDrawablesWithIntrinsicBounds(starId, 0, 0, 0);

				// The do-not-disturb icon is shown only for active entries and is cleared
				// otherwise, so a recycled holder never keeps a stale icon.
				if (roomListEntry.isActive()) {
					ignoredView.setImageResource(DrawableIds.ic_do_not_disturb_on_48px);
					ignoredView.setVisibility(View.VISIBLE);
				} else {
					ignoredView.setImageResource(CompatUtils.getZero());
					ignoredView.setVisibility(View.GONE);
				}
			} else if (getItemViewType(itemPosition) == HeaderViewHolder.headerViewType) {
				PlaceholderRoomEntry placeholderObj = items.get(itemPosition);
				HeaderViewHolder headerViewHolder = (HeaderViewHolder) itemViewHolder;
				String titleLabel = placeholderObj.getLabel();
				headerViewHolder.headerNameView.setText(titleLabel);
			}
			// Load-more and no-more rows reach this point with nothing bound, since their views
			// are filled in when the holder is created.
			return;
		}

		roomListEntry = items.get(itemPosition);
		MemberViewHolder imageViewHolder = (MemberViewHolder) itemViewHolder;
		ImageView presenceView = imageViewHolder.presenceView;
		TextView nameView = imageViewHolder.nameView;
		ImageLoaderView profileImageView = imageViewHolder.profileImageView;
		ImageView ignoredView = imageViewHolder.ignoredView;
		Context context = nameView.getContext();

		if (roomListEntry.isVip()) {
			presenceView.setVisibility(View.GONE);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) nameView.getLayoutParams();
			layoutParams.setMarginStart(ViewUtils.dipToPixelsInt(context.getResources(), 10.0F));
			nameView.setLayoutParams(layoutParams);
		} else {
			presenceView.setImageResource(DrawableIds.presence_indicator_online);
			presenceView.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) nameView.getLayoutParams();
			layoutParams.setMarginStart(ViewUtils.dipToPixelsInt(context.getResources(), 4.0F));
			nameView.setLayoutParams(layoutParams);
		}

		boolean isMemberCurrentlyActive = shouldShowOnlineProfileStars && !roomListEntry.isVip();
		boolean isMemberPreviouslyActive = shouldShowOfflineProfileStars && roomListEntry.isVip();
		boolean shouldShowStar = isMemberCurrentlyActive || isMemberPreviouslyActive;
		Drawable nameViewCompoundDrawable;
		int nameColorId;
		if (roomListEntry.isActive()) {
			// The fifth VipStatusDrawable argument is the inverse of shouldShowStar. This is how
			// the image layouts suppress the star, instead of passing an empty icon as the text
			// layout does.
			nameViewCompoundDrawable = new VipStatusDrawable(context, StarLevel.getOffline(), roomListEntry.getVipLevel(), true, !shouldShowStar, 16.0F, 2.0F).getDrawable();
			nameColorId = ThemeUtils.resolveAttr(nameView.getContext(), AttrIds.colorTextDisabled);
		} else {
			nameViewCompoundDrawable = new VipStatusDrawable(context, roomListEntry.getAvatar(), roomListEntry.getVipLevel(), true, !shouldShowStar, 16.0F, 2.0F).getDrawable();
			nameColorId = ThemeUtils.resolveAttr(nameView.getContext(), AttrIds.windowBackgroundPrimaryText);
		}
		DisplayNick status = roomListEntry.getStatus();
		Objects.requireNonNull(status);
		nameView.setText(status.toString());
		nameView.setTextColor(nameColorId);
		nameView.setCompoundDrawables(nameViewCompoundDrawable, null, null, null);

		String profileImageUrl;
		// The entry's name serves as the profile image URL. A null name falls back to an empty
		// string so the image view is still reset on recycle.
		if (roomListEntry.getName() != null) {
			profileImageUrl = roomListEntry.getName();
		} else {
			profileImageUrl = "";
		}
		ImageCacheManager.getInstance().setProfileImage(profileImageUrl, profileImageView, 0);

		if (roomListEntry.isActive()) {
			ignoredView.setImageResource(DrawableIds.ic_do_not_disturb_on_48px);
			ignoredView.setVisibility(View.VISIBLE);
		} else {
			ignoredView.setImageResource(CompatUtils.getZero());
			ignoredView.setVisibility(View.GONE);
		}
	}

	@NonNull
	@Override
	public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		// Each view type is itself a layout id, so the type constant is passed straight to
		// inflate.
		if (viewType == ImageMemberViewHolder.imageViewType) {
			return new ImageMemberViewHolder(
					LayoutInflater.from(parent.getContext()).inflate(ImageMemberViewHolder.imageViewType, parent, false)
			);
		}
		if (viewType == TextMemberViewHolder.textViewType) {
			return new TextMemberViewHolder(
					LayoutInflater.from(parent.getContext()).inflate(TextMemberViewHolder.textViewType, parent, false)
			);
		}
		if (viewType == LoadMoreViewHolder.loadMoreViewType) {
			return new LoadMoreViewHolder(
					LayoutInflater.from(parent.getContext()).inflate(LoadMoreViewHolder.loadMoreViewType, parent, false)
			);
		}
		if (viewType == HeaderViewHolder.headerViewType) {
			return new HeaderViewHolder(
					LayoutInflater.from(parent.getContext()).inflate(HeaderViewHolder.headerViewType, parent, false)
			);
		}
		if (viewType == LargeImageMemberViewHolder.largeImageViewType) {
			return new LargeImageMemberViewHolder(
					LayoutInflater.from(parent.getContext()).inflate(LargeImageMemberViewHolder.largeImageViewType, parent, false)
			);
		}
		if (viewType == NoMoreProfilesViewHolder.noMoreViewType) {
			return new NoMoreProfilesViewHolder(
					LayoutInflater.from(parent.getContext()).inflate(NoMoreProfilesViewHolder.noMoreViewType, parent, false)
			);
		}
		// Any type outside the six constants produced by getItemViewType ends here.
		throw new IllegalArgumentException("Unrecognised View Type!");
	}

	/**
	 * Compares the setData snapshot with the new list. It holds both lists by reference, so
	 * neither should change while calculateDiff runs.
	 */
	public static class MemberDiffCallback extends DiffUtil.Callback {
		private final List<PlaceholderRoomEntry> oldItems;
		private final List<PlaceholderRoomEntry> newItems;

		public MemberDiffCallback(List<PlaceholderRoomEntry> oldList, List<PlaceholderRoomEntry> newList) {
			this.oldItems = oldList;
			this.newItems = newList;
		}

		@Override
		public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
			PlaceholderRoomEntry oldItem = oldItems.get(oldItemPosition);
			PlaceholderRoomEntry newItem = newItems.get(newItemPosition);

			if (oldItem.isRecommended() && newItem.isRecommended()) {
				return Objects.equals(oldItem.getLabel(), newItem.getLabel());
			}

			if (oldItem.isVip() != newItem.isVip()) {
				return false;
			}

			return oldItem.isActive() == newItem.isActive();
		}

		@Override
		public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
			PlaceholderRoomEntry oldItem = oldItems.get(oldItemPosition);
			PlaceholderRoomEntry newItem = newItems.get(newItemPosition);

			if (oldItem.isRecommended() && newItem.isRecommended()) {
				return Objects.equals(oldItem.getLabel(), newItem.getLabel());
			}

			if (oldItem.isVipPlaceholder() && newItem.isVipPlaceholder()) {
				return true;
			}

			if (oldItem.isNonVipPlaceholder() && newItem.isNonVipPlaceholder()) {
				return true;
			}

			if (oldItem.isRecommended() != newItem.isRecommended()) {
				return false;
			}

			if (oldItem.isVipPlaceholder() != newItem.isVipPlaceholder()) {
				return false;
			}

			if (oldItem.isNonVipPlaceholder() != newItem.isNonVipPlaceholder()) {
				return false;
			}

			// Ordinary members are identified by status text, with two null statuses counted as
			// the same member. A renamed member is therefore a removal plus an insertion.
			return Objects.equals(
					oldItem.getStatus() != null ? oldItem.getStatus().toString() : null,
					newItem.getStatus() != null ? newItem.getStatus().toString() : null
			);
		}

		@Override
		public int getNewListSize() {
			return newItems.size();
		}

		@Override
		public int getOldListSize() {
			return oldItems.size();
		}
	}

	/**
	 * Forwards clicks on rows that register this holder as their listener to the subclass's
	 * onItemClicked.
	 */
	public abstract class BaseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		public BaseViewHolder(View itemView) {
			super(itemView);
		}

		@Override
		public void onClick(View v) {
			// getAdapterPosition can be RecyclerView.NO_POSITION when the row is being removed or
			// the layout is pending, and that value is passed through unchanged.
			RoomMemberAdapter.this.onItemClicked(v, getAdapterPosition());
		}
	}

	/**
	 * Shared field set for both image layouts, so onBindViewHolder can bind either one through a
	 * single cast.
	 */
	public abstract class MemberViewHolder extends BaseViewHolder {
		final ImageView presenceView;
		final ImageLoaderView profileImageView;
		final TextView nameView;
		final ImageView ignoredView;

		public MemberViewHolder(View itemView, ImageView presenceView, ImageLoaderView profileImageView, TextView nameView, ImageView ignoredView) {
			super(itemView);
			this.presenceView = presenceView;
			this.profileImageView = profileImageView;
			this.nameView = nameView;
			this.ignoredView = ignoredView;
		}
	}

	public final class TextMemberViewHolder extends BaseViewHolder {
		static final int textViewType = LayoutIds.room_member_listing_entry_view;
		final ImageView presenceView;
		final TextView nameView;
		final ImageView ignoredView;

		public TextMemberViewHolder(View itemView) {
			super(itemView);
			presenceView = itemView.findViewById(ViewIds.presence_view);
			// The name is looked up by header_name_view, the same id that headers and
			// bindHeaderData use.
			nameView = itemView.findViewById(ViewIds.header_name_view);
			ignoredView = itemView.findViewById(ViewIds.room_member_ignored_view);
			itemView.setOnClickListener(this);
		}
	}

	public final class ImageMemberViewHolder extends MemberViewHolder {
		static final int imageViewType = LayoutIds.room_member_listing_profile_image_entry_view;

		public ImageMemberViewHolder(@NonNull View itemView) {
			super(
					itemView,
					itemView.findViewById(ViewIds.room_member_presence_view),
					itemView.findViewById(ViewIds.room_member_profile_image),
					itemView.findViewById(ViewIds.room_member_name_view),
					itemView.findViewById(ViewIds.room_member_ignored_view)
			);
			// Image rows, like text rows, send whole-row taps to onItemClicked.
			itemView.setOnClickListener(this);
		}
	}

	public final class LargeImageMemberViewHolder extends MemberViewHolder {
		static final int largeImageViewType = LayoutIds.room_member_listing_large_profile_image_entry_view;

		public LargeImageMemberViewHolder(@NonNull View itemView) {
			super(
					itemView,
					itemView.findViewById(ViewIds.room_member_presence_view),
					itemView.findViewById(ViewIds.room_member_profile_image),
					itemView.findViewById(ViewIds.room_member_name_view),
					itemView.findViewById(ViewIds.room_member_ignored_view)
			);
			itemView.setOnClickListener(this);
		}
	}

	/**
	 * This holder registers no click listener, so its row is not clickable through onItemClicked.
	 */
	public final class NoMoreProfilesViewHolder extends BaseViewHolder {
		static final int noMoreViewType = LayoutIds.room_member_listing_no_more_profiles;
		final TextView noMoreView;

		public NoMoreProfilesViewHolder(View itemView) {
			super(itemView);
			noMoreView = itemView.findViewById(ViewIds.no_more_profiles);
		}
	}

	public final class LoadMoreViewHolder extends BaseViewHolder {
		static final int loadMoreViewType = LayoutIds.room_member_listing_load_more_view;
		final Button loadMoreButton;

		public LoadMoreViewHolder(View itemView) {
			super(itemView);
			loadMoreButton = itemView.findViewById(ViewIds.load_more_button);
			// Only the button is wired, and it calls onLoadMoreButtonClicked instead of
			// onItemClicked with a position.
			loadMoreButton.setOnClickListener(this::onLoadMoreClicked);
		}

		private void onLoadMoreClicked(View v) {
			RoomMemberAdapter.this.onLoadMoreButtonClicked();
		}
	}

	public final class HeaderViewHolder extends BaseViewHolder {
		/**
		 * Uses the same layout as getHeaderLayout, so inline headers and the decoration's header
		 * look alike. No click listener is set on header rows.
		 */
		static final int headerViewType = LayoutIds.room_member_listing_section_header_view;
		final TextView headerNameView;

		public HeaderViewHolder(View itemView) {
			super(itemView);
			headerNameView = itemView.findViewById(ViewIds.header_name_view);
		}
	}
}
