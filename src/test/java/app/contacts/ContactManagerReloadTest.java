package app.contacts;

import static org.junit.Assert.assertNotNull;

import account.AccountManager;

import app.db.Jid;
import app.model.vip.VipStatus;

import im.twogo.godroid.host.SeededSettingsShadowApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The login's reload of the contacts (ConnectionManager at LOGGED_IN, on the main thread) meets
 * the roster the socket thread is merging and storing: the friends are still there afterwards.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SeededSettingsShadowApplication.class)
public class ContactManagerReloadTest {

    @Test
    public void reloadBetweenRosterMergeAndStoreKeepsTheFriends() throws Exception {
        AccountManager.setCurrentUser(Jid.fromUsername("alice"));
        ContactManager manager = ContactManager.getInstance();
        Thread reload = new Thread(manager::reloadContacts);
        // The roster's listeners are told after the merge and before the store: the reload runs
        // there, as the race orders it (given two seconds to finish).
        manager.addListener(event -> {
            reload.start();
            try {
                reload.join(2000);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });

        // The roster's frames: start (16), one contact (8), end (17).
        ContactRequestQueue.deferRequests();
        ContactRequestQueue.addOfflineContact(Jid.fromUsername("bob"), "0", "Bob Brown", "Friends", "", 0, VipStatus.IS_NOT_VIP);
        ContactRequestQueue.flushPresenceUpdates();
        reload.join();

        assertNotNull(manager.getContact(Jid.fromUsername("bob")));
    }
}
