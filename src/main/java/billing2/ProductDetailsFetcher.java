/*
 * Turns a non-empty list of products into offers backed by Play Billing product details. The
 * constructor splits the products into in-app and subscription maps keyed by SKU.
 * queryProductDetails queries each non-empty group, maps every returned ProductDetails back to its
 * Product and calls toOffer on it. A failed group becomes a Right error value instead of failing
 * the whole call, and collectProductDetails merges both groups, preferring any offers over errors.
 * Nothing reaches the billing client until the returned Single is subscribed.
 */
package billing2;

import kotlin.collections.MapsKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.CollectionsKt;

import android.annotation.SuppressLint;

import app.billing.Product;
import app.billing.ProductDetails;

import app.billing.purchase.Product.ProductType;

import app.db.Either;

import kotlin.jvm.internal.Intrinsics;

import billing.connection.BillingError;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;

import io.reactivex.rxjava3.functions.Function;

public final class ProductDetailsFetcher {
    private final BillingClient billingClient;
    /**
     * Both maps keep insertion order. If two products share a SKU, the later one replaces the
     * earlier value while keeping the first position.
     */
    private final Map<String, Product> inAppOptions;
    private final Map<String, Product> subscriptionOptions;

    public ProductDetailsFetcher(final BillingClient billingClient, final List<? extends Product> partialPurchaseOptions) {
        Intrinsics.checkNotNullParameter(billingClient, "billingClient");
        Intrinsics.checkNotNullParameter(partialPurchaseOptions, "partialPurchaseOptions");
        this.billingClient = billingClient;
        // An empty list throws IllegalArgumentException before any map is built.
        if(partialPurchaseOptions.isEmpty()) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        Map map = new LinkedHashMap();
        Map map1 = new LinkedHashMap();
        for( Object item : partialPurchaseOptions) {
            Product option = (Product)item;
            // Products of any other type land in neither map and are never queried.
            if(option.getProductType().getType() == ProductType.IN_APP)
            {
                map.put(option.getSku(), item);
            }
            else if(option.getProductType().getType() == ProductType.SUBSCRIPTION)
            {
                map1.put(option.getSku(), item);
            }
        }
        // toMap returns read-only copies, fixed from here on.
        inAppOptions = MapsKt.toMap(map);
        subscriptionOptions = MapsKt.toMap(map1);
    }

    private final Single queryProductDetailsSingle(final QueryProductDetailsParams params) {
        // replay(1).autoConnect() starts the query at the first subscription and caches the one
        // list it emits. Later subscribers, including a resubscription of the Single from
        // queryProductDetails, reuse that answer instead of querying again. firstOrError turns the
        // first item into the Single's value and passes a BillingError on as an error.
        Single single = Observable.create(emitter -> startProductQuery(ProductDetailsFetcher.this, params, emitter))
                .replay(1).autoConnect().firstOrError();
        Intrinsics.checkNotNullExpressionValue(single, "firstOrError(...)");
        return single;
    }

    /**
     * When the connection state is not 2 (connected), this fails with a BillingError with code -1 and sends no query. Otherwise
     * ProductDetailsCallback forwards the client's answer.
     */
    private static void startProductQuery(ProductDetailsFetcher fetcher, QueryProductDetailsParams params,
                                          ObservableEmitter emitter) {
        Intrinsics.checkNotNullParameter(emitter, "emitter");
        // Connection state 2 means the client is connected.
        if(fetcher.billingClient.getConnectionState() != 2) {
            synchronized (emitter) {
                emitter.tryOnError(new BillingError(-1, "Billing Client is not connected!"));
            }
        } else {
            fetcher.billingClient.queryProductDetailsAsync(params, new ProductDetailsCallback(emitter));
        }
    }

    // Emits all fetched product details, or the first error if no details were
    // fetched and at least one query failed.
    private static void collectProductDetails(final Single combined, final SingleEmitter emitter) {
        Intrinsics.checkNotNullParameter(emitter, "emitter");
        // Blocks the subscribing thread until both group queries have answered. combined always
        // yields exactly two entries, in-app first, because each group recovers its errors with
        // onErrorReturn.
        Object blockingResult = combined.blockingGet();
        Intrinsics.checkNotNullExpressionValue(blockingResult, "blockingGet(...)");
        Iterable results = (Iterable)(List)blockingResult;
        ArrayList failedResults = new ArrayList();

        for(Object item : results) {
            // Here Right holds a Throwable from mapInAppError or mapSubscriptionError, and Left
            // holds a group's offer list.
            if(((Either)item).isRight()) {
                failedResults.add(item);
            }
        }
        // collectionSizeOrDefault sizes the new list to the source collection's size, falling back
        // to 10 only for an iterable that is not a collection.
        ArrayList errors = new ArrayList(CollectionsKt.collectionSizeOrDefault(failedResults, 10));
        int failedCount = failedResults.size();

        for(int i = 0; i < failedCount; ++i) {
            Object item = failedResults.get(i);
            errors.add((Throwable)(((Either)item).getRight()));
        }

        ArrayList successResults = new ArrayList();

        for(Object item : results) {
            if(((Either)item).isLeft()) {
                successResults.add(item);
            }
        }

        Collection products = new ArrayList(CollectionsKt.collectionSizeOrDefault(successResults, 10));
        int successCount = successResults.size();

        for(int i = 0; i < successCount; ++i) {
            Object item = successResults.get(i);
            products.add((List)(((Either)item).getLeft()));
        }

        // Example: in-app fails with error E while subscriptions return an empty list, so the
        // flattened offers are empty and errors holds E, and E is emitted. Had subscriptions
        // returned two offers, the Single would succeed with those two and E would be dropped. If
        // both groups fail, the in-app error wins because it comes first. Two empty groups with no
        // errors succeed with an empty list.
        if(CollectionsKt.flatten(products).isEmpty() && !errors.isEmpty()) {
            emitter.tryOnError((Throwable)CollectionsKt.first(errors));
        } else {
            // Rebuilds the same Left lists as above. The flattened result keeps in-app offers
            // ahead of subscription offers.
            ArrayList successResults1 = new ArrayList();

            for(Object item : results) {
                if(((Either)item).isLeft()) {
                    successResults1.add(item);
                }
            }

            Collection products1 = new ArrayList(CollectionsKt.collectionSizeOrDefault(successResults1, 10));
            int successCount1 = successResults1.size();

            for(int i = 0; i < successCount1; ++i) {
                Object item = successResults1.get(i);
                products1.add((List)(((Either)item).getLeft()));
            }

            emitter.onSuccess(CollectionsKt.flatten(products1));
        }
    }

    /**
     * onErrorReturn target for the in-app group. It wraps any error as a Right so the
     * concatenation goes on to the subscription group.
     */
    private static Either mapInAppError(final Throwable error) {
        Intrinsics.checkNotNullParameter(error, "it");
        return Either.factory.rightOf(error);
    }

    /**
     * Same wrapping for the subscription group's errors.
     */
    private static Either mapSubscriptionError(final Throwable error) {
        Intrinsics.checkNotNullParameter(error, "it");
        return Either.factory.rightOf(error);
    }

    @SuppressLint("CheckResult")
    public final Single queryProductDetails() {
        // Requests use getProductId(), but the maps are keyed by getSku(). The lookups below use
        // details.getProductId() against those keys, so the two ids must agree.
        Iterable<Product> inAppValues = inAppOptions.values();
        Collection inAppIds = new ArrayList(CollectionsKt.collectionSizeOrDefault(inAppValues, 10));
        for(Product option : inAppValues) {
            inAppIds.add(option.getProductType().getProductId());
        }
        List inAppSkuList = CollectionsKt.toList(inAppIds);
        Single inAppSingle;
        // An empty group skips the billing client and contributes an empty list, which counts as
        // success with no offers.
        if(!inAppSkuList.isEmpty()) {
            QueryProductDetailsParams.Builder builder = QueryProductDetailsParams.newBuilder();
            ArrayList productList = new ArrayList(CollectionsKt.collectionSizeOrDefault(inAppSkuList, 10));
            for(String sku : (Iterable<String>)inAppSkuList) {
                // "inapp" and "subs" are the Play Billing product-type strings for one-time
                // products and subscriptions.
                productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType("inapp").build());
            }
            QueryProductDetailsParams params = builder.setProductList(productList).build();
            Intrinsics.checkNotNullExpressionValue(params, "build(...)");
            inAppSingle = queryProductDetailsSingle(params);
        } else {
            inAppSingle = Single.just(CollectionsKt.emptyList());
            Intrinsics.checkNotNull(inAppSingle);
        }

        Iterable<Product> subscriptionValues = subscriptionOptions.values();
        Collection subscriptionIds = new ArrayList(CollectionsKt.collectionSizeOrDefault(subscriptionValues, 10));
        for(Product option : subscriptionValues) {
            subscriptionIds.add(option.getProductType().getProductId());
        }
        List subsSkuList = CollectionsKt.toList(subscriptionIds);
        Single subsSingle;
        if(!subsSkuList.isEmpty()) {
            QueryProductDetailsParams.Builder builder = QueryProductDetailsParams.newBuilder();
            ArrayList productList = new ArrayList(CollectionsKt.collectionSizeOrDefault(subsSkuList, 10));
            for(String sku : (Iterable<String>)subsSkuList) {
                productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType("subs").build());
            }
            QueryProductDetailsParams params = builder.setProductList(productList).build();
            Intrinsics.checkNotNullExpressionValue(params, "build(...)");
            subsSingle = queryProductDetailsSingle(params);
        } else {
            subsSingle = Single.just(CollectionsKt.emptyList());
            Intrinsics.checkNotNull(subsSingle);
        }

        Single inAppResult = inAppSingle.map(new Function() {
            public final Either<List<ProductDetails>, Throwable> toPurchaseOptions(
                    List<com.android.billingclient.api.ProductDetails> productDetails) {
                Intrinsics.checkNotNullParameter(productDetails, "productDetails");
                Either.Factory factory = Either.factory;
                ProductDetailsFetcher fetcher = ProductDetailsFetcher.this;
                Collection options = new ArrayList(CollectionsKt.collectionSizeOrDefault(productDetails, 10));
                for(com.android.billingclient.api.ProductDetails details : productDetails) {
                    // Only the in-app map is searched, so each returned detail's product id must be one
                    // of its keys.
                    Product option = (Product)getInAppOptions(fetcher).get(details.getProductId());
                    // If a returned product id is not a key, checkNotNull throws a
                    // NullPointerException inside map. onErrorReturn below turns it into a Right,
                    // so the mismatch appears as the whole group failing.
                    Intrinsics.checkNotNull(option);
                    options.add(option.toOffer(details));
                }

                return factory.leftOf(CollectionsKt.toList(options));
            }

            @Override
            public Object apply(Object o) {
                return toPurchaseOptions((List) o);
            }
        }).onErrorReturn(error -> mapInAppError((Throwable) error));

        Intrinsics.checkNotNullExpressionValue(inAppResult, "onErrorReturn(...)");

        Single subsResult = subsSingle.map(new Function() {
            public final Either<List<ProductDetails>, Throwable> toPurchaseOptions(
                    List<com.android.billingclient.api.ProductDetails> productDetails) {
                Intrinsics.checkNotNullParameter(productDetails, "productDetails");
                Either.Factory factory = Either.factory;
                ProductDetailsFetcher fetcher = ProductDetailsFetcher.this;
                Collection options = new ArrayList(CollectionsKt.collectionSizeOrDefault(productDetails, 10));
                for(com.android.billingclient.api.ProductDetails details : productDetails) {
                    // Same lookup against the subscription map. A missing key fails the
                    // subscription group the same way.
                    Product option = (Product)getSubscriptionOptions(fetcher).get(details.getProductId());
                    Intrinsics.checkNotNull(option);
                    options.add(option.toOffer(details));
                }

                return factory.leftOf(CollectionsKt.toList(options));
            }

            @Override
            public Object apply(Object o) {
                return toPurchaseOptions((List) o);
            }
        }).onErrorReturn(error -> mapSubscriptionError((Throwable) error));
        Intrinsics.checkNotNullExpressionValue(subsResult, "onErrorReturn(...)");
        // concat subscribes to the subscription result only after the in-app result has succeeded,
        // so the two queries run one after the other.
        Single combined = Single.concat(inAppResult, subsResult).toList();
        Intrinsics.checkNotNullExpressionValue(combined, "toList(...)");
        // Wrapping the merge in Single.create delays the blocking work until subscription, and
        // every subscriber runs collectProductDetails on its own.
        Single result = Single.create(emitter -> collectProductDetails(combined, emitter));
        Intrinsics.checkNotNullExpressionValue(result, "create(...)");
        return result;
    }

    /**
     * Static accessors through which the anonymous mapping functions read the maps.
     */
    public static Map getInAppOptions(ProductDetailsFetcher fetcher) {
        return fetcher.inAppOptions;
    }

    public static Map getSubscriptionOptions(ProductDetailsFetcher fetcher) {
        return fetcher.subscriptionOptions;
    }
}
