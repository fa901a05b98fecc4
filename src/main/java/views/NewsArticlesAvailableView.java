/*
 * Banner view that inflates its own layout and shows a message text. setAction makes the whole
 * banner clickable, and show and hide switch between VISIBLE and GONE.
 */
package views;

import kotlin.Lazy;

import kotlin.LazyKt;

import app.system.ActivityManagerProvider;

import app.resources.LayoutIds;
import app.resources.ViewIds;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class NewsArticlesAvailableView extends FrameLayout {
    /**
     * Finds the message TextView on first use instead of in the constructor, so the lookup comes
     * after the inflate call that creates it.
     */
    private final Lazy messageView$delegate;

    public NewsArticlesAvailableView(Context context) {
        this(context, (AttributeSet) null, 0, 6, (DefaultConstructorMarker) null);
    }

    private final <T extends View> Lazy lazyView(int viewId) {
        return LazyKt.lazy(() -> findViewById(viewId));
    }

    private final TextView getMessageView() {
        return (TextView) this.messageView$delegate.getValue();
    }

    public final void setAction(String text, OnClickListener listener) {
        // Clicks anywhere on the banner, not only on the text, reach the listener.
        setOnClickListener(listener);
        getMessageView().setText(text);
    }

    public final void hide() {
        setVisibility(View.GONE);
    }

    public final void show() {
        setVisibility(View.VISIBLE);
    }

    public NewsArticlesAvailableView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0, 4, (DefaultConstructorMarker) null);
    }

    public NewsArticlesAvailableView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.messageView$delegate = lazyView(ViewIds.news_notification_text);
        ActivityManagerProvider.getLayoutInflater(context).inflate(LayoutIds.news_articles_available_banner, this);
    }

    public NewsArticlesAvailableView(Context context, AttributeSet attributeSet, int defStyleAttr, int mask, DefaultConstructorMarker defaultConstructorMarker) {
        // Bit 2 of mask replaces attributeSet with null and bit 4 replaces defStyleAttr with 0.
        // The one-argument constructor passes 6, so both take defaults.
        this(context, (mask & 2) != 0 ? null : attributeSet, (mask & 4) != 0 ? 0 : defStyleAttr);
    }
}
