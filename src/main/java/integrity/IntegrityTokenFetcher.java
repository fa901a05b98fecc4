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
        Intrinsics.e(context, "context");
        Intrinsics.e(callback, "callback");

        // A fresh random nonce is made for each request and is handed back alongside the token, so
        // the report pairs them.
        String nonce = UUID.randomUUID().toString();

        IntegrityManager integrityManager = IntegrityManagerFactory.a(context);

        IntegrityTokenRequest request = IntegrityTokenRequest.a()
                .b(nonce)
                .a();

        Task task = integrityManager.a(request);

        Function1 onSuccess = response -> {
            String token = ((IntegrityTokenResponse) response).a();
            callback.j(token, nonce);
            return Unit.a;
        };

        task.i(result -> onSuccess.d(result))
            .f(exception -> {
                Intrinsics.e(exception, "exception");
                // On failure the token slot carries "FAILED:<class>:<message>", where the message
                // may be "null". The callback fires either way.
                String msg = "FAILED:" + exception.getClass().getSimpleName() + ":" + exception.getMessage();
                callback.j(msg, nonce);
            });
    }
}
