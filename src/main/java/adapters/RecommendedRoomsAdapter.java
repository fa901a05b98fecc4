/*
 * Shows room listings in a RecyclerView as rows with an image, a title, a member count and a row
 * of tiny photo circles. setData replaces the list and refreshes every row. onCreateViewHolder
 * inflates a row, and bindRoom fills it from the listing at that position and attaches the
 * adapter's current click listener to the holder. A click on a row reports the holder's binding
 * position to that listener.
 */
package adapters;

import app.resources.LayoutIds;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.image.ImageCacheManager;

import app.chat.room.RoomListingManager;
import app.chat.room.RoomListing;

import java.util.ArrayList;
import java.util.List;

import app.db.ViewUtils;

import app.resources.Dimens;
import app.resources.ViewIds;

import views.ImageLoaderView;
import views.TinyImageCirclesView;

public class RecommendedRoomsAdapter extends RecyclerView.Adapter {
	private final List<RoomListing> rooms = new ArrayList<RoomListing>();
	private ItemClickListener itemClickListener;
	/**
	 * Tiny-image pixel size, read from resources when the first view holder is created; 0 means it
	 * has not been read yet.
	 */
	private int imageSize = 0;
	
	public interface ItemClickListener {
		void onItemClick(int itemPosition);
	}
	
	public static class RoomViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		final ImageLoaderView imageView;
		final TextView titleView;
		final TextView membersView;
		final TinyImageCirclesView circlesView;
		/**
		 * Set on every bind rather than in the constructor, so a listener given after rows exist
		 * reaches them when they are next bound.
		 */
		private ItemClickListener clickListener;
		
		public RoomViewHolder(View view) {
			super(view);
			imageView = (ImageLoaderView)view.findViewById(ViewIds.image_view);
			titleView = (TextView)view.findViewById(ViewIds.title_view);
			membersView = (TextView)view.findViewById(ViewIds.num_members_view);
			circlesView = (TinyImageCirclesView)view.findViewById(ViewIds.tiny_circles_view);
			view.setOnClickListener(this);
		}

		public static void setClickListener(RoomViewHolder holder, ItemClickListener itemClickListener) {
			holder.clickListener = itemClickListener;
		}

		@Override
		public void onClick(View v) {
			// With no listener the click is dropped; otherwise the binding position is passed on
			// as is, and it can be RecyclerView.NO_POSITION while the row is being updated.
			if (clickListener == null) { return; }
			clickListener.onItemClick(getBindingAdapterPosition());
		}
	}

	@Override
	public int getItemCount() {
		return rooms.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindRoom((RoomViewHolder)holder, position);
	}	

	@SuppressLint("NotifyDataSetChanged")
	public void setData(List<RoomListing> datas) {
		rooms.clear();
		if (datas != null) {
			rooms.addAll(datas);
		}
		notifyDataSetChanged();
	}
	
	public RoomListing getRoom(int position) {
		return(rooms.get(position));
	}
	
	public void bindRoom(RoomViewHolder holder, int position) {

		// Reassigned on each bind, including to null, so recycled holders always carry the
		// adapter's latest listener.
		RoomViewHolder.setClickListener(holder, itemClickListener);

		RoomListing request = this.rooms.get(position);
		
		// Rooms without an image id get the default room image. The others request a size that depends
		// on whether the room listing is maximised.
		if (ViewUtils.hasLength(request.getImageId())) {
			if (RoomListingManager.getInstance().isMaximised() == true) {
				ImageCacheManager.getInstance().setProfileImage(request.getImageId(), holder.imageView, 6);
			} else {
				ImageCacheManager.getInstance().setProfileImage(request.getImageId(), holder.imageView, 0);
			}
		} else {
			ImageCacheManager.getInstance().setDefaultRoomImage(holder.imageView, 6);
		}

		// A null or empty photo list clears the circles, so a recycled row doesn't keep the
		// previous room's photos.
		if (request.getPhotos() != null && request.getPhotos().size() > 0) {
			ImageCacheManager.getInstance().setTinyProfileImages(request.getPhotos(), holder.circlesView, 3);
		} else {
			holder.circlesView.clearImages();
		}

		// Both texts are set on every bind, so a recycled row never shows another listing's
		// values.
		holder.titleView.setText(request.getIndex());
		holder.membersView.setText(request.getMembers());
		
	}
	
	public void setItemClickListener(ItemClickListener listener) {
		itemClickListener = listener;
	}
	
	@Override
	public RoomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.room_browser_recommended_room_view, parent, false);
		// Only the first creation reads the dimension; after that the 0 sentinel is gone.
		if (imageSize == 0) {
			imageSize = parent.getResources().getDimensionPixelSize(Dimens.ImageSizeTypeTinyDimensions);
		} 
        return(new RoomViewHolder(view));
    }
}
