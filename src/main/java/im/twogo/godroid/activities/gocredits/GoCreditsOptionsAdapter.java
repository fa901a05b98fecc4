/*
 * Feeds a ListView of purchase options (Go store, Play store, SMS code and manual entries) by
 * handing each row's view creation and binding to the item object itself. setData replaces the
 * whole list and notifies observers. getView, getItemViewType and isEnabled each look up the item
 * at the position and forward to it. Each item subclass inflates its layout when no recycled view
 * is given, keeps its child views in a ViewHolder stored as the view's tag, and rebinds that
 * holder on every call. The number from getViewType decides which recycled views ListView offers
 * back to an item.
 */
package im.twogo.godroid.activities.gocredits;

import app.billing.ProductDetails;

import app.resources.AttrIds;
import app.resources.ViewIds;
import app.resources.LayoutIds;

import smspurchase.ManualPurchaseOption;
import smspurchase.SmsOption;

import app.billing.store.GoStorePurchaseOption;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.list.ListEntry;

import java.util.ArrayList;
import java.util.List;

import app.db.ThemeUtils;
import app.db.ViewUtils;

public class GoCreditsOptionsAdapter extends BaseAdapter {

    /**
     * Obtained once from the context's system service and passed to each item's getView, which
     * also uses its context for theme and icon lookups.
     */
    @NonNull
    private final LayoutInflater inflater;
    /**
     * The adapter's own copy of the options. Positions index straight into this list and stay
     * valid only until the next setData.
     */
    @NonNull
    private final List<GoCreditsItemViewBase> items = new ArrayList<>();

    public GoCreditsOptionsAdapter(@NonNull Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @NonNull
    @Override
    public GoCreditsItemViewBase getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id names a different option after setData reorders
        // the list; the items' getUniqueId is not consulted.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // ListView sizes its recycle pool from this value, so each getItemViewType result must lie
        // in 0 to 3. The item types shown use 0, 1 and 2.
        return GoCreditsItemViewBase.TYPE_MAX_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    @Override
    public boolean isEnabled(int position) {
        // Disabled rows cannot be clicked or selected in the ListView. Every item shown keeps the
        // base default of true.
        return getItem(position).isItemEnabled();
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup viewGroup) {
        // The item picks its own layout. ListView supplies convertView from its pool for this
        // position's view type, which is what lets each item cast the tag back to its ViewHolder.
        return getItem(position).getView(convertView, inflater, viewGroup);
    }

    public void setData(@NonNull List<GoCreditsItemViewBase> options) {
        // Clearing then calling addAll copies the caller's element references, so later changes to
        // the caller's list do not reach the adapter until setData runs again.
        // notifyDataSetChanged makes the ListView re-query the count and the views.
        items.clear();
        items.addAll(options);
        notifyDataSetChanged();
    }

    /**
     * Base for one row. It holds the text shown as the row title and leaves the layout, the
     * binding and the view-type number to subclasses.
     */
    public abstract static class GoCreditsItemViewBase implements ListEntry {
        /**
         * View-type numbers returned by getViewType; ListView recycles a view only into positions
         * reporting the same number. Go store and Play store rows both report 2 and inflate the
         * same layout.
         */
        public static int VIEW_TYPE_MANUAL = 1;
        public static int VIEW_TYPE_GO_STORE = 2;
        public static int VIEW_TYPE_SMS_CODE = 0;
        public static int VIEW_TYPE_PLAY_STORE = 2;
        public static int TYPE_MAX_COUNT = 4;

        @NonNull
        private final String displayText;

        public GoCreditsItemViewBase(@NonNull String displayText) {
            this.displayText = displayText;
        }

        public abstract int getViewType();

        @NonNull
        public String getDisplayText() {
            return displayText;
        }

        public abstract long getUniqueId();

        /**
         * When it inflates, the method must set this subclass's holder as the view's tag. It may
         * reuse the given view, which ListView passes only from rows of the same view type.
         */
        @NonNull
        public abstract View getView(@Nullable View view, @NonNull LayoutInflater inflater, @NonNull ViewGroup viewGroup);

        /**
         * Read by the adapter's isEnabled; true means the row reacts to clicks.
         */
        public boolean isItemEnabled() {
            return true;
        }
    }

    /**
     * Row for a GoStorePurchaseOption. It shows the option's icon, its title with an optional
     * subtitle in brackets, and a badge image when the option is marked recommended.
     */
    public final static class GoStoreItemView extends GoCreditsItemViewBase {

        @NonNull
        public final GoStorePurchaseOption purchaseOption;

        public GoStoreItemView(@NonNull GoStorePurchaseOption purchaseOption) {
            super(purchaseOption.getTitle());
            this.purchaseOption = purchaseOption;
        }

        @NonNull
        @Override
        public View getView(@Nullable View view, @NonNull LayoutInflater inflater, @NonNull ViewGroup viewGroup) {
            final ViewHolder holder;
            // No recycled view, so the method inflates the billing row layout without attaching
            // it, since the ListView adds the returned view itself. It caches the three child
            // views in the tag so later calls skip findViewById.
            if (view == null) {
                view = inflater.inflate(LayoutIds.play_billing_item_view, viewGroup, false);
                holder = new ViewHolder(
                        (ImageView) view.findViewById(ViewIds.icon_view),
                        (TextView) view.findViewById(ViewIds.title_view),
                        (ImageView) view.findViewById(ViewIds.recommended_view)
                );
                view.setTag(holder);
            } else {
                // Recycled view: its tag was set when it was inflated, so the holder is reused and
                // only its contents are rebound.
                holder = (ViewHolder) view.getTag();
            }
            // The subtitle is appended in brackets only when ViewUtils.hasText accepts it: title
            // "500 credits" with subtitle "bonus" shows "500 credits (bonus)", otherwise just "500
            // credits". The badge image is the value read from the theme attribute
            // playBillingNewIcon.
            ViewHolder.bind(holder,
                    purchaseOption.getIcon().getIconResourceId(inflater.getContext()),
                    ViewUtils.hasText(purchaseOption.getSubtitle()) ? getDisplayText() + " (" + purchaseOption.getSubtitle() + ")" : getDisplayText(),
                    purchaseOption.isRecommended(),
                    ThemeUtils.resolveAttrData(inflater.getContext(), AttrIds.playBillingNewIcon, false)
            );
            return view;
        }

        @Override
        public long getUniqueId() {
            // Every item type in this adapter returns 0 here.
            return 0;
        }

        @Override
        public int getViewType() {
            return GoCreditsItemViewBase.VIEW_TYPE_GO_STORE;
        }

        /**
         * Caches the icon, title and badge views of one inflated row, so rebinding costs only
         * setter calls.
         */
        public static class ViewHolder {
            @NonNull
            final ImageView icon;
            @NonNull
            final TextView name;
            @NonNull
            final ImageView recommended;

            private ViewHolder(@NonNull ImageView icon, @NonNull TextView name, @NonNull ImageView recommended) {
                this.icon = icon;
                this.name = name;
                this.recommended = recommended;
            }

            public static void bind(@NonNull ViewHolder holder, int iconResourceId, @NonNull String apiTitle, boolean recommended, int recommendedImageResourceId) {
                holder.update(
                        iconResourceId,
                        apiTitle,
                        recommended,
                        recommendedImageResourceId
                );
            }

            private void update(int iconResourceId, @NonNull String apiTitle, boolean recommended, int recommendedImageResourceId) {
                icon.setImageResource(iconResourceId);
                name.setText(apiTitle);

                // A recycled row may still show a previous row's badge, so a non-recommended
                // option clears the image instead of leaving it in place.
                if (recommended) {
                    this.recommended.setImageResource(recommendedImageResourceId);
                } else {
                    this.recommended.setImageDrawable(null);
                }
            }
        }
    }

    /**
     * Same row layout and binding as GoStoreItemView, but fed from a ProductDetails; the subtitle
     * and badge rules are identical.
     */
    public final static class PlayStoreItemView extends GoCreditsItemViewBase {

        @NonNull
        public final ProductDetails purchaseOption;

        public PlayStoreItemView(@NonNull ProductDetails purchaseOption) {
            super(purchaseOption.getTitle());
            this.purchaseOption = purchaseOption;
        }

        @NonNull
        @Override
        public View getView(@Nullable View view, @NonNull LayoutInflater inflater, @NonNull ViewGroup viewGroup) {
            final ViewHolder holder;
            if (view == null) {
                view = inflater.inflate(LayoutIds.play_billing_item_view, viewGroup, false);
                holder = new ViewHolder(
                        (ImageView) view.findViewById(ViewIds.icon_view),
                        (TextView) view.findViewById(ViewIds.title_view),
                        (ImageView) view.findViewById(ViewIds.recommended_view)
                );
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // Builds the title as the Go store row does, with the subtitle in brackets only when
            // hasText accepts it.
            ViewHolder.bind(holder,
                    purchaseOption.getIcon().getIconResourceId(inflater.getContext()),
                    ViewUtils.hasText(purchaseOption.getSubtitle()) ? getDisplayText() + " (" + purchaseOption.getSubtitle() + ")" : getDisplayText(),
                    purchaseOption.isRecommended(),
                    ThemeUtils.resolveAttrData(inflater.getContext(), AttrIds.playBillingNewIcon, false)
            );
            return view;
        }

        @Override
        public long getUniqueId() {
            return 0;
        }

        @Override
        public int getViewType() {
            return GoCreditsItemViewBase.VIEW_TYPE_PLAY_STORE;
        }

        public static class ViewHolder {
            @NonNull
            final ImageView icon;
            @NonNull
            final TextView name;
            @NonNull
            final ImageView recommended;

            private ViewHolder(@NonNull ImageView icon, @NonNull TextView name, @NonNull ImageView recommended) {
                this.icon = icon;
                this.name = name;
                this.recommended = recommended;
            }

            public static void bind(@NonNull ViewHolder holder, int iconResourceId, @NonNull String apiTitle, boolean recommended, int recommendedImageResourceId) {
                holder.update(
                        iconResourceId,
                        apiTitle,
                        recommended,
                        recommendedImageResourceId
                );
            }

            private void update(int iconResourceId, @NonNull String apiTitle, boolean recommended, int recommendedImageResourceId) {
                icon.setImageResource(iconResourceId);
                name.setText(apiTitle);

                // Clearing the badge for a non-recommended option stops a recycled row from
                // keeping an earlier row's badge.
                if (recommended) {
                    this.recommended.setImageResource(recommendedImageResourceId);
                } else {
                    this.recommended.setImageDrawable(null);
                }
            }
        }
    }

    /**
     * Row for an SmsOption that uses the SMS code layout with an icon and a title only, and no
     * badge.
     */
    public final static class SmsCodeItemView extends GoCreditsItemViewBase {

        @NonNull
        public final SmsOption purchaseOption;

        public SmsCodeItemView(@NonNull SmsOption purchaseOption) {
            super(purchaseOption.getTitle());
            this.purchaseOption = purchaseOption;
        }

        @NonNull
        @Override
        public View getView(@Nullable View convertView, @NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
            final ViewHolder holder;
            // On first use it inflates the layout and tags it with a holder, as the store rows do.
            if (convertView == null) {
                convertView = inflater.inflate(LayoutIds.sms_code_item_view, parent, false);
                holder = new ViewHolder(
                        (ImageView) convertView.findViewById(ViewIds.icon_view),
                        (TextView) convertView.findViewById(ViewIds.title_view)
                );
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The icon comes from the option; the title is the option's title captured in the
            // constructor.
            ViewHolder.bind(holder,
                    purchaseOption.getIcon().getIconResourceId(inflater.getContext()),
                    getDisplayText()
            );
            return convertView;
        }

        @Override
        public long getUniqueId() {
            return 0;
        }

        @Override
        public int getViewType() {
            return GoCreditsItemViewBase.VIEW_TYPE_SMS_CODE;
        }

        public static class ViewHolder {
            @NonNull
            final ImageView icon;
            @NonNull
            final TextView name;

            private ViewHolder(@NonNull ImageView icon, @NonNull TextView name) {
                this.icon = icon;
                this.name = name;
            }

            public static void bind(@NonNull ViewHolder holder, int iconResourceId, @NonNull String apiTitle) {
                holder.update(
                        iconResourceId,
                        apiTitle
                );
            }

            private void update(int iconResourceId, @NonNull String apiTitle) {
                icon.setImageResource(iconResourceId);
                name.setText(apiTitle);
            }
        }
    }

    /**
     * Row that stands for a group of manual purchase options. It shows the supplied display text
     * with an icon read from the theme's goCreditsIcon attribute, not from any option.
     */
    public final static class ManualOptionItemView extends GoCreditsItemViewBase {

        @NonNull
        public final List<ManualPurchaseOption> smsPurchaseOptions;

        public ManualOptionItemView(@NonNull String displayText, @NonNull List<ManualPurchaseOption> smsPurchaseOptions) {
            super(displayText);
            // Only the reference is stored, so later changes the caller makes to the list are
            // visible through this field.
            this.smsPurchaseOptions = smsPurchaseOptions;
        }

        @NonNull
        @Override
        public View getView(@Nullable View convertView, @NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                // Shares the SMS code row layout, so both row kinds find the same icon and title
                // view ids.
                convertView = inflater.inflate(LayoutIds.sms_code_item_view, parent, false);
                holder = new ViewHolder(
                        (ImageView) convertView.findViewById(ViewIds.icon_view),
                        (TextView) convertView.findViewById(ViewIds.title_view)
                );
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // bind is an instance method of the inner holder class and updates the holder passed
            // as its first argument, here the same object.
            holder.bind(holder,
                    ThemeUtils.resolveAttrData(inflater.getContext(), AttrIds.goCreditsIcon, false),
                    getDisplayText()
            );
            return convertView;
        }

        @Override
        public long getUniqueId() {
            return 0;
        }

        @Override
        public int getViewType() {
            return GoCreditsItemViewBase.VIEW_TYPE_MANUAL;
        }

        /**
         * Not static, so each holder keeps a reference to the ManualOptionItemView that created
         * it.
         */
        public class ViewHolder {
            @NonNull
            final ImageView icon;
            @NonNull
            final TextView name;

            private ViewHolder(@NonNull ImageView icon, @NonNull TextView name) {
                this.icon = icon;
                this.name = name;
            }

            public void bind(@NonNull ViewHolder holder, int iconResourceId, @NonNull String apiTitle) {
                holder.update(
                        iconResourceId,
                        apiTitle
                );
            }

            private void update(int iconResourceId, @NonNull String apiTitle) {
                icon.setImageResource(iconResourceId);
                name.setText(apiTitle);
            }
        }
    }
}
