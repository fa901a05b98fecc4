/*
 * Holds the server's reply to an entitlement grant request, built from the response's positional
 * arguments, with equality, hashing and text over all six fields. The result code stays a string
 * and is tested against fixed values: "0" success, "2" already owned, "3" error. isHandled is true
 * for just these three, and ConsumedPurchaseReporter reports any other code as a server error.
 */
package app.billing2;

import app.billing.purchase.Product.ProductType;

import app.db.ViewUtils;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class GrantEntitlementResult {
	public static final Companion Companion = new Companion(null);
	private final String    resultCode;
	private final ProductType
	                        type;
	private final String    productId;
	private final String    purchasedToken;
	private final String feedbackTitle;
	private final String feedbackMessage;

	public GrantEntitlementResult(String resultCode,
			ProductType type, String productId,
			String purchasedToken, String feedbackTitle,
			String feedbackMessage) {
		Intrinsics.checkNotNullParameter(resultCode, "resultCode");
		Intrinsics.checkNotNullParameter(type, "type");
		Intrinsics.checkNotNullParameter(productId, "productId");
		Intrinsics.checkNotNullParameter(purchasedToken, "purchasedToken");
		this.resultCode = resultCode;
		this.type = type;
		this.productId = productId;
		this.purchasedToken = purchasedToken;
		this.feedbackTitle = feedbackTitle;
		this.feedbackMessage = feedbackMessage;
	}

	public final boolean isError() {
		return Intrinsics.areEqual(this.resultCode, "3");
	}

	public final boolean isAlreadyOwned() {
		return Intrinsics.areEqual(this.resultCode, "2");
	}

	public final String getFeedbackMessage() {
		return this.feedbackMessage;
	}

	public final String getFeedbackTitle() {
		return this.feedbackTitle;
	}

	public final boolean isSuccess() {
		return Intrinsics.areEqual(this.resultCode, "0");
	}

	/**
	 * A code such as "1" makes this false.
	 */
	public final boolean isHandled() {
		return this.isSuccess() || this.isAlreadyOwned() || this.isError();
	}

	@Override
	public String toString() {
		return "GrantEntitlementResult(resultCode=" + this.resultCode + ", type="
				+ this.type + ", productId=" + this.productId
				+ ", purchasedToken=" + this.purchasedToken
				+ ", feedbackTitle=" + this.feedbackTitle + ", feedbackMessage="
				+ this.feedbackMessage + ")";
	}

	@Override
	public int hashCode() {
		// Fields fold in with multiplier 31 in the same order equals checks them; null feedback
		// fields count as 0, and the message is added after a final multiply.
		int result = this.resultCode.hashCode();
		result = result * 31 + this.type.hashCode();
		result = result * 31 + this.productId.hashCode();
		result = result * 31 + this.purchasedToken.hashCode();

		int fieldHash = this.feedbackTitle == null ? 0 : this.feedbackTitle.hashCode();
		result = (result * 31 + fieldHash) * 31;
		fieldHash = this.feedbackMessage == null ? 0 : this.feedbackMessage.hashCode();

		return result + fieldHash;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		} else if (!(other instanceof GrantEntitlementResult)) {
			return false;
		} else {
			GrantEntitlementResult result = (GrantEntitlementResult) other;
			if (!Intrinsics.areEqual(this.resultCode, result.resultCode)) {
				return false;
			} else if (this.type != result.type) {
				return false;
			} else if (!Intrinsics.areEqual(this.productId, result.productId)) {
				return false;
			} else if (!Intrinsics.areEqual(this.purchasedToken, result.purchasedToken)) {
				return false;
			} else if (!Intrinsics.areEqual(this.feedbackTitle, result.feedbackTitle)) {
				return false;
			} else {
				return Intrinsics.areEqual(this.feedbackMessage, result.feedbackMessage);
			}
		}
	}

	public static final class Companion {
		private Companion() {
		}

		public Companion(DefaultConstructorMarker marker) {
			this();
		}

		/**
		 * Needs at least four entries: result code, type flag, product id and token; a flag of "0"
		 * gives IN_APP and any other value gives SUBSCRIPTION. For example ["3","0","p","t"]
		 * yields an IN_APP error with no feedback.
		 */
		public final GrantEntitlementResult fromArguments(String[] arguments) {
			Intrinsics.checkNotNullParameter(arguments, "arguments");
			String resultCode = arguments[0];
			ProductType type = Intrinsics.areEqual("0", arguments[1]) ?
					ProductType.IN_APP :
					ProductType.SUBSCRIPTION;
			String productId = arguments[2];
			String purchasedToken = arguments[3];

			String feedbackTitle;
			String feedbackMessage;
			// Feedback is read only for codes other than "3" with more than four entries, and then
			// indexes 4 and 5 are both read, so such replies need six entries; each passes through
			// ViewUtils.nullIfBlank.
			if (Intrinsics.areEqual(resultCode, "3") || arguments.length == 4) {
				feedbackTitle = null;
				feedbackMessage = null;
			} else {
				feedbackTitle = ViewUtils.nullIfBlank(arguments[4]);
				feedbackMessage = ViewUtils.nullIfBlank(arguments[5]);
			}

			return new GrantEntitlementResult(resultCode, type, productId,
                    purchasedToken, feedbackTitle, feedbackMessage);
		}
	}
}
