/*
 * Shows the store's purchase options as a list and runs the flow that each tap starts.
 * onViewCreated subscribes to the activity-scoped StoreViewModel and turns each loaded options
 * state into adapter rows. onOptionClicked then dispatches on the row type: options with a request
 * open a details screen, and ProductDetails options without one start a purchase behind a
 * processing screen and a back-blocking callback. Manual SMS options fetch a short code and show
 * dialogs, and the manual group row shows an instruction message. Result screens are stacked in
 * one container on the parent fragment manager's back stack, and the purchase callbacks pop the
 * processing screen and remove the back callback.
 */
package im.twogo.godroid.store.ui;

import app.billing.store.GoStorePurchaseOption;

import app.command.ServerRequests;

import app.billing.ProductDetails;

import purchase.options.PurchaseOption;

import app.resources.LayoutIds;
import app.resources.StringResources;
import app.resources.ViewIds;

import smspurchase.ManualPurchaseOption;
import smspurchase.SmsOption;

import W8.SmsCodeManager;

import purchase.options.OptionsState;

import app.db.AlertAction;
import app.db.ViewUtils;

import purchase.store.StoreViewModel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.lifecycle.LifecycleOwner;

import fragments.GoLayoutFragment;

import im.twogo.godroid.activities.gocredits.GoCreditsOptionsAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import views.ExceptionCatchingListView;

public final class PurchaseOptionsFragment extends GoLayoutFragment {
    public static final Companion Companion = new Companion();

    /**
     * Store, creation extras and factory all come from the host activity, so StoreViewModel is
     * scoped to the activity rather than this fragment. It is created on the first getValue, which
     * throws if the fragment is not attached.
     */
    public final kotlin.Lazy viewModel = FragmentViewModelLazyKt.createViewModelLazy(this, kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(StoreViewModel.class), new FragmentViewModelStoreProvider(this), new CreationExtrasProvider(null, this), new ViewModelFactoryProvider(this));

    public final kotlin.Lazy purchaseOptionsList = lazyView(ViewIds.store_purchase_options_list);

    /**
     * Built on first use with requireContext, so the first access needs an attached fragment.
     */
    public final kotlin.Lazy optionsAdapter = kotlin.LazyKt.lazy(() -> createOptionsAdapter(this));

    /**
     * Only reaches the back dispatcher in onOptionClicked. Every end of a purchase (success,
     * PurchaseErrorHandler, onDestroyView) calls remove so that back navigates again.
     */
    public final BlockingBackCallback backPressedCallback = new BlockingBackCallback(this);

    public static final class Companion {
        public Companion() {
        }

        public final PurchaseOptionsFragment createFragment() {
            return new PurchaseOptionsFragment();
        }
    }

    public final GoCreditsOptionsAdapter getOptionsAdapter() {
        return (GoCreditsOptionsAdapter) this.optionsAdapter.getValue();
    }

    public final ExceptionCatchingListView getListView() {
        return (ExceptionCatchingListView) this.purchaseOptionsList.getValue();
    }

    private final StoreViewModel getViewModel() {
        return (StoreViewModel) this.viewModel.getValue();
    }

    @Override
    public int viewId() {
        return LayoutIds.fragment_store_purchase_options;
    }

    public static final GoCreditsOptionsAdapter createOptionsAdapter(PurchaseOptionsFragment fragment) {
        return new GoCreditsOptionsAdapter(fragment.requireContext());
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        getListView().setAdapter(getOptionsAdapter());
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView adapterView, View view2, int i, long j) {
                PurchaseOptionsFragment.onOptionClicked(PurchaseOptionsFragment.this, adapterView, view2, i, j);
            }
        });
        // Only LoadedState values pass the filter, and they are delivered on the main thread,
        // where the adapter is touched; each one replaces the whole row list.
        io.reactivex.rxjava3.disposables.Disposable subscription = getViewModel().getPurchaseOptions().filter(CompletedStateFilter.INSTANCE).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).doOnNext(new io.reactivex.rxjava3.functions.Consumer() {
            public final void onState(OptionsState state) {
                OptionsState.LoadedState loadedState = (OptionsState.LoadedState) state;
                Iterable options = loadedState.getOptions();
                // Each option maps to exactly one row view. SmsOption is tested first, then
                // ProductDetails, so an option matching several types gets the earlier
                // view. Any other type throws and ends the subscription.
                Collection items = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(options, 10));
                for (Object element : options) {
                    PurchaseOption option = (PurchaseOption) element;
                    GoCreditsOptionsAdapter.GoCreditsItemViewBase goCreditsItemViewBase = option instanceof SmsOption ? new GoCreditsOptionsAdapter.SmsCodeItemView((SmsOption) option) : option instanceof ProductDetails ? new GoCreditsOptionsAdapter.PlayStoreItemView((ProductDetails) option) : (!(option instanceof GoStorePurchaseOption) || (option instanceof ProductDetails)) ? null : new GoCreditsOptionsAdapter.GoStoreItemView((GoStorePurchaseOption) option);
                    if (goCreditsItemViewBase == null) {
                        throw new IllegalStateException("Unsupported view type!".toString());
                    }
                    items.add(goCreditsItemViewBase);
                }
                // A mutable copy is needed because the manual group row is inserted by index
                // below.
                List mutableItems = kotlin.collections.CollectionsKt.toMutableList(items);
                if (loadedState.getAddManualSmsOption()) {
                    Iterable allOptions = loadedState.getOptions();
                    Collection manualOptions = new ArrayList();
                    for (Object element : allOptions) {
                        if (element instanceof ManualPurchaseOption) {
                            manualOptions.add(element);
                        }
                    }
                    // The manual row gathers every ManualPurchaseOption in the state and goes in
                    // at getAddManualSmsOptionAtIndex, which must lie in 0..size or add throws.
                    // Example: with three rows and index 1, the order is row, manual, row, row.
                    mutableItems.add(loadedState.getAddManualSmsOptionAtIndex(), new GoCreditsOptionsAdapter.ManualOptionItemView("Get GoCredits Manually", (List) manualOptions));
                }
                // Replaces the adapter rows; onOptionClicked later reads tapped positions from
                // this list.
                PurchaseOptionsFragment.this.getOptionsAdapter().setData(mutableItems);
            }

            @Override
            public void accept(Object o) {
                onState((OptionsState) o);
            }
        }).subscribe();
        disposeOnDestroy(subscription);
    }

    /**
     * Dispatches a row tap by the row's type; rows of any other type do nothing.
     */
    public static final void onOptionClicked(PurchaseOptionsFragment fragment, AdapterView adapterView, View view, int position, long id) {
        // position comes from the list view and indexes the rows last passed to setData.
        GoCreditsOptionsAdapter.GoCreditsItemViewBase item = fragment.getOptionsAdapter().getItem(position);
        if (item instanceof GoCreditsOptionsAdapter.PlayStoreItemView) {
            ProductDetails purchaseOption = ((GoCreditsOptionsAdapter.PlayStoreItemView) item).purchaseOption;
            // A non-null request sends the option to the details screen: the view model records
            // the selection and StorePurchaseDetailsFragment is pushed over the list.
            if (purchaseOption.getRequest() != null) {
                fragment.getViewModel().selectOption(purchaseOption);
                fragment.showPurchaseDetails();
                return;
            }
            // Block back navigation until the purchase completes or fails.
            androidx.activity.OnBackPressedDispatcher onBackPressedDispatcher = fragment.requireActivity().getOnBackPressedDispatcher();
            LifecycleOwner viewLifecycleOwner = fragment.getViewLifecycleOwner();
            // Tied to the view lifecycle, so the dispatcher also drops the callback when the view
            // is destroyed.
            onBackPressedDispatcher.addCallback(viewLifecycleOwner, fragment.backPressedCallback);
            // The processing screen is pushed before the purchase starts, so isProcessingShown
            // finds it when the result arrives.
            fragment.showProcessingPurchase();
            StoreViewModel viewModel = fragment.getViewModel();
            FragmentActivity requireActivity = fragment.requireActivity();
            // The result is observed on the main thread because both outcomes change fragments.
            // Success only unwinds the processing state, while errors go to PurchaseErrorHandler
            // with this option so it can pick the result screen.
            io.reactivex.rxjava3.disposables.Disposable subscription = viewModel.purchase(requireActivity, purchaseOption, null).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).subscribe(() -> onPurchaseCompleted(fragment), new PurchaseErrorHandler(fragment, purchaseOption));
            fragment.disposeOnDestroy(subscription);
            return;
        }
        if (item instanceof GoCreditsOptionsAdapter.SmsCodeItemView) {
            SmsOption purchaseOption2 = ((GoCreditsOptionsAdapter.SmsCodeItemView) item).purchaseOption;
            if (purchaseOption2.getRequest() != null) {
                fragment.getViewModel().selectOption(purchaseOption2);
                fragment.showPurchaseDetails();
                return;
            }
            // Without a request, only a ManualPurchaseOption can be handled here; any other
            // SmsOption throws.
            if (!(purchaseOption2 instanceof ManualPurchaseOption)) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            StoreViewModel viewModel2 = fragment.getViewModel();
            String code = ((ManualPurchaseOption) purchaseOption2).getCode();
            // The short-code request runs on the IO scheduler and reports back on the main thread.
            // Success opens the SMS codes dialog, and any error shows the not-connected screen.
            io.reactivex.rxjava3.disposables.Disposable subscription = viewModel2.requestShortCode(code).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).subscribe(() -> onShortCodeReceived(fragment, purchaseOption2), new ConnectivityErrorHandler(fragment));
            fragment.disposeOnDestroy(subscription);
            return;
        }
        if (item instanceof GoCreditsOptionsAdapter.ManualOptionItemView) {
            List<ManualPurchaseOption> list = ((GoCreditsOptionsAdapter.ManualOptionItemView) item).smsPurchaseOptions;
            // Builds one string: the instruction, then, for each option, four spaces and "*code*
            // for amount (shortCode)". Example: code A, amount 50 and short code 123 append "
            // *A* for 50 (123)". No line breaks are added between options.
            StringBuilder message = new StringBuilder();
            message.append("To get more GoCredits SMS the words");
            message.append(" \"2go credits\" to:");
            for (ManualPurchaseOption label : list) {
                ManualPurchaseOption smsOption = label;
                StringBuilder manualPurchaseLabel = new StringBuilder();
                manualPurchaseLabel.append("*");
                manualPurchaseLabel.append(smsOption.getCode());
                manualPurchaseLabel.append("*");
                manualPurchaseLabel.append(" for ");
                manualPurchaseLabel.append(smsOption.getCreditAmount());
                manualPurchaseLabel.append(" (");
                manualPurchaseLabel.append(smsOption.getShortCode());
                manualPurchaseLabel.append(")");
                message.append("    ");
                message.append(manualPurchaseLabel);
            }
            // An empty list still shows the dialog, holding only the instruction text.
            new AlertAction("Get GoCredits", message.toString()).perform(fragment.requireActivity());
            return;
        }
        if (item instanceof GoCreditsOptionsAdapter.GoStoreItemView) {
            PurchaseOption purchaseOption3 = ((GoCreditsOptionsAdapter.GoStoreItemView) item).purchaseOption;
            // GoStore options without a request are ignored.
            if (purchaseOption3.getRequest() != null) {
                fragment.getViewModel().selectOption(purchaseOption3);
                fragment.showPurchaseDetails();
            }
        }
    }

    /**
     * Success path of a purchase: makes back navigate normally again and, if the processing screen
     * is still showing, pops the newest back-stack entry, which showProcessingPurchase added.
     */
    public static final void onPurchaseCompleted(PurchaseOptionsFragment fragment) {
        fragment.backPressedCallback.remove();
        if (fragment.isProcessingShown()) {
            fragment.getParentFragmentManager().popBackStack();
        }
    }

    /**
     * Runs after the short-code request succeeds, with the tapped option already checked to be a
     * ManualPurchaseOption. A null short code throws instead of opening the dialog.
     */
    public static final void onShortCodeReceived(PurchaseOptionsFragment fragment, SmsOption option) {
        Activity activity = fragment.requireActivity();
        ManualPurchaseOption purchaseOption = (ManualPurchaseOption) option;
        String code = purchaseOption.getCode();
        String shortCode = purchaseOption.getShortCode();
        if (shortCode == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        String smsText = purchaseOption.getSmsText();
        String creditAmount = purchaseOption.getCreditAmount();
        fragment.showSmsCodesDialog(activity, code, shortCode, smsText, creditAmount);
    }

    /**
     * True when LoadingFragment's factory reports a fragment under the processing tag in the
     * parent manager, the tag that showProcessingPurchase uses.
     */
    public final boolean isProcessingShown() {
        LoadingFragment.Factory companion = LoadingFragment.factory;
        FragmentManager parentFragmentManager = getParentFragmentManager();
        return companion.isShowing(parentFragmentManager, "processing_purchase_tag");
    }

    public final void showPurchaseDetails() {
        // Adds rather than replaces, so the list stays underneath, and records a back-stack entry
        // so that back or popBackStack removes the screen. The other show methods follow the same
        // pattern with their own fragment and tag.
        getParentFragmentManager().beginTransaction().add(ViewIds.store_root_fragment_container, StorePurchaseDetailsFragment.Companion.newInstance(), "purchase_details_fragment_tag").setTransition(4099).setReorderingAllowed(true).addToBackStack(null).commit();
    }

    public final void showProcessingPurchase() {
        getParentFragmentManager().beginTransaction().add(ViewIds.store_root_fragment_container, LoadingFragment.factory.create(), "processing_purchase_tag").setTransition(4099).setReorderingAllowed(true).addToBackStack(null).commit();
    }

    /**
     * Second step of the SMS flow: tries to send the SMS from the activity and reports a different
     * code to sendSmsRetryError for success and failure. Only when sending fails is a dialog shown
     * with the manual instructions built from amount, short code, text and code.
     */
    public final void showManualSmsDialog(Activity activity, final String code, final String smsText, final String creditAmount, String shortCode) {
        if (SmsCodeManager.sendSmsFromActivity(activity, code, smsText)) {
            ServerRequests.sendSmsRetryError(10, code, smsText);
            return;
        }
        ServerRequests.sendSmsRetryError(4, code, smsText);
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle(StringResources.sms_codes_title);
        dialog.setMessage(ViewUtils.formatText(getString(StringResources.sms_manual_buy, creditAmount, shortCode, smsText, code)));
        dialog.setPositiveButton(getString(android.R.string.ok), null);
        dialog.show();
    }

    /**
     * First step of the SMS flow: shows the short code. OK leads on to showManualSmsDialog, and
     * cancel only closes the dialog.
     */
    public final void showSmsCodesDialog(final Activity activity, final String code, final String shortCode, final String smsText, final String creditAmount) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle(StringResources.sms_codes_title);
        dialog.setMessage(getString(StringResources.sms_codes_message, shortCode));
        dialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                PurchaseOptionsFragment.onSmsCodesConfirmed(PurchaseOptionsFragment.this, activity, code, smsText, creditAmount, shortCode, dialogInterface, i);
            }
        });
        dialog.setNegativeButton(getString(android.R.string.cancel), null);
        dialog.show();
    }

    public static final void onSmsCodesConfirmed(PurchaseOptionsFragment fragment, Activity activity, String code, String smsText, String creditAmount, String shortCode, DialogInterface dialogInterface, int i) {
        // Passes the values captured by the dialog through in the order that showManualSmsDialog
        // expects.
        fragment.showManualSmsDialog(activity, code, smsText, creditAmount, shortCode);
    }

    /**
     * Pushes StoreErrorFragment with a ready-made message; the boolean is passed through to it
     * unchanged.
     */
    final void showError(final String error, final boolean crittercism) {
        getParentFragmentManager().beginTransaction().add(ViewIds.store_root_fragment_container, StoreErrorFragment.Companion.newInstance(error, crittercism), "store_error_tag").setTransition(4099).setReorderingAllowed(true).addToBackStack(null).commit();
    }

    /**
     * Like showError, except that StoreErrorFragment builds its content from the throwable and the
     * optional message.
     */
    final void showErrorWithCause(final Throwable cause, final String message, final boolean crittercism) {
        getParentFragmentManager().beginTransaction().add(ViewIds.store_root_fragment_container, StoreErrorFragment.Companion.newInstanceFromError(cause, message, crittercism), "store_error_tag").setTransition(4099).setReorderingAllowed(true).addToBackStack(null).commit();
    }

    final void showAlreadyOwned() {
        getParentFragmentManager().beginTransaction().add(ViewIds.store_root_fragment_container, AlreadyOwnedFragment.factory.create(), "store_already_owned_tag").setTransition(4099).setReorderingAllowed(true).addToBackStack(null).commit();
    }

    final void showConnectivity() {
        getParentFragmentManager().beginTransaction().add(ViewIds.store_root_fragment_container, NotConnectedFragment.factory.create(), "store_connectivity_tag").setTransition(4099).setReorderingAllowed(true).addToBackStack(null).commit();
    }

    final void showPending() {
        getParentFragmentManager().beginTransaction().add(ViewIds.store_root_fragment_container, PendingFragment.factory.create(), "store_pending_tag").setTransition(4099).setReorderingAllowed(true).addToBackStack(null).commit();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the callback here covers a view destroyed while a purchase is still running.
        this.backPressedCallback.remove();
    }
}
