package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.billing.inapp.InAppProductRequest;
import app.billing.offer.TokenPurchaseOption;
import app.billing.subscription.SubscriptionProductRequest;
import app.icons.DrawableRef;

import purchase.options.AlreadyOwnedOption;

@RunWith(RobolectricTestRunner.class)
public class PurchaseOptionKindsTest {

    private static com.android.billingclient.api.ProductDetails pricing(String json) throws Exception {
        Constructor<com.android.billingclient.api.ProductDetails> c =
                com.android.billingclient.api.ProductDetails.class.getDeclaredConstructor(String.class);
        c.setAccessible(true);
        return c.newInstance(json);
    }

    @Test
    public void productsBecomeOneTimeOrSubscriptionOptions() throws Exception {
        app.billing.purchase.Product credits = new app.billing.purchase.Product(app.billing.purchase.Product.ProductType.IN_APP, "credits_100");
        ProductDetails inApp = new InAppProductRequest(credits, "Best value", 2, true, null, new DrawableRef(1), "")
                .toOffer(pricing("{\"productId\":\"credits_100\",\"type\":\"inapp\",\"title\":\"100\",\"name\":\"100\",\"description\":\"\","
                        + "\"oneTimePurchaseOfferDetails\":{\"priceAmountMicros\":10000000,\"priceCurrencyCode\":\"ZAR\",\"formattedPrice\":\"R10.00\"}}"));
        assertEquals("R10.00", inApp.getTitle());
        assertTrue(inApp.isRecommended());
        assertFalse(inApp instanceof AlreadyOwnedOption);

        app.billing.purchase.Product vip = new app.billing.purchase.Product(app.billing.purchase.Product.ProductType.SUBSCRIPTION, "vip");
        ProductDetails sub = new SubscriptionProductRequest(vip, null, 3, true, true, null, new DrawableRef(1), "")
                .toOffer(pricing("{\"productId\":\"vip\",\"type\":\"subs\",\"title\":\"VIP\",\"name\":\"VIP\",\"description\":\"\","
                        + "\"subscriptionOfferDetails\":[{\"offerIdToken\":\"tok\",\"basePlanId\":\"m\",\"offerTags\":[],\"pricingPhases\":["
                        + "{\"priceAmountMicros\":0,\"priceCurrencyCode\":\"ZAR\",\"formattedPrice\":\"Free\",\"billingPeriod\":\"P1W\",\"recurrenceMode\":2,\"billingCycleCount\":1},"
                        + "{\"priceAmountMicros\":50000000,\"priceCurrencyCode\":\"ZAR\",\"formattedPrice\":\"R50.00\",\"billingPeriod\":\"P1M\",\"recurrenceMode\":1}]}]}"));
        // A subscription is priced by its recurring phase, carries its offer token and counts as
        // owned once bought.
        assertTrue(sub instanceof AlreadyOwnedOption);
        assertEquals("R50.00", sub.getTitle());
        assertEquals("P1M", sub.getBillingCycle());
        assertEquals("tok", ((TokenPurchaseOption) sub).getOfferDetails().getOfferToken());
        assertTrue(sub.isVipOnly());
    }
}
