package billing2;

import N7.K_2;
import N7.q_2;
import N7.r_2;
import N7.y_2;

import android.annotation.SuppressLint;

import app.billing.Product;
import app.billing.ProductDetails;

import app.billing.purchase.Product.ProductType;

import app.db.Either;

import b8.m_2;

import billing.connection.BillingError;

import h2.a_2;
import h2.k_2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import l7.n_2;
import l7.o_2;
import l7.t_2;
import l7.u_2;

import o7.g_2;

/**
 * Queries details for a fixed set of products. They are split by type into in-app and subscription
 * maps keyed by getSku(). Each returned detail is mapped back to its Product through those maps.
 */
public final class ProductDetailsFetcher {
    private final a_2 billingClient;
    private final Map<String, Product> inAppOptions;
    private final Map<String, Product> subscriptionOptions;

    public ProductDetailsFetcher(final a_2 billingClient, final List<? extends Product> partialPurchaseOptions) {
        m_2.e(billingClient, "billingClient");
        m_2.e(partialPurchaseOptions, "partialPurchaseOptions");
        this.billingClient = billingClient;
        // An empty list throws IllegalArgumentException. Products of any other type are dropped. A
        // later product with the same sku replaces the earlier one in its map.
        if(partialPurchaseOptions.isEmpty()) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        Map map = new LinkedHashMap();
        Map map1 = new LinkedHashMap();
        for( Object item : partialPurchaseOptions) {
            Product option = (Product)item;
            if(option.getProductType().getType() == ProductType.IN_APP)
            {
                map.put(option.getSku(), item);
            }
            else if(option.getProductType().getType() == ProductType.SUBSCRIPTION)
            {
                map1.put(option.getSku(), item);
            }
        }
        inAppOptions = K_2.q(map);
        subscriptionOptions = K_2.q(map1);
    }

    private final t_2 queryProductDetailsSingle(final k_2 params) {
        t_2 single = n_2.i(emitter -> startProductQuery(ProductDetailsFetcher.this, params, emitter))
                .I(1).V().u();
        m_2.d(single, "firstOrError(...)");
        return single;
    }

    /**
     * When a() is not 2, this fails with a BillingError with code -1 and sends no query. Otherwise
     * ProductDetailsCallback forwards the client's answer.
     */
    private static void startProductQuery(ProductDetailsFetcher fetcher, k_2 params,
                                          o_2 emitter) {
        m_2.e(emitter, "emitter");
        // Connection state 2 means the client is connected.
        if(fetcher.billingClient.a() != 2) {
            synchronized (emitter) {
                emitter.b(new BillingError(-1, "Billing Client is not connected!"));
            }
        } else {
            fetcher.billingClient.e(params, new ProductDetailsCallback(emitter));
        }
    }

    // Emits all fetched product details, or the first error if no details were
    // fetched and at least one query failed.
    private static void collectProductDetails(final t_2 combined, final u_2 emitter) {
        m_2.e(emitter, "emitter");
        Object blockingResult = combined.c();
        m_2.d(blockingResult, "blockingGet(...)");
        Iterable results = (Iterable)(List)blockingResult;
        ArrayList failedResults = new ArrayList();

        // Right values hold branch failures from mapInAppError or mapSubscriptionError. Left
        // values hold the detail lists built with leftOf in queryProductDetails.
        for(Object item : results) {
            if(((Either)item).isRight()) {
                failedResults.add(item);
            }
        }
        ArrayList errors = new ArrayList(r_2.q(failedResults, 10));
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

        Collection products = new ArrayList(r_2.q(successResults, 10));
        int successCount = successResults.size();

        for(int i = 0; i < successCount; ++i) {
            Object item = successResults.get(i);
            products.add((List)(((Either)item).getLeft()));
        }

        // Example: in-app fails and subscriptions return two details. The two details are emitted
        // and the in-app error is not reported.
        if(r_2.s(products).isEmpty() && !errors.isEmpty()) {
            emitter.b((Throwable)y_2.G(errors));
        } else {
            // This rebuilds the same left-value list as products above.
            ArrayList successResults1 = new ArrayList();

            for(Object item : results) {
                if(((Either)item).isLeft()) {
                    successResults1.add(item);
                }
            }

            Collection products1 = new ArrayList(r_2.q(successResults1, 10));
            int successCount1 = successResults1.size();

            for(int i = 0; i < successCount1; ++i) {
                Object item = successResults1.get(i);
                products1.add((List)(((Either)item).getLeft()));
            }

            emitter.onSuccess(r_2.s(products1));
        }
    }

    /**
     * Both mappers turn a branch error into a right value, so one failing type still lets the
     * other type's details be collected.
     */
    private static Either mapInAppError(final Throwable error) {
        m_2.e(error, "it");
        return Either.factory.rightOf(error);
    }

    private static Either mapSubscriptionError(final Throwable error) {
        m_2.e(error, "it");
        return Either.factory.rightOf(error);
    }

    @SuppressLint("CheckResult")
    public final t_2 queryProductDetails() {
        // Requests use getProductId(), but the maps are keyed by getSku(). The lookups below use
        // details.b() against those keys, so the two ids must agree.
        Iterable<Product> inAppValues = inAppOptions.values();
        Collection inAppIds = new ArrayList(r_2.q(inAppValues, 10));
        for(Product option : inAppValues) {
            inAppIds.add(option.getProductType().getProductId());
        }
        List inAppSkuList = y_2.c0(inAppIds);
        t_2 inAppSingle;
        // No request is sent for a type with no products.
        if(!inAppSkuList.isEmpty()) {
            k_2.a_2 builder = k_2.a();
            ArrayList productList = new ArrayList(r_2.q(inAppSkuList, 10));
            for(String sku : (Iterable<String>)inAppSkuList) {
                // "inapp" here and "subs" below are the Play Billing product type strings, and
                // they must match the map used for the lookup.
                productList.add(k_2.b_2.a().b(sku).c("inapp").a());
            }
            k_2 params = builder.b(productList).a();
            m_2.d(params, "build(...)");
            inAppSingle = queryProductDetailsSingle(params);
        } else {
            inAppSingle = t_2.r(q_2.h());
            m_2.b(inAppSingle);
        }

        Iterable<Product> subscriptionValues = subscriptionOptions.values();
        Collection subscriptionIds = new ArrayList(r_2.q(subscriptionValues, 10));
        for(Product option : subscriptionValues) {
            subscriptionIds.add(option.getProductType().getProductId());
        }
        List subsSkuList = y_2.c0(subscriptionIds);
        t_2 subsSingle;
        if(!subsSkuList.isEmpty()) {
            k_2.a_2 builder = k_2.a();
            ArrayList productList = new ArrayList(r_2.q(subsSkuList, 10));
            for(String sku : (Iterable<String>)subsSkuList) {
                productList.add(k_2.b_2.a().b(sku).c("subs").a());
            }
            k_2 params = builder.b(productList).a();
            m_2.d(params, "build(...)");
            subsSingle = queryProductDetailsSingle(params);
        } else {
            subsSingle = t_2.r(q_2.h());
            m_2.b(subsSingle);
        }

        t_2 inAppResult = inAppSingle.s(new g_2() {
            public final Either<List<ProductDetails>, Throwable> toPurchaseOptions(
                    List<h2.g_2> productDetails) {
                m_2.e(productDetails, "productDetails");
                Either.Factory factory = Either.factory;
                ProductDetailsFetcher fetcher = ProductDetailsFetcher.this;
                Collection options = new ArrayList(r_2.q(productDetails, 10));
                for(h2.g_2 details : productDetails) {
                    // Only the in-app map is searched, so each returned detail's b() must be one
                    // of its keys.
                    Product option = (Product)getInAppOptions(fetcher).get(details.b());
                    m_2.b(option);
                    options.add(option.toOffer(details));
                }

                return factory.leftOf(y_2.c0(options));
            }

            @Override
            public Object apply(Object o) {
                return toPurchaseOptions((List) o);
            }
        }).x(error -> mapInAppError((Throwable) error));

        m_2.d(inAppResult, "onErrorReturn(...)");

        t_2 subsResult = subsSingle.s(new g_2() {
            public final Either<List<ProductDetails>, Throwable> toPurchaseOptions(
                    List<h2.g_2> productDetails) {
                m_2.e(productDetails, "productDetails");
                Either.Factory factory = Either.factory;
                ProductDetailsFetcher fetcher = ProductDetailsFetcher.this;
                Collection options = new ArrayList(r_2.q(productDetails, 10));
                for(h2.g_2 details : productDetails) {
                    Product option = (Product)getSubscriptionOptions(fetcher).get(details.b());
                    m_2.b(option);
                    options.add(option.toOffer(details));
                }

                return factory.leftOf(y_2.c0(options));
            }

            @Override
            public Object apply(Object o) {
                return toPurchaseOptions((List) o);
            }
        }).x(error -> mapSubscriptionError((Throwable) error));
        m_2.d(subsResult, "onErrorReturn(...)");
        // The two branch results are combined, and collectProductDetails reads each one as an
        // Either.
        t_2 combined = t_2.e(inAppResult, subsResult).j();
        m_2.d(combined, "toList(...)");
        t_2 result = t_2.f(emitter -> collectProductDetails(combined, emitter));
        m_2.d(result, "create(...)");
        return result;
    }

    /**
     * These static accessors let the anonymous mappers reach the private maps.
     */
    public static Map getInAppOptions(ProductDetailsFetcher fetcher) {
        return fetcher.inAppOptions;
    }

    public static Map getSubscriptionOptions(ProductDetailsFetcher fetcher) {
        return fetcher.subscriptionOptions;
    }
}
