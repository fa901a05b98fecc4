/*
 * Shows one room as a list row: getView inflates the row layout once, keeps a RoomSummaryHolder in
 * the view's tag, and on every call rebinds label, images, member count and subtext through it, so
 * a recycled row shows no data from its previous room. The search tags are the caller's preview
 * image URLs followed by the nearest parent segments of the browser path.
 */
package app.chat.room;

import androidx.core.content.ContextCompat;

import androidx.core.graphics.drawable.DrawableCompat;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.db.ViewUtils;
import app.db.DrawableUtils;
import app.image.ImageCacheManager;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ViewIds;

import app.list.ContactListEntry;

import java.util.Objects;

import java.util.LinkedList;
import java.util.List;

import views.ImageLoaderView;
import views.TinyImageCirclesView;

public final class RoomSummaryItem extends AbstractBrowserItem implements ContactListEntry {
	

	/**
	 * Holds the row's views, found once per inflated row so rebinding needs no findViewById.
	 */
	public static final class RoomSummaryHolder {
		final TextView titleView;
		final TextView memberCountView;
		final TextView subtextView;
		final ImageLoaderView imageView;
		final ImageLoaderView leftImageView;
		final TinyImageCirclesView circlesView;

		public static void bind(RoomSummaryHolder holder, CharSequence label, String imageUrl, 
				String memberCountText, String subtext, List<String> memberImageUrls) {
			holder.bindViews(label, imageUrl, memberCountText, subtext, memberImageUrls);
		}
		
		private RoomSummaryHolder(
				ImageLoaderView imageView, 
				ImageLoaderView leftImageView, 
				TextView titleView, 
				TextView memberCountView, 
				TextView subtextView, 
				TinyImageCirclesView circlesView) {
			this.imageView = imageView;
			this.leftImageView = leftImageView;
			this.titleView = titleView;
			this.memberCountView = memberCountView;
			this.subtextView = subtextView;
			this.circlesView = circlesView;
		}
		
		private void bindViews(CharSequence label, String imageUrl, 
				String memberCountText, String subtext, List<String> memberImageUrls) {

			// Without an image URL the main image is cleared and the left one gets the default
			// room image, so a recycled row keeps no other room's picture.
			if (ViewUtils.hasLength(imageUrl)) {
				ImageCacheManager.getInstance().setProfileImage(imageUrl, imageView, 5);
				ImageCacheManager.getInstance().setProfileImage(imageUrl, leftImageView, 0);
			} else {
				imageView.setImageDrawable(null, true);
				ImageCacheManager.getInstance().setDefaultRoomImage(leftImageView, 0);
			}
			// A null and an empty list both clear the circles.
			if (memberImageUrls != null && memberImageUrls.size() > 0) {
				ImageCacheManager.getInstance().setTinyProfileImages(memberImageUrls, circlesView, 3);
			} else {
				circlesView.clearImages();
			}

			titleView.setText(label);
			subtextView.setText(subtext);
			memberCountView.setText(memberCountText);

			// Text gets a white person icon, 16 units square, on its right with 4dp padding; blank
			// text removes icon and padding for the same recycling reason.
			if (ViewUtils.hasText(memberCountText)) {
				Drawable drawable = DrawableUtils.loadSquareDrawable(memberCountView.getContext(), 
						DrawableIds.ic_person_48px, 16f);
				int tintColor = ContextCompat.getColor(memberCountView.getContext(), android.R.color.white);
				Objects.requireNonNull(drawable);
				DrawableCompat.setTint(drawable, tintColor);

				memberCountView.setCompoundDrawables(null, null, drawable, null);
				memberCountView.setCompoundDrawablePadding((int) ViewUtils.dipToPixels(
						memberCountView.getContext().getResources(), 4f));
			} else {
				memberCountView.setCompoundDrawables(null, null, null, null);
				memberCountView.setCompoundDrawablePadding(0);
			}

		}

	}
	final String imageUrl;
	final RoomPath roomKey;
	private final String memberCountText;
	private final String subtext;
	/**
	 * Kept as the caller's list, whereas previewImageUrls is a list of its own.
	 */
	private final List<String> memberImageUrls;
	private final List<String> previewImageUrls;

	public RoomSummaryItem(CharSequence label, BrowserPath path, 
			RoomPath roomKey, String imageUrl, String memberCountText, String subtext, 
			List<String> memberImageUrls, List<String> previewImageUrls) {
		super(label, path);
		this.roomKey = roomKey;
		this.imageUrl = imageUrl;
		this.memberCountText = memberCountText;
		this.subtext = subtext;
		this.memberImageUrls = memberImageUrls;
		this.previewImageUrls = new LinkedList<>();
		if (previewImageUrls != null) this.previewImageUrls.addAll(previewImageUrls);
		// Example: segments [a,b,c,d] add c then b, [a,b,c] adds b, and two or fewer add nothing.
		String[] segments = path.getSegments();
		if (segments.length > 3) {
			// add the two nearest parent segments
			this.previewImageUrls.add(segments[segments.length - 2]);
			this.previewImageUrls.add(segments[segments.length - 3]);
		} else if (segments.length > 2) {
			this.previewImageUrls.add(segments[segments.length - 2]);
		}
	}

	@Override
	public String getSearchText() {
		// Null when there is no label.
		return label!=null ? label.toString() : null;
	}

	@Override 
	public int getEntryType() {
		return 3;
	}

	@Override
	public View getView(View convertView, LayoutInflater inflater, ViewGroup parent) {
		RoomSummaryHolder holder;
		// Only a null convertView inflates; a reused view must come from this layout so its tag
		// holds a RoomSummaryHolder.
		if (convertView == null) {
			convertView = inflater.inflate(LayoutIds.room_browser_terminating_child_view, parent, false);
			holder = new RoomSummaryHolder(
					(ImageLoaderView) convertView.findViewById(ViewIds.image_view), 
					(ImageLoaderView) convertView.findViewById(ViewIds.image_view_left), 
					(TextView) convertView.findViewById(ViewIds.title_view), 
					(TextView) convertView.findViewById(ViewIds.num_members_view), 
					(TextView) convertView.findViewById(ViewIds.subtext_view), 
					(TinyImageCirclesView) convertView.findViewById(ViewIds.tiny_circles_view));		
			convertView.setTag(holder);
		} else {
			holder = (RoomSummaryHolder) convertView.getTag();
		}

		RoomSummaryHolder.bind(holder, label, imageUrl, memberCountText, subtext, memberImageUrls);
		return convertView;
	}

	@Override
	public int getViewType() {
		return 2;
	}

	@Override
	public List<String> getSearchTags() {
		return previewImageUrls;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	@Override
	public boolean isPrefixMatch() {
		return false;
	}

	@Override
	public CharSequence getTitle() {
		return label;
	}
}
