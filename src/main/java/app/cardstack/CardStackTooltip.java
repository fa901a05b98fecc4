package app.cardstack;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.resources.ViewIds;

/**
 * A swipe hint shown beside the card stack: a title and a body in the layout a subclass adds. It
 * starts hidden; show fades it in and dismiss hides it again.
 */
public abstract class CardStackTooltip extends FrameLayout {
    public CardStackTooltip(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        setVisibility(View.GONE);
    }

    public void setTitle(CharSequence title) {
        TextView view = findViewById(ViewIds.card_stack_tooltip_title_view);
        if (view != null) {
            view.setText(title);
        }
    }

    public void setBody(CharSequence body) {
        TextView view = findViewById(ViewIds.card_stack_tooltip_body_view);
        if (view != null) {
            view.setText(body);
        }
    }

    public void show() {
        setAlpha(0f);
        setVisibility(View.VISIBLE);
        animate().alpha(1f).setDuration(200L).start();
    }

    public void dismiss() {
        animate().cancel();
        setVisibility(View.GONE);
    }
}
