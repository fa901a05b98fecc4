/*
 * Records one store purchase owned by a local account and moves it between three forms: a Play
 * purchase (fromPurchase), a database row (toContentValues and fromCursor) and the in-memory
 * value. A row holds a single product ID. A purchase covering several products is broken up with
 * split before it is stored, and rows read back are regrouped by purchase token with mergeByToken.
 * Each instance is immutable: the with... methods and addProductIds each return a new instance
 * through copy$default with one field changed. Equality and hashing cover every field, including
 * the product ID set.
 */
package app.billing.purchase;

import billing.BillingManager;

import kotlin.collections.CollectionsKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

import android.content.ContentValues;
import android.database.Cursor;

import app.db.Jid;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

public final class OwnedPurchase {
    public static final Companion Companion = new Companion(null);
    private final Jid owner;
    private final Set<String> productIds;
    private final String token;
    private final int quantity;
    private final long purchaseTime;
    private final PurchaseState lastKnownPurchaseState;
    private final Product.ProductType type;
    /**
     * Both flags are written to the row as booleans and read back in fromCursor as integers equal
     * to 1.
     */
    private final boolean acknowledgedByGoServer;
    private final boolean entitlementGranted;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Builds a purchase from the cursor's current row, so the caller must have moved the
         * cursor onto a row first. Each column is looked up by name with getColumnIndexOrThrow,
         * which throws IllegalArgumentException when the column is absent. The result holds a
         * one-element product set taken from the row's productId column. Rows that share a token
         * are combined afterwards with mergeByToken.
         */
        public final OwnedPurchase fromCursor(Cursor cursor) throws IllegalArgumentException {
            Intrinsics.checkNotNullParameter(cursor, "cursor");
            cursor.isClosed();
            cursor.isBeforeFirst();
            cursor.isAfterLast();
            String owner = cursor.getString(cursor.getColumnIndexOrThrow("localUserId"));
            String productId = cursor.getString(cursor.getColumnIndexOrThrow("productId"));
            String purchaseToken = cursor.getString(cursor.getColumnIndexOrThrow("purchaseToken"));
            int quantity = cursor.getInt(cursor.getColumnIndexOrThrow("quantity"));
            long purchaseTime = cursor.getLong(cursor.getColumnIndexOrThrow("purchaseTime"));
            String stateName = cursor.getString(cursor.getColumnIndexOrThrow("lastKnownPurchaseState"));
            Intrinsics.checkNotNull(stateName);
            // The stored text is the constant's value, which equals its name for all three
            // constants, so valueOf recovers it. Any other text throws IllegalArgumentException.
            PurchaseState lastKnownPurchaseState = PurchaseState.valueOf(stateName);
            String purchaseType = cursor.getString(cursor.getColumnIndexOrThrow("purchaseType"));
            Product.ProductType.Companion companion = Product.ProductType.Companion;
            Intrinsics.checkNotNull(purchaseType);
            // The type is stored as its value string, such as "inapp", so it is read back with
            // fromValue rather than valueOf.
            Product.ProductType type = companion.fromValue(purchaseType);
            // SQLite keeps the stored booleans as 1 or 0. Any value other than 1 reads as false.
            boolean acknowledgedByGoServer = cursor.getInt(cursor.getColumnIndexOrThrow("acknowledged")) == 1;
            boolean entitlementGranted = cursor.getInt(cursor.getColumnIndexOrThrow("entitlementGranted")) == 1;
            Jid.JidCompanion jidCompanion = Jid.Companion;
            Intrinsics.checkNotNull(owner);
            Jid ownerJid = jidCompanion.parseJid(owner);
            Set<String> productIds = SetsKt.setOf(productId);
            Intrinsics.checkNotNull(purchaseToken);
            return new OwnedPurchase(ownerJid, productIds, purchaseToken, quantity, purchaseTime, lastKnownPurchaseState, type, acknowledgedByGoServer, entitlementGranted);
        }

        /**
         * Wraps a Play purchase for the given owner. The Play purchase state is mapped through
         * BillingManager.toOwnershipState. The product IDs are copied into a new HashSet, which
         * also drops duplicate IDs, so later changes to the source list do not reach this object.
         * acknowledgedByGoServer comes from the caller, not from the Play purchase.
         */
        public final OwnedPurchase fromPurchase(Jid owner, PurchaseData purchase, boolean acknowledgedByGoServer) {
            Intrinsics.checkNotNullParameter(owner, "owner");
            Intrinsics.checkNotNullParameter(purchase, "purchase");
            PurchaseState ownershipState = BillingManager.toOwnershipState(purchase.getPurchaseState());
            Collection productIds = (Collection) purchase.getProductIds();
            HashSet hashSet = new HashSet(productIds);
            String token = purchase.getPurchaseToken();
            int quantity = purchase.getGooglePurchase().getQuantity();
            long purchaseTime = purchase.getGooglePurchase().getPurchaseTime();
            Intrinsics.checkNotNull(ownershipState);
            return new OwnedPurchase(owner, hashSet, token, quantity, purchaseTime, ownershipState, purchase.getType(), acknowledgedByGoServer, purchase.getGooglePurchase().isAcknowledged());
        }

        /**
         * Collapses purchases that share a token into one, joining their product IDs and keeping
         * every other field from the first purchase seen with that token. The LinkedHashMap keeps
         * tokens in first-seen order. Example: (t1,{a}), (t2,{b}), (t1,{c}) becomes t1 with {a, c}
         * followed by t2 with {b}. An empty input gives an empty set.
         */
        public final Set<OwnedPurchase> mergeByToken(Collection<OwnedPurchase> purchases) {
            Intrinsics.checkNotNullParameter(purchases, "purchases");
            LinkedHashMap linkedHashMap = new LinkedHashMap();
            for (OwnedPurchase ownedPurchase : purchases) {
                String token = ownedPurchase.getToken();
                OwnedPurchase existing = (OwnedPurchase) linkedHashMap.get(token);
                if (existing == null) {
                    linkedHashMap.put(token, ownedPurchase);
                } else {
                    linkedHashMap.put(token, existing.addProductIds(ownedPurchase.getProductIds()));
                }
            }
            return CollectionsKt.toSet(linkedHashMap.values());
        }

        /**
         * Builds one database row from a purchase. Only the first product ID is written, so each
         * row carries one product; split yields one purchase per ID for this. CollectionsKt.first
         * throws NoSuchElementException on an empty set. The consumed column is always written as
         * false. State and type are stored as their value strings, matching what fromCursor
         * parses.
         */
        public final ContentValues toContentValues(OwnedPurchase purchase) {
            Intrinsics.checkNotNullParameter(purchase, "purchase");
            purchase.getProductIds().size();
            ContentValues contentValues = new ContentValues();
            contentValues.put("localUserId", purchase.getOwner().getValue());
            contentValues.put("productId", CollectionsKt.first(purchase.getProductIds()));
            contentValues.put("purchaseToken", purchase.getToken());
            contentValues.put("quantity", Integer.valueOf(purchase.getQuantity()));
            contentValues.put("purchaseTime", Long.valueOf(purchase.getPurchaseTime()));
            contentValues.put("purchaseType", purchase.getType().getValue());
            contentValues.put("consumed", Boolean.FALSE);
            contentValues.put("acknowledged", Boolean.valueOf(purchase.getAcknowledgedByGoServer()));
            contentValues.put("entitlementGranted", Boolean.valueOf(purchase.getEntitlementGranted()));
            contentValues.put("lastKnownPurchaseState", purchase.getLastKnownPurchaseState().getValue());
            return contentValues;
        }
    }

    /**
     * Ownership states kept in the lastKnownPurchaseState column. BillingManager.toOwnershipState
     * maps Play purchase states onto them.
     */
    public enum PurchaseState {
        PURCHASED("PURCHASED"),
        PENDING("PENDING"),
        UNSPECIFIED("UNSPECIFIED");

        private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
        private final String value;

        PurchaseState(String value) {
            this.value = value;
        }

        public final String getValue() {
            return this.value;
        }
    }

    /**
     * The product ID set is stored as given, without a copy, so later changes to a mutable set
     * passed in show through this purchase.
     */
    public OwnedPurchase(Jid owner, Set<String> productIds, String token, int quantity, long purchaseTime, PurchaseState lastKnownPurchaseState, Product.ProductType type, boolean acknowledgedByGoServer, boolean entitlementGranted) {
        Intrinsics.checkNotNullParameter(owner, "owner");
        Intrinsics.checkNotNullParameter(productIds, "productIds");
        Intrinsics.checkNotNullParameter(token, "token");
        Intrinsics.checkNotNullParameter(lastKnownPurchaseState, "lastKnownPurchaseState");
        Intrinsics.checkNotNullParameter(type, "type");
        this.owner = owner;
        this.productIds = productIds;
        this.token = token;
        this.quantity = quantity;
        this.purchaseTime = purchaseTime;
        this.lastKnownPurchaseState = lastKnownPurchaseState;
        this.type = type;
        this.acknowledgedByGoServer = acknowledgedByGoServer;
        this.entitlementGranted = entitlementGranted;
        productIds.isEmpty();
    }

    // Each bit set in mask keeps the current value of the matching field.
    public static OwnedPurchase copy$default(OwnedPurchase ownedPurchase, Jid owner, Set productIds, String token, int quantity, long purchaseTime, PurchaseState lastKnownPurchaseState, Product.ProductType type, boolean acknowledgedByGoServer, boolean entitlementGranted, int mask, Object marker) {
        // Bit values by field: 1 owner, 2 productIds, 4 token, 8 quantity, 16 purchaseTime, 32
        // state, 64 type, 128 acknowledgedByGoServer, 256 entitlementGranted. A mask of 511 would
        // keep all nine fields.
        return ownedPurchase.copy((mask & 1) != 0 ? ownedPurchase.owner : owner, (mask & 2) != 0 ? ownedPurchase.productIds : productIds, (mask & 4) != 0 ? ownedPurchase.token : token, (mask & 8) != 0 ? ownedPurchase.quantity : quantity, (mask & 16) != 0 ? ownedPurchase.purchaseTime : purchaseTime, (mask & 32) != 0 ? ownedPurchase.lastKnownPurchaseState : lastKnownPurchaseState, (mask & 64) != 0 ? ownedPurchase.type : type, (mask & 128) != 0 ? ownedPurchase.acknowledgedByGoServer : acknowledgedByGoServer, (mask & 256) != 0 ? ownedPurchase.entitlementGranted : entitlementGranted);
    }

    /**
     * Static shortcut to Companion.fromPurchase, callable without going through Companion.
     */
    public static final OwnedPurchase fromPurchase(Jid jid, PurchaseData purchaseData, boolean acknowledgedByGoServer) {
        return Companion.fromPurchase(jid, purchaseData, acknowledgedByGoServer);
    }

    /**
     * Static shortcut to Companion.toContentValues.
     */
    public static final ContentValues toContentValues(OwnedPurchase ownedPurchase) {
        return Companion.toContentValues(ownedPurchase);
    }

    public final Jid getOwner() {
        return this.owner;
    }

    public final Set<String> getProductIds() {
        return this.productIds;
    }

    public final String getToken() {
        return this.token;
    }

    public final int getQuantity() {
        return this.quantity;
    }

    public final long getPurchaseTime() {
        return this.purchaseTime;
    }

    public final PurchaseState getLastKnownPurchaseState() {
        return this.lastKnownPurchaseState;
    }

    public final Product.ProductType getType() {
        return this.type;
    }

    public final boolean getAcknowledgedByGoServer() {
        return this.acknowledgedByGoServer;
    }

    public final boolean getEntitlementGranted() {
        return this.entitlementGranted;
    }

    /**
     * Builds a fresh purchase from all nine values. copy$default fills in the ones being kept.
     */
    public final OwnedPurchase copy(Jid owner, Set<String> productIds, String token, int quantity, long purchaseTime, PurchaseState lastKnownPurchaseState, Product.ProductType type, boolean acknowledgedByGoServer, boolean entitlementGranted) {
        Intrinsics.checkNotNullParameter(owner, "owner");
        Intrinsics.checkNotNullParameter(productIds, "productIds");
        Intrinsics.checkNotNullParameter(token, "token");
        Intrinsics.checkNotNullParameter(lastKnownPurchaseState, "lastKnownPurchaseState");
        Intrinsics.checkNotNullParameter(type, "type");
        return new OwnedPurchase(owner, productIds, token, quantity, purchaseTime, lastKnownPurchaseState, type, acknowledgedByGoServer, entitlementGranted);
    }

    /**
     * Compares all nine fields, so two purchases with the same token but different product sets
     * are unequal. This keeps the parts produced by split distinct inside a set.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof OwnedPurchase)) {
            return false;
        }
        OwnedPurchase ownedPurchase = (OwnedPurchase) obj;
        return Intrinsics.areEqual(this.owner, ownedPurchase.owner) && Intrinsics.areEqual(this.productIds, ownedPurchase.productIds) && Intrinsics.areEqual(this.token, ownedPurchase.token) && this.quantity == ownedPurchase.quantity && this.purchaseTime == ownedPurchase.purchaseTime && this.lastKnownPurchaseState == ownedPurchase.lastKnownPurchaseState && this.type == ownedPurchase.type && this.acknowledgedByGoServer == ownedPurchase.acknowledgedByGoServer && this.entitlementGranted == ownedPurchase.entitlementGranted;
    }

    public int hashCode() {
        // Folds the nine field hashes with multiplier 31, in the same field order that equals
        // uses, so equal purchases hash alike.
        return (((((((((((((((this.owner.hashCode() * 31) + this.productIds.hashCode()) * 31) + this.token.hashCode()) * 31) + this.quantity) * 31) + Long.hashCode(this.purchaseTime)) * 31) + this.lastKnownPurchaseState.hashCode()) * 31) + this.type.hashCode()) * 31) + Boolean.hashCode(this.acknowledgedByGoServer)) * 31) + Boolean.hashCode(this.entitlementGranted);
    }

    // One purchase per product ID, all other fields shared.
    public final Set<OwnedPurchase> split() {
        // A single-ID purchase is returned as itself, without a copy.
        if (this.productIds.size() == 1) {
            return SetsKt.setOf(this);
        }
        Set<String> set = this.productIds;
        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(set, 10));
        Iterator<String> it = set.iterator();
        while (it.hasNext()) {
            // Mask 509 is 511 without bit 2, so only productIds is replaced. Example: {a, b}
            // yields two purchases holding {a} and {b}, both with the same token.
            arrayList.add(copy$default(this, null, SetsKt.setOf(it.next()), null, 0, 0L, null, null, false, false, 509, null));
        }
        return CollectionsKt.toSet(arrayList);
    }

    public final OwnedPurchase withAcknowledgedByGoServer(boolean acknowledged) {
        // Mask 383 is 511 minus 128, so every field is kept except acknowledgedByGoServer.
        return copy$default(this, null, null, null, 0, 0L, null, null, acknowledged, false, 383, null);
    }

    public final OwnedPurchase withEntitlementGranted(boolean granted) {
        // Mask 255 is 511 minus 256, so only entitlementGranted takes the new value.
        return copy$default(this, null, null, null, 0, 0L, null, null, false, granted, 255, null);
    }

    public final OwnedPurchase withLastKnownPurchaseState(PurchaseState state) {
        Intrinsics.checkNotNullParameter(state, "state");
        // Mask 479 is 511 minus 32, so only lastKnownPurchaseState is replaced.
        return copy$default(this, null, null, null, 0, 0L, state, null, false, false, 479, null);
    }

    public final OwnedPurchase addProductIds(Set<String> productIds) {
        Intrinsics.checkNotNullParameter(productIds, "productIds");
        // union keeps the existing IDs and adds only those not yet present. Example: {a} plus {a,
        // c} gives {a, c}. Mask 509 replaces productIds alone.
        return copy$default(this, null, CollectionsKt.union(this.productIds, productIds), null, 0, 0L, null, null, false, false, 509, null);
    }

    public String toString() {
        return "OwnedPurchase(owner=" + this.owner + ", productIds=" + this.productIds + ", token=" + this.token + ", quantity=" + this.quantity + ", purchaseTime=" + this.purchaseTime + ", lastKnownPurchaseState=" + this.lastKnownPurchaseState + ", type=" + this.type + ", acknowledgedByGoServer=" + this.acknowledgedByGoServer + ", entitlementGranted=" + this.entitlementGranted + ")";
    }
}
