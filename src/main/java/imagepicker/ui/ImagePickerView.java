/*
 * Image picker that switches between a two-column grid of options and a preview of one choice.
 * Picking an option in OptionAdapter calls showOption, which hides the grid and shows the preview
 * image, the caption input and the change and send buttons; the change button calls showOptions
 * with the adapter's selected options to go back to the grid. Send passes the option, the caption
 * text and ImageDownloader's result for its URI to the listener. A load-more request posts a
 * delayed reveal of SampleImages entries, chosen by how many options the adapter holds.
 */
package imagepicker.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.media.ImageDownloader;
import app.resources.LayoutIds;
import app.resources.ViewIds;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

import java.util.List;

import kotlin.Lazy;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class ImagePickerView extends BaseFrameView {
    public final Lazy explainerViewLazy;
    public final Lazy recyclerViewLazy;
    public final Lazy previewViewLazy;
    public final Lazy changeButtonLazy;
    public final Lazy captionInputLazy;
    public final Lazy sendButtonLazy;
    public final OptionAdapter adapter;
    public Function3 listener;

    public List options;

    /**
     * Default-argument constructor: mask bit 2 replaces attrs with null and bit 4 replaces
     * defStyleAttr with 0, e.g. mask 6 gives (context, null, 0).
     */
    public ImagePickerView(Context context, AttributeSet attrs, int defStyleAttr, int mask, DefaultConstructorMarker marker) {
        this(context, (mask & 2) != 0 ? null : attrs, (mask & 4) != 0 ? 0 : defStyleAttr);
    }

    public ImagePickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Intrinsics.checkNotNullParameter(context, "context");
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        setLayoutParams(lp);

        // The layout is inflated into this view before any lazy lookup runs, so the getters below
        // find its children.
        LayoutInflater
                .from(context)
                .inflate(LayoutIds.image_generation_picker_view, this);

        explainerViewLazy = lazyView(ViewIds.image_generation_pick_one_explainer_view);
        recyclerViewLazy = lazyView(ViewIds.image_generation_recycler_view);
        previewViewLazy = lazyView(ViewIds.image_generation_choice_preview);
        changeButtonLazy = lazyView(ViewIds.image_generation_change_choice);
        captionInputLazy = lazyView(ViewIds.image_generation_caption_input);
        sendButtonLazy = lazyView(ViewIds.image_generation_send_button);
        adapter = new OptionAdapter(context);

        GridLayoutManager layoutManager = new GridLayoutManager(context, 2);
        getRecyclerView().setLayoutManager(layoutManager);
        getRecyclerView().setAdapter(adapter);

        // A pick switches to preview mode, and a load-more request starts the delayed sample
        // reveal.
        adapter.setOnOptionPicked(option -> onOptionPicked(this, (ImagePickerOption) option));
        adapter.setOnLoadMore(() -> startLoading(this));
    }

    public static final Unit onOptionPicked(ImagePickerView picker, ImagePickerOption option) {
        Intrinsics.checkNotNullParameter(option, "it");
        picker.showOption(option);
        return Unit.INSTANCE;
    }

    /**
     * Snapshots the adapter's current option count, starts its loading state and reveals samples
     * by that count one second later. It uses getHandler, so the view needs to be attached to a
     * window.
     */
    public static final Unit startLoading(ImagePickerView picker) {
        final Ref.IntRef samplesShown = new Ref.IntRef();
        samplesShown.element = picker.adapter.getOptions().size();
        picker.adapter.beginLoading();
        picker.getHandler().postDelayed(() -> revealOptions(samplesShown, picker), 1000L);
        return Unit.INSTANCE;
    }

    /**
     * Chooses by the snapshot: 1 shows samples 0 and 1, 2 shows samples 0 to 2, and 3 shows all
     * four; any other count shows nothing.
     */
    public static void revealOptions(Ref.IntRef samplesShown, ImagePickerView picker) {
        switch (samplesShown.element) {
            case 1: {
                picker.adapter.showOptions(CollectionsKt.<ImagePickerOption>listOf((ImagePickerOption) SampleImages.getSamples().get(0),
                        (ImagePickerOption) SampleImages.getSamples().get(1)), true);
                break;
            }
            case 2: {
                picker.adapter.showOptions(CollectionsKt.<ImagePickerOption>listOf((ImagePickerOption) SampleImages.getSamples().get(0),
                        (ImagePickerOption) SampleImages.getSamples().get(1),
                        (ImagePickerOption) SampleImages.getSamples().get(2)), true);
                break;
            }
            case 3: {
                // Mask 2 leaves the flag at its default, where the two cases above pass true.
                OptionAdapter.showOptions$default(picker.adapter, CollectionsKt.<ImagePickerOption>listOf((ImagePickerOption) SampleImages.getSamples().get(0),
                        (ImagePickerOption) SampleImages.getSamples().get(1),
                        (ImagePickerOption) SampleImages.getSamples().get(2),
                        (ImagePickerOption) SampleImages.getSamples().get(3)),
                        false,
                        2,
                        null);
                break;
            }
        }

        // Only this IntRef changes; the next startLoading takes a fresh snapshot from the adapter.
        samplesShown.element += 1;
    }

    public final AppCompatImageView getPreviewImage() {
        return (AppCompatImageView) previewViewLazy.getValue();
    }

    public final EditText getCaptionInput() {
        return (EditText) captionInputLazy.getValue();
    }

    public final ImageButton getChangeButton() {
        return (ImageButton) changeButtonLazy.getValue();
    }

    public final Button getSendButton() {
        return (Button) sendButtonLazy.getValue();
    }

    public final RecyclerView getRecyclerView() {
        return (RecyclerView) recyclerViewLazy.getValue();
    }

    public final TextView getExplainerView() {
        return (TextView) explainerViewLazy.getValue();
    }

    /**
     * Grid mode: stores the list, shows the explainer and the grid, hides the preview controls and
     * hands the list to the adapter.
     */
    public final void showOptions(List options) {
        Intrinsics.checkNotNullParameter(options, "options");

        this.options = options;
        getExplainerView().setVisibility(VISIBLE);
        getRecyclerView().setVisibility(VISIBLE);
        getPreviewImage().setVisibility(GONE);
        getChangeButton().setVisibility(GONE);
        getSendButton().setVisibility(GONE);
        getCaptionInput().setVisibility(GONE);

        OptionAdapter.showOptions$default(adapter, options, false, 2, null);

        // With fewer than four options the adapter also shows its empty state, e.g. 3 options get
        // it and 4 do not.
        if (options.size() < 4) {
            adapter.showEmptyState();
        }
    }

    public final void showOption(ImagePickerOption option) {
        Intrinsics.checkNotNullParameter(option, "option");

        // Clears the old preview first so it is not shown while Glide loads the new URI, which it
        // centre-crops into the view.
        getPreviewImage().setImageDrawable(null);
        RequestManager requestManager = Glide.with(getContext());
        RequestBuilder requestBuilder = requestManager.load(option.getUri().toString());
        ((RequestBuilder) requestBuilder.centerCrop()).into(getPreviewImage());

        // Both click listeners are set again on each call, and the send listener captures this
        // option.
        getChangeButton().setOnClickListener(view -> onOptionsButtonClick(this, view));
        getExplainerView().setVisibility(GONE);
        getRecyclerView().setVisibility(GONE);
        getPreviewImage().setVisibility(VISIBLE);
        getChangeButton().setVisibility(VISIBLE);
        getSendButton().setVisibility(VISIBLE);
        getCaptionInput().setVisibility(VISIBLE);

        // The adapter is emptied while the preview is shown; the change button later reads
        // getSelectedOptions from it.
        OptionAdapter.showOptions$default(adapter, CollectionsKt.emptyList(), false, 2, null);

        getSendButton().setOnClickListener(view -> onSendClick(this, option, view));
    }

    /**
     * Throws IllegalArgumentException when the adapter has no selected list; otherwise it goes
     * back to grid mode with that list.
     */
    public static final void onOptionsButtonClick(ImagePickerView picker, View view) {
        List list = picker.adapter.getSelectedOptions();
        if (list == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        picker.showOptions(list);
    }

    /**
     * Does nothing without a listener. The caption becomes null only when getText returns null; an
     * empty field gives an empty string.
     */
    public static final void onSendClick(ImagePickerView picker, ImagePickerOption option, View view) {
        Function3 listener = picker.listener;
        if (listener != null) {
            final Editable caption = picker.getCaptionInput().getText();
            final String captionString = caption != null ? caption.toString() : null;
            final ContentResolver resolver = picker.getContext().getContentResolver();
            Intrinsics.checkNotNullExpressionValue(resolver, "getContentResolver(...)");
            listener.invoke(option, captionString, ImageDownloader.downloadImage(resolver, option.getUri()));
        }
    }

    /**
     * Passing null turns Send into a no-op.
     */
    public final void setListener(Function3 listener) {
        this.listener = listener;
    }
}
