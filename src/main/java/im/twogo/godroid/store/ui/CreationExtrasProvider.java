/*
 * Supplies the CreationExtras used to create a fragment's view model, falling back to the host
 * activity's defaults.
 */
package im.twogo.godroid.store.ui;

import androidx.fragment.app.Fragment;

import kotlin.jvm.internal.Lambda;

public final class CreationExtrasProvider extends Lambda implements kotlin.jvm.functions.Function0 {
    private final kotlin.jvm.functions.Function0 extrasProducer;
    private final Fragment fragment;

    public CreationExtrasProvider(kotlin.jvm.functions.Function0 extrasProducer, Fragment fragment) {
        super(0);
        this.extrasProducer = extrasProducer;
        this.fragment = fragment;
    }

    @Override
    public final androidx.lifecycle.viewmodel.CreationExtras invoke() {
        androidx.lifecycle.viewmodel.CreationExtras creationExtras;
        kotlin.jvm.functions.Function0 producer = this.extrasProducer;
        // Uses the producer's extras when a producer exists and returns non-null; otherwise,
        // including the null producer PurchaseOptionsFragment passes, it takes the activity's
        // default extras, and requireActivity throws if the fragment is detached.
        return (producer == null || (creationExtras = (androidx.lifecycle.viewmodel.CreationExtras) producer.invoke()) == null) ? this.fragment.requireActivity().getDefaultViewModelCreationExtras() : creationExtras;
    }
}
