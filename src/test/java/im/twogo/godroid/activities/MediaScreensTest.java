package im.twogo.godroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import im.twogo.godroid.host.AppStart;
import im.twogo.godroid.host.Host;
import im.twogo.godroid.host.SeededSettingsShadowApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The media screens, each reached from the logged-in app as a user reaches it: the emoticon store
 * (from its notification) and a pack's preview.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SeededSettingsShadowApplication.class)
public class MediaScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    @Config(instrumentedPackages = "fresh.media.emoticons")
    public void emoticonStoreListsThePacksAndPreviewsOne() throws Exception {
        Host host = AppStart.loggingIn("alice", "1234");
        assertTrue(host.screen(), host.waitForScreen("MainActivity", 30000));
        // The emoticon store's notification (NotificationHelper.showEmoticonStore) opens the main screen with these.
        app.startActivity(new Intent(app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("launch_emoticon_store", true).putExtra("allow_logged_out_override", true));
        host.settle();
        assertTrue(host.screens() + host.screen(), host.waitForScreen("EmoticonStoreActivity", 10000));
        ListView packs = (ListView) host.findView("android:list");
        assertTrue(host.screen(), host.waitUntil(() -> packs.getCount() == 1 && packs.isShown(), 10000));
        assertTrue(host.screen(), host.screen().contains("Party Pack"));

        packs.performItemClick(packs.getChildAt(0), 0, 0);
        host.settle();
        assertTrue(host.screen(), host.waitForScreen("EmoticonPackPreviewActivity", 10000));
        assertTrue(host.screen(), host.waitUntil(() -> host.screen().contains("25 GoCredits"), 10000));

        // The pack costs credits: the user confirms, the server finds none and offers the credits store.
        host.click("emo_pack_preview_purchase_button");
        assertTrue(host.screen(), host.screen().contains("Buy this pack for 25 GoCredits?"));
        host.click("android:button1");
        assertTrue(host.screen(), host.waitUntil(() -> host.screen().contains("You do not have enough GoCredits"), 10000));
        host.click("android:button1");
        assertTrue(host.screens() + host.screen(), host.waitForScreen("StoreActivity", 10000));
    }
}
