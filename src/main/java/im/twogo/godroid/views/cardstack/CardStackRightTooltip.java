/*
 * Inflates the right-hand card stack tooltip layout and adds it as a child of the CardStackTooltip
 * base view; the two shorter constructors both end in the three-argument one.
 */
package im.twogo.godroid.views.cardstack;

import app.cardstack.CardStackTooltip;

import app.resources.LayoutIds;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class CardStackRightTooltip extends CardStackTooltip {
    public CardStackRightTooltip(Context context, AttributeSet attributeSet) {
        // Mask 4 sets only bit 4, so the attribute set passes through unchanged and the style
        // attribute becomes 0.
        this(context, attributeSet, 0, 4, null);
    }

    // Bits 2 and 4 of the mask replace the attribute set and the style attribute with their defaults.
    public CardStackRightTooltip(Context context, AttributeSet attributeSet, int defStyleAttr, int defaultsMask, DefaultConstructorMarker defaultConstructorMarker) {
        this(context, (defaultsMask & 2) != 0 ? null : attributeSet, (defaultsMask & 4) != 0 ? 0 : defStyleAttr);
    }

    public CardStackRightTooltip(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        Intrinsics.checkNotNullParameter(context, "context");
        // Inflating with this as parent but attachToRoot false gives the root view layout params
        // from this container, and addView then attaches it explicitly.
        addView(LayoutInflater.from(context).inflate(LayoutIds.card_stack_tooltip_right_view, this, false));
    }
}
