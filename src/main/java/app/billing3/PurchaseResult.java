/*
 * Immutable value holding the outcome of one purchase query: product, token, optional owner,
 * result code, numeric state and an optional error. Equality, hashing and the text form cover all
 * six fields, so two results with the same data compare unequal unless their errors are equal,
 * which for plain Throwables means the same instance.
 */
package app.billing3;

import app.db.Jid;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class PurchaseResult {
    private final ResultCode code;
    private final Throwable internalError;
    private final Jid owner;
    private final int purchaseState;
    private final String productId;
    private final String purchasedToken;

    /**
     * owner and internalError may be null; the other three reference arguments are checked and
     * throw on null.
     */
    public PurchaseResult(String productId, String purchasedToken, Jid owner, ResultCode code, int purchaseState, Throwable internalError) {
        Intrinsics.checkNotNullParameter(productId, "productId");
        Intrinsics.checkNotNullParameter(purchasedToken, "purchasedToken");
        Intrinsics.checkNotNullParameter(code, "code");
        this.productId = productId;
        this.purchasedToken = purchasedToken;
        this.owner = owner;
        this.code = code;
        this.purchaseState = purchaseState;
        // No getter returns purchaseState, so it is read only through equals, hashCode and
        // toString.
        this.internalError = internalError;
    }

    // Leaves internalError null when bit 5 of the mask marks it as omitted.
    public PurchaseResult(String productId, String purchasedToken, Jid owner, ResultCode code, int purchaseState, Throwable internalError, int mask, DefaultConstructorMarker marker) {
        this(productId, purchasedToken, owner, code, purchaseState, (mask & 32) != 0 ? null : internalError);
    }

    public final String getProductId() {
        return this.productId;
    }

    public final String getPurchasedToken() {
        return this.purchasedToken;
    }

    public final Jid getOwner() {
        return this.owner;
    }

    public final ResultCode getCode() {
        return this.code;
    }

    public final Throwable getInternalError() {
        return this.internalError;
    }

    @Override
    public int hashCode() {
        int hashCode2;
        // Standard 31-multiplier fold in the order productId, token, owner, code, state, error; a
        // null owner or error adds 0, and reordering the fields changes every hash.
        int hashCode = ((this.productId.hashCode() * 31) + this.purchasedToken.hashCode()) * 31;
        Jid jid = this.owner;
        int i = 0;
        if (jid == null) {
            hashCode2 = 0;
        } else {
            hashCode2 = jid.hashCode();
        }
        int hashCode3 = (((((hashCode + hashCode2) * 31) + this.code.hashCode()) * 31) + this.purchaseState) * 31;
        Throwable th = this.internalError;
        if (th != null) {
            i = th.hashCode();
        }
        return hashCode3 + i;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PurchaseResult)) {
            return false;
        }
        PurchaseResult result = (PurchaseResult) other;
        // code is an enum, so an identity comparison is enough; purchaseState is compared as a
        // plain int.
        if (!Intrinsics.areEqual(this.productId, result.productId) || !Intrinsics.areEqual(this.purchasedToken, result.purchasedToken) || !Intrinsics.areEqual(this.owner, result.owner) || this.code != result.code || this.purchaseState != result.purchaseState || !Intrinsics.areEqual(this.internalError, result.internalError)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Prints every field, null ones as "null", under the "Result(" label.
        return "Result(productId=" + this.productId + ", purchasedToken=" + this.purchasedToken + ", owner=" + this.owner + ", code=" + this.code + ", purchaseState=" + this.purchaseState + ", internalError=" + this.internalError + ")";
    }
}
