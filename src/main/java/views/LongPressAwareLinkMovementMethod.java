/*
 * Makes links in a TextView respond only to short taps. Pressing a ClickableSpan highlights it and
 * records the time, and the release runs the link only if it comes before the long-press timeout.
 * One shared instance serves every widget, so the recorded press time is shared across them too.
 */
package views;

import android.os.SystemClock;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

public class LongPressAwareLinkMovementMethod extends LinkMovementMethod {
    private static LongPressAwareLinkMovementMethod sInstance;
    private long actionDownTime;

    public static LongPressAwareLinkMovementMethod getInstance() {
        if (sInstance == null) {
            sInstance = new LongPressAwareLinkMovementMethod();
        }
        return sInstance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getActionMasked();

        if (action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Moves the touch point from view coordinates into layout coordinates: the padding is
            // removed, then the scroll offset is added, so scrolled text is still hit at the right
            // offset.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            // The layout may not be available yet.
            if (layout == null) {
                return false;
            }
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

            if (link.length != 0) {
                ClickableSpan clickableSpan = link[0];
                if (action == MotionEvent.ACTION_UP) {
                    long actionUpTime = SystemClock.elapsedRealtime();
                    // A press held for at least the long-press timeout skips onClick but still
                    // clears the highlight and consumes the event.
                    if (actionUpTime - this.actionDownTime < ViewConfiguration.getLongPressTimeout()){
                        clickableSpan.onClick(widget);
                    }
                    Selection.removeSelection(buffer);
                } else if (action == MotionEvent.ACTION_DOWN) {
                    this.actionDownTime = SystemClock.elapsedRealtime();
                    int spanStart = buffer.getSpanStart(clickableSpan);
                    int spanEnd = buffer.getSpanEnd(clickableSpan);
                    Selection.setSelection(buffer, spanStart, spanEnd);
                }
                // Returning true consumes both the down and the up on a link, so the base class
                // handles neither.
                return true;
            } else {
                Selection.removeSelection(buffer);
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
