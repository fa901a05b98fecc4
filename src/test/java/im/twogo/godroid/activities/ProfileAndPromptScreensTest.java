package im.twogo.godroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.auth.ChatPeer;
import app.billing.purchase.Product;
import app.contacts.ProfileEditModel;
import app.contacts.InfoMessageQueue;
import app.db.AdHocPlayBillingAction;
import app.resources.StringResources;

import im.twogo.godroid.activities.SetLanguageActivity;
import im.twogo.godroid.activities.TextInputActivity;
import im.twogo.godroid.host.AppStart;
import im.twogo.godroid.host.Host;
import im.twogo.godroid.host.SeededSettingsShadowApplication;
import im.twogo.godroid.host.StandInServer;
import im.twogo.godroid.imageprompting.ImagePromptingDialogActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The profile's side screens and the dialogs the server or the app opens over any screen: the
 * status editor, the city search of profile edit, the rooms language, the text input, a chat bot's
 * identity check, image prompting and an ad hoc Play purchase. The stand-in server of this class
 * seeds ivy and jade (a chat bot's identity check waiting), room languages and cities. Each test
 * starts the app in a sandbox of its own, as a fresh process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SeededSettingsShadowApplication.class)
public class ProfileAndPromptScreensTest {

    private static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.startOwn(
            "account ivy 7777 27820000009 Ivy Irwin",
            "account jade 8888 27820000010 Jade Jones",
            "contact jade helpbot Robots",
            "identity jade helpbot Verify it's you | Chat with Help Bot to verify your account. | Start | verify me",
            "roomslanguage en English",
            "roomslanguage zu isiZulu",
            "city 1001 Johannesburg",
            "city 1002 Cape Town");
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    private Host host;

    private Host loggedIn(String user, String password) throws Exception {
        host = AppStart.loggingIn(user, password);
        assertTrue(host.screen(), host.waitForScreen("MainActivity", 30000));
        return host;
    }

    /** Logs out, so the test's app does not log in again while the next test's app runs. */
    @After
    public void logOut() {
        DrawerScreensTest.logOutIfLoggedIn(host);
    }

    private static boolean shows(Host host, String text) {
        return host.waitUntil(() -> host.screen().contains(text), 10000);
    }

    @Test
    @Config(instrumentedPackages = "fresh.profile.profileMenuEditsTheStatus")
    public void profileMenuEditsTheStatus() throws Exception {
        loggedIn("ivy", "7777");
        host.click("menu_my_profile");
        assertTrue(host.screen(), host.waitForScreen("UserProfileActivity", 10000));
        host.click("menu_profile_edit_status");
        assertTrue(host.screen(), host.waitForScreen("EditStatusActivity", 10000));

        host.type("status_text", "  Out to lunch ");
        host.click("save_status_button");
        assertTrue(host.screen(), host.waitForScreen("UserProfileActivity", 10000));
        assertTrue(host.screen(), shows(host, "Out to lunch"));
    }

    @Test
    @Config(instrumentedPackages = "fresh.profile.clearingTheStatusClosesTheEditor")
    public void clearingTheStatusClosesTheEditor() throws Exception {
        loggedIn("ivy", "7777");
        host.click("menu_my_profile");
        assertTrue(host.screen(), host.waitForScreen("UserProfileActivity", 10000));
        host.click("menu_profile_edit_status");
        assertTrue(host.screen(), host.waitForScreen("EditStatusActivity", 10000));

        host.type("status_text", "");
        host.click("save_status_button");
        assertTrue(host.screen(), host.waitForScreen("UserProfileActivity", 10000));
    }

    /** Taps the row of the list showing the text; false while the list does not show it. */
    private boolean tapRow(String listId, String text) {
        ListView list = (ListView) host.findView(listId);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (contains(list.getChildAt(i), text)) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                host.settle();
                return true;
            }
        }
        return false;
    }

    private static boolean contains(View view, String text) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString().contains(text);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (contains(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private void openProfileEdit() throws Exception {
        loggedIn("ivy", "7777");
        host.click("menu_my_profile");
        assertTrue(host.screen(), host.waitForScreen("UserProfileActivity", 10000));
        host.click("menu_profile_edit_profile");
        assertTrue(host.screen(), host.waitForScreen("ProfileEditActivity", 10000));
        assertTrue(host.screen(), host.waitUntil(() -> host.findView("validation_city_input_text").isShown(), 15000));
    }

    @Test
    @Config(instrumentedPackages = "fresh.profile.profileEditCityIsPickedFromTheSearch")
    public void profileEditCityIsPickedFromTheSearch() throws Exception {
        openProfileEdit();
        host.click("validation_city_input_text");
        assertTrue(host.screen(), host.waitForScreen("SearchCityActivity", 10000));

        host.type("search_src_text", "jo");
        assertTrue(host.screen(), host.waitUntil(() -> tapRow("city_search_list", "Johannesburg"), 10000));
        assertTrue(host.screen(), host.waitForScreen("ProfileEditActivity", 10000));
        assertEquals("Johannesburg", ((TextView) host.findView("validation_city_input_text")).getText().toString());
    }

    @Test
    @Config(instrumentedPackages = "fresh.profile.citySearchWithoutMatchesSaysSo")
    public void citySearchWithoutMatchesSaysSo() throws Exception {
        openProfileEdit();
        host.click("validation_city_input_text");
        assertTrue(host.screen(), host.waitForScreen("SearchCityActivity", 10000));

        host.type("search_src_text", "zz");
        String noResults = host.current().getString(StringResources.search_city_no_results);
        assertTrue(host.screen(), shows(host, "search_feedback: " + noResults));
    }

    @Test
    @Config(instrumentedPackages = "fresh.profile.setLanguageSavesTheRoomsLanguage")
    public void setLanguageSavesTheRoomsLanguage() throws Exception {
        loggedIn("ivy", "7777");
        SetLanguageActivity.startActivity(host.current());
        assertTrue(host.screen(), host.waitForScreen("SetLanguageActivity", 10000));

        assertTrue(host.screen(), host.waitUntil(() -> tapRow("list_view", "isiZulu"), 10000));
        assertTrue(host.screen(), host.waitForScreen("MainActivity", 10000));
        // The server took the change.
        assertTrue(host.screen(), host.waitUntil(() -> ProfileEditModel.getInstance().getState() == ProfileEditModel.ProfileEditState.SUCCESS, 10000));
    }

    @Test
    @Config(instrumentedPackages = "fresh.profile.textInputReturnsTheTrimmedText")
    public void textInputReturnsTheTrimmedText() throws Exception {
        loggedIn("ivy", "7777");
        TextInputActivity.startActivityForResult(host.current(), 7, "hello");
        host.settle();
        assertTrue(host.screen(), host.waitForScreen("TextInputActivity", 10000));
        assertTrue(host.screen(), shows(host, "hello"));
        Activity input = host.current();

        host.type("input_text_edit_view", " new text  ");
        host.click("input_text_save_button");
        assertTrue(host.screen(), host.waitForScreen("MainActivity", 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(input).getResultCode());
        assertEquals("new text", shadowOf(input).getResultIntent().getStringExtra("extra_result"));
    }

    @Test
    @Config(instrumentedPackages = "fresh.profile.textInputOverTheLimitIsRefused")
    public void textInputOverTheLimitIsRefused() throws Exception {
        loggedIn("ivy", "7777");
        TextInputActivity.startActivityForResult(host.current(), 7, "");
        host.settle();
        assertTrue(host.screen(), host.waitForScreen("TextInputActivity", 10000));
        Activity input = host.current();
        host.type("input_text_edit_view", "y".repeat(121));
        host.click("input_text_save_button");
        assertTrue(host.screen(), host.waitForScreen("GoAlertDialogActivity", 10000));
        assertFalse(input.isFinishing());
    }

    @Test
    @Config(instrumentedPackages = "fresh.profile.serverAsksForTheChatBotIdentityCheck")
    public void serverAsksForTheChatBotIdentityCheck() throws Exception {
        host = AppStart.loggingIn("jade", "8888");
        assertTrue(host.screens().toString(), host.waitForScreen("ChatBotIdentityVerificationDialog", 30000));
        assertTrue(host.screen(), shows(host, "Chat with Help Bot to verify your account."));
        // Back does not close the check.
        host.back();
        assertEquals("ChatBotIdentityVerificationDialog", host.current().getClass().getSimpleName());

        host.click("chat_bot_identity_verification_neutral_button");
        assertTrue(host.screens().toString(), host.waitForScreen("PrivateChatActivity", 10000));

        // The chat opens with the check's text ready: sent, it ends the check with its outcome.
        host.click("send_button");
        assertTrue(host.screens().toString(), host.waitForScreen("ChatBotIdentityVerificationDialog", 20000));
        assertTrue(host.screen(), shows(host, "Help Bot has verified your account."));
        host.click("chat_bot_identity_verification_neutral_button");
        assertTrue(host.screen(), host.waitForScreen("PrivateChatActivity", 10000));
        try (ChatPeer jade = new ChatPeer("jade", "8888")) {
            assertFalse(jade.commandsBefore("CONA").contains("IDI"));
        }
    }

    @Test
    @Config(instrumentedPackages = "fresh.profile.imagePromptingShowsItsOptions")
    public void imagePromptingShowsItsOptions() throws Exception {
        loggedIn("ivy", "7777");
        host.current().startActivity(new Intent(host.current(), ImagePromptingDialogActivity.class));
        host.settle();
        assertTrue(host.screen(), host.waitForScreen("ImagePromptingDialogActivity", 10000));
        // A moment of loading, then the options to pick from.
        assertTrue(host.screen(), shows(host, "image_generation_pick_one_explainer_view: "));
    }

    @Test
    @Config(instrumentedPackages = "fresh.profile.adHocPurchaseOfferBuysNothingWithoutPlay")
    public void adHocPurchaseOfferBuysNothingWithoutPlay() throws Exception {
        loggedIn("ivy", "7777");
        InfoMessageQueue.getInstance().enqueue(new AdHocPlayBillingAction(
            new Product(Product.ProductType.IN_APP, "credits_100"), "GoCredits", "Buy 100 credits for {}?", "Buy", "Not now"));
        assertTrue(host.screens().toString(), host.waitForScreen("AdHocPlayBillingDialogActivity", 10000));
        assertTrue(host.screen(), shows(host, "go_alert_positive_button: Buy"));
        Activity dialog = host.current();
        // This device has no Play to name the price: Buy starts no purchase and the offer stays.
        host.click("go_alert_positive_button");
        assertFalse(dialog.isFinishing());
        host.click("go_alert_negative_button");
        assertTrue(host.screen(), host.waitForScreen("MainActivity", 10000));
    }
}
