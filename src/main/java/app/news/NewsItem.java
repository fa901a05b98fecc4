/*
 * Models a news entry with an id, texts and a read flag, and renders it as a list row through the
 * ListEntry contract. getView reuses a recycled row when given one and keeps its
 * NewsItemViewHolder in the view tag. It resolves theme values once per item, then shows read
 * items dimmed and in the disabled text color. Equality and hashing depend only on the id.
 */
package app.news;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.list.ListEntry;

import app.db.ViewUtils;
import app.db.CompatUtils;
import app.db.ThemeUtils;
import app.resources.AttrIds;
import app.resources.LayoutIds;
import app.resources.ViewIds;

public class NewsItem implements ListEntry {
    public static class NewsItemViewHolder {
        final ImageView icon;
        final TextView title;

        /**
         * Delegates to the private constructor; the extra argument is ignored.
         */
        public NewsItemViewHolder(ImageView imageView, TextView textView, Object holderAccessMarker) {
            this(imageView, textView);
        }

        public static void bind(NewsItemViewHolder holder, int iconRes, String text, int alpha, int textColor) {
            holder.applyView(iconRes, text, alpha, textColor);
        }

        private NewsItemViewHolder(ImageView icon, TextView title) {
            this.icon = icon;
            this.title = title;
        }

        /**
         * Applies icon, icon alpha, title text and title color in one call, so a recycled row
         * shows none of its previous item's values.
         */
        private void applyView(int iconRes, String title, int alpha, int textColor) {
            this.icon.setImageResource(iconRes);
            CompatUtils.setImageAlphaCompat(this.icon, alpha);
            this.title.setText(title);
            this.title.setTextColor(textColor);
        }
    }

    private final int id;
    private int iconResId = 0;
    private boolean read = false;
    private String description;
    private String title;
    private String subtitle;
    private int disabledTextColor = 0;
    private int primaryTextColor = 0;

    public NewsItem(int id, String title, boolean read) {
        this.id = id;
        this.title = title;
        this.read = read;
    }

    /**
     * Copies id, title, read flag, description and subtitle; the cached icon and colors start at 0
     * again and are resolved on the copy's first getView.
     */
    public NewsItem copy() {
        NewsItem item = new NewsItem(this.id, this.title, this.read);
        item.description = this.description;
        item.subtitle = this.subtitle;
        return item;
    }

    public int getId() {
        return this.id;
    }

    public String getDescription() {
        return this.description;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Two items with the same id are equal even if their titles or read states differ.
        return obj != null && getClass() == obj.getClass() && this.id == ((NewsItem) obj).id;
    }

    @Override // app.list.ListEntry
    public View getView(View v, LayoutInflater inflater, ViewGroup parent) {
        NewsItemViewHolder holder;
        // A null view means nothing can be recycled, so a row is inflated and its holder is stored
        // in the tag for later reuse.
        if (v == null) {
            v = inflater.inflate(LayoutIds.news_item_view, parent, false);
            ImageView icon = (ImageView) v.findViewById(ViewIds.icon_view);
            TextView title = (TextView) v.findViewById(ViewIds.title_view);
            holder = new NewsItemViewHolder(icon, title, null);
            v.setTag(holder);
        } else {
            holder = (NewsItemViewHolder) v.getTag();
        }
        // 0 marks a value as not yet resolved, so a theme value that itself resolves to 0 is
        // looked up again on every call.
        if (this.iconResId == 0) {
            this.iconResId = ThemeUtils.resolveAttrData(inflater.getContext(), AttrIds.newsItemIcon, false);
        }
        if (this.disabledTextColor == 0) {
            this.disabledTextColor = ThemeUtils.resolveAttrData(inflater.getContext(), AttrIds.colorTextDisabled, true);
        }
        if (this.primaryTextColor == 0) {
            this.primaryTextColor = ThemeUtils.resolveAttrData(inflater.getContext(), AttrIds.windowBackgroundPrimaryText, true);
        }
        // Alpha 136 of 255 draws a read item's icon at roughly half opacity; unread items are
        // fully opaque.
        NewsItemViewHolder.bind(holder, this.iconResId, this.title, this.read ? 136 : 255, this.read ? this.disabledTextColor : this.primaryTextColor);
        return v;
    }

    @Override // app.list.ListEntry
    public int getViewType() {
        return 0;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    @Override
    public int hashCode() {
        // Matches equals, which also compares ids only.
        return this.id;
    }

    public String getTitle() {
        return this.title;
    }

    public boolean isComplete() {
        // An item counts as complete only when ViewUtils.hasLength accepts all three of
        // description, title and subtitle.
        return ViewUtils.hasLength(this.description) && ViewUtils.hasLength(this.title) && ViewUtils.hasLength(this.subtitle);
    }

    public boolean isRead() {
        return this.read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
