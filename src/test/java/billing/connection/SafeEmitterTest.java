package billing.connection;

import static org.junit.Assert.assertEquals;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.observers.TestObserver;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class SafeEmitterTest {

    @Test
    public void onlyTheFirstOutcomeReachesTheSubscriber() {
        AtomicReference<SafeEmitter> emitter = new AtomicReference<>();
        TestObserver<Void> observer = Completable.create(e -> emitter.set(new SafeEmitter(e))).test();
        emitter.get().onComplete();
        // A late failure (e.g. the billing service disconnecting) must not surface as an error.
        emitter.get().onError(new BillingError(-1, "late"));
        observer.assertComplete().assertNoErrors();
        assertEquals("ITEM_ALREADY_OWNED", BillingResponses.getResponseName(7));
    }
}
