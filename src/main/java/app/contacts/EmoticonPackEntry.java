/*
 * Shows one emoticon pack as a purchasable list row. getView inflates a row, or reuses one, and
 * keeps its child views in a PackViewHolder stored as the view's tag. It then passes the price
 * field (as a string), the itemId and the purchase state to bind. bind loads the picker bitmap
 * from EmoticonModel, or requests it and shows a placeholder, and sets the name and the state
 * indicators. The index stays -1 until setIndex is called.
 */
package app.contacts;

import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ViewIds;
import app.db.ViewUtils;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Objects;

public class EmoticonPackEntry extends PurchasableItem {
    /**
     * -1 means no index has been assigned; both constructors set it, and only setIndex changes it
     * afterwards.
     */
    private int index;

    public EmoticonPackEntry() {
        index = -1;
    }

    public EmoticonPackEntry(String type, String itemId, String title, int price, String description, int quantity, boolean owned) {
        super(type, itemId, title, price, description, quantity, owned);
        index = -1;
    }

    /**
     * Holds the row's icon, name and spinner views, so a recycled row needs no further
     * findViewById calls.
     */
    public static class PackViewHolder {
        final ImageView icon;
        final TextView name;
        final ProgressBar spinner;

        /**
         * The last argument is ignored; this constructor only forwards to the private
         * three-argument one.
         */
        public PackViewHolder(ImageView imageView, TextView textView, ProgressBar progressBar, Object marker) {
            this(imageView, textView, progressBar);
        }

        public static void bind(PackViewHolder viewHolder, String str, CharSequence charSequence, PurchaseState state) {
            viewHolder.render(str, charSequence, state);
        }

        /**
         * str is the bitmap key, always looked up with the fixed second argument "0". When no
         * bitmap is ready, a load is requested and the placeholder is shown, so the real icon
         * appears only on a later render.
         */
        private void render(String str, CharSequence charSequence, PurchaseState state) {
            Objects.toString(charSequence);
            Objects.toString(state);
            Bitmap loadBitmap = EmoticonModel.getInstance().loadBitmap(str, "0", EmoticonModel.EmoticonType.PICKER_EMO);
            if (loadBitmap != null) {
                this.icon.setImageBitmap(loadBitmap);
            } else {
                EmoticonModel.getInstance().requestLoadFromStrings(str, "0", EmoticonModel.EmoticonType.PICKER_EMO);
                this.icon.setImageResource(DrawableIds.emoticon_picker_placeholder);
            }
            this.name.setText(charSequence);
            // Owned or just-bought packs get a valid mark to the right of the name and no spinner.
            // PURCHASING clears the mark and shows the spinner. Any other state, null included,
            // shows neither.
            if (state == PurchaseState.ALREADY_OWNED || state == PurchaseState.PURCHASE_SUCCESSFUL) {
                this.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, DrawableIds.signup_valid, 0);
                this.spinner.setVisibility(View.GONE);
            } else if (state == PurchaseState.PURCHASING) {
                this.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                this.spinner.setVisibility(View.VISIBLE);
            } else {
                this.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                this.spinner.setVisibility(View.GONE);
            }
        }

        private PackViewHolder(ImageView imageView, TextView textView, ProgressBar progressBar) {
            this.icon = imageView;
            this.name = textView;
            this.spinner = progressBar;
        }
    }

    public int getIndex() {
        return this.index;
    }

    @Override
    public View getView(View view, LayoutInflater layoutInflater, ViewGroup viewGroup) {
        PackViewHolder viewHolder;
        // A missing view, or one whose tag is not a PackViewHolder, is replaced by a freshly
        // inflated row; otherwise the holder stored in the tag is reused.
        if (view == null || !(view.getTag() instanceof PackViewHolder)) {
            view = layoutInflater.inflate(LayoutIds.emoticon_pack_entry_view, viewGroup, false);
            viewHolder = new PackViewHolder((ImageView) view.findViewById(ViewIds.emoticon_pack_icon), (TextView) view.findViewById(ViewIds.emoticon_pack_name), (ProgressBar) view
                            .findViewById(ViewIds.emoticon_pack_purchasing_spinner), null);
            view.setTag(viewHolder);
        } else {
            viewHolder = (PackViewHolder) view.getTag();
        }
        // A pack's price field holds its pack id and itemId its name (see EmoticonPackManager.parseEntries).
        PackViewHolder.bind(viewHolder, "" + this.price, this.itemId, this.state);
        return view;
    }

    @Override
    public int getViewType() {
        // Every entry of this class reports view type 0.
        return 0;
    }

    /**
     * itemId and title must pass ViewUtils.hasLength, and quantity and price must be zero or more;
     * for example, a price of -1 makes the entry invalid.
     */
    public boolean isValid() {
        return ViewUtils.hasLength(this.itemId) && ViewUtils.hasLength(this.title) && this.quantity > -1 && this.price > -1;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
