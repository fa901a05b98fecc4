/*
 * Drives a RecyclerView of GIF previews. replaceGifs, addGifs and clearGifs edit one backing list
 * and each sends a matching change notice. Each bound row loads its preview with Glide and reports
 * a tap through the callback given at construction. addGifs appends with a range insert, so rows
 * already shown are not rebound.
 */
package adapters;

import app.db.ViewUtils;
import app.function.OneArgFunction;
import app.gif.GifItem;
import app.resources.LayoutIds;
import app.resources.ViewIds;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.util.ArrayList;
import java.util.List;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import org.jetbrains.annotations.NotNull;

public final class GifPickerAdapter extends RecyclerView.Adapter<GifPickerAdapter.GifViewHolder> {
    /**
     * Called with the tapped GifItem.
     */
    private final OneArgFunction onGifClicked;
    private final List<GifItem> gifs = new ArrayList<>();

    public GifPickerAdapter(@NotNull OneArgFunction onGifClicked) {
        // Throws at once on a null callback, before it is stored.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(onGifClicked, "onGifClicked");
        this.onGifClicked = onGifClicked;
    }

    public final void replaceGifs(@NotNull List<GifItem> items) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(items, "items");
        // Copies the items into the adapter's own list, so later changes to the caller's list are
        // not seen here.
        gifs.clear();
        gifs.addAll(items);
        notifyDataSetChanged();
    }

    public final void addGifs(@NotNull List<GifItem> items) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(items, "items");
        // The old size is the first new position: with 10 gifs and 5 added, rows 10 to 14 are
        // reported as inserted.
        final int startPos = gifs.size();
        gifs.addAll(items);
        notifyItemRangeInserted(startPos, items.size());
    }

    public final void clearGifs() {
        gifs.clear();
        notifyDataSetChanged();
    }

    @NotNull
    @Override
    public GifViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(parent, "parent");
        final View view = LayoutInflater.from(parent.getContext()).inflate(
            LayoutIds.item_gif_picker, parent, false);
        kotlin.jvm.internal.Intrinsics.checkNotNull(view);
        return new GifViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull GifViewHolder holder, int position) {
        final GifItem gif = gifs.get(position);
        // 120dp in pixels; Glide decodes the preview URL as an animated GIF at that square size,
        // caches the fetched data on disk, centre-crops it and shows it in the holder's image
        // view.
        int imageSize = ViewUtils.dipToPixelsInt(holder.getImageView().getResources(), 120.0f);
        ((RequestBuilder)((RequestBuilder)((RequestBuilder)
                Glide.with(holder.getImageView().getContext())
                .asGif()
                .load(gif.getPreviewUrl())
                .override(imageSize, imageSize))
            .diskCacheStrategy(DiskCacheStrategy.DATA))
            .centerCrop())
            .into(holder.getImageView());
        // The listener captures the GifItem bound here, so a tap reports that item until the
        // holder is bound again.
        holder.itemView.setOnClickListener(view -> onGifItemClick(GifPickerAdapter.this, gif, view));
    }

    @Override
    public int getItemCount() {
        return gifs.size();
    }

    private static final void onGifItemClick(GifPickerAdapter adapter, GifItem gif, View view) {
        adapter.onGifClicked.apply(gif);
    }

    public static final class GifViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imageView;

        public GifViewHolder(@NotNull View itemView) {
            super(itemView);
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(itemView, "itemView");
            // Looks up the preview image view once per holder; the check throws if the inflated
            // layout lacks it.
            View findViewById = itemView.findViewById(ViewIds.gif_preview_image);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(...)");
            this.imageView = (ImageView)findViewById;
        }

        @NotNull
        public final ImageView getImageView() {
            return this.imageView;
        }
    }
}
