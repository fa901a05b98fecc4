package app.cardstack;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.resources.ViewIds;

import kotlin.jvm.internal.Intrinsics;

/**
 * Base of the swipe hints shown beside a card stack. A subclass adds its layout (which holds a
 * title and a body text view); the card stack fragment fills in the texts, shows the hint, and
 * dismisses it once the user swipes.
 */
public abstract class CardStackTooltip extends FrameLayout {
    private static final long FADE_MILLIS = 200L;

    public CardStackTooltip(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    public final void setTitle(CharSequence title) {
        TextView titleView = findViewById(ViewIds.card_stack_tooltip_title_view);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public final void setBody(CharSequence body) {
        TextView bodyView = findViewById(ViewIds.card_stack_tooltip_body_view);
        if (bodyView != null) {
            bodyView.setText(body);
        }
    }

    /** Fades the hint in. */
    public final void show() {
        animate().cancel();
        setAlpha(0f);
        setVisibility(View.VISIBLE);
        animate().alpha(1f).setDuration(FADE_MILLIS).start();
    }

    /** Fades the hint out and then removes it from the layout (GONE). */
    public final void dismiss() {
        animate().cancel();
        animate().alpha(0f).setDuration(FADE_MILLIS).withEndAction(() -> setVisibility(View.GONE)).start();
    }
}
