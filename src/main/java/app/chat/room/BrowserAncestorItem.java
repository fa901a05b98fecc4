/*
 * Renders an ancestor browser node as a list row of view type 0. Recycled rows are reused through
 * a view holder stored as the view's tag. On the first bind a value is read from the theme
 * attribute and cached per item. The holder then sets the label text and uses that value as the
 * right-side compound drawable.
 */
package app.chat.room;

import app.resources.AttrIds;
import app.resources.LayoutIds;
import app.resources.ViewIds;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class BrowserAncestorItem extends AbstractBrowserItem {

    public static final class AncestorViewHolder {
        final TextView nodeName;
        private AncestorViewHolder(TextView nodeName) { this.nodeName = nodeName; }
        public static void setNodeText(AncestorViewHolder holder, CharSequence text, int reservedArrowWidth) {
            // Static entry point that forwards to the holder's private binder, so callers never
            // touch the TextView directly.
            holder.applyLabel(text, reservedArrowWidth);
        }
        private void applyLabel(CharSequence text, int reservedArrowWidth) {
            nodeName.setText(text);
            // Any value of zero or below becomes 0, which the resource-id overload treats as no
            // drawable. The value goes in the right-hand slot as a drawable resource id.
            int w = reservedArrowWidth > 0 ? reservedArrowWidth : 0;
            nodeName.setCompoundDrawablesWithIntrinsicBounds(0, 0, w, 0);
        }
    }

    /**
     * Guards the theme lookup so it runs once per item instance instead of on every bind;
     * arrowWidth is meaningful only once this is true.
     */
    private boolean arrowResolved = false;
    private int arrowWidth = 0;

    public BrowserAncestorItem(String label, BrowserPath node) {
        super((CharSequence) label, node);
    }

    @Override
    public int getViewType() { return 0; }

    @Override
    public View getView(View convertView, LayoutInflater inflater, ViewGroup parent) {
        AncestorViewHolder holder;
        // A null convertView means no recycled row is available. The new holder is stored as the
        // tag so later binds of the same row skip findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(LayoutIds.room_browser_ancestor_view, parent, false);
            holder = new AncestorViewHolder((TextView) convertView.findViewById(ViewIds.node_name));
            convertView.setTag(holder);
        } else {
            holder = (AncestorViewHolder) convertView.getTag();
        }

        if (!arrowResolved) {
            // Read from the theme of the inflater's context, so the result follows the current
            // theme; cached until this item is discarded.
            arrowWidth = app.db.ThemeUtils.resolveAttrData(inflater.getContext(), AttrIds.groupArrowCollapseInverted, false);
            arrowResolved = true;
        }

        AncestorViewHolder.setNodeText(holder, this.label, arrowWidth);
        return convertView;
    }
}
