/*
 * Requests a Play Integrity token bound to a fresh random nonce and passes the outcome to a
 * two-argument callback. The result arrives asynchronously through the Task's success or failure
 * listener. The callback receives either the token or a failure message, and in both cases the
 * same nonce.
 */
package integrity;

import kotlin.Unit;

import com.google.android.play.core.integrity.IntegrityManager;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityTokenRequest;
import com.google.android.play.core.integrity.IntegrityTokenResponse;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

import java.util.UUID;

import com.google.android.gms.tasks.Task;

public final class IntegrityTokenFetcher {

    public static final IntegrityTokenFetcher INSTANCE = new IntegrityTokenFetcher();

    public void requestToken(Context context, Function2 callback) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(callback, "callback");

        // A new UUID for each request ties the token to this call. Both listeners capture it, so
        // the callback reports the nonce that was actually sent.
        String nonce = UUID.randomUUID().toString();

        IntegrityManager integrityManager = IntegrityManagerFactory.create(context);

        IntegrityTokenRequest request = IntegrityTokenRequest.builder()
                .setNonce(nonce)
                .build();

        Task task = integrityManager.requestIntegrityToken(request);

        Function1 onSuccess = response -> {
            String token = ((IntegrityTokenResponse) response).token();
            callback.invoke(token, nonce);
            return Unit.INSTANCE;
        };

        task.addOnSuccessListener(result -> onSuccess.invoke(result))
            .addOnFailureListener(exception -> {
                Intrinsics.checkNotNullParameter(exception, "exception");
                // A failure goes into the token slot as "FAILED:<simple class name>:<message>".
                // String concatenation writes "null" when the exception carries no message.
                String msg = "FAILED:" + exception.getClass().getSimpleName() + ":" + exception.getMessage();
                callback.invoke(msg, nonce);
            });
    }
}
