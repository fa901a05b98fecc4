/*
 * Shows a progress text in a table row, taken straight from the field's payload. `setField` looks
 * up the view and sets its text, and `getContent` reads that text back.
 */
package views;

import app.resources.ViewIds;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import app.db.ViewUtils;
import app.db.MessageSlot;

public class StarProgressFieldRow extends FieldRow {

    private TextView starProgressView;

    public StarProgressFieldRow(Context context) {
        super(context);
    }

    public StarProgressFieldRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public Object getContent() {
        return starProgressView.getText();
    }

    @Override
    public void setField(MessageSlot field) {
        super.setField(field);

        // The view is looked up again, and its layout params are reset, whenever either it or the
        // inherited `headlineView` is still null.
        if(starProgressView == null || headlineView == null){
            TableRow.LayoutParams params = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.8f);
            params.setMargins(0, 0, ViewUtils.dipToPixelsLegacy(14.7f), 0);

            starProgressView = (TextView) findViewById(ViewIds.star_progress);
            starProgressView.setLayoutParams(params);
        }

        // The payload must be a `CharSequence`; any other type throws `ClassCastException` here.
        CharSequence progress = ((CharSequence)field.getPayload());

        starProgressView.setText(progress);
    }
}
