package integrity;

import M7.x_2;

import P4.a_2;
import P4.b_2;
import P4.d_2;
import P4.e_2;

import app.function.l_2;
import app.function.p_2;

import android.content.Context;

import b8.m_2;

import java.util.UUID;

import k4.j_2;

public final class IntegrityTokenFetcher {

    public static final IntegrityTokenFetcher INSTANCE = new IntegrityTokenFetcher();

    public void requestToken(Context context, p_2 callback) {
        m_2.e(context, "context");
        m_2.e(callback, "callback");

        // A fresh random nonce is made for each request and is handed back alongside the token, so
        // the report pairs them.
        String nonce = UUID.randomUUID().toString();

        a_2 integrityManager = b_2.a(context);

        d_2 request = d_2.a()
                .b(nonce)
                .a();

        j_2 task = integrityManager.a(request);

        l_2 onSuccess = response -> {
            String token = ((e_2) response).a();
            callback.j(token, nonce);
            return x_2.a;
        };

        task.i(result -> onSuccess.d(result))
            .f(exception -> {
                m_2.e(exception, "exception");
                // On failure the token slot carries "FAILED:<class>:<message>", where the message
                // may be "null". The callback fires either way.
                String msg = "FAILED:" + exception.getClass().getSimpleName() + ":" + exception.getMessage();
                callback.j(msg, nonce);
            });
    }
}
