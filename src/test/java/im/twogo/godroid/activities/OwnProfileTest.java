package im.twogo.godroid.activities;

import static im.twogo.godroid.activities.DrawerScreensTest.clickText;
import static im.twogo.godroid.activities.DrawerScreensTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import app.auth.ChatPeer;
import app.auth.ConnectionManager;
import app.db.AppPrefs;
import app.db.Jid;
import app.resources.ViewIds;

import im.twogo.godroid.host.AppStart;
import im.twogo.godroid.host.Host;
import im.twogo.godroid.host.SeededSettingsShadowApplication;
import im.twogo.godroid.host.StandInServer;
import im.twogo.godroid.rooms.RoomProfileScreensTest;

import java.util.concurrent.BlockingQueue;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import views.ImageLoaderView;

/**
 * The own profile's and account's jobs (profile, picture, album, verification, room nick,
 * password, deactivation, deletion, push, news, store), each reached as a user reaches it and
 * checked by what the stand-in chat server kept: what the screens show after logging in again, and
 * what the server prints. The server of this class seeds an account for each test that changes
 * one, so no test sees another's changes. Each test starts the app in a sandbox of its own, as a
 * fresh process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SeededSettingsShadowApplication.class)
public class OwnProfileTest {

    private static Process server;
    private static BlockingQueue<String> printed;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.startOwn(
            "account pia 1201 27820001201 Pia Pike",
            "account ula 1202 27820001202 Ula Urban", "account vic 1203 27820001203 Vic Vale",
            "contact ula vic Friends", "contact vic ula Friends",
            "account wyn 1204 27820001204 Wyn Wolfe", "account yara 1205 27820001205 Yara Young", "member /Rooms/Lobby yara",
            "account abe 4321 27820002001 Abe Ames", "account bea 4322 27820002002 Bea Best",
            "account cal 4323 27820002003 Cal Cole", "account dot 4324 27820002004 Dot Dale");
        printed = StandInServer.printed(server);
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stopOwn(server);
    }

    private Host host;

    private void loggedIn(String user, String password) throws Exception {
        host = AppStart.loggingIn(user, password);
        assertTrue(host.screen(), host.waitForScreen("MainActivity", 30000));
    }

    /** Logs out, so the test's app does not log in again while the next test's app runs. */
    @After
    public void logOut() {
        DrawerScreensTest.logOutIfLoggedIn(host);
    }

    /** Logs in from the login screen. */
    private void logIn(String user, String password) {
        host.type("login_username", user);
        host.type("login_password", password);
        host.click("login_login_button");
    }

    /** Logs out and in again with a fresh screen stack. */
    private void loggedInAgain(String user, String password) throws Exception {
        logOut();
        logIn(user, password);
        assertTrue(host.screen(), host.waitForScreen("MainActivity", 30000));
    }

    private void openSettingsRow(String row, String screen) {
        DrawerScreensTest.open(host, "menu_settings", "SettingsActivity");
        host.tap(row);
        assertTrue(host.screen(), host.waitForScreen(screen, 10000));
    }

    /** Logs in and opens the profile edit form from My profile, its fields loaded. */
    private void editingProfileOf(String user, String password) throws Exception {
        loggedIn(user, password);
        DrawerScreensTest.open(host, "menu_my_profile", "UserProfileActivity");
        DrawerScreensTest.open(host, "menu_profile_edit_profile", "ProfileEditActivity");
        assertTrue(host.screen(), host.waitUntil(() -> host.findView("edit_profile_fields_container").isShown(), 15000));
    }

    /** The view with that id inside the view with the other id on the current screen. */
    private View inside(String parentId, int id) {
        return host.findView(parentId).findViewById(id);
    }

    @Test
    @Config(instrumentedPackages = "fresh.own.profileEdit")
    public void profileEditKeepsEveryFieldAcrossLogins() throws Exception {
        editingProfileOf("pia", "1201");
        // The screen's title, the switches' titles and the gender choice's words tell the fields apart.
        for (String label : new String[]{"\n  Edit profile\n", "description: Show my picture in rooms", "description: Show my profile when offline",
                "validation_radio_male: Male", "validation_radio_female: Female"}) {
            assertTrue(host.screen(), host.screen().contains(label));
        }

        ((TextView) inside("edit_profile_display_name", ViewIds.validation_text_input_text)).setText("Pia Parker");
        host.click("validation_radio_female");
        host.click("validation_date_input_date");
        DatePicker date = (DatePicker) host.findView("date_picker");
        date.updateDate(1990, 2, 5);
        host.click("android:button1");
        inside("edit_profile_change_rel_status", ViewIds.validation_spinner_input).performClick();
        CaptureAndEditingScreensTest.chooseItem(host, "Single");
        inside("edit_profile_change_lf_status", ViewIds.validation_spinner_input).performClick();
        CaptureAndEditingScreensTest.chooseItem(host, "Chatting");
        host.click("validation_city_input_text");
        assertTrue(host.screen(), host.waitForScreen("SearchCityActivity", 10000));
        host.type("search_src_text", "cape");
        assertTrue(host.screen(), host.waitUntil(() -> host.tapRow("city_search_list", "city_name_view", "Cape Town"), 10000));
        assertTrue(host.screen(), host.waitForScreen("ProfileEditActivity", 10000));

        assertTrue(host.screen(), host.waitUntil(() -> host.findView("edit_profile_submit_button").isEnabled(), 10000));
        host.click("edit_profile_submit_button");
        assertTrue(host.screen(), shows(host, "Your profile was saved."));
        host.click("android:button1");
        assertTrue(host.screen(), host.waitForScreen("UserProfileActivity", 10000));

        loggedInAgain("pia", "1201");
        DrawerScreensTest.open(host, "menu_my_profile", "UserProfileActivity");
        int age = java.time.Period.between(java.time.LocalDate.of(1990, 3, 5), java.time.LocalDate.now()).getYears();
        assertTrue(host.screen(), shows(host, "profile_view_field_detail: Female"));
        assertTrue(host.screen(), shows(host, "profile_view_field_detail: " + age));
        assertTrue(host.screen(), shows(host, "profile_view_field_detail: Cape Town"));
        assertTrue(host.screen(), shows(host, "profile_view_field_detail: Single"));
        assertTrue(host.screen(), shows(host, "profile_view_field_detail: Chatting"));
        assertTrue(host.screen(), shows(host, "contact_name: Pia Parker"));
    }

    @Test
    @Config(instrumentedPackages = "fresh.own.picture")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void newProfilePictureReachesFriendsAndStays() throws Exception {
        CaptureAndEditingScreensTest.deviceHasAPicker();
        loggedIn("ula", "1202");
        try (ChatPeer vic = new ChatPeer("vic", "1203")) {
            DrawerScreensTest.open(host, "menu_my_profile", "UserProfileActivity");
            DrawerScreensTest.open(host, "image_edit_overlay", "ProfileImageSelectorActivity");
            CaptureAndEditingScreensTest.pickFromGallery(host, CaptureAndEditingScreensTest.picture(600, 400));
            assertTrue(host.screen(), host.waitUntil(() -> host.current() instanceof ProfileImageEditorActivity
                && host.findView("image_accept_button").isEnabled(), 10000));
            host.click("image_accept_button");
            assertTrue(host.screen(), host.waitForScreen("UserProfileActivity", 10000));

            String[] update = vic.await("PIUT");
            assertEquals("ula@chat.example", update[1]);
            loggedInAgain("ula", "1202");
            DrawerScreensTest.open(host, "menu_my_profile", "UserProfileActivity");
            assertTrue(host.screen(), host.waitUntil(() -> update[2].equals(AppPrefs.getStringPref("profileImageId", null)), 10000));
        }
    }

    @Test
    @Config(instrumentedPackages = "fresh.own.album")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void albumPhotoShowsOnTheOwnProfileAndOnAFriendsCard() throws Exception {
        CaptureAndEditingScreensTest.deviceHasAPicker();
        loggedIn("ula", "1202");
        DrawerScreensTest.open(host, "menu_my_profile", "UserProfileActivity");
        // The album's empty slots show as add tiles.
        RecyclerView strip = (RecyclerView) host.findView("profile_album_images_recycler_view");
        assertTrue(host.screen(), host.waitUntil(() -> strip.isShown() && strip.getChildCount() > 0, 10000));
        assertEquals(2, strip.getAdapter().getItemViewType(0));
        strip.getChildAt(0).findViewById(ViewIds.image_view).performClick();
        host.settle();
        assertTrue(host.screen(), host.waitForScreen("ProfileImageSelectorActivity", 10000));
        CaptureAndEditingScreensTest.pickFromGallery(host, CaptureAndEditingScreensTest.picture(600, 400));
        assertTrue(host.screen(), host.waitUntil(() -> host.current() instanceof ProfileImageEditorActivity
            && host.findView("image_accept_button").isEnabled(), 10000));
        host.click("image_accept_button");
        assertTrue(host.screen(), host.waitForScreen("UserProfileActivity", 10000));
        assertTrue(host.screen(), host.waitUntil(() -> {
            for (int i = 0; i < strip.getAdapter().getItemCount(); i++) {
                if (strip.getAdapter().getItemViewType(i) == 1) {
                    return true;
                }
            }
            return false;
        }, 10000));

        loggedInAgain("vic", "1203");
        ContactProfileActivity.showContactProfile(host.current(), Jid.fromUsername("ula"));
        host.settle();
        assertTrue(host.screen(), host.waitForScreen("ContactProfileCardActivity", 10000));
        ViewGroup photos = (ViewGroup) host.findView("album_images_container");
        assertTrue(host.screen(), host.waitUntil(() -> photos.isShown() && photos.getChildCount() == 1, 10000));
    }

    @Test
    @Config(instrumentedPackages = "fresh.own.colourPicture")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aColourSetOnTheProfilePictureFillsIt() throws Exception {
        loggedIn("alice", "1234");
        DrawerScreensTest.open(host, "menu_my_profile", "UserProfileActivity");
        ImageLoaderView picture = (ImageLoaderView) host.findView("contact_pic");
        picture.setImageDrawable(new ColorDrawable(Color.RED));
        assertEquals(Color.RED, ((BitmapDrawable) picture.getDrawable()).getBitmap().getPixel(0, 0));
    }

    @Test
    @Config(instrumentedPackages = "fresh.own.blankName")
    public void anEmptiedDisplayNameIsFlaggedOnSave() throws Exception {
        editingProfileOf("alice", "1234");
        host.click("validation_radio_female");
        assertTrue(host.screen(), host.waitUntil(() -> host.findView("edit_profile_submit_button").isEnabled(), 10000));
        ((TextView) inside("edit_profile_display_name", ViewIds.validation_text_input_text)).setText("");
        host.click("edit_profile_submit_button");
        assertTrue(host.screen(), shows(host, "validation_text_message_text: Please enter a display name"));
        assertTrue(inside("edit_profile_display_name", ViewIds.validation_result).isShown());
    }

    @Test
    @Config(instrumentedPackages = "fresh.own.displayName")
    public void firstDisplayNameIsSavedOnce() throws Exception {
        host = AppStart.loggingIn("dave", "2222");
        assertTrue(host.screens().toString(), host.waitForScreen("FirstTimeDisplayNameEditActivity", 30000));
        host.type("validation_text_input_text", "Dave Dunn");
        assertTrue(host.screen(), host.waitUntil(() -> host.findView("button").isEnabled(), 10000));
        host.click("button");
        assertTrue(host.screen(), host.waitForScreen("MainActivity", 10000));
        // The server's answer refreshes the profile.
        assertTrue(host.screen(), host.waitUntil(() -> "Dave Dunn".equals(AppPrefs.getStringPref("displayName", null)), 10000));

        loggedInAgain("dave", "2222");
        assertTrue(host.screens().toString(), !host.waitUntil(() -> host.screens().contains("FirstTimeDisplayNameEditActivity"), 3000));
        DrawerScreensTest.open(host, "menu_my_profile", "UserProfileActivity");
        assertTrue(host.screen(), shows(host, "contact_name: Dave Dunn"));
    }

    @Test
    @Config(instrumentedPackages = "fresh.own.preview")
    public void profilePreviewShowsItsRows() throws Exception {
        // nina's gender is seeded (data.txt) in the form sign-up and PFU give it.
        loggedIn("nina", "1212");
        DrawerScreensTest.open(host, "menu_my_profile", "UserProfileActivity");
        assertTrue(host.screen(), shows(host, "profile_view_field_detail: Female"));
        DrawerScreensTest.open(host, "preview_profile_fab", "UserProfilePreviewActivity");
        assertTrue(host.screen(), shows(host, "about_header: About Nina Ng"));
        assertTrue(host.screen(), shows(host, "info_row_label: Star"));
    }

    @Test
    @Config(instrumentedPackages = "fresh.own.star")
    public void starPageShowsTheShareOfTheWayToTheNextLevel() throws Exception {
        // stella's 450 points: Amateur from 300, Senior from 700.
        loggedIn("stella", "1717");
        DrawerScreensTest.open(host, "menu_my_profile", "UserProfileActivity");
        assertTrue(host.screen(), host.waitUntil(() -> offersVerifying() != null, 10000));
        DrawerScreensTest.open(host, "menu_profile_star_information", "StarLevelInfoActivity");
        assertTrue(host.screen(), shows(host, "current_star_summary: Your star: Amateur"));
        assertTrue(host.screen(), shows(host, "star_progress_summary: 37.50% of the way to Senior"));
    }

    @Test
    @Config(instrumentedPackages = "fresh.own.verify")
    public void verifyingTheNumberShowsTheServersAnswer() throws Exception {
        loggedIn("wyn", "1204");
        DrawerScreensTest.open(host, "menu_my_profile", "UserProfileActivity");
        assertTrue(host.screen(), host.waitUntil(() -> offersVerifying() == Boolean.TRUE, 10000));
        host.click("menu_profile_verify");
        assertTrue(host.screen(), shows(host, "Your number 27820001204 is verified."));
        host.click("go_alert_positive_button");

        loggedInAgain("wyn", "1204");
        DrawerScreensTest.open(host, "menu_my_profile", "UserProfileActivity");
        assertTrue(host.screen(), host.waitUntil(() -> offersVerifying() == Boolean.FALSE, 10000));
    }

    /** Whether the own profile's menu offers to verify the number; null before it has a menu. */
    private Boolean offersVerifying() {
        Menu menu = shadowOf(host.current()).getOptionsMenu();
        return menu == null || menu.findItem(ViewIds.menu_profile_star_information) == null ? null
            : menu.findItem(ViewIds.menu_profile_verify) != null;
    }

    @Test
    @Config(instrumentedPackages = "fresh.own.roomNick")
    public void ownRoomCardsSettingsEditTheRoomNick() throws Exception {
        loggedIn("yara", "1205");
        assertTrue(host.screen(), host.waitUntil(() -> host.tapRow("rooms_browser_node_list", "title_view", "Lobby"), 20000));
        assertTrue(host.screen(), host.waitForScreen("PublicRoomChatActivity", 10000));
        assertTrue(host.screen(), shows(host, "joined"));
        // yara is in the Lobby since the server started: its members drawer lists her.
        host.selectMenuItem("menu_chat_add_someone");
        assertTrue(host.screen(), host.waitUntil(() -> RoomProfileScreensTest.tapMember(host, "yara"), 10000));
        assertTrue(host.screen(), host.waitForScreen("RoomMemberProfilesActivity", 10000));
        // Her card lies on top of the stack (the next member's card under it): its toolbar offers her settings.
        assertTrue(host.screen(), host.waitUntil(() -> {
            Toolbar bar = topCardsToolbar();
            return bar != null && bar.getMenu().findItem(ViewIds.action_profile_settings).isVisible();
        }, 10000));
        topCardsToolbar().getMenu().performIdentifierAction(ViewIds.action_profile_settings, 0);
        host.settle();
        assertTrue(host.screen(), host.waitForScreen("RoomsProfileEditActivity", 10000));
        assertTrue(host.screen(), host.waitUntil(() -> host.findView("edit_profile_fields_container").isShown(), 15000));

        assertTrue(host.screen(), shows(host, "\n  Text colour\n"));
        host.type("validation_text_input_text", "yarastar");
        assertTrue(host.screen(), host.waitUntil(() -> host.findView("edit_profile_submit_button").isEnabled(), 10000));
        // An emptied nick is flagged on Save.
        ((TextView) inside("edit_profile_rooms_nick", ViewIds.validation_text_input_text)).setText("");
        host.click("edit_profile_submit_button");
        assertTrue(host.screen(), shows(host, "validation_text_message_text: Please enter a room nickname"));
        assertTrue(inside("edit_profile_rooms_nick", ViewIds.validation_result).isShown());
        host.click("android:button1");
        host.type("validation_text_input_text", "yarastar");
        assertTrue(host.screen(), host.waitUntil(() -> host.findView("edit_profile_submit_button").isEnabled(), 10000));
        host.click("edit_profile_submit_button");
        assertTrue(host.screen(), shows(host, "Your profile was saved."));
        host.click("android:button1");

        loggedInAgain("yara", "1205");
        DrawerScreensTest.open(host, "menu_my_profile", "UserProfileActivity");
        assertTrue(host.screen(), shows(host, "profile_view_field_detail: yarastar"));
    }

    /** The toolbar of the card on top of the shown card stack, or null. */
    private Toolbar topCardsToolbar() {
        View top = host.topCard();
        return top == null ? null : top.findViewById(ViewIds.profile_tool_bar);
    }

    @Test
    @Config(instrumentedPackages = "fresh.account.password")
    public void newPasswordLogsInAndTheOldOneNoLonger() throws Exception {
        loggedIn("abe", "4321");
        openSettingsRow("Change password", "ChangePasswordActivity");
        host.type("change_password_old_password", "4321");
        host.type("change_password_new_password", "river42");
        host.type("change_password_confirm_password", "river42");
        host.click("change_password_submit");
        assertTrue(host.screen(), host.waitForScreen("SettingsActivity", 10000));

        logOut();
        logIn("abe", "4321");
        assertTrue(host.screen(), shows(host, "Wrong username or password."));
        host.click("go_alert_neutral_button");
        logIn("abe", "river42");
        assertTrue(host.screen(), host.waitForScreen("MainActivity", 15000));
    }

    @Test
    @Config(instrumentedPackages = "fresh.account.deactivate")
    public void deactivatingLogsOutUntilTheNextLogin() throws Exception {
        loggedIn("bea", "4322");
        openSettingsRow("Deactivate account", "DeactivateAccountActivity");
        host.click("radio_other");
        host.type("deactivate_description", "taking a break");
        host.click("deactivate_ok_button");
        assertTrue(host.screen(), shows(host, "Your account is deactivated."));
        assertEquals(ConnectionManager.LoginState.LOGGED_OUT, ConnectionManager.getInstance().getLoginState());
        assertEquals("deactivated bea 7 taking a break", StandInServer.nextPrinted(printed, "deactivated"));

        // Logged out: the alert's OK hands over to the login screen.
        host.click("go_alert_neutral_button");
        assertTrue(host.screen(), host.waitForScreen("LoginActivity", 10000));
        logIn("bea", "4322");
        assertTrue(host.screen(), shows(host, "Your account is active again."));
        host.click("go_alert_positive_button");
        assertTrue(host.screen(), host.waitForScreen("MainActivity", 10000));
    }

    @Test
    @Config(instrumentedPackages = "fresh.account.delete")
    public void deletingRemovesTheAccount() throws Exception {
        loggedIn("cal", "4323");
        openSettingsRow("Delete account", "DeleteAccountActivity");
        host.click("radio_not_useful");
        host.click("delete_ok_button");
        host.click("android:button1");
        assertEquals("deleted cal", StandInServer.nextPrinted(printed, "deleted"));
        // Logged out, with the device's data wiped: the terms are asked for again.
        assertTrue(host.screen(), host.waitForScreen("TermsOfServiceDialogActivity", 10000));
        host.click("go_alert_positive_button");
        assertTrue(host.screen(), host.waitForScreen("LoginActivity", 10000));
        logIn("cal", "4323");
        assertTrue(host.screen(), shows(host, "Wrong username or password."));
    }

    @Test
    @Config(instrumentedPackages = "fresh.account.push")
    public void pushSwitchTellsTheServer() throws Exception {
        loggedIn("dot", "4324");
        DrawerScreensTest.open(host, "menu_settings", "SettingsActivity");
        clickText(host, "Push notifications");
        assertEquals("push dot off", StandInServer.nextPrinted(printed, "push dot off"));
    }

    @Test
    @Config(instrumentedPackages = "fresh.account.news")
    public void newsBannerListAndArticleAndItStaysRead() throws Exception {
        loggedIn("dot", "4324");
        assertTrue(host.screen(), shows(host, "news_notification_text: 1 new news article"));
        host.click("news_articles_available_banner");
        assertTrue(host.screen(), host.waitForScreen("NewsActivity", 10000));
        assertTrue(host.screen(), host.waitUntil(() -> host.tapRow("android:list", "title_view", "Keep your password safe"), 10000));
        assertTrue(host.screen(), shows(host, "text: Nobody from the team will ever ask for your password."));
        assertTrue(host.screen(), shows(host, "timestamp: 1 March"));

        logOut();
        logIn("dot", "4324");
        assertTrue(host.screen(), host.waitForScreen("MainActivity", 15000));
        assertFalse(host.screen(), host.waitUntil(() -> host.screen().contains("news_notification_text"), 5000));
    }

    @Test
    @Config(instrumentedPackages = "fresh.account.store")
    public void storeSaysWhyNothingCanBeBought() throws Exception {
        loggedIn("dot", "4324");
        DrawerScreensTest.open(host, "menu_get_credits", "StoreActivity");
        assertTrue(host.screen(), shows(host, "store_not_supported_message: No purchase options are available."));
    }
}
