/*
 * Wraps a floating action button, inflated from a layout into this frame, that can be shown or
 * hidden with or without a fade and reports taps to one OnFabButtonClickedListener. The
 * goToBottomFabButtonVisible flag starts false and gates both show and hide, so a repeated call in
 * the same state does nothing. The internal click listener is attached to the button only while it
 * is shown. It looks up the current listener at tap time, so setOnClickListener may be called
 * before or after show.
 */
package views;

import androidx.core.content.res.ResourcesCompat;

import app.resources.AnimIds;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ViewIds;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import reporting.ErrorReporter;

public final class GoToBottomFab extends FrameLayout {

    public interface OnFabButtonClickedListener {
        void onGoToBottomClicked();
    }

    /**
     * Reads the listener field on each tap, so a listener set after show still receives clicks,
     * and a null listener makes taps do nothing.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onGoToBottomClicked();
            }
        }
    };
    private final FloatingActionButton floatingButton;
    private boolean goToBottomFabButtonVisible;
    private OnFabButtonClickedListener listener;

    public GoToBottomFab(Context context) {
        this(context, null);
    }

    public GoToBottomFab(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(LayoutIds.go_to_bottom_fab, this);

        // Looks up the button inside the layout inflated just above, so this must come after the
        // inflate call.
        floatingButton = findViewById(ViewIds.fab_go_to_bottom);

        // If setting the image by resource id throws, the exception is recorded and the same
        // drawable is loaded through ResourcesCompat with the context theme instead.
        try {
            floatingButton.setImageResource(DrawableIds.ic_arrow_downward_48px);
        } catch (Exception e) {
            ErrorReporter.getInstance().recordException(e);
            floatingButton.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(),
                    DrawableIds.ic_arrow_downward_48px,
                    context.getTheme()));
        }
    }

    public boolean hide(boolean animate) {

        if (goToBottomFabButtonVisible) {

            if (animate) {
                Animation fadeOutAnim = AnimationUtils.loadAnimation(getContext(),
                        AnimIds.normal_fab_hide);
                floatingButton.startAnimation(fadeOutAnim);
                floatingButton.setVisibility(INVISIBLE);
            } else {
                // Cancels any fade still running, such as a show animation, so the button
                // disappears at once.
                floatingButton.clearAnimation();
                floatingButton.setVisibility(INVISIBLE);
            }
            // Pairs with the attach in show, so the click listener is held by the button only
            // while it is shown.
            floatingButton.setOnClickListener(null);
            goToBottomFabButtonVisible = false;
        }
        return false;
    }

    /**
     * Overloads rather than overrides View's setOnClickListener: it stores the fab-specific
     * listener, which taps reach through clickListener.
     */
    public void setOnClickListener(OnFabButtonClickedListener listener) {
        this.listener = listener;
    }

    public boolean show(boolean animate) {

        if (!goToBottomFabButtonVisible) {

            if (animate) {
                Animation fadeInAnim = AnimationUtils.loadAnimation(getContext(),
                        AnimIds.normal_fab_show);
                floatingButton.startAnimation(fadeInAnim);
                floatingButton.setVisibility(VISIBLE);
            } else {
                // Cancels any hide fade still running so the button appears at once.
                floatingButton.clearAnimation();
                floatingButton.setVisibility(VISIBLE);
            }

            // Only INVISIBLE is undone here; if the frame itself is GONE it stays GONE.
            if (getVisibility() == INVISIBLE) {
                setVisibility(VISIBLE);
            }

            floatingButton.setOnClickListener(clickListener);
            goToBottomFabButtonVisible = true;
        }
        return false;
    }
}
