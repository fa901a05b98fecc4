/*
 * Loads a promotion presentation for a context string and shows it in a dialog activity. onCreate
 * sets the layout and asks PresentationViewModel to load by context. Loading runs on the io
 * scheduler and results arrive on the main thread. On success, the progress view is swapped for
 * the message, the buttons and the title. On any error, the dialog simply finishes. The positive
 * button opens StoreActivity, either for one product or with an SMS store configuration, then
 * finishes. The negative button only finishes. The subscription is disposed when the activity is
 * destroyed.
 */
package im.twogo.godroid.vip.promotion;

import app.contacts.EmoticonModel;

import purchase.store.StoreConfiguration;

import kotlin.Lazy;

import app.resources.ViewIds;
import app.resources.LayoutIds;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.lifecycle.ViewModelLazy;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

import im.twogo.godroid.activities.GoDialogActivity;
import im.twogo.godroid.store.ui.StoreActivity;

import io.reactivex.rxjava3.disposables.Disposable;

import schedulers.AppSchedulers;

import io.reactivex.rxjava3.functions.Consumer;

import presentation.Presentation;
import presentation.PresentationViewModel;

import views.EmoticonUpdatingTextView;

public final class VipContextualPresentationDialog extends GoDialogActivity {
    /**
     * Shared entry point; VipContextualPresentationMessage.perform opens the dialog through it.
     */
    public static final VipContextualPresentationLauncher launcher = new VipContextualPresentationLauncher(null);

    public final Lazy progressBar = lazyView(ViewIds.vip_presentation_progress);
    public final Lazy messageTextView = lazyView(ViewIds.vip_presentation_message);
    public final Lazy actionsLayout = lazyView(ViewIds.vip_presentation_actions);
    public final Lazy positiveButton = lazyView(ViewIds.vip_presentation_positive_button);
    public final Lazy negativeButton = lazyView(ViewIds.vip_presentation_negative_button);
    /**
     * The required context string written by VipContextualPresentationLauncher.start. It is used
     * both to load the presentation and to configure the store.
     */
    public final Lazy contextArg = lazyRequireStringArgument(VipContextualPresentationLauncher.EXTRA_CONTEXT);

    /**
     * Built from three getters: the activity's store, its default factory, and a null extras
     * producer, which falls back to the activity's default extras. The view model is created on
     * the first getViewModel call, in onCreate.
     */
    public final Lazy viewModel = new ViewModelLazy(
            Reflection.getOrCreateKotlinClass(PresentationViewModel.class),
            new ViewModelStoreGetter(this),
            new DefaultFactoryGetter(this),
            new CreationExtrasGetter(null, this));

    private EmoticonUpdatingTextView getMessageView() {
        return (EmoticonUpdatingTextView) messageTextView.getValue();
    }

    public final LinearLayout getActionsLayout() {
        return (LinearLayout) actionsLayout.getValue();
    }

    public final String getContextArg() {
        return (String) contextArg.getValue();
    }

    public final ProgressBar getProgressBar() {
        return (ProgressBar) progressBar.getValue();
    }

    public final PresentationViewModel getViewModel() {
        return (PresentationViewModel) viewModel.getValue();
    }

    public final Button getNegativeButton() {
        return (Button) negativeButton.getValue();
    }

    public final Button getPositiveButton() {
        return (Button) positiveButton.getValue();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setScreenContent(LayoutIds.vip_contextual_presentation_view);
        // subscribeOn keeps the load off the main thread; observeOn brings the result back to it
        // so the views can be changed.
        Disposable disposable = getViewModel().loadPresentation(getContextArg())
                .subscribeOn(AppSchedulers.io()).observeOn(AppSchedulers.mainThread()).subscribe(new Consumer<>() {
            @Override
            public void accept(Presentation presentation) {
                Intrinsics.checkNotNullParameter(presentation, "presentation");
                // Swaps the loading state for the content. The message and actions are made
                // visible only once a presentation has arrived.
                getProgressBar().setVisibility(View.GONE);
                getMessageView().setTextAndFormat(presentation.getMessage(),
                        false, false, false, true,
                        EmoticonModel.getInstance());
                getMessageView().setVisibility(View.VISIBLE);
                getPositiveButton().setText(presentation.getPositiveText());
                // Only actionType "0" opens the store for a single product. Any other value,
                // including null, opens the SMS configuration; for example, "1" uses createForSms.
                if (Intrinsics.areEqual(presentation.getActionType(), "0")) {
                    getPositiveButton().setOnClickListener(view -> openStoreForPresentation(presentation, view));
                } else {
                    getPositiveButton().setOnClickListener(view -> openStoreWithContext(view));
                }
                getNegativeButton().setText(presentation.getNegativeText());
                getNegativeButton().setOnClickListener(view -> dismissOnClick(view));
                getActionsLayout().setVisibility(View.VISIBLE);
                VipContextualPresentationDialog.this.setTitle(presentation.getTitle());
            }

            private void openStoreForPresentation(Presentation presentation, View v) {
                String productId = presentation.getProductId();
                // A presentation with actionType "0" must carry a product id; if it is null, the
                // click throws IllegalArgumentException.
                if (productId == null) {
                    throw new IllegalArgumentException("Required value was null.");
                }
                StoreActivity.launcher.launch(VipContextualPresentationDialog.this, StoreConfiguration.Companion
                        .createForProduct(getContextArg(), productId));
                // Finishing after the launch removes this dialog, so it is not left behind the
                // store screen.
                VipContextualPresentationDialog.this.finish();
            }

            private void openStoreWithContext(View v) {
                StoreActivity.launcher.launch(VipContextualPresentationDialog.this, StoreConfiguration.Companion.createForSms(
                        getContextArg()));
                finish();
            }

            private void dismissOnClick(View v) {
                VipContextualPresentationDialog.this.finish();
            }
        }, new Consumer<>() {
            @Override
            public void accept(Throwable t) {
                // Any load error just closes the dialog, without showing a message.
                Intrinsics.checkNotNullParameter(t, "error");
                VipContextualPresentationDialog.this.finish();
            }
        });
        Intrinsics.checkNotNullExpressionValue(disposable, "subscribe(...)");
        // Disposing on destroy stops a late result from touching the views of a destroyed
        // activity.
        this.disposeOnDestroy(disposable);
    }

    public static final class VipContextualPresentationLauncher {
        private static final String EXTRA_CONTEXT = "extra_context";

        public VipContextualPresentationLauncher(DefaultConstructorMarker marker) {
            this();
        }

        public VipContextualPresentationLauncher() {}

        public final void start(Activity activity, String context) {
            Intrinsics.checkNotNullParameter(activity, "activity");
            Intrinsics.checkNotNullParameter(context, "context");
            final Intent intent = new Intent(activity, VipContextualPresentationDialog.class);
            // FLAG_ACTIVITY_SINGLE_TOP stops a duplicate dialog from stacking on one already at
            // the top.
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra(EXTRA_CONTEXT, context);
            activity.startActivity(intent);
        }
    }
}
