package app.billing;

import app.billing.gostore.GoStoreOffer;
import app.billing.inapp.InAppProductRequest;
import app.billing.store.GoStorePurchaseOption;
import app.billing.subscription.SubscriptionProductRequest;
import app.icons.BillingIcon;
import app.icons.DrawableRef;

import kotlin.Unit;

import kotlin.collections.CollectionsKt;
import kotlin.collections.CollectionsKt;

import app.resources.AttrIds;
import app.resources.DrawableIds;

import android.os.Handler;

import app.command.CommandRegistry;
import app.command.Request;
import app.command.RequestException;

import java.util.Collections;

import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.db.StarLevel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BillingOffersLoader {

    @NotNull
    private final Handler handler;

    @NotNull
    private final CommandRegistry requestHandler;

    public BillingOffersLoader(@NotNull Handler mainThreadHandler, @NotNull CommandRegistry requestHandler) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(mainThreadHandler, "mainThreadHandler");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(requestHandler, "requestHandler");
        this.handler = mainThreadHandler;
        this.requestHandler = requestHandler;
    }

    @NotNull
    public static final Handler getHandler(BillingOffersLoader loader) {
        return loader.handler;
    }

    public abstract void onLoadFailed();

    public abstract void onOffersLoaded(@NotNull List<? extends Product> products, @NotNull List<? extends GoStorePurchaseOption> offers);

    public final void requestOffers() {
        this.requestHandler.createRequest().setCommandName("PSBOG").setArgList(CollectionsKt.listOf("PSBOGS", "PSBOC", "PSBOST", "PSBOSU", "PSBOC2", "PSBOST2", "PSBORUP", "PSBORUPSU", "PSBOGT")).setPrefixed(true).setListener(new Request.DefaultCallback() {

            @NotNull
            private final List<Product> products = new LinkedList();

            @NotNull
            private final List<GoStorePurchaseOption> purchaseOptions = new LinkedList();

            @NotNull
            private final AtomicInteger idCounter = new AtomicInteger(0);

            private static final void notifyLoadFailed(BillingOffersLoader loader) {
                loader.onLoadFailed();
            }

            private static final void notifyOffersLoaded(BillingOffersLoader loader, List products, List purchaseOptions) {
                List unmodifiableList = Collections.unmodifiableList(products);
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(unmodifiableList, "unmodifiableList(...)");
                List unmodifiableList2 = Collections.unmodifiableList(purchaseOptions);
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(unmodifiableList2, "unmodifiableList(...)");
                loader.onOffersLoaded(unmodifiableList, unmodifiableList2);
            }

            @Override
            public void onRequestFailed(RequestException error) {
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(error, "error");
                super.onRequestFailed(error);
                Handler handler = BillingOffersLoader.getHandler(BillingOffersLoader.this);
                final BillingOffersLoader billingOffersLoader = BillingOffersLoader.this;
                handler.post(() -> {
                    notifyLoadFailed(billingOffersLoader);
                });
            }

            @Override
            public boolean onResponse(String responseCommand, String[] arguments) {
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(responseCommand, "responseCommand");
                switch (responseCommand) {
                    case "PSBOGS":
                        this.products.clear();
                        break;
                    case "PSBOGT":
                        Handler handler = BillingOffersLoader.getHandler(BillingOffersLoader.this);
                        final BillingOffersLoader billingOffersLoader = BillingOffersLoader.this;
                        handler.post(() -> {
                            notifyOffersLoaded(billingOffersLoader, this.products, this.purchaseOptions);
                        });
                        return true;
                    case "PSBOC":
                        if (arguments == null) {
                            throw new IllegalArgumentException("Required value was null.");
                        }
                        String sku = arguments[0];
                        app.billing.purchase.Product productType = new app.billing.purchase.Product(app.billing.purchase.Product.ProductType.IN_APP, sku);
                        boolean available = kotlin.jvm.internal.Intrinsics.areEqual(arguments[1], "1");
                        String alreadyOwnedText = arguments[2];
                        this.products.add(new InAppProductRequest(productType, null, this.idCounter.getAndIncrement(), available, null, new BillingIcon(AttrIds.playBillingIcon), alreadyOwnedText));
                        break;
                    case "PSBOST":
                        if (arguments == null) {
                            throw new IllegalArgumentException("Required value was null.");
                        }
                        String sku2 = arguments[0];
                        app.billing.purchase.Product productType2 = new app.billing.purchase.Product(app.billing.purchase.Product.ProductType.IN_APP, sku2);
                        StarLevel.StarLevelFactory starLevelFactory = StarLevel.Companion;
                        StarLevel starLevel = starLevelFactory.parse(arguments[1]);
                        boolean available2 = kotlin.jvm.internal.Intrinsics.areEqual(arguments[2], "1");
                        String alreadyOwnedText2 = arguments[3];
                        this.products.add(new InAppProductRequest(productType2, null, this.idCounter.getAndIncrement(), available2, null, new DrawableRef(starLevelFactory.getLargeStringResource(starLevel.getValue())), alreadyOwnedText2));
                        break;
                    case "PSBOSU":
                        if (arguments == null) {
                            throw new IllegalArgumentException("Required value was null.");
                        }
                        String sku3 = arguments[0];
                        app.billing.purchase.Product productType3 = new app.billing.purchase.Product(app.billing.purchase.Product.ProductType.SUBSCRIPTION, sku3);
                        boolean available3 = kotlin.jvm.internal.Intrinsics.areEqual(arguments[1], "1");
                        String alreadyOwnedText3 = arguments[2];
                        this.products.add(new SubscriptionProductRequest(productType3, null, this.idCounter.getAndIncrement(), available3, false, null, new BillingIcon(AttrIds.playBillingIcon), alreadyOwnedText3));
                        break;
                    case "PSBOC2":
                        if (arguments == null) {
                            throw new IllegalArgumentException("Required value was null.");
                        }
                        String sku4 = arguments[0];
                        String promoText = app.db.ViewUtils.nullIfBlank(arguments[1]);
                        boolean available4 = kotlin.jvm.internal.Intrinsics.areEqual(arguments[2], "1");
                        String offerCode = arguments[3];
                        String body = arguments[4];
                        Iterable<String> benefitEntries = StringsKt.split(arguments[5], new String[]{"\u0002"}, false, 0);
                        Collection<Benefit> benefitList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(benefitEntries, 10));
                        for (String entry : benefitEntries) {
                            List item = StringsKt.split(entry, new String[]{"\u0003"}, false, 0);
                            String str = (String) item.get(0);
                            benefitList.add(new Benefit(str, (String) item.get(1)));
                        }
                        List<Benefit> benefits = (List<Benefit>) benefitList;
                        String button = arguments[6];
                        List purchaseActionList = StringsKt.split(arguments[7], new String[]{"\u0002"}, false, 0);
                        Action action = new Action((String) purchaseActionList.get(0), (String) purchaseActionList.get(1), ActionType.parser.fromCode((String) purchaseActionList.get(2)), StringsKt.contains((CharSequence) purchaseActionList.get(3), "1", false), purchaseActionList.size() >= 5 ? (String) purchaseActionList.get(4) : null);
                        String trackingId = arguments[8];
                        if (action.getActionType() == ActionType.PLAY_STORE_BILLING) {
                            app.billing.purchase.Product productType4 = new app.billing.purchase.Product(app.billing.purchase.Product.ProductType.IN_APP, sku4);
                            int id = this.idCounter.getAndIncrement();
                            this.products.add(new InAppProductRequest(productType4, promoText, id, available4, new SmsCodeRequest(offerCode, new Body(body, benefits), button, action), new BillingIcon(AttrIds.playBillingIcon), trackingId));
                        } else {
                            this.purchaseOptions.add(new GoStoreOffer(sku4, this.idCounter.getAndIncrement(), available4, offerCode, null, "Available now!", null, new SmsCodeRequest(offerCode, new Body(body, benefits), button, action), new BillingIcon(AttrIds.goCreditsIcon)));
                        }
                        break;
                    case "PSBOST2":
                        if (arguments == null) {
                            throw new IllegalArgumentException("Required value was null.");
                        }
                        String sku5 = arguments[0];
                        String promoText2 = app.db.ViewUtils.nullIfBlank(arguments[1]);
                        StarLevel starLevel2 = StarLevel.Companion.parse(arguments[2]);
                        boolean available5 = kotlin.jvm.internal.Intrinsics.areEqual(arguments[3], "1");
                        String offerCode2 = arguments[4];
                        String body2 = arguments[5];
                        Iterable<String> benefitEntries2 = StringsKt.split(arguments[6], new String[]{"\u0002"}, false, 0);
                        Collection<Benefit> benefitList2 = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(benefitEntries2, 10));
                        for (String entry2 : benefitEntries2) {
                            List item2 = StringsKt.split(entry2, new String[]{"\u0003"}, false, 0);
                            String str2 = (String) item2.get(0);
                            benefitList2.add(new Benefit(str2, (String) item2.get(1)));
                        }
                        List<Benefit> benefits2 = (List<Benefit>) benefitList2;
                        String button2 = arguments[7];
                        List purchaseActionList2 = StringsKt.split(arguments[8], new String[]{"\u0002"}, false, 0);
                        Action action2 = new Action((String) purchaseActionList2.get(0), (String) purchaseActionList2.get(1), ActionType.parser.fromCode((String) purchaseActionList2.get(2)), StringsKt.contains((CharSequence) purchaseActionList2.get(3), "1", false), (String) purchaseActionList2.get(4));
                        String trackingId2 = arguments[9];
                        if (action2.getActionType() == ActionType.PLAY_STORE_BILLING) {
                            app.billing.purchase.Product productType5 = new app.billing.purchase.Product(app.billing.purchase.Product.ProductType.IN_APP, sku5);
                            int id2 = this.idCounter.getAndIncrement();
                            this.products.add(new InAppProductRequest(productType5, promoText2, id2, available5, new SmsCodeRequest(offerCode2, new Body(body2, benefits2), button2, action2), new DrawableRef(StarLevel.Companion.getLargeStringResource(starLevel2.getValue())), trackingId2));
                        } else {
                            this.purchaseOptions.add(new GoStoreOffer(sku5, this.idCounter.getAndIncrement(), available5, offerCode2, null, "Available now!", null, new SmsCodeRequest(offerCode2, new Body(body2, benefits2), button2, action2), new DrawableRef(StarLevel.Companion.getLargeStringResource(starLevel2.getValue()))));
                        }
                        break;
                    case "PSBORUP":
                        if (arguments == null) {
                            throw new IllegalArgumentException("Required value was null.");
                        }
                        String sku6 = arguments[0];
                        String promoText3 = app.db.ViewUtils.nullIfBlank(arguments[1]);
                        boolean available6 = kotlin.jvm.internal.Intrinsics.areEqual(arguments[2], "1");
                        String offerCode3 = arguments[3];
                        String body3 = arguments[4];
                        Iterable<String> benefitEntries3 = StringsKt.split(arguments[5], new String[]{"\u0002"}, false, 0);
                        Collection<Benefit> benefitList3 = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(benefitEntries3, 10));
                        for (String entry3 : benefitEntries3) {
                            List item3 = StringsKt.split(entry3, new String[]{"\u0003"}, false, 0);
                            String str3 = (String) item3.get(0);
                            benefitList3.add(new Benefit(str3, (String) item3.get(1)));
                        }
                        List<Benefit> benefits3 = (List<Benefit>) benefitList3;
                        String button3 = arguments[6];
                        List purchaseActionList3 = StringsKt.split(arguments[7], new String[]{"\u0002"}, false, 0);
                        Action action3 = new Action((String) purchaseActionList3.get(0), (String) purchaseActionList3.get(1), ActionType.parser.fromCode((String) purchaseActionList3.get(2)), StringsKt.contains((CharSequence) purchaseActionList3.get(3), "1", false), (String) purchaseActionList3.get(4));
                        String trackingId3 = arguments[8];
                        if (action3.getActionType() == ActionType.PLAY_STORE_BILLING) {
                            app.billing.purchase.Product productType6 = new app.billing.purchase.Product(app.billing.purchase.Product.ProductType.IN_APP, sku6);
                            int id3 = this.idCounter.getAndIncrement();
                            this.products.add(new InAppProductRequest(productType6, promoText3, id3, available6, new SmsCodeRequest(offerCode3, new Body(body3, benefits3), button3, action3), new BillingIcon(AttrIds.upgradePackageIcon), trackingId3));
                            break;
                        } else {
                            Unit ignored = Unit.INSTANCE;
                            break;
                        }
                    case "PSBORUPSU":
                        if (arguments == null) {
                            throw new IllegalArgumentException("Required value was null.");
                        }
                        String sku7 = arguments[0];
                        String promoText4 = app.db.ViewUtils.nullIfBlank(arguments[1]);
                        boolean available7 = kotlin.jvm.internal.Intrinsics.areEqual(arguments[2], "1");
                        String offerCode4 = arguments[3];
                        String body4 = arguments[4];
                        Iterable<String> benefitEntries4 = StringsKt.split(arguments[5], new String[]{"\u0002"}, false, 0);
                        Collection<Benefit> benefitList4 = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(benefitEntries4, 10));
                        for (String entry4 : benefitEntries4) {
                            List item4 = StringsKt.split(entry4, new String[]{"\u0003"}, false, 0);
                            String str4 = (String) item4.get(0);
                            benefitList4.add(new Benefit(str4, (String) item4.get(1)));
                        }
                        List<Benefit> benefits4 = (List<Benefit>) benefitList4;
                        String button4 = arguments[6];
                        List purchaseActionList4 = StringsKt.split(arguments[7], new String[]{"\u0002"}, false, 0);
                        Action action4 = new Action((String) purchaseActionList4.get(0), (String) purchaseActionList4.get(1), ActionType.parser.fromCode((String) purchaseActionList4.get(2)), StringsKt.contains((CharSequence) purchaseActionList4.get(3), "1", false), (String) purchaseActionList4.get(4));
                        String trackingId4 = arguments[8];
                        if (action4.getActionType() == ActionType.PLAY_STORE_BILLING) {
                            app.billing.purchase.Product productType7 = new app.billing.purchase.Product(app.billing.purchase.Product.ProductType.SUBSCRIPTION, sku7);
                            int id4 = this.idCounter.getAndIncrement();
                            this.products.add(new SubscriptionProductRequest(productType7, promoText4, id4, available7, true, new SmsCodeRequest(offerCode4, new Body(body4, benefits4), button4, action4), new DrawableRef(DrawableIds.ic_vip_opaque_circular_4dp_insets), trackingId4));
                            break;
                        } else {
                            Unit ignored = Unit.INSTANCE;
                            break;
                        }
                    default:
                        return true;
                }
                return false;
            }
        }).send();
    }
}
