/*
 * Hosts the store flow in one fragment container and picks the screen from the options states a
 * StoreViewModel emits. The view model is built lazily through ViewModelLazy, with a factory that
 * reads the StoreConfiguration that Launcher puts in the intent. onCreate takes one of two paths:
 * when all options are available it renders every state, otherwise it waits for the first
 * non-loading state and opens the requested option's details directly. Fragments are swapped with
 * replace under fixed tags, and the first path checks those tags so that screens in use are not
 * replaced.
 */
package im.twogo.godroid.store.ui;

import purchase.options.OptionsState;
import purchase.store.StoreConfiguration;
import purchase.store.StoreViewModel;
import purchase.store.StoreViewModelFactory;

import app.resources.LayoutIds;
import app.resources.StringResources;
import app.resources.ViewIds;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelLazy;
import androidx.lifecycle.ViewModelProvider;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Reflection;

import im.twogo.godroid.activities.EdgeToEdgeInsets;
import im.twogo.godroid.activities.GoActivity;

import app.db.ThemeUtils;

import app.billing.store.GoStorePurchaseOption;
import purchase.options.PurchaseOption;
import smspurchase.SmsSendRequest;

import java.util.Objects;

public final class StoreActivity extends GoActivity {
    public static final Launcher launcher = new Launcher(null);
    public final Lazy startingConfiguration;
    public final Lazy viewModel;

    public StoreActivity() {
        StoreActivity storeActivity = this;
        Function0 noArgFunction = () -> StoreActivity.createViewModelFactory(storeActivity);
        // The factory lambda reads startingConfiguration only when the view model is first
        // requested, so assigning that field after this line works as long as getViewModel is not
        // called from the constructor.
        this.viewModel = new ViewModelLazy(Reflection.getOrCreateKotlinClass(StoreViewModel.class), new ViewModelStoreProvider(storeActivity), noArgFunction, new ViewModelCreationExtrasProvider(null, storeActivity));
        // Keyed by the same extra name that Launcher writes.
        this.startingConfiguration = lazyRequireParcelableArgument("extra_starting_configuration", StoreConfiguration.class);
    }

    /**
     * Static bridge used by the subscriptions in onCreate; it only forwards to the instance
     * method.
     */
    public static final void showFragmentOn(StoreActivity storeActivity, Fragment fragment, String str) {
        storeActivity.showFragment(fragment, str);
    }

    public static final void showPurchaseStateOn(StoreActivity storeActivity, OptionsState optionsState) {
        storeActivity.showPurchaseState(optionsState);
    }

    public static final void launch(Activity activity, StoreConfiguration storeConfiguration) {
        launcher.launch(activity, storeConfiguration);
    }

    public static final ViewModelProvider.Factory createViewModelFactory(StoreActivity storeActivity) {
        StoreConfiguration startingConfiguration = storeActivity.getStartingConfiguration();
        return new StoreViewModelFactory(startingConfiguration);
    }

    public final StoreConfiguration getStartingConfiguration() {
        return (StoreConfiguration) this.startingConfiguration.getValue();
    }

    public final StoreViewModel getViewModel() {
        return (StoreViewModel) this.viewModel.getValue();
    }

    public final void showFragment(Fragment fragment, String str) {
        // replace removes whatever the container holds, so only the newest screen stays there, and
        // the tag lets later findFragmentByTag checks locate it. commit is asynchronous, so the
        // fragment is not yet in the manager when this returns.
        getSupportFragmentManager().beginTransaction().replace(ViewIds.store_root_fragment_container, fragment, str).commit();
    }

    public final void showPurchaseState(OptionsState optionsState) {
        // Each known state maps to one screen; any other state, null included, falls through to a
        // generic error fragment with a null message.
        if (optionsState instanceof OptionsState.LoadingState) {
            showFragment(LoadingFragment.factory.create(), "store_loading_tag");
            return;
        }
        if (optionsState instanceof OptionsState.ErrorState) {
            OptionsState.ErrorState errorState = (OptionsState.ErrorState) optionsState;
            errorState.getError();
            showFragment(StoreErrorFragment.Companion.newInstanceFromError(errorState.getError(), getString(StringResources.billing_error_unknown), false), "store_error_tag");
            return;
        }
        if (optionsState instanceof OptionsState.NotSupportedState) {
            showFragment(NotSupportedFragment.factory.create(), "store_notSupported_tag");
            return;
        }
        if (optionsState instanceof OptionsState.LoadedState) {
            showFragment(PurchaseOptionsFragment.Companion.createFragment(), "store_purchase_options_tag");
            return;
        }
        showFragment(StoreErrorFragment.Companion.newInstance(null, false), "store_error_tag");
    }

    @Override
    public ActionBar getSupportActionBar() {
        ActionBar supportActionBar = super.getSupportActionBar();
        // Throws when the theme provides no action bar, so the calls in onCreate never operate on
        // null.
        if (supportActionBar == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        return supportActionBar;
    }

    @Override
    public EdgeToEdgeInsets needsAdjustedInsetsForEdgeToEdge() {
        return EdgeToEdgeInsets.ONLY_NAVIGATION_BAR;
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The theme is applied before super.onCreate so it is in place before the window and the
        // action bar are set up.
        ThemeUtils.applyTheme(this);
        super.onCreate(bundle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setContentView(LayoutIds.activity_store);
        applyTopMarginToProtectActionBar(ViewIds.store_root_fragment_container);
        // The view model is created here on first access, and creating it reads the starting
        // configuration extra.
        if (getViewModel().isAllOptionsAvailable()) {
            // Follow every state change unless a purchase is being shown or processed
            io.reactivex.rxjava3.disposables.Disposable disposable = getViewModel().getPurchaseOptions().observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).subscribe(optionsState -> {
                StorePurchaseDetailsFragment.Companion companion = StorePurchaseDetailsFragment.Companion;
                FragmentManager supportFragmentManager = getSupportFragmentManager();
                // The details and processing screens are left in place while visible, so a state
                // emitted mid-purchase does not replace them; later states are rendered once
                // neither is showing.
                if (companion.isTagShowing(supportFragmentManager, "purchase_details_fragment_tag")) {
                    return;
                }
                LoadingFragment.Factory factory = LoadingFragment.factory;
                FragmentManager supportFragmentManager2 = getSupportFragmentManager();
                if (factory.isShowing(supportFragmentManager2, "processing_purchase_tag")) {
                    return;
                }
                StoreActivity.showPurchaseStateOn(this, optionsState);
            });
            disposeOnSaveInstanceState(disposable);
        } else {
            // Open the requested option directly once the options are loaded
            io.reactivex.rxjava3.disposables.Disposable disposable = getViewModel().getPurchaseOptions().observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).takeUntil(NotLoadingFilter.INSTANCE).doOnNext(optionsState2 -> {
                PurchaseOption purchaseOption = null;
                if (optionsState2 instanceof OptionsState.LoadedState) {
                    // For an SMS VIP package the first SmsSendRequest in the list is picked,
                    // whatever its product id.
                    if (getViewModel().isSmsVipPackage()) {
                        for (Object next : ((OptionsState.LoadedState) optionsState2).getOptions()) {
                            if ((PurchaseOption) next instanceof SmsSendRequest) {
                                purchaseOption = (PurchaseOption) next;
                                break;
                            }
                        }
                    } else {
                        String presentProductId = getViewModel().getPresentProductId();
                        // Outside the SMS case a product id is required; a null one throws here.
                        if (presentProductId == null) {
                            throw new IllegalArgumentException("Required value was null.");
                        }
                        for (Object next2 : ((OptionsState.LoadedState) optionsState2).getOptions()) {
                            PurchaseOption purchaseOption2 = (PurchaseOption) next2;
                            // Example: for options A with sku "x" and B with sku "y" and
                            // presentProductId "y", B is selected; an option with a null sku
                            // simply does not match.
                            if (purchaseOption2 instanceof GoStorePurchaseOption && Objects.equals(((GoStorePurchaseOption) purchaseOption2).getSku(), presentProductId)) {
                                purchaseOption = purchaseOption2;
                                break;
                            }
                        }
                    }
                    if (purchaseOption != null) {
                        // The option is selected on the view model before the details fragment is
                        // shown, under the tag that the all-options path checks.
                        getViewModel().selectOption(purchaseOption);
                        StoreActivity.showFragmentOn(this, StorePurchaseDetailsFragment.Companion.newInstance(), "purchase_details_fragment_tag");
                        return;
                    } else {
                        // When no option matches, this path ends on an error screen showing the
                        // option-missing string.
                        StoreActivity.showFragmentOn(this, StoreErrorFragment.Companion.newInstance(getString(StringResources.billing_error_option_missing), false), "store_error_tag");
                        return;
                    }
                } else {
                    // Loading, error, not-supported and unknown states reach here; the stream ends
                    // after the first state that NotLoadingFilter passes.
                    StoreActivity.showPurchaseStateOn(this, (OptionsState) optionsState2);
                    return;
                }
            }).subscribe();
            disposeOnSaveInstanceState(disposable);
        }
    }

    public static final class Launcher {
        public Launcher(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public Launcher() {
        }

        public final void launch(Activity activity, StoreConfiguration storeConfiguration) {
            Intent intent = new Intent(activity, StoreActivity.class);
            // ORs one flag bit into the intent's existing flags, leaving any flags already set in
            // place.
            intent.setFlags(intent.getFlags() | 536870912);
            // The configuration travels under the key that the activity's lazy argument reads.
            intent.putExtra("extra_starting_configuration", storeConfiguration);
            activity.startActivity(intent);
        }
    }
}
