package im.twogo.godroid.host;

import account.AccountManager;

import app.db.AppPrefs;

/**
 * Starts the app as a device does for a user who has been here before: terms accepted and a
 * username saved, so the launcher opens the login screen; then logs in against the stand-in
 * chat server.
 */
public final class AppStart {

    private AppStart() {
    }

    public static Host atLogin(String username) throws Exception {
        StandInServer.ensureRunning();
        AppPrefs.setBooleanPref("terms_policy_accepted", true);
        AppPrefs.setBooleanPref("has_logged_in_before", true);
        AccountManager.setUsername(username);
        Host host = new Host();
        host.launch();
        // The login form shows once the app is connected.
        if (!host.waitUntil(() -> host.findView("login_password") != null && host.findView("login_password").isShown(), 30000)) {
            throw new AssertionError("no login form: " + host.screen());
        }
        return host;
    }

    public static Host loggingIn(String username, String password) throws Exception {
        Host host = atLogin(username);
        host.type("login_password", password);
        host.click("login_login_button");
        return host;
    }
}
