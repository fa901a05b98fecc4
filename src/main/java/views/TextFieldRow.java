/*
 * A table row that shows a field's payload as text in a detail TextView. setField first passes the
 * field to the parent class. On the first call it then finds the detail view and gives it
 * wrap-content size, a 0.8 weight and a right margin. Later calls only replace the text, and
 * getContent returns that text.
 */
package views;

import app.db.ViewUtils;
import app.db.MessageSlot;
import app.resources.ViewIds;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

public class TextFieldRow extends FieldRow {
    private TextView contentView;

    public TextFieldRow(Context context) {
        super(context);
    }

    public TextFieldRow(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public Object getContent() {
        return contentView.getText();
    }

    @Override
    public void setField(MessageSlot field) {
        super.setField(field);
        if (contentView == null) {
            TableRow.LayoutParams detailLayoutParams = new TableRow.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.8f);
            // The right margin is 14.7 dip converted to pixels.
            detailLayoutParams.setMargins(0, 0, ViewUtils.dipToPixelsLegacy(14.7f), 0);
            contentView = (TextView) findViewById(ViewIds.profile_view_field_detail);
            contentView.setLayoutParams(detailLayoutParams);
        }
        contentView.setText(field.getPayload().toString());
    }
}
