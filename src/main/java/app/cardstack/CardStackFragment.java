/*
 * Drives a swipeable card stack screen. Subclasses supply the adapter, a Single card source and a
 * dismissal callback. This base class wires a left/right-only CardStackLayoutManager and the
 * adapter into the view in onViewCreated. Each onResume subscribes to the source and, for each
 * side its TooltipsConfiguration enables, fills that side's hint and shows it. Drag and release
 * callbacks funnel into dismissHints, which hides both hints and notifies the subclass unless
 * locked is set; onOpened clears that flag. Public helpers toggle the loading and error views.
 */
package app.cardstack;

import kotlin.collections.CollectionsKt;

import app.resources.LayoutIds;
import app.resources.ViewIds;

import app.swipe.CloseConfig;
import app.swipe.SwipeDirection;
import app.swipe.SwipeListener;

import ui.ViewVisibility;

import android.os.Bundle;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.yuyakaido.android.cardstackview.CardStackLayoutManager;
import com.yuyakaido.android.cardstackview.CardStackView;

import fragments.GoLayoutFragment;

import im.twogo.godroid.views.cardstack.CardStackLeftTooltip;
import im.twogo.godroid.views.cardstack.CardStackRightTooltip;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;

import io.reactivex.rxjava3.core.Single;

import io.reactivex.rxjava3.disposables.Disposable;

import io.reactivex.rxjava3.functions.Consumer;

/**
 * Base fragment that shows a swipeable stack of cards with hint tooltips, a loading view and an error view.
 */
public abstract class CardStackFragment<T extends Identifiable> extends GoLayoutFragment implements SwipeListener {

    /**
     * Built on the first getAdapter call, which onViewCreated triggers. LazyKt.lazy caches the
     * value, so the subclass's buildAdapter runs at most once per fragment instance.
     */
    public final Lazy adapter = LazyKt.lazy(() -> lazyAdapter(CardStackFragment.this));

    /**
     * Each view field resolves its id through lazyView on first use. The getters below cast the
     * value, so a layout whose view has another type fails with ClassCastException on first
     * access.
     */
    public final Lazy cardStackView = lazyView(ViewIds.card_stack_view);
    public final Lazy loadingView = lazyView(ViewIds.card_stack_loading_view);
    public final Lazy errorView = lazyView(ViewIds.card_stack_error_view);
    public final Lazy errorMessageView = lazyView(ViewIds.card_stack_error_message);
    public final Lazy errorImageView = lazyView(ViewIds.card_stack_error_image);
    public final Lazy leftHintView = lazyView(ViewIds.card_stack_left_hint);
    public final Lazy rightHintView = lazyView(ViewIds.card_stack_right_hint);
    public final Lazy layoutManager = LazyKt.lazy(() -> lazyLayoutManager(CardStackFragment.this));

    public static final RecyclerView.Adapter lazyAdapter(CardStackFragment fragment) {
        return fragment.buildAdapter();
    }

    /**
     * Uses requireContext, so the first access must come while the fragment is attached, as it
     * does in onViewCreated. The fragment itself is passed as the listener, so the SwipeListener
     * callbacks below receive drag events. Only Left and Right are allowed and vertical scrolling
     * is off, so cards move sideways only.
     */
    public static final CardStackLayoutManager lazyLayoutManager(CardStackFragment fragment) {
        final CardStackLayoutManager manager = new CardStackLayoutManager(fragment.requireContext(), fragment);
        manager.setDirections(CollectionsKt.listOf(new SwipeDirection[]{SwipeDirection.Left, SwipeDirection.Right}));
        manager.setOverlayInterpolator(new OvershootInterpolator());
        manager.setCanScrollVertical(false);
        return manager;
    }

    // While set, the hint tooltips are not dismissed.
    public boolean locked;

    @Override
    public void onStartOpen(SwipeDirection direction) {
    }

    /**
     * Every drag update and every release calls dismissHints, which ignores the call while locked
     * or while no hint is VISIBLE.
     */
    @Override
    public void onUpdate(SwipeDirection direction, float v) {
        dismissHints();
    }

    @Override
    public void onHandRelease(View v, int direction) {
        dismissHints();
    }

    @Override
    public void onOpened(View v, int direction) {
        Intrinsics.checkNotNullParameter(v, "view");
        // A lock therefore lasts only until the next onOpened callback; after that, drags can
        // dismiss the hints again.
        if(this.locked) {
            this.locked = false;
        }
    }

    @Override
    public void onClose() {
    }

    @Override
    public void onStartClose() {
    }

    /**
     * Both hints are dismissed together even if only one is VISIBLE, and onHintsDismissed fires
     * once per such call. When neither hint is VISIBLE the subclass is not notified.
     */
    public final void dismissHints() {
        if (this.locked) {
            return;
        }
        if (this.getLeftHint().getVisibility() == View.VISIBLE || this.getRightHint().getVisibility() == View.VISIBLE) {
            this.getLeftHint().dismiss();
            this.getRightHint().dismiss();
            this.onHintsDismissed();
        }
    }

    public final RecyclerView.Adapter getAdapter() {
        final Lazy lazy = this.adapter;
        return (RecyclerView.Adapter) lazy.getValue();
    }

    public final RelativeLayout getErrorView() {
        return (RelativeLayout) errorView.getValue();
    }

    public final AppCompatImageView getErrorImage() {
        return (AppCompatImageView) errorImageView.getValue();
    }

    public final TextView getErrorMessage() {
        return (TextView) errorMessageView.getValue();
    }

    public final CardStackLayoutManager getLayoutManager() {
        final Lazy lazy = this.layoutManager;
        return (CardStackLayoutManager) lazy.getValue();
    }

    public final CardStackLeftTooltip getLeftHint() {
        return (CardStackLeftTooltip) leftHintView.getValue();
    }

    public final ProgressBar getLoadingView() {
        return (ProgressBar) loadingView.getValue();
    }

    public final CardStackRightTooltip getRightHint() {
        return (CardStackRightTooltip) rightHintView.getValue();
    }

    public final CardStackView getCardStackView() {
        return (CardStackView) cardStackView.getValue();
    }

    public final void hideError() {
        ViewVisibility.hide(this.getErrorView());
    }

    public final void hideLoading() {
        ViewVisibility.hide(this.getLoadingView());
    }

    public final void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * image and message are resource ids. hideError only hides the container, so the last image
     * and text stay set until the next showError.
     */
    public final void showError(int image, int message) {
        this.getErrorImage().setImageResource(image);
        this.getErrorMessage().setText(message);
        ViewVisibility.show(this.getErrorView());
    }

    public final void showLoading() {
        ViewVisibility.show(this.getLoadingView());
    }

    /**
     * The direction is applied to the layout manager before swipe is called, so the swipe uses
     * this setting. swipeRight differs only in its direction.
     */
    public final void swipeLeft() {
        final CloseConfig config = new CloseConfig.CloseConfigBuilder()
                .setDirection(SwipeDirection.Left)
                .build();
        this.getLayoutManager().setSwipeAnimationSetting(config);
        this.getCardStackView().swipe();
    }

    public final void swipeRight() {
        final CloseConfig config = new CloseConfig.CloseConfigBuilder()
                .setDirection(SwipeDirection.Right)
                .build();
        this.getLayoutManager().setSwipeAnimationSetting(config);
        this.getCardStackView().swipe();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscribes afresh on every resume, so the hints are shown again each time the fragment
        // resumes and the source succeeds with an enabled side. Each subscription is handed to
        // disposeOnDestroy.
        final Disposable disposable = this
                .getCardSource()
                .doOnSuccess(new Consumer() {
                    // Each side is handled on its own. An enabled side gets its title and body
                    // from string resource ids and is shown. A disabled side is left untouched,
                    // which after onViewCreated means hidden.
                    public final void showTooltips(TooltipsConfiguration it) {
                        Intrinsics.checkNotNullParameter(it, "it");
                        if (it.getLeft().isEnabled()) {
                            final CardStackTooltip leftTitleTooltip = CardStackFragment.this.getLeftHint();
                            final CharSequence leftTitle = CardStackFragment.this.getText(it.getLeft().getTitleRes());
                            Intrinsics.checkNotNullExpressionValue(leftTitle, "getText(...)");
                            leftTitleTooltip.setTitle(leftTitle);
                            final CardStackTooltip leftBodyTooltip = CardStackFragment.this.getLeftHint();
                            final CharSequence leftBody = CardStackFragment.this.getText(it.getLeft().getBodyRes());
                            Intrinsics.checkNotNullExpressionValue(leftBody, "getText(...)");
                            leftBodyTooltip.setBody(leftBody);
                            CardStackFragment.this.getLeftHint().show();
                        }
                        if (it.getRight().isEnabled()) {
                            final CardStackTooltip rightTitleTooltip = CardStackFragment.this.getRightHint();
                            final CharSequence rightTitle = CardStackFragment.this.getText(it.getRight().getTitleRes());
                            Intrinsics.checkNotNullExpressionValue(rightTitle, "getText(...)");
                            rightTitleTooltip.setTitle(rightTitle);
                            final CardStackTooltip rightBodyTooltip = CardStackFragment.this.getRightHint();
                            final CharSequence rightBody = CardStackFragment.this.getText(it.getRight().getBodyRes());
                            Intrinsics.checkNotNullExpressionValue(rightBody, "getText(...)");
                            rightBodyTooltip.setBody(rightBody);
                            CardStackFragment.this.getRightHint().show();
                        }
                    }

                    @Override
                    public void accept(Object it) {
                        showTooltips((TooltipsConfiguration) it);
                    }
                })
                // A failed source leaves the hints hidden; the cards keep their own load state.
                .subscribe(it -> { }, error -> { });
        Intrinsics.checkNotNull(disposable);
        this.disposeOnDestroy(disposable);
    }

    /**
     * Called once, lazily, on the first getAdapter call.
     */
    public abstract RecyclerView.Adapter buildAdapter();

    /**
     * Called on every onResume; its success value must be a TooltipsConfiguration.
     */
    public abstract Single getCardSource();

    /**
     * Called from dismissHints each time it actually dismisses the hints.
     */
    public abstract void onHintsDismissed();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        this.getCardStackView().setLayoutManager(this.getLayoutManager());
        this.getCardStackView().setAdapter(this.getAdapter());
        // Hints start hidden, so they appear only when the source in onResume enables them.
        ViewVisibility.hide(this.getLeftHint());
        ViewVisibility.hide(this.getRightHint());
    }

    @Override
    public int viewId() {
        return LayoutIds.fragment_card_stack;
    }
}
