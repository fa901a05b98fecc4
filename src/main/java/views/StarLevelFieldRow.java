/*
 * Shows a star level in a table row as a name plus an icon, both derived from an integer read out
 * of the field's payload. `setField` must run first, because it reads the level and looks up the
 * label view. `getContent` then returns that integer.
 */
package views;

import app.resources.ViewIds;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import app.db.ViewUtils;
import app.db.CompatUtils;
import app.db.MessageSlot;
import app.db.StarLevel;

public class StarLevelFieldRow extends FieldRow {

    private TextView starLevelView;
    private int starLevel;

    public StarLevelFieldRow(Context context) {
        super(context);
    }

    public StarLevelFieldRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public Object getContent() {
        // Returned boxed as an Integer; it is 0 until `setField` has run.
        return starLevel;
    }

    @Override
    public void setField(MessageSlot field) {
        super.setField(field);

        // The payload is either a `StarLevel` or anything whose `toString` parses as an int. For
        // example, "3" gives 3, while non-numeric text throws `NumberFormatException` before the
        // view is touched.
        if(field.getPayload() instanceof StarLevel){
            starLevel = ((StarLevel)field.getPayload()).getValue();
        } else{
            starLevel = Integer.parseInt(field.getPayload().toString());
        }

        String starName = ViewUtils.getStarLevelName(starLevel);

        Drawable starIcon = CompatUtils.getDrawableCompat(getContext(),ViewUtils.getStarIconRes(starLevel));

        // The view lookup and its layout params happen only on the first call; later calls reuse
        // the view and just update its text and icon.
        if(starLevelView == null){

            TableRow.LayoutParams params = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.8f);
            params.setMargins(0, 0, ViewUtils.dipToPixelsLegacy(14.7f), 0);

            starLevelView = (TextView) findViewById(ViewIds.star);
            starLevelView.setLayoutParams(params);
        }

        starLevelView.setText(starName);
        starLevelView.setCompoundDrawablesWithIntrinsicBounds(starIcon, null, null, null);
    }
}
