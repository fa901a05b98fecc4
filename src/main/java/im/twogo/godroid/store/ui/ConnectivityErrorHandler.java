/*
 * Rx error consumer that ignores the error's details and shows the fragment's not-connected screen
 * for any throwable.
 */
package im.twogo.godroid.store.ui;

public final class ConnectivityErrorHandler implements io.reactivex.rxjava3.functions.Consumer {

    private final PurchaseOptionsFragment fragment;

    public ConnectivityErrorHandler(PurchaseOptionsFragment fragment) {
        this.fragment = fragment;
    }

    public final void handleError(Throwable it) {
        this.fragment.showConnectivity();
    }

    @Override
    public void accept(Object p0) {
        handleError((Throwable) p0);
    }
}
