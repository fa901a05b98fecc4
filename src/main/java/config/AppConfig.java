package config;

import android.os.Handler;
import android.os.Looper;

import java.util.List;

import app.billing.BillingOffersLoader;
import app.billing.Product;
import app.billing.store.GoStorePurchaseOption;
import app.command.CommandQueue;
import app.db.Either;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

/**
 * The store catalogue the server sends (PSBOG): the Play products to price through Play and the
 * offers paid other ways. Each refresh asks the server again and publishes the answer, or the
 * failure, to both streams.
 */
public final class AppConfig {

    private static final AppConfig instance = new AppConfig();

    private final BehaviorSubject<Either<List<Product>, Throwable>> purchaseOptions = BehaviorSubject.create();
    private final BehaviorSubject<Either<List<GoStorePurchaseOption>, Throwable>> productOptions = BehaviorSubject.create();

    private final BillingOffersLoader loader = new BillingOffersLoader(new Handler(Looper.getMainLooper()),
            CommandQueue.getInstance().defaultHandler) {
        @Override
        public void onLoadFailed() {
            Throwable error = new Throwable("The store catalogue could not be loaded!");
            purchaseOptions.onNext(Either.factory.rightOf(error));
            productOptions.onNext(Either.factory.rightOf(error));
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onOffersLoaded(List<? extends Product> products, List<? extends GoStorePurchaseOption> offers) {
            purchaseOptions.onNext(Either.factory.leftOf((List<Product>) products));
            productOptions.onNext(Either.factory.leftOf((List<GoStorePurchaseOption>) offers));
        }
    };

    private AppConfig() {
    }

    public static AppConfig getInstance() {
        return instance;
    }

    /** Asks the server for the catalogue again. */
    public void refresh() {
        loader.requestOffers();
    }

    /** The Play products of the catalogue, or the failure to load it; replays the latest. */
    public Observable<Either<List<Product>, Throwable>> observePurchaseOptions() {
        return purchaseOptions.hide();
    }

    /** The offers of the catalogue not paid through Play, or the failure; replays the latest. */
    public Observable<Either<List<GoStorePurchaseOption>, Throwable>> observeProductOptions() {
        return productOptions.hide();
    }
}
