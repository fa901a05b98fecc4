/*
 * Abstract table row whose headline TextView, found by id among its children, shows a MessageSlot
 * key, while subclasses supply the value through getContent. The constructor makes the row full
 * width and 35dp high with weight sum 1. setField styles the headline once with weight 0.2, a
 * fifth of the row, and a 24dp left margin, and must run before getHeadline.
 */
package views;

import app.resources.ViewIds;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.db.MessageSlot;
import app.db.ViewUtils;

public abstract class FieldRow extends TableRow {

    protected final Context context;
    protected TextView headlineView;

    public String getHeadline() {
        return headlineView.getText().toString();
    }

    public abstract Object getContent();

    public void setField(final MessageSlot keyValue) {
        // Lookup and styling happen on the first call only; a child with that id must exist, or
        // setLayoutParams is called on null.
        if (headlineView == null) {

            TableRow.LayoutParams params = new TableRow.LayoutParams(
                    TableRow.LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.2f);

            int scaleCompensation = (int) ViewUtils.dipToPixels(getResources(), 24);
            params.setMargins(scaleCompensation, 0, 0, 0);

            // Setup the headline.
            headlineView = (TextView) findViewById(ViewIds.profile_view_field_headline);
            headlineView.setLayoutParams(params);
            headlineView.setGravity(Gravity.CENTER_VERTICAL);
        }

        headlineView.setText(keyValue.getKey());
    }

    public FieldRow(Context context) {
        this(context, null);
    }

    public FieldRow(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;

        final int height = (int) ViewUtils.dipToPixels(getResources(), 35);
        TableLayout.LayoutParams params = new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT, height);

        // The top padding is 15 raw pixels, not converted from dp like the height.
        setPadding(0, 15, 0, 0);

        setLayoutParams(params);
        setWeightSum(1);
    }
}
