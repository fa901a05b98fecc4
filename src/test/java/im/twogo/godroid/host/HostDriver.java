package im.twogo.godroid.host;

import account.AccountManager;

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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the app as a device would and follows the steps file named by -Dsteps, one step a line:
 * <pre>
 * returning USER     (before the first other step) start as a returning user: terms accepted and
 *                    USER saved, so the app opens its login screen
 * type ID TEXT       type TEXT into the view with id name ID, key after key (the cursor after each)
 * click ID           click the view (in a shown popup too; or else the menu item) with id name ID, as
 *                    a finger: scrolled into view; a view that takes no clicks passes it to its
 *                    nearest ancestor that does; a disabled one drops it
 * menu ID            select the item ID of the menu on screen, the drawer or the options menu (the
 *                    step fails when none of them holds it shown)
 * tap TEXT           tap the shown view whose text is TEXT (else the first holding it; else the item
 *                    of a shown menu's overflow, the overflow opened first; else the first shown
 *                    view, of a popup too, with id name TEXT), as a finger: scrolled into view
 *                    first, a text holding a link on its link
 * hold TEXT          hold it for two seconds; the menu that opens is shown and picked by tap or menu
 * tab N              tap the main screen's tab N (0 Rooms, 1 Chats, 2 Friends)
 * swipe left|right   swipe the top card of the card stack on screen, else the pager (a ViewPager or
 *                    a RecyclerView that snaps to pages)
 * pick N             tap the Nth item (from 1) of the first list, grid or RecyclerView shown, top
 *                    window first (an emoticon of the emoticon keyboard)
 * back               press back
 * wait MILLIS        let the app, its background threads and timers run
 * until CLASS [MS]   wait (up to MS, default 15000) until the screen is activity CLASS
 * show               print the screen's class and the texts on it (of a pager, the page on
 *                    screen; of a card stack, its top card; an empty input's hint as "(hint) HINT"),
 *                    the overflow items of an action mode's menu (a hold's menu over the toolbar),
 *                    and the notifications, newest first
 * screenshot FILE    save the screen as a PNG
 * link URL           open the app from the link URL as Play services hand it over
 * deny               refuse the app's next permission request (each one is answered: else allowed);
 *                    after one refusal the app is told to explain it, a second one is for good
 * push KEY=VALUE ... deliver a push with that data as Firebase hands one over (a value runs to the
 *                    next KEY=)
 * notification       tap the newest notification (its own PendingIntent)
 * drawable ID        tap the drawable at the end of the input ID (a chat input's emoticon button)
 * share text TEXT    another app shares TEXT with the app (SEND)
 * share image FILE   another app shares the picture FILE with the app (SEND)
 * </pre>
 * Lines starting with # are comments. After each step the clock runs on and the screen draws
 * (Host.drawFrames). Without -Dsteps the driver does nothing. The stand-in chat
 * server is started first (StandInServer.ensureRunning), and the GIF search stand-in, which the
 * app's setting gif_search_address names.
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
        AppPrefs.setStringPref("gif_search_address", StandInServer.gifSearchAddress());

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
                AccountManager.setUsername(words[1]);
                continue;
            }
            if (host == null) {
                host = new Host();
                host.launch();
            }
            step(host, words);
            host.drawFrames();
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
            case "tap":
                host.tap(line(words));
                break;
            case "hold":
                host.hold(line(words));
                break;
            case "pick":
                host.pick(Integer.parseInt(words[1]));
                break;
            case "tab":
                host.tab(Integer.parseInt(words[1]));
                break;
            case "swipe":
                host.swipe(words[1].equals("left"));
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
                System.out.print(host.screen() + host.notifications());
                break;
            case "deny":
                host.denyNextPermission();
                break;
            case "push":
                Map<String, String> data = new LinkedHashMap<>();
                for (String pair : line(words).split("\\s+(?=[^\\s=]+=)")) {
                    data.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
                }
                host.push(data);
                break;
            case "notification":
                host.tapNotification();
                break;
            case "drawable":
                host.tapDrawable(words[1]);
                break;
            case "share":
                if (words[1].equals("image")) {
                    host.shareImage(new File(words[2]));
                } else {
                    host.shareText(words[2]);
                }
                break;
            case "link":
                host.openLink(words[1], null);
                break;
            case "screenshot":
                host.screenshot(new File(words[1]));
                System.out.println("(saved " + words[1] + ")");
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + String.join(" ", Arrays.asList(words)));
        }
    }

    /** The step's words after the first. */
    private static String line(String[] words) {
        return String.join(" ", Arrays.asList(words).subList(1, words.length));
    }
}
