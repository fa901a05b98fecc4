/*
 * Sends the PSP grant request through the command queue and turns its single response into an
 * RxJava Single of GrantEntitlementResult. Single.create defers the work, so nothing is sent until
 * subscription, and each subscriber sends its own request. A reply is tied to its request by the
 * purchase token; a request failure becomes the Single's error and a reply becomes its success
 * value.
 */
package app.billing2;

import app.command.CommandQueue;
import app.command.CommandRegistry;
import app.command.Request;
import app.command.RequestException;

import app.auth.ConnectionManager;

import app.billing.purchase.Product.ProductType;


import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;

import kotlin.jvm.internal.Intrinsics;

public final class GrantRequests {
	public static final GrantRequests instance = new GrantRequests();

	private GrantRequests() {}

	public static final Single grantEntitlement(
			final CommandRegistry requestHandler,
			final String productId,
			final String purchasedToken,
			final String owningUsername,
			final ProductType productType,
			final long timeoutMillis
	) {
		Intrinsics.checkNotNullParameter(requestHandler, "requestHandler");
		Intrinsics.checkNotNullParameter(productId, "productId");
		Intrinsics.checkNotNullParameter(purchasedToken, "purchasedToken");
		Intrinsics.checkNotNullParameter(owningUsername, "owningUsername");

		return Single.create((emitter) ->
				sendGrantRequest(requestHandler, timeoutMillis, productId, purchasedToken, owningUsername, productType, emitter)
		);
	}

	// Uses a 5000 ms timeout when bit 0x20 is set in mask.
	public static Single grantEntitlementWithDefaultTimeout(
			CommandRegistry requestHandler,
			String productId,
			String purchasedToken,
			String owningUsername,
			ProductType productType,
			long timeoutMillis,
			int mask,
			Object marker
	) {
		// ConsumedPurchaseReporter passes 0 with mask 32, so its requests wait 5000 ms.
		return grantEntitlement(requestHandler, productId, purchasedToken, owningUsername, productType,
				(mask & 0x20) != 0 ? 5000L : timeoutMillis);
	}

	private static void sendGrantRequest(
			final CommandRegistry requestHandler,
			final long timeoutMillis,
			final String productId,
			final String purchasedToken,
			final String owningUsername,
			final ProductType productType,
			final SingleEmitter emitter
	) {
		Intrinsics.checkNotNullParameter(emitter, "emitter");

		// Arguments go out as PSPR, product id, token, owner name and, when a type is given, "0"
		// for IN_APP or "1" otherwise; PRE_LOGIN is set as the required state and the command is
		// sent unprefixed.
		Request request = CommandQueue.getInstance().createRequest(requestHandler)
				.setCommandName("PSP")
				.addArg("PSPR")
				.setRequiredState(ConnectionManager.LoginState.PRE_LOGIN)
				.setMatcher((command, values) -> matchesToken(purchasedToken, command, values))
				.setPrefixed(false)
				.setListener(new Request.DefaultCallback() {
					@Override
					public void onRequestFailed(RequestException error) {
						Intrinsics.checkNotNullParameter(error, "error");
						super.onRequestFailed(error);

						// Both callbacks lock the emitter and check isDisposed, so a result
						// arriving after the subscriber is gone is dropped.
						synchronized (emitter) {
							if (!emitter.isDisposed()) {
								emitter.onError(error);
							}
						}
					}

					@Override
					public boolean onResponse(String responseCommand, String[] values) {
						Intrinsics.checkNotNullParameter(responseCommand, "responseCommand");
						// A response with null values throws instead of emitting anything.
						if (values == null)
							throw new IllegalArgumentException("Required value was null.");

						synchronized (emitter) {
							if (!emitter.isDisposed()) {
								emitter.onSuccess(GrantEntitlementResult.Companion.fromArguments(values));
							}
						}

						return true;
					}
				})
				.setTimeoutMillis(timeoutMillis)
				.addStringArg(productId)
				.addStringArg(purchasedToken)
				.addStringArg(owningUsername);

		// Unlike the other arguments, productType may be null, and then the type argument is left
		// out.
		if (productType != null)
			request.addStringArg(productType == ProductType.IN_APP ? "0" : "1");

		request.send();
	}

	// A response belongs to this request when its fourth argument is the purchase token.
	private static boolean matchesToken(final String token, String command, String[] args) {
		Intrinsics.checkNotNullParameter(command, "<unused var>");
		// Index 3 is read without a length check, so a matched response must carry at least four
		// values.
		if (args == null)
			throw new IllegalArgumentException("Required value was null.");

		return Intrinsics.areEqual(token, args[3]);
	}
}
