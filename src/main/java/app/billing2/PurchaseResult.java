/*
 * Immutable value reporting the outcome for one purchase. It holds the owner, product id and token
 * the outcome refers to, a ResultCode, and optionally the remote grant result and an internal
 * Throwable. equals and hashCode cover all six fields, and the two optional fields may be null.
 */
package app.billing2;

import app.db.Jid;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class PurchaseResult {

	private final Jid owner;
	private final String productId;
	private final String purchasedToken;
	private final ResultCode code;
	private final GrantEntitlementResult remoteResult;
	private final Throwable internalError;

	/**
	 * owner, productId, purchasedToken and code are required non-null; remoteResult and
	 * internalError may be null.
	 */
	public PurchaseResult(Jid owner, String productId, String purchasedToken, ResultCode code, GrantEntitlementResult remoteResult, Throwable internalError) {
		Intrinsics.checkNotNullParameter(owner, "owner");
		Intrinsics.checkNotNullParameter(productId, "productId");
		Intrinsics.checkNotNullParameter(purchasedToken, "purchasedToken");
		Intrinsics.checkNotNullParameter(code, "code");
		this.owner = owner;
		this.productId = productId;
		this.purchasedToken = purchasedToken;
		this.code = code;
		this.remoteResult = remoteResult;
		this.internalError = internalError;
	}

	public PurchaseResult(Jid owner, String productId, String purchasedToken, ResultCode code, GrantEntitlementResult remoteResult, Throwable internalError, int mask, DefaultConstructorMarker marker) {
		// Default-argument constructor: bit 16 replaces remoteResult with null and bit 32 replaces
		// internalError with null. For example, mask 48 drops both, so only the first four
		// arguments take effect.
		this(owner, productId, purchasedToken, code, (mask & 16) != 0 ? null : remoteResult, (mask & 32) != 0 ? null : internalError);
	}

	public final Jid getOwner() {
		return this.owner;
	}

	public final String getProductId() {
		return this.productId;
	}

	public final String getPurchasedToken() {
		return this.purchasedToken;
	}

	public final ResultCode getCode() {
		return this.code;
	}

	public final GrantEntitlementResult getRemoteResult() {
		return this.remoteResult;
	}

	public final Throwable getInternalError() {
		return this.internalError;
	}

	@Override
	public String toString() {
		Jid owner = this.owner;
		String productId = this.productId;
		String purchasedToken = this.purchasedToken;
		ResultCode code = this.code;
		GrantEntitlementResult remoteResult = this.remoteResult;
		Throwable internalError = this.internalError;
		return "Result(owner=" + owner + ", productId=" + productId + ", purchasedToken=" + purchasedToken + ", code=" + code + ", remoteResult=" + remoteResult + ", internalError=" + internalError + ")";
	}

	@Override
	public int hashCode() {
		// 31-multiplier hash over the fields in declaration order; each optional field that is
		// null contributes 0.
		int result = (((this.owner.hashCode() * 31 + this.productId.hashCode()) * 31 + this.purchasedToken.hashCode()) * 31 + this.code.hashCode()) * 31;
		GrantEntitlementResult remoteResult = this.remoteResult;
		int errorHash = 0;
		int combined = (result + (remoteResult == null ? 0 : remoteResult.hashCode())) * 31;
		Throwable internalError = this.internalError;
		if(internalError != null) {
			errorHash = internalError.hashCode();
		}

		return combined + errorHash;
	}

	@Override
	public boolean equals(Object other) {
		if(this == other) {
			return true;
		} else if(!(other instanceof PurchaseResult)) {
			return false;
		} else {
			PurchaseResult that = (PurchaseResult)other;
			if(!Intrinsics.areEqual((Object)this.owner, (Object)that.owner)) {
				return false;
			} else if(!Intrinsics.areEqual(this.productId, that.productId)) {
				return false;
			} else if(!Intrinsics.areEqual(this.purchasedToken, that.purchasedToken)) {
				return false;
			} else if(this.code != that.code) {
				return false;
			} else if(!Intrinsics.areEqual(this.remoteResult, that.remoteResult)) {
				return false;
			} else if(!Intrinsics.areEqual(this.internalError, that.internalError)) {
				return false;
			} else {
				return true;
			}
		}
	}
}
