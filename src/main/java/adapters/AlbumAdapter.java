/*
 * Shows a profile photo album in a RecyclerView, where each ProfileAlbumImageState becomes either
 * an image tile or an add-image tile. getItemViewType picks the tile kind from the state's flags,
 * onCreateViewHolder inflates the matching layout, and bindAlbumViewHolder casts the holder back
 * to that kind, so these three methods must agree on the codes 1 and 2. Taps go through
 * onAddClicked or onImageClicked to the one listener given to setListener. setData and clearImages
 * replace the adapter's own copy of the list and rebind every row.
 */
package adapters;

import app.resources.AttrIds;
import app.resources.LayoutIds;
import app.resources.ViewIds;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.image.ImageCacheManager;
import app.image.ProfileAlbumImageState;

import app.db.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

import views.ImageLoaderView;

public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumViewHolder> {
    /**
     * Common base so one adapter type can hold both tile holders; code that needs the views must
     * downcast by view type.
     */
    public static abstract class AlbumViewHolder extends RecyclerView.ViewHolder {
        public AlbumViewHolder(final View itemView) {
            super(itemView);
        }
    }

    public static final class ImageViewHolder extends AlbumViewHolder {
        final ImageLoaderView imageView;
        final ProgressBar progressBar;

        public ImageViewHolder(final View itemView) {
            super(itemView);
            imageView = itemView.findViewById(ViewIds.image_view);
            progressBar = itemView.findViewById(ViewIds.image_progress_bar);
        }
    }

    public static final class AddImageViewHolder extends AlbumViewHolder {
        final ImageView addIcon;

        public AddImageViewHolder(final View itemView) {
            super(itemView);
            addIcon = itemView.findViewById(ViewIds.image_view);
        }
    }

    /**
     * Receives tile taps: add tiles report only the state's imageIndex, while image tiles report
     * the whole state.
     */
    public interface OnImageActionListener {
        void onAddNewImageTapped(final int imageIndex);

        void onImageTapped(final ProfileAlbumImageState imageState);
    }

    /**
     * Icon resources are read once in the constructor and reused on every bind.
     */
    private final int placeholderIconRes;
    private final int failedIconRes;
    private final List<ProfileAlbumImageState> images;

    public AlbumAdapter(final Context context, final List<ProfileAlbumImageState> imageStates) {
        // The list is copied, so later changes to the caller's list do not alter what the adapter
        // holds without a notify.
        this.images = new ArrayList<>(imageStates);
        this.failedIconRes = ThemeUtils.resolveAttrData(context, AttrIds.profileAlbumImageFailedIcon, false);
        this.placeholderIconRes = ThemeUtils.resolveAttrData(context, AttrIds.profileAlbumImagePlaceholderIcon, false);
    }

    /**
     * May stay null, and then both click handlers do nothing.
     */
    private OnImageActionListener listener;

    private void onAddClicked(final ProfileAlbumImageState imageState, final View view) {
        if (listener == null) return;

        listener.onAddNewImageTapped(imageState.imageIndex);
    }

    private void onImageClicked(final ProfileAlbumImageState imageState, final View view) {
        if (listener == null) return;
        listener.onImageTapped(imageState);
    }

    public void clearImages() {
        images.clear();
        notifyDataSetChanged();
    }

    public void setListener(final OnImageActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull final AlbumViewHolder holder, final int position) {
        bindAlbumViewHolder(holder, position);
    }

    public void bindAlbumViewHolder(@NonNull final AlbumViewHolder holder, final int position) {
        //BIND ADAPTER ADD IMAGE
        if (getItemViewType(position) == 2) {
            final ProfileAlbumImageState addImage = images.get(position);
            final AddImageViewHolder itemHolder = (AddImageViewHolder) holder;
            // The listener captures this position's state, so rebinding the holder to another
            // position replaces it.
            itemHolder.addIcon.setOnClickListener(v -> onAddClicked(addImage, v));
        }
        //BIND ADAPTER IMAGE
        if (getItemViewType(position) == 1) {
            final ProfileAlbumImageState imageState = images.get(position);
            final ImageViewHolder itemHolder = (ImageViewHolder) holder;

            final ImageLoaderView imageView = itemHolder.imageView;
            final ProgressBar progressBar = itemHolder.progressBar;

            // The progress bar always gets this listener, and the image view gets it too outside
            // the busy states, so a tap on either reports the same state.
            final View.OnClickListener iconOnClickListener = v -> onImageClicked(imageState, v);
            progressBar.setOnClickListener(iconOnClickListener);

            // Any of the three busy flags wins over the failed and selected flags: the spinner
            // shows over the placeholder and the image view stops reacting to taps. For example, a
            // state that is both uploading and selected shows the spinner, not the cached image.
            if (imageState.isImageUploading || imageState.isImageDeleting || imageState.isThumbImageDownloading) {
                progressBar.setVisibility(android.view.View.VISIBLE);
                itemHolder.imageView.setImageResource(placeholderIconRes, true);
                itemHolder.imageView.setOnClickListener(null);
            } else if (imageState.hasThumbImageDownloadFailed) {
                // A failed thumbnail download shows the failed icon but stays tappable.
                progressBar.setVisibility(View.GONE);
                itemHolder.imageView.setImageResource(failedIconRes, true);
                itemHolder.imageView.setOnClickListener(iconOnClickListener);
            } else if (imageState.isSelected) {
                progressBar.setVisibility(View.GONE);
                itemHolder.imageView.setOnClickListener(iconOnClickListener);

                // Only this branch loads real image content, and it does so through the shared
                // ImageCacheManager rather than in this adapter.
                ImageCacheManager.getInstance().setAlbumImage(imageState, imageView, 0);
            } else {
                progressBar.setVisibility(View.GONE);
                itemHolder.imageView.setOnClickListener(iconOnClickListener);
                itemHolder.imageView.setImageResource(placeholderIconRes, true);
            }
        }
    }

    @NonNull
    @Override
    public AlbumViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        // Any view type other than 1 gets the add-image layout.
        if (viewType == 1) {
            final View divVew = LayoutInflater.from(parent.getContext()).inflate(
                    LayoutIds.image_list_item_view, parent, false);
            return new ImageViewHolder(divVew);
        } else {
            final View divVew = LayoutInflater.from(parent.getContext()).inflate(
                    LayoutIds.add_image_list_item_view, parent, false);
            return new AddImageViewHolder(divVew);
        }
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    @Override
    public int getItemViewType(final int position) {
        // For example, a selected state gives 1, a state that is not selected but is uploading
        // gives 1, and a state that is neither gives 2, even if its deleting or download flags are
        // set.
        final ProfileAlbumImageState imageState = images.get(position);
        // 1: image item, 2: add-image item
        return imageState.isSelected ? 1 :
                (imageState.isImageUploading ? 1 : 2);
    }

    /**
     * Replaces the contents in place with the given items, then rebinds every row.
     */
    public void setData(final List<ProfileAlbumImageState> items) {
        images.clear();
        images.addAll(items);
        notifyDataSetChanged();
    }
}
