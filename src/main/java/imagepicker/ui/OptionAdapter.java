package imagepicker.ui;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import app.resources.Dimens;

/**
 * Grid adapter of {@link ImagePickerOption} tiles for {@link ImagePickerView}. After the options
 * it may show one more cell: a "more" tile that asks for more options (onLoadMore), or a spinner
 * while they load. Picking a tile remembers the options shown, so the picker can go back to them.
 */
public final class OptionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_OPTION = 0;
    private static final int TYPE_MORE = 1;
    private static final int TYPE_LOADING = 2;

    private final Context context;
    private List<ImagePickerOption> options = new ArrayList<>();
    private List<ImagePickerOption> selectedOptions;
    /** TYPE_MORE, TYPE_LOADING, or -1 for no cell after the options. */
    private int trailingCell = -1;
    private Function1 onOptionPicked;
    private Function0 onLoadMore;

    public OptionAdapter(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
    }

    public final void setOnOptionPicked(Function1 onOptionPicked) {
        this.onOptionPicked = onOptionPicked;
    }

    public final void setOnLoadMore(Function0 onLoadMore) {
        this.onLoadMore = onLoadMore;
    }

    public final List<ImagePickerOption> getOptions() {
        return options;
    }

    /** The options on screen when a tile was last picked, or null before any pick. */
    public final List<ImagePickerOption> getSelectedOptions() {
        return selectedOptions;
    }

    /**
     * Shows the given options; with {@code showMore} the "more" tile follows them.
     */
    public final void showOptions(List options, boolean showMore) {
        Intrinsics.checkNotNullParameter(options, "options");
        this.options = new ArrayList<>(options);
        this.trailingCell = showMore ? TYPE_MORE : -1;
        notifyDataSetChanged();
    }

    /** Defaults form of showOptions: bit 2 of the mask leaves showMore at false. */
    public static void showOptions$default(OptionAdapter adapter, List options, boolean showMore, int mask, Object marker) {
        adapter.showOptions(options, (mask & 2) == 0 && showMore);
    }

    /** Shows the "more" tile after the options. */
    public final void showEmptyState() {
        trailingCell = TYPE_MORE;
        notifyDataSetChanged();
    }

    /** Replaces the "more" tile with a spinner until the next showOptions. */
    public final void beginLoading() {
        trailingCell = TYPE_LOADING;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return options.size() + (trailingCell == -1 ? 0 : 1);
    }

    @Override
    public int getItemViewType(int position) {
        return position < options.size() ? TYPE_OPTION : trailingCell;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int size = parent.getWidth() > 0 ? parent.getWidth() / 2 : ViewGroup.LayoutParams.WRAP_CONTENT;
        if (viewType == TYPE_LOADING) {
            LoadingView loadingView = new LoadingView(context, null, 0, 6, null);
            loadingView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
            return new RecyclerView.ViewHolder(loadingView) { };
        }
        FrameLayout cell = new FrameLayout(context);
        cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
        int padding = context.getResources().getDimensionPixelSize(Dimens.standard_16) / 4;
        cell.setPadding(padding, padding, padding, padding);
        AppCompatImageView image = new AppCompatImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (viewType == TYPE_MORE) {
            image.setScaleType(ImageView.ScaleType.CENTER);
            image.setImageResource(android.R.drawable.ic_input_add);
        }
        cell.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return new RecyclerView.ViewHolder(cell) { };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        if (viewType == TYPE_LOADING) {
            return;
        }
        if (viewType == TYPE_MORE) {
            holder.itemView.setOnClickListener(view -> {
                if (onLoadMore != null) {
                    onLoadMore.invoke();
                }
            });
            return;
        }
        final ImagePickerOption option = options.get(position);
        ImageView image = (ImageView) ((ViewGroup) holder.itemView).getChildAt(0);
        Glide.with(context).load(option.getUri().toString()).centerCrop().into(image);
        holder.itemView.setOnClickListener(view -> {
            selectedOptions = new ArrayList<>(options);
            if (onOptionPicked != null) {
                onOptionPicked.invoke(option);
            }
        });
    }
}
