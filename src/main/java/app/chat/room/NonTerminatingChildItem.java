/*
 * Renders a browser list row that shows a name with an arrow drawable at its end side. It inflates
 * the row layout on first use and reuses the row later through a NodeViewHolder stored as the
 * view's tag. The arrow is looked up from a theme attribute once per item on the first getView
 * call, and the row's start margin depends on whether the item was built as indented.
 */
package app.chat.room;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.db.ViewUtils;
import app.db.ThemeUtils;
import app.resources.AttrIds;
import app.resources.LayoutIds;
import app.resources.ViewIds;

public class NonTerminatingChildItem extends AbstractBrowserItem {
    protected int arrowSize;
    private final boolean indented;
    /**
     * Guards the theme lookup, so later getView calls reuse arrowSize instead of resolving the
     * attribute again.
     */
    private boolean sizeResolved = false;

    private static final int arrowExpandRes = AttrIds.groupArrowExpand;

    public static final class NodeViewHolder {
        final TextView nodeName;

        public static void bind(NodeViewHolder holder, CharSequence name, int arrowSize, boolean indented) {
            holder.bindView(name, arrowSize, indented);
        }

        private NodeViewHolder(TextView nodeName) {
            this.nodeName = nodeName;
        }

        private void bindView(CharSequence name, int arrowSize, boolean indented) {
            this.nodeName.setText(name);
            // This int overload takes drawable resource ids for left, top, right and bottom;
            // Math.max turns a negative value into 0, which means no drawable.
            this.nodeName.setCompoundDrawablesWithIntrinsicBounds(0, 0, Math.max(arrowSize, 0), 0);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.nodeName.getLayoutParams();
            // Both setMargins and the start and end setters are applied, so the spacing holds in
            // left-to-right and right-to-left layouts. Indented rows start at 20 dp and the others
            // at 11 dp, and both end at 14.7 dp.
            if (indented) {
                layoutParams.setMargins(ViewUtils.dipToPixelsLegacy(20.0f), 0, ViewUtils.dipToPixelsLegacy(14.7f), 0);
                layoutParams.setMarginStart(ViewUtils.dipToPixelsLegacy(20.0f));
                layoutParams.setMarginEnd(ViewUtils.dipToPixelsLegacy(14.7f));
            } else {
                layoutParams.setMargins(ViewUtils.dipToPixelsLegacy(11.0f), 0, ViewUtils.dipToPixelsLegacy(14.7f), 0);
                layoutParams.setMarginStart(ViewUtils.dipToPixelsLegacy(11.0f));
                layoutParams.setMarginEnd(ViewUtils.dipToPixelsLegacy(14.7f));
            }
            this.nodeName.setLayoutParams(layoutParams);
            this.nodeName.requestLayout();
        }
    }

    public NonTerminatingChildItem(String name, BrowserPath path, boolean indented) {
        super(name, path);
        this.indented = indented;
    }

    @Override
    public View getView(View convertView, LayoutInflater inflater, ViewGroup parent) {
        View view;
        NodeViewHolder holder;
        if (convertView == null) {
            view = inflater.inflate(LayoutIds.room_browser_non_terminating_child_view, parent, false);
            holder = new NodeViewHolder((TextView) view.findViewById(ViewIds.node_name));
            view.setTag(holder);
        } else {
            view = convertView;
            // The cast relies on convertView coming from a row of this same view type, which the
            // constant from getViewType lets the adapter keep apart.
            holder = (NodeViewHolder) view.getTag();
        }

        if (!this.sizeResolved) {
            this.arrowSize = ThemeUtils.resolveAttrData(inflater.getContext(), arrowExpandRes, false);
            this.sizeResolved = true;
        }

        NodeViewHolder.bind(holder, this.label, this.arrowSize, this.indented);

        return view;
    }

    @Override
    public int getViewType() {
        return 1;
    }
}
