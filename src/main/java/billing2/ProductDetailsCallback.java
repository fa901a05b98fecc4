package billing2;

import b8.m_2;

import billing.connection.BillingError;
import billing.connection.BillingResponses;

import com.android.billingclient.api.BillingResult;

import h2.g_2;
import h2.h_2;

import java.util.List;

import l7.o_2;

/**
 * Forwards one product details answer to the emitter. A result code other than 0 becomes a
 * BillingError carrying that code, its name and the debug message. Code 0 passes the list through
 * unchanged, even when it is empty.
 */
public final class ProductDetailsCallback implements h_2 {
    final o_2 emitter;

    public ProductDetailsCallback(final o_2 emitter) {
        this.emitter = emitter;
    }

    @Override
    public void a(final BillingResult result, final List<g_2> productDetails) {
        m_2.e(result, "result");
        m_2.e(productDetails, "productDetails");
        int responseCode = result.b();
        String responseName = BillingResponses.getResponseName(responseCode);
        if(responseCode != 0) {
            o_2 singleEmitter = emitter;
            m_2.b(singleEmitter);
            synchronized(singleEmitter) {
                emitter.b((Throwable) (new BillingError(responseCode, responseName
                        + ". Debug Message: " + result.a())));
            }
        } else {
            emitter.d(productDetails);
        }
    }
}
