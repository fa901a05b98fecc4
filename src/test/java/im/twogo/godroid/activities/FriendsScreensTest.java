package im.twogo.godroid.activities;

import static im.twogo.godroid.activities.DrawerScreensTest.backTo;
import static im.twogo.godroid.activities.DrawerScreensTest.logOut;
import static im.twogo.godroid.activities.DrawerScreensTest.loggedIn;
import static im.twogo.godroid.activities.DrawerScreensTest.open;
import static im.twogo.godroid.activities.DrawerScreensTest.shows;
import static org.junit.Assert.assertTrue;

import androidx.viewpager.widget.ViewPager;

import app.db.Jid;

import im.twogo.godroid.friends.invitations.FriendRequestsActivity;
import im.twogo.godroid.host.Host;
import im.twogo.godroid.host.SeededSettingsShadowApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The friends' screens: adding a friend from the main screen's button, a friend's profile card
 * (the friends list's "view profile"), and the friend requests a contact of type INVITE opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SeededSettingsShadowApplication.class)
public class FriendsScreensTest {

    @Test
    @Config(instrumentedPackages = "fresh.screens.friends")
    public void friendsScreensOpen() throws Exception {
        Host host = loggedIn();

        // The friends tab's button.
        ((ViewPager) host.findView("pager")).setCurrentItem(2);
        host.settle();
        host.click("fab_main");
        open(host, "fab_add_contact", "AddFriendActivity");
        backTo(host, "MainActivity");

        // The friends list's "view profile" item.
        ContactProfileActivity.showContactProfile(host.current(), Jid.fromUsername("bob"));
        host.settle();
        assertTrue(host.screen(), host.waitForScreen("ContactProfileCardActivity", 10000));
        assertTrue(host.screen(), shows(host, "Bob Brown"));
        backTo(host, "MainActivity");

        // The friends list's click on an invitation.
        FriendRequestsActivity.startWith(host.current(), Jid.fromUsername("bob"));
        host.settle();
        assertTrue(host.screen(), host.waitForScreen("FriendRequestsActivity", 10000));
        logOut(host);
    }
}
