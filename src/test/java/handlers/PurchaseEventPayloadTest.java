package handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PurchaseEventPayloadTest {

    @Test
    public void kindAndTypeFieldsPickTheFlow() {
        PurchaseEventPayload play = PurchaseEventPayload.fromArguments(
                new String[]{"0", "1", "vip_monthly", "Go VIP", "Only {} a month", "Buy", "Later", "prompt"});
        assertTrue(play.isPlayBillingPurchase());
        assertFalse(play.isInApp());
        assertEquals("vip_monthly", play.getSku());

        PurchaseEventPayload redirect = PurchaseEventPayload.fromArguments(
                new String[]{"1", "0", "", "Credits", "Top up in the store", "Go", "Cancel", ""});
        assertTrue(redirect.isGoCreditsRedirect());
        assertTrue(redirect.isInApp());
        assertEquals("Top up in the store", redirect.getText());
    }
}
