/*
 * Shows a connection-status banner as a popup that does not take touches, placed over a parent
 * view. It has three styles: connecting with a spinner, and success or warning with a tinted icon.
 * showWindow builds the popup when first needed and fills it through setContent. A popup can only
 * appear once the parent has a window token, so showWindow retries every 500 ms: TaskScheduler
 * schedules each retry and parentLayout.post runs it. Retries stop when the popup shows or when
 * the window is dismissed or disabled. Once the popup is shown, a global layout listener moves it
 * whenever the parent's height changes, and dismissal removes that listener. A static flag shared
 * by all instances records whether the banner was left collapsed. A later show that does not force
 * expansion keeps the banner collapsed.
 */
package views;

import androidx.core.content.ContextCompat;

import app.resources.Colors;
import app.resources.DrawableIds;
import app.resources.ViewIds;
import app.resources.LayoutIds;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Objects;

import java.util.concurrent.Future;

import app.db.CompatUtils;
import app.db.TaskScheduler;
import app.db.ViewUtils;

public final class ConnectionWindow {

    //
    // For debugging purposes
    //
    private static final String LOG_TAG = "ConnectionWindow";

    /**
     * Static, so a collapse or expand on one instance affects setContent in every instance; it is
     * rewritten after collapseWindow, expandWindow and any content change that alters visibility.
     */
    private static boolean windowShouldStayCollapsedPreference = false;

    private final LayoutInflater inflater;
    /**
     * Bound to the Looper of the constructing thread; removeCallbacksAndMessages(null) clears
     * every pending timed dismissal at once.
     */
    private final Handler timedDismissalHandler;

    public static class WindowOptions {

        public static final int DISPLAY_TYPE_CONNECTING = 1;
        public static final int DISPLAY_TYPE_SUCCESS = 2;
        public static final int DISPLAY_TYPE_WARNING = 3;

        /**
         * Plain text uses the warning style: warning icon and warning tint.
         */
        static public WindowOptions displayText(CharSequence displayText, boolean forceExpand) {
            return warning(displayText, forceExpand);
        }

        static public WindowOptions indeterminate(CharSequence displayText, boolean forceExpand) {
            return new WindowOptions(displayText, true, forceExpand, DISPLAY_TYPE_CONNECTING);
        }

        static public WindowOptions success(CharSequence displayText, boolean forceExpand) {
            return new WindowOptions(displayText, false, forceExpand, DISPLAY_TYPE_SUCCESS);
        }

        static public WindowOptions warning(CharSequence displayText, boolean forceExpand) {
            return new WindowOptions(displayText, false, forceExpand, DISPLAY_TYPE_WARNING);
        }

        private final CharSequence displayText;
        private final boolean forceExpand;
        private final boolean indeterminate;

        private WindowOptions(CharSequence displayText, boolean indeterminate, boolean forceExpand, int displayType) {
            this.displayText = displayText;
            this.indeterminate = indeterminate;
            this.forceExpand = forceExpand;
            this.displayType = displayType;
        }

        private final int displayType;

        public static CharSequence getDisplayText(WindowOptions windowOptions) {
            return windowOptions.displayText;
        }

        public int getDisplayType() {
            return displayType;
        }

        public boolean isIndeterminate() {
            return indeterminate;
        }

        public boolean shouldForceExpand() {
            return forceExpand;
        }
    }

    static public class PopupWindowInternal extends PopupWindow {
        private final ViewGroup collapsibleContainerView;
        private final TextView connectionTextView;
        private final ProgressBar progressBarView;
        private final ImageView statusIconView;

        public PopupWindowInternal(View contentView, ViewGroup collapsibleContainerView, TextView connectionTextView, ProgressBar progressBarView, ImageView statusIconView) {
            super(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
            this.collapsibleContainerView = collapsibleContainerView;
            this.connectionTextView = connectionTextView;
            this.progressBarView = progressBarView;
            this.statusIconView = statusIconView;
        }

        /**
         * Inflating with a null root leaves the popup's size to the constructor: full parent
         * width, content height.
         */
        public static PopupWindowInternal create(LayoutInflater inflater) {
            View rawContentView = inflater.inflate(LayoutIds.connection_indicator, null);
            // Configure rounded rectangle outline for the collapsible container
            ViewGroup collapsedContainerView = rawContentView.findViewById(ViewIds.collapsible_container);
            // Corners are rounded with an 18dp radius, converted to pixels by ViewUtils, and
            // clipping keeps the children inside the rounded shape.
            collapsedContainerView.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(
                            0,
                            0,
                            view.getWidth(),
                            view.getHeight(),
                            ViewUtils.dipToPixelsLegacy(18f)
                    );
                }
            });
            collapsedContainerView.setClipToOutline(true);

            TextView connectionTextView = rawContentView.findViewById(ViewIds.connection_text);
            ProgressBar progressBarView = rawContentView.findViewById(ViewIds.connection_progress);
            ImageView statusIconView = rawContentView.findViewById(ViewIds.connection_status_icon);
            return new PopupWindowInternal(rawContentView, collapsedContainerView, connectionTextView, progressBarView, statusIconView);
        }

        /**
         * Returns true only when the visibility actually changed; setContent passes this on so the
         * shared preference is updated only on a real change.
         */
        public boolean collapseContent() {
            if (!(this.collapsibleContainerView.getVisibility() == View.GONE)) {
                this.collapsibleContainerView.setVisibility(View.GONE);
                return true;
            }
            return false;
        }

        public boolean expandContent() {
            if (this.collapsibleContainerView.getVisibility() == View.GONE) {
                this.collapsibleContainerView.setVisibility(View.VISIBLE);
                return true;
            }
            return false;
        }

        public boolean isCollapsed() {
            return this.collapsibleContainerView.getVisibility() == View.GONE;
        }

        /**
         * The text must not be null, or requireNonNull throws. Any display type other than
         * connecting or success gets the warning style. For the collapsed state, forceExpand wins;
         * otherwise the shared preference decides. Example: preference true and forceExpand false
         * leads to collapse, which returns false if the banner was already collapsed.
         */
        public boolean setContent(WindowOptions windowOptions) {
            CharSequence displayText = WindowOptions.getDisplayText(windowOptions);
            Objects.requireNonNull(displayText);
            if (windowOptions.getDisplayType() == WindowOptions.DISPLAY_TYPE_CONNECTING) {
                showProgressBarAndText(displayText, Colors.connection_banner_tint_connecting);
            } else if (windowOptions.getDisplayType() == WindowOptions.DISPLAY_TYPE_SUCCESS) {
                showText(displayText, DrawableIds.ic_check_24px, Colors.connection_banner_tint_success);
            } else {
                showText(displayText, DrawableIds.action_warning, Colors.connection_banner_tint_warning);
            }

            // Check state
            boolean adjustmentWasPerformedToTheCollapsedState = false;
            if (windowOptions.shouldForceExpand()) {
                adjustmentWasPerformedToTheCollapsedState = expandContent();
            } else if (ConnectionWindow.getWindowShouldStayCollapsedPreference()) {
                adjustmentWasPerformedToTheCollapsedState = collapseContent();
            } else {
                adjustmentWasPerformedToTheCollapsedState = expandContent();
            }
            return adjustmentWasPerformedToTheCollapsedState;
        }

        public void showProgressBarAndText(
                CharSequence displayText,
                int tintColorRes) {
            connectionTextView.setText(displayText);
            if (connectionTextView.getVisibility() != View.VISIBLE) {
                connectionTextView.setVisibility(View.VISIBLE);
            }

            statusIconView.setVisibility(View.GONE);

            if (progressBarView.getVisibility() != View.VISIBLE) {
                progressBarView.setVisibility(View.VISIBLE);
            }

            Drawable indeterminateDrawable = progressBarView.getIndeterminateDrawable();
            // The progress bar's indeterminate drawable is tinted in place with the resolved
            // colour.
            indeterminateDrawable.setTint(ContextCompat.getColor(connectionTextView.getContext(), tintColorRes));
        }

        public void showText(
                CharSequence displayText,
                int iconRes,
                int tintColorRes) {
            progressBarView.setVisibility(View.GONE);
            connectionTextView.setText(displayText);
            if (connectionTextView.getVisibility() != View.VISIBLE) {
                connectionTextView.setVisibility(View.VISIBLE);
            }
            statusIconView.setImageResource(iconRes);
            // The icon tint is a single-colour ColorStateList, so every state uses the same
            // colour.
            statusIconView.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(connectionTextView.getContext(), tintColorRes)));
            statusIconView.setVisibility(View.VISIBLE);
        }
    }

    private PopupWindowInternal buildWindow() {
        PopupWindowInternal popupWindow = PopupWindowInternal.create(inflater);

        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

        // Let touches pass through to the views behind the popup
        popupWindow.setTouchable(false);

        Context context = inflater.getContext();
        popupWindow.setBackgroundDrawable(CompatUtils.getDrawableCompat(context, DrawableIds.connection_window_background_drawable));

        // Stop tracking parent layout changes once the window is dismissed
        popupWindow.setOnDismissListener(() -> deregisterGlobalLayoutListener());
        return popupWindow;
    }

    /**
     * Volatile because a retry posted to the UI thread reads it; stopTryingToShow sets it, and
     * showWindow clears it before starting a new retry chain.
     */
    private volatile boolean dismissalRequested;

    private Future<?> keepTryingToShowFuture;

    final View parentLayout;
    /**
     * The last positive parent height the layout listener saw; it is 0 until the first such
     * layout.
     */
    private int parentHeight = 0;
    private ViewTreeObserver.OnGlobalLayoutListener parentLayoutListener;
    private PopupWindowInternal popupWindow;

    private volatile boolean isEnabled = true;

    private void deregisterGlobalLayoutListener() {
        parentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(parentLayoutListener);
    }

    /**
     * The old listener is removed first, so showing the popup again doesn't stack duplicate
     * listeners.
     */
    private void registerGlobalLayoutListener() {
        if (parentLayoutListener != null) {
            deregisterGlobalLayoutListener();
        }
        parentLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int currentParentHeight = parentLayout.getHeight();
                // Zero heights and unchanged heights are skipped. A new height moves the popup up
                // by the full height to keep it over the parent: a parent growing from 600 to 800
                // gives a y-offset of -800. The -1 width and height keep the popup's current size.
                if (currentParentHeight > 0 && currentParentHeight != parentHeight) {
                    parentHeight = currentParentHeight;
                    try {
                        if (popupWindow != null) {
                            popupWindow.update(parentLayout, 0, -parentHeight, -1, -1);
                        }
                    } catch (Exception nie) {
                    }
                }
            }
        };
        parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(parentLayoutListener);
    }

    /**
     * Each failed attempt schedules another one after 500 ms, so the chain continues until the
     * token exists or a flag stops it; nothing is scheduled once popupWindow is null.
     */
    private void keepTryingToShowTillTheWindowTokenIsReady() {
        if (!isEnabled) {
            return;
        }
        if (dismissalRequested) {
            return;
        }
        //
        // Try to show
        //
        boolean popupWindowShown = showPopupWindowIfWindowTokenIsValid();
        //
        // If we were unable to show the popup window, then schedule another attempt later
        //
        if (popupWindow != null && !popupWindowShown) {
            // post queues the retry on the parent view's message queue, so the popup is always
            // shown from the UI thread, whatever thread the scheduler uses.
            keepTryingToShowFuture = TaskScheduler.getInstance().schedule(() -> parentLayout.post(() -> keepTryingToShowTillTheWindowTokenIsReady()), 500L);
        }
    }

    /**
     * new Handler() requires the constructing thread to have a Looper.
     */
    public ConnectionWindow(View parentLayout, LayoutInflater inflater) {
        this.parentLayout = parentLayout;
        this.timedDismissalHandler = new Handler();
        this.inflater = inflater;
    }

    public static int getParentHeight(ConnectionWindow connectionWindow) {
        return connectionWindow.parentHeight;
    }

    public static PopupWindowInternal getPopupWindow(ConnectionWindow connectionWindow) {
        return connectionWindow.popupWindow;
    }

    public static void setParentHeight(ConnectionWindow connectionWindow, int parentHeight) {
        connectionWindow.parentHeight = parentHeight;
    }

    public static boolean getWindowShouldStayCollapsedPreference() {
        return ConnectionWindow.windowShouldStayCollapsedPreference;
    }

    /**
     * isWindowShowing counts a pending, uncancelled retry as showing.
     */
    private boolean isTryingToShow() {
        return keepTryingToShowFuture != null && !keepTryingToShowFuture.isCancelled() && !keepTryingToShowFuture.isDone();
    }

    //
    // Shows the popup over the parent layout if its window token is ready.
    //
    private boolean showPopupWindowIfWindowTokenIsValid() {
        if (popupWindow == null) {
            return false;
        }
        if (windowTokenCheck(parentLayout)) {
            try {
                // The popup is anchored below the parent, then moved up by the parent's height, so
                // its top lines up with the parent's top; a 400-pixel parent gives an offset of
                // -400. The layout listener is added only after a successful show.
                popupWindow.showAsDropDown(parentLayout, 0, -parentLayout.getHeight());
                registerGlobalLayoutListener();
                return true;
            } catch (WindowManager.BadTokenException e) {
            }
        }
        return false;
    }

    /**
     * The flag is set before cancelling, so a retry already posted but not yet run also returns;
     * the future is cleared only if it was still pending.
     */
    private void stopTryingToShow() {
        dismissalRequested = true;
        if (keepTryingToShowFuture != null && !keepTryingToShowFuture.isCancelled() && !keepTryingToShowFuture.isDone()) {
            keepTryingToShowFuture.cancel(true);
            keepTryingToShowFuture = null;
        }
    }

    private boolean windowTokenCheck(View parentLayout) {
        // A null token means the parent is not attached to a window yet, and showing the popup
        // would fail.
        return parentLayout.getWindowToken() != null;
    }

    /**
     * Does nothing unless the popup is showing or a retry is pending; the preference then records
     * the resulting collapsed state.
     */
    public void collapseWindow() {
        if (!isWindowShowing()) {
            return;
        }
        Objects.requireNonNull(popupWindow).collapseContent();
        ConnectionWindow.windowShouldStayCollapsedPreference = isWindowCollapsed();
    }

    /**
     * Dismissing fires the OnDismissListener, which removes the layout listener; nulling
     * popupWindow makes the next showWindow build a fresh popup.
     */
    public void dismissWindow() {
        if (popupWindow != null) {
            popupWindow.isShowing();
        }
        stopTryingToShow();
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        popupWindow = null;
    }

    /**
     * A new timed dismissal replaces any earlier one, and showWindow cancels it too.
     */
    public void dismissWindowTimed(long milliseconds) {
        timedDismissalHandler.removeCallbacksAndMessages(null);
        timedDismissalHandler.postDelayed(this::dismissWindow, milliseconds);
    }

    public void expandWindow() {
        if (!isWindowShowing()) {
            return;
        }
        Objects.requireNonNull(popupWindow).expandContent();
        ConnectionWindow.windowShouldStayCollapsedPreference = isWindowCollapsed();
    }

    /**
     * With no popup, the banner counts as not collapsed.
     */
    public boolean isWindowCollapsed() {
        if (popupWindow != null) {
            return popupWindow.isCollapsed();
        } else {
            return false;
        }

    }

    public boolean isWindowShowing() {
        if (popupWindow != null) {
            return popupWindow.isShowing() || isTryingToShow();
        } else {
            return false;
        }
    }

    /**
     * Disabling dismisses a visible or pending popup; enabling again does not show it.
     */
    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
        if (!isEnabled && isWindowShowing()) {
            dismissWindow();
        }
    }

    public void showWindow(WindowOptions windowOptions) {
        if (!isEnabled) {
            return;
        }
        Objects.toString(WindowOptions.getDisplayText(windowOptions));
        windowOptions.isIndeterminate();
        windowOptions.shouldForceExpand();
        isWindowShowing();

        //
        // Stop any pending attempt to show
        //
        stopTryingToShow();
        // stopTryingToShow has just set the flag and cancelled any pending retry, so clearing the
        // flag lets a new chain run. With no retry pending, the isWindowShowing branch below runs
        // only when the popup is really on screen. A popup still waiting for its token takes the
        // other branch and starts a fresh chain.
        dismissalRequested = false;
        //
        // Cancel any pending timed dismissal
        //
        timedDismissalHandler.removeCallbacksAndMessages(null);
        //
        // Cases where the window can be directly updated
        //
        if (isWindowShowing()) {
            //
            // Update contents
            //
            if (popupWindow.setContent(windowOptions)) {
                // The preference is rewritten only when setContent actually changed the collapsed
                // state.
                ConnectionWindow.windowShouldStayCollapsedPreference = isWindowCollapsed();
            }
        } else {
            //
            // Otherwise we have to show it, if not already showing
            //
            if (this.popupWindow == null) {
                // Built on first show and kept until dismissWindow sets it to null, so repeated
                // shows reuse one popup.
                this.popupWindow = buildWindow();
            }
            if (popupWindow.setContent(windowOptions)) {
                ConnectionWindow.windowShouldStayCollapsedPreference = isWindowCollapsed();
            }
            // Try to continue showing
            keepTryingToShowTillTheWindowTokenIsReady();
        }
    }
}
