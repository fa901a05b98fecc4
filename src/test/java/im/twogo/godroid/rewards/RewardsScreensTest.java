package im.twogo.godroid.rewards;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.db.Either;

import billing.PlayOptionsState;
import billing.connection.BillingError;

import im.twogo.godroid.host.AppStart;
import im.twogo.godroid.host.Host;
import im.twogo.godroid.host.SeededSettingsShadowApplication;
import im.twogo.godroid.host.StandInServer;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import purchase.options.OptionsState;
import purchase.options.PurchaseOptionsFlow;

import W8.SmsCodeState;

/**
 * The rewards programme, VIP, rating and store screens, each reached as a user reaches it: through
 * the dialog a server command opens at login (one account of each kind seeded in data.txt, the
 * others below, on a stand-in server of this class's own), or through the screen that leads to
 * it. Each test that logs in runs in a sandbox of its own (see LaunchRoutingTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SeededSettingsShadowApplication.class)
public class RewardsScreensTest {

    private static String runPort;
    private static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        runPort = System.getProperty("server.port");
        server = StandInServer.startOwn(
                "account ned 1114 27820000014 Ned Nash", "vip ned 0",
                "account pam 1116 27820000016 Pam Park", "rating pam 4",
                "account quin 1117 27820000017 Quin Quill", "product credits_100",
                "account rex 1118 27820000018 Rex Reed", "vip rex 1",
                "account sam 1119 27820000019 Sam Shaw", "granted sam 3",
                "account tom 1120 27820000020 Tom Tate", "airtime tom 5",
                "account uma 1121 27820000021 Uma Upton", "rewards uma",
                "account vic 1122 27820000022 Vic Vance", "vip vic 0");
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
        if (runPort != null) {
            System.setProperty("server.port", runPort);
        } else {
            System.clearProperty("server.port");
        }
    }

    @Test
    @Config(instrumentedPackages = "fresh.rewards.optin")
    public void offeredAccountOptsInAndIsEnrolled() throws Exception {
        Host host = AppStart.loggingIn("ruby", "2301");
        assertTrue(host.screen(), host.waitUntil(() -> host.screens().contains("RewardsOptInIntroductionDialogActivity"), 30000));
        host.click("rewards_opt_in_introduction_next");
        assertTrue(host.screen(), host.waitForScreen("RewardsOptInTermsDialogActivity", 10000));
        host.click("rewards_opt_in_consent");
        host.click("rewards_opt_in_terms_next");
        assertTrue(host.screen(), host.waitForScreen("EnrolledInRewardsProgrammeDialogActivity", 10000));
    }

    @Test
    @Config(instrumentedPackages = "fresh.rewards.decline")
    public void optInWithoutConsentLeavesTheAccountOut() throws Exception {
        Host host = AppStart.loggingIn("uma", "1121");
        assertTrue(host.screen(), host.waitUntil(() -> host.screens().contains("RewardsOptInIntroductionDialogActivity"), 30000));
        host.click("rewards_opt_in_introduction_next");
        assertTrue(host.screen(), host.waitForScreen("RewardsOptInTermsDialogActivity", 10000));
        host.click("rewards_opt_in_terms_next");
        assertTrue(host.screen(), host.waitForScreen("MainActivity", 10000));
        assertFalse(host.screen(), host.waitUntil(() -> host.screens().contains("EnrolledInRewardsProgrammeDialogActivity"), 3000));
    }

    @Test
    @Config(instrumentedPackages = "fresh.rewards.withdraw")
    public void airtimeOnTheProfileIsSummedUpAndPaidOut() throws Exception {
        Host host = AppStart.loggingIn("arlo", "2302");
        assertTrue(host.screen(), host.waitForScreen("MainActivity", 30000));
        host.click("menu_my_profile");
        assertTrue(host.screen(), host.waitUntil(() -> host.findView("airtime_balance") != null, 15000));
        host.click("airtime_balance");
        assertTrue(host.screen(), host.waitForScreen("RewardsSummaryActivity", 10000));
        assertTrue(host.screen(), host.waitUntil(() -> host.findView("rewards_balanceLayout").isShown(), 10000));
        host.click("rewards_balanceLayout_withdraw");
        assertTrue(host.screen(), host.waitForScreen("WithdrawAirtimeDialogActivity", 10000));
        // OK before a network is chosen says what is missing.
        host.click("withdrawAirtime_okay");
        assertTrue(host.screen(), host.screen().contains("withdrawAirtime_noNetworkSelectedError: Please choose a network"));
        host.click("withdrawAirtime_mobileNetwork");
        ((AlertDialog) host.showingDialog()).getListView().performItemClick(null, 0, 0);
        host.click("withdrawAirtime_okay");
        assertTrue(host.screen(), host.waitUntil(() -> host.findView("withdrawAirtime_postWithdrawal_success").isShown(), 10000));
    }

    @Test
    @Config(instrumentedPackages = "fresh.rewards.minimum")
    public void withdrawalBelowTheMinimumIsRefused() throws Exception {
        Host host = AppStart.loggingIn("tom", "1120");
        assertTrue(host.screen(), host.waitForScreen("MainActivity", 30000));
        host.click("menu_my_profile");
        assertTrue(host.screen(), host.waitUntil(() -> host.findView("airtime_balance") != null, 15000));
        host.click("airtime_balance");
        assertTrue(host.screen(), host.waitForScreen("RewardsSummaryActivity", 10000));
        assertTrue(host.screen(), host.waitUntil(() -> host.findView("rewards_balanceLayout").isShown(), 10000));
        host.click("rewards_balanceLayout_withdraw");
        assertTrue(host.screen(), host.findView("rewards_balanceLayout_minimumBalanceMessage").isShown());
        assertFalse(host.screen(), host.waitForScreen("WithdrawAirtimeDialogActivity", 2000));
    }

    /** How the store's sources (catalogue, Play, SMS codes) combine into what the store shows. */
    @Test
    public void storeWaitsForEverySourceAndSaysWhyNothingIsSold() {
        PurchaseOptionsFlow.StateCombiner combiner = PurchaseOptionsFlow.StateCombiner.INSTANCE;
        Either noOffers = Either.factory.leftOf(List.of());
        PlayOptionsState playUnavailable = new PlayOptionsState.Error(new BillingError(3, "Billing is unavailable."));
        SmsCodeState noSmsCodes = new SmsCodeState.ErrorState(new SmsCodeState.NotSupportedError());
        // A source still loading holds the store on loading.
        assertTrue(combiner.combine(noOffers, new PlayOptionsState.Loading(), noSmsCodes) instanceof OptionsState.LoadingState);
        assertTrue(combiner.combine(noOffers, playUnavailable, new SmsCodeState.LoadingState()) instanceof OptionsState.LoadingState);
        // Neither Play nor SMS codes, and no offers of the server's own: the store is not supported.
        assertTrue(combiner.combine(noOffers, playUnavailable, noSmsCodes) instanceof OptionsState.NotSupportedState);
        // Play or the SMS codes lost to the connection: a connectivity error, which can be retried.
        assertTrue(combiner.combine(noOffers, new PlayOptionsState.Error(new BillingError(-1, "Disconnected.")), noSmsCodes)
                instanceof OptionsState.ConnectivityError);
        assertTrue(combiner.combine(noOffers, playUnavailable, new SmsCodeState.ErrorState(new SmsCodeState.ConnectionError()))
                instanceof OptionsState.ConnectivityError);
    }

    @Test
    @Config(instrumentedPackages = "fresh.vip.info")
    public void vipNoticeOpensItsDialog() throws Exception {
        Host host = AppStart.loggingIn("vida", "2303");
        assertTrue(host.screen(), host.waitUntil(() -> host.screens().contains("VipInfoDialog"), 30000));
        assertTrue(host.screen(), host.screen().contains("Welcome to VIP"));
    }

    @Test
    @Config(instrumentedPackages = "fresh.vip.ended")
    public void endedVipShowsABannerThatExplains() throws Exception {
        Host host = AppStart.loggingIn("enzo", "2304");
        assertTrue(host.screen(), host.waitForScreen("MainActivity", 30000));
        assertTrue(host.screen(), host.waitUntil(() -> host.findView("vip_reactivation_banner").isShown(), 15000));
        host.click("vip_reactivation_banner");
        assertTrue(host.screen(), host.waitForScreen("VipTerminatedDialog", 10000));
    }

    @Test
    @Config(instrumentedPackages = "fresh.vip.offer")
    public void vipOfferLoadsItsPresentation() throws Exception {
        Host host = AppStart.loggingIn("otto", "2305");
        assertTrue(host.screen(), host.waitUntil(() -> host.screens().contains("VipContextualPresentationDialog"), 30000));
        assertTrue(host.screen(), host.waitUntil(() -> host.findView("vip_presentation_actions").isShown(), 10000));
    }

    @Test
    @Config(instrumentedPackages = "fresh.vip.verify")
    public void unverifiedVipVerifiesItsNumber() throws Exception {
        Host host = AppStart.loggingIn("ned", "1114");
        assertTrue(host.screen(), host.waitForScreen("MainActivity", 30000));
        assertTrue(host.screen(), host.waitUntil(() -> host.findView("vip_verification_needed_banner").isShown(), 15000));
        host.click("vip_verification_needed_banner");
        assertTrue(host.screen(), host.waitForScreen("VipMobileNumberVerificationActivity", 10000));
        host.type("vip_verify_mobile_number_input", "27820000014");
        // The button is enabled once the server has checked the number.
        assertTrue(host.screen(), host.waitUntil(() -> host.findView("vip_verify_mobile_number_button").isEnabled(), 10000));
        host.click("vip_verify_mobile_number_button");
        assertTrue(host.screen(), host.waitForScreen("WebViewActivity", 10000));
    }

    @Test
    @Config(instrumentedPackages = "fresh.vip.verify.other")
    public void vipVerificationOfAnotherNumberIsRefused() throws Exception {
        Host host = AppStart.loggingIn("vic", "1122");
        assertTrue(host.screen(), host.waitForScreen("MainActivity", 30000));
        assertTrue(host.screen(), host.waitUntil(() -> host.findView("vip_verification_needed_banner").isShown(), 15000));
        host.click("vip_verification_needed_banner");
        assertTrue(host.screen(), host.waitForScreen("VipMobileNumberVerificationActivity", 10000));
        host.type("vip_verify_mobile_number_input", "27829999999");
        // The button is enabled once the server has checked the number.
        assertTrue(host.screen(), host.waitUntil(() -> host.findView("vip_verify_mobile_number_button").isEnabled(), 10000));
        host.click("vip_verify_mobile_number_button");
        assertTrue(host.screen(), host.waitForScreen("GoAlertDialogActivity", 10000));
        assertTrue(host.screen(), host.screen().contains("Use the number of this account."));
    }

    @Test
    @Config(instrumentedPackages = "fresh.vip.profile")
    public void vipBadgeOnOwnProfileIsExplained() throws Exception {
        Host host = AppStart.loggingIn("rex", "1118");
        assertTrue(host.screen(), host.waitForScreen("MainActivity", 30000));
        host.click("menu_my_profile");
        assertTrue(host.screen(), host.waitForScreen("UserProfileActivity", 10000));
        assertTrue(host.screen(), host.waitUntil(() -> host.findView("verified_status").isClickable(), 15000));
        host.click("verified_status");
        assertTrue(host.screen(), host.waitForScreen("VipProfileExplainerDialog", 10000));
    }

    @Test
    @Config(instrumentedPackages = "fresh.rating.low")
    public void lowRatingAsksForFeedback() throws Exception {
        Host host = AppStart.loggingIn("remy", "2306");
        assertTrue(host.screen(), host.waitUntil(() -> host.screens().contains("RateUsDialogActivity"), 30000));
        host.click("rateUs_starTwo");
        assertTrue(host.screen(), host.waitForScreen("RateUsExtraFeedbackDialogActivity", 10000));
        host.type("rateUsExtraFeedback_editTextView", "More rooms, please.");
        host.click("rateUsExtraFeedback_submit");
        assertTrue(host.screen(), host.waitForScreen("MainActivity", 10000));
    }

    @Test
    @Config(instrumentedPackages = "fresh.rating.high")
    public void highRatingIsTakenToTheStore() throws Exception {
        Host host = AppStart.loggingIn("pam", "1116");
        assertTrue(host.screen(), host.waitUntil(() -> host.screens().contains("RateUsDialogActivity"), 30000));
        host.click("rateUs_starFive");
        assertTrue(host.screen(), host.waitForScreen("StoreRatingConfirmationDialog", 10000));
        // The rating goes to the server; Play's in-app review needs the Play Store, which this host
        // lacks, so the dialog says the review could not be had.
        host.click("rateUs_confirmation_okay");
        assertTrue(host.screen(), host.waitForScreen("GoAlertDialogActivity", 10000));
    }

    @Test
    @Config(instrumentedPackages = "fresh.store.granted")
    public void grantedPurchaseIsAnnounced() throws Exception {
        Host host = AppStart.loggingIn("sam", "1119");
        assertTrue(host.screen(), host.waitUntil(() -> host.screens().contains("PostPurchaseInformationDialogActivity"), 30000));
        assertTrue(host.screen(), host.screen().contains("Your new star level is on your profile."));
    }

    @Test
    @Config(instrumentedPackages = "fresh.store")
    public void storeAnswersWithoutPlayBilling() throws Exception {
        Host host = AppStart.loggingIn("quin", "1117");
        assertTrue(host.screen(), host.waitForScreen("MainActivity", 30000));
        host.click("menu_get_credits");
        assertTrue(host.screen(), host.waitForScreen("StoreActivity", 10000));
        assertTrue(host.screen(), host.waitUntil(() -> "store_notSupported_tag".equals(storeFragment(host)), 20000));
    }

    /** The tag of the fragment the store shows. */
    private static String storeFragment(Host host) {
        Fragment shown = ((FragmentActivity) host.current()).getSupportFragmentManager()
                .findFragmentById(host.idOf("store_root_fragment_container"));
        return shown == null ? null : shown.getTag();
    }
}
