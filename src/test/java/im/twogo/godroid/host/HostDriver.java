package im.twogo.godroid.host;

import account.AccountManager2;

import app.db.AppPrefs;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the app as a device would and follows the steps file named by -Dsteps, one step a line:
 * <pre>
 * returning USER     (before the first other step) start as a returning user: terms accepted and
 *                    USER saved, so the app opens its login screen
 * type ID TEXT       type TEXT into the view with id name ID
 * click ID           click the view (or else the menu item) with id name ID
 * menu ID            select the drawer or options menu item ID
 * back               press back
 * wait MILLIS        let the app, its background threads and timers run
 * until CLASS [MS]   wait (up to MS, default 15000) until the screen is activity CLASS
 * show               print the screen's class and the texts on it
 * screenshot FILE    save the screen as a PNG
 * </pre>
 * Lines starting with # are comments. Without -Dsteps the driver does nothing. The stand-in chat
 * server is started first (StandInServer.ensureRunning).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SeededSettingsShadowApplication.class, HostMediaRecorder.class, HostVideoView.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostDriver {

    @Test
    public void run() throws Exception {
        String steps = System.getProperty("steps");
        Assume.assumeTrue("no -Dsteps=FILE given", steps != null && !steps.isEmpty());
        List<String> lines = Files.readAllLines(Path.of(steps));
        StandInServer.ensureRunning();

        Host host = null;
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String[] words = line.split("\\s+", 3);
            if (words[0].equals("returning") && host == null) {
                AppPrefs.setBooleanPref("terms_policy_accepted", true);
                AppPrefs.setBooleanPref("has_logged_in_before", true);
                AccountManager2.setUsername(words[1]);
                continue;
            }
            if (host == null) {
                host = new Host();
                host.launch();
            }
            step(host, words);
        }
    }

    private static void step(Host host, String[] words) throws Exception {
        switch (words[0]) {
            case "type":
                host.type(words[1], words.length > 2 ? words[2] : "");
                break;
            case "click":
                host.click(words[1]);
                break;
            case "menu":
                host.selectMenuItem(words[1]);
                break;
            case "back":
                host.back();
                break;
            case "wait":
                host.waitFor(Long.parseLong(words[1]));
                break;
            case "until":
                long timeout = words.length > 2 ? Long.parseLong(words[2]) : 15000;
                if (!host.waitForScreen(words[1], timeout)) {
                    System.out.println("(still not " + words[1] + " after " + timeout + " ms)");
                }
                break;
            case "show":
                System.out.print(host.screen());
                break;
            case "screenshot":
                host.screenshot(new File(words[1]));
                System.out.println("(saved " + words[1] + ")");
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + String.join(" ", Arrays.asList(words)));
        }
    }
}
