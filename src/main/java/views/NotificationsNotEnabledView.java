/*
 * Banner that inflates its own layout and shows a message with a white notification icon to its
 * left. setAction sends clicks anywhere on the banner to the given listener, and show and hide
 * switch between VISIBLE and GONE.
 */
package views;

import androidx.core.content.ContextCompat;

import androidx.core.graphics.drawable.DrawableCompat;

import app.system.ActivityManagerProvider;

import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ViewIds;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.Objects;

import app.db.DrawableUtils;

public final class NotificationsNotEnabledView extends FrameLayout {
    private final TextView messageView;

    public NotificationsNotEnabledView(Context context) {
        this(context, (AttributeSet) null, 0, 6, (DefaultConstructorMarker) null);
    }

    public final void setAction(String text, OnClickListener listener) {
        setOnClickListener(listener);
        this.messageView.setText(text);
        Context context = getContext();
        Drawable loadSquareDrawable = DrawableUtils.loadSquareDrawable(context, DrawableIds.ic_notifications_48px, 24.0f);
        // Fails fast with NullPointerException if the icon cannot be loaded, before tinting would
        // use it.
        Objects.requireNonNull(loadSquareDrawable);
        // Every call to setAction reloads the icon and tints it with the platform white color.
        DrawableCompat.setTint(loadSquareDrawable, ContextCompat.getColor(getContext(), android.R.color.white));
        this.messageView.setCompoundDrawables(loadSquareDrawable, (Drawable) null, (Drawable) null, (Drawable) null);
    }

    public final void hide() {
        setVisibility(View.GONE);
    }

    public final void show() {
        setVisibility(View.VISIBLE);
    }

    public NotificationsNotEnabledView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0, 4, (DefaultConstructorMarker) null);
    }

    public NotificationsNotEnabledView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        ActivityManagerProvider.getLayoutInflater(context).inflate(LayoutIds.notifications_not_enabled_banner, this);
        // Must run after inflate, because the TextView exists only once the layout has been added
        // to this view.
        this.messageView = (TextView) findViewById(ViewIds.chat_notifications_not_enabled);
    }

    public NotificationsNotEnabledView(Context context, AttributeSet attributeSet, int defStyleAttr, int mask, DefaultConstructorMarker defaultConstructorMarker) {
        // Bit 2 of mask sets attributeSet to null and bit 4 sets defStyleAttr to 0. The
        // one-argument constructor passes 6 and the two-argument one passes 4.
        this(context, (mask & 2) != 0 ? null : attributeSet, (mask & 4) != 0 ? 0 : defStyleAttr);
    }
}
