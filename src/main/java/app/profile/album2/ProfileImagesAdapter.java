package app.profile.album2;

import android.view.ViewGroup;

import androidx.recyclerview.widget.ListAdapter;

import java.util.List;

/**
 * The pages of the full-size album pager: one AlbumImageView per item (the main profile picture,
 * then the album images), each showing its item's image or a spinner while it is busy.
 */
public final class ProfileImagesAdapter extends ListAdapter<ImageItem, ImageItemViewHolder> {

    public ProfileImagesAdapter() {
        super(new ImageItemDiffCallback());
    }

    public void setItems(List<? extends ImageItem> items) {
        submitList((List<ImageItem>) items);
    }

    /**
     * The item at the position, or null outside the list.
     */
    public ImageItem itemAt(int position) {
        return position >= 0 && position < getItemCount() ? getItem(position) : null;
    }

    @Override
    public ImageItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ImageItemViewHolder(new AlbumImageView(parent.getContext(), null, 0));
    }

    @Override
    public void onBindViewHolder(ImageItemViewHolder holder, int position) {
        ((AlbumImageView) holder.itemView).showImage(getItem(position));
    }
}
