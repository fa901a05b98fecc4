package im.twogo.godroid.store.ui;

import androidx.fragment.app.Fragment;

import b8.n_2;

/**
 * A null producer, or one that returns null, falls back to the activity's default creation extras.
 * The fragment always passes null.
 */
public final class CreationExtrasProvider extends n_2 implements a8.a_2 {
    private final a8.a_2 extrasProducer;
    private final Fragment fragment;

    public CreationExtrasProvider(a8.a_2 extrasProducer, Fragment fragment) {
        super(0);
        this.extrasProducer = extrasProducer;
        this.fragment = fragment;
    }

    @Override
    public final n1.a_2 invoke() {
        n1.a_2 creationExtras;
        a8.a_2 producer = this.extrasProducer;
        return (producer == null || (creationExtras = (n1.a_2) producer.invoke()) == null) ? this.fragment.requireActivity().getDefaultViewModelCreationExtras() : creationExtras;
    }
}
