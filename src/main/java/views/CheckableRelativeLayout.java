/*
 * Row layout that acts as a Checkable by passing the check state to a CheckedTextView child found
 * after inflation; with no such child it reports unchecked and ignores set and toggle calls.
 */
package views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.RelativeLayout;

public class CheckableRelativeLayout extends RelativeLayout implements Checkable {
	private CheckedTextView checkbox;
	
	public CheckableRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
    @Override
	public boolean isChecked() {
		return (checkbox!= null)?checkbox.isChecked():false;
	}

	@Override
	public void onFinishInflate() {
        super.onFinishInflate();
        final int count = getChildCount();
        // Only direct children are scanned; if several are CheckedTextView, the last one found is
        // used.
        for (int i = 0; i < count; ++i) {
            final View child = getChildAt(i);
            if (child instanceof CheckedTextView)
                checkbox = (CheckedTextView)child;
        }
    }
    
	@Override
	public void setChecked(boolean isChecked) {
		if(checkbox!=null)
			checkbox.setChecked(isChecked);
	}

	@Override
	public void toggle() {
		if(checkbox!=null)
			checkbox.toggle();
	}

}
