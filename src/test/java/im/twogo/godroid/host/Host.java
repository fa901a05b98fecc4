package im.twogo.godroid.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.Layout;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ListView;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.firebase.dynamiclinks.internal.DynamicLinkData;

import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.swipe.CloseConfig;
import app.swipe.SwipeDirection;

import com.yuyakaido.android.cardstackview.CardStackLayoutManager;
import com.yuyakaido.android.cardstackview.CardStackView;

import im.twogo.godroid.push.GoFirebaseMessagingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URLConnection;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays the device for the app under Robolectric: launches the manifest's launcher activity, then
 * each activity the app starts (with their back stack, results and launch flags), and acts on the
 * current screen as a user would.
 */
public final class Host {

    private static final long TICK_MILLIS = 25;
    /** Longer than a pager or card takes to settle after a touch. */
    private static final long SETTLE_MILLIS = 600;
    /** A finger's hold: longer than a long press, and than the shortest voice note a record button keeps. */
    private static final long HOLD_MILLIS = 2000;
    /** The start of the system's permission dialog, whose answer answerPermissions gives. */
    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";

    /** An activity on the back stack, and who waits for its result. */
    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final int requestCode;
        boolean stopped;

        Entry(ActivityController<? extends Activity> controller, Activity caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }

        Activity activity() {
            return controller.get();
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /** Bottom first. */
    private final List<Entry> stack = new ArrayList<>();
    /** An activity the app had, for Robolectric's list of starts (shared by all activities). */
    private Activity anyActivity;
    private String lastToast;
    /** Whether the user refuses the next permission request (else the user allows each). */
    private boolean denyNext;
    /** The permissions the user has refused once (and not allowed since). */
    private final Set<String> refusedOnce = new HashSet<>();

    /** Starts the activity the manifest names as launcher. */
    public void launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) {
            throw new IllegalStateException("the manifest names no launcher activity");
        }
        start(intent, null, -1);
        settle();
    }

    /**
     * Opens the app from a link as Play services hand one over: the intent (when null, a VIEW
     * intent for the link's address) carries the link's data (DYNAMIC_LINK_DATA).
     */
    public void openLink(String url, Intent intent) {
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SafeParcelableSerializer.serializeToIntentExtra(new DynamicLinkData(null, url, 0, System.currentTimeMillis(), null, null),
            intent, "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA");
        app.startActivity(intent);
        settle();
    }

    /** Delivers a push with that data to the app's messaging service, as Firebase hands one over. */
    public void push(Map<String, String> data) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        data.forEach(push::putExtra);
        ServiceController<GoFirebaseMessagingService> service = Robolectric.buildService(GoFirebaseMessagingService.class, push).create();
        service.get().handleIntent(push);
        service.destroy();
        settle();
    }

    /** Another app shares the text with this one, as the system's share sheet hands it over. */
    public void shareText(String text) {
        app.startActivity(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        settle();
    }

    /** Another app shares the picture file with this one: the share hands over its copy in the device's media store. */
    public void shareImage(File file) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        Uri item = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = app.getContentResolver().openOutputStream(item)) {
            Files.copy(file.toPath(), out);
        }
        app.startActivity(new Intent(Intent.ACTION_SEND).setType(URLConnection.guessContentTypeFromName(file.getName()))
            .putExtra(Intent.EXTRA_STREAM, item).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        settle();
    }

    /** The notifications the app shows, newest first: each one's title and text. */
    public String notifications() {
        StringBuilder out = new StringBuilder();
        for (StatusBarNotification shown : newestNotificationsFirst()) {
            out.append("notification: ").append(shown.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE))
                .append(": ").append(shown.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        return out.toString();
    }

    /** Taps the newest notification, as the status bar does: it sends its own PendingIntent, and an auto-cancel one goes. */
    public void tapNotification() throws PendingIntent.CanceledException {
        List<StatusBarNotification> shown = newestNotificationsFirst();
        if (shown.isEmpty()) {
            throw new IllegalStateException("no notification shows");
        }
        Notification newest = shown.get(0).getNotification();
        newest.contentIntent.send();
        if ((newest.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            app.getSystemService(NotificationManager.class).cancel(shown.get(0).getTag(), shown.get(0).getId());
        }
        settle();
    }

    private List<StatusBarNotification> newestNotificationsFirst() {
        List<StatusBarNotification> shown = new ArrayList<>(Arrays.asList(app.getSystemService(NotificationManager.class).getActiveNotifications()));
        shown.sort(Comparator.comparingLong(StatusBarNotification::getPostTime).reversed());
        return shown;
    }

    /** The user refuses the next permission request of the app; each other one the user allows. */
    public void denyNextPermission() {
        denyNext = true;
    }

    /**
     * Answers a permission request of the screen (the system's dialog, which no one shows here) as
     * the user does: allowed, or refused after denyNextPermission; the answer comes back as the
     * system hands it over.
     */
    private void answerPermissions(Activity asking, ShadowActivity.IntentForResult request) {
        String[] names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        Arrays.fill(results, denyNext ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED);
        if (denyNext) {
            shadowOf(app).denyPermissions(names);
        } else {
            shadowOf(app).grantPermissions(names);
        }
        for (String name : names) {
            // As a device from Android 11: after one refusal the app is told to explain itself on its
            // next request (shouldShowRequestPermissionRationale); a second refusal is for good.
            boolean explain = denyNext && refusedOnce.add(name);
            if (!denyNext) {
                refusedOnce.remove(name);
            }
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(name, explain);
        }
        System.out.println("(the app asked for " + String.join(", ", names) + ": " + (denyNext ? "refused" : "allowed") + ")");
        denyNext = false;
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        ReflectionHelpers.callInstanceMethod(Activity.class, asking, "dispatchActivityResult",
            ClassParameter.from(String.class, "@android:requestPermissions:"), ClassParameter.from(int.class, request.requestCode),
            ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, answer),
            ClassParameter.from(String.class, "permission"));
    }

    /** The activity on top, or null when the app has none left. */
    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity();
    }

    /** Recreates the activity on top from its saved state, as turning the device does. */
    public void recreate() {
        stack.get(stack.size() - 1).controller.recreate();
        settle();
    }

    /** Runs the main looper and starts and finishes activities until nothing more happens. */
    public void settle() {
        boolean changed = true;
        for (int round = 0; changed && round < 100; round++) {
            ShadowLooper.idleMainLooper();
            changed = startRequested() | removeFinished();
        }
    }

    /** Lets the app, its background threads and its timers run for the given time. */
    public void waitFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            tick();
        }
    }

    /** Taps the list's row whose text view shows that text; false while the list does not show it. */
    public boolean tapRow(String listId, String textId, String text) {
        ListView list = (ListView) findView(listId);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(idOf(textId));
            if (view != null && text.contentEquals(view.getText())) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                settle();
                return true;
            }
        }
        return false;
    }

    /** Waits until the current screen is the named activity class; false on timeout. */
    public boolean waitForScreen(String simpleName, long timeoutMillis) {
        return waitUntil(() -> {
            Activity current = current();
            return current != null && current.getClass().getSimpleName().equals(simpleName);
        }, timeoutMillis);
    }

    /** Lets the app run until the condition holds; false on timeout. */
    public boolean waitUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            tick();
        }
        return true;
    }

    /**
     * Runs the main looper, its clock keeping pace, until the condition holds; false on timeout. For
     * tests that drive the app's classes without a host.
     */
    public static boolean await(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** The class names of the activities on the back stack, bottom first. */
    public List<String> screens() {
        List<String> names = new ArrayList<>();
        for (Entry entry : stack) {
            names.add(entry.activity().getClass().getSimpleName());
        }
        return names;
    }

    private void tick() {
        settle();
        try {
            Thread.sleep(TICK_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(TICK_MILLIS));
        settle();
    }

    /**
     * Types the text into the view, which it replaces: an input is cleared and takes the text key
     * after key, as a keyboard enters it, the cursor after each key and the app answering each.
     */
    public void type(String idName, String text) {
        View view = requireView(idName);
        if (view instanceof EditText) {
            // Each key is committed at the cursor, which ends after it; the field's filters apply, as to setText.
            EditText field = (EditText) view;
            field.setText("");
            settle();
            InputConnection keyboard = field.onCreateInputConnection(new EditorInfo());
            for (int at = 0; at < text.length(); at = text.offsetByCodePoints(at, 1)) {
                InputFilter[] typing = field.getText().getFilters();
                field.getText().setFilters(field.getFilters());
                String key = text.substring(at, text.offsetByCodePoints(at, 1));
                if (keyboard != null) {
                    keyboard.commitText(key, 1);
                } else {
                    // An input that takes no keyboard (a date field): the key is added at its end.
                    field.getText().append(key);
                }
                field.getText().setFilters(typing);
                settle();
            }
        } else if (view instanceof TextView) {
            ((TextView) view).setText(text);
        } else {
            invoke(view, "setText", text);
        }
        settle();
    }

    /**
     * Clicks a view of the current screen or its dialog, scrolled into view, as a finger does: a view
     * that takes no clicks passes it to its nearest ancestor that does, a disabled one drops it; else
     * clicks the menu item with that id.
     */
    public void click(String idName) {
        View view = findView(idName);
        if (view != null) {
            scrollIntoView(view);
            while (!view.isClickable() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            if (view.isEnabled()) {
                view.performClick();
            }
        } else {
            selectMenuItem(idName);
        }
        settle();
    }

    /**
     * Selects an item of the showing popup or dialog menu, of the drawer's menu or of the options
     * menu; fails when no such menu holds it shown.
     */
    public void selectMenuItem(String idName) {
        int id = idOf(idName);
        // As a user waits for the screen to offer the item (a room's menu comes once it is joined).
        if (!waitUntil(() -> pickMenuItem(id), 10000)) {
            throw new AssertionError("no menu on screen holds " + idName + "\n" + screen());
        }
    }

    /** Picks the item with that id of a menu on screen; false when no menu there holds it shown. */
    private boolean pickMenuItem(int id) {
        Activity activity = requireCurrent();
        for (View root : roots()) {
            for (View view : shownViews(root)) {
                AdapterView<?> list = view instanceof AdapterView ? (AdapterView<?>) view : null;
                for (int i = 0; list != null && i < list.getCount(); i++) {
                    if (list.getItemAtPosition(i) instanceof MenuItem && ((MenuItem) list.getItemAtPosition(i)).getItemId() == id) {
                        list.performItemClick(null, i, list.getItemIdAtPosition(i));
                        settle();
                        return true;
                    }
                }
            }
        }
        List<Menu> menus = new ArrayList<>();
        for (View view : allViews(activity.getWindow().getDecorView())) {
            menus.add(menuOf(view));
        }
        menus.add(shadowOf(activity).getOptionsMenu());
        for (Menu menu : menus) {
            if (menu != null && menu.findItem(id) != null && menu.findItem(id).isVisible()) {
                menu.performIdentifierAction(id, 0);
                settle();
                return true;
            }
        }
        return false;
    }

    /** The back key: closes a showing dialog, else goes to the activity. */
    public void back() {
        Dialog dialog = showingDialog();
        if (dialog != null) {
            dialog.onBackPressed();
        } else {
            requireCurrent().onBackPressed();
        }
        settle();
    }

    /**
     * Taps, as a finger does, the shown view whose text is that text (else the first whose text
     * holds it) on the current screen, its dialog or its popup, scrolled into view first; a list's
     * row is tapped through its list, a text holding a link on its link. An item of a shown menu's
     * overflow is tapped in the overflow, opened first.
     */
    public void tap(String text) {
        if (findText(text) == null) {
            openOverflowHolding(text);
        }
        View found = requireText(text);
        if (!(found instanceof TextView)) {
            touch(found, 0);
            return;
        }
        TextView view = (TextView) found;
        CharSequence shown = view.getText();
        Layout layout = view.getLayout();
        ClickableSpan[] links = shown instanceof Spanned && layout != null
            ? ((Spanned) shown).getSpans(0, shown.length(), ClickableSpan.class) : new ClickableSpan[0];
        if (links.length == 0) {
            touch(view, 0);
            return;
        }
        // The middle of the link's first character.
        int start = ((Spanned) shown).getSpanStart(links[0]);
        int line = layout.getLineForOffset(start);
        float x = view.getTotalPaddingLeft() - view.getScrollX() + (layout.getPrimaryHorizontal(start) + layout.getPrimaryHorizontal(start + 1)) / 2f;
        float y = view.getTotalPaddingTop() - view.getScrollY() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        touch(view, x, y, 0);
    }

    /** Taps the overflow button of the shown menu whose overflow holds the item with that title. */
    private void openOverflowHolding(String text) {
        for (View root : roots()) {
            for (View view : shownViews(root)) {
                if (!(view instanceof ActionMenuView)) {
                    continue;
                }
                for (MenuItem item : overflowItems(((ActionMenuView) view).getMenu())) {
                    if (text.contentEquals(item.getTitle())) {
                        for (int i = 0; i < ((ActionMenuView) view).getChildCount(); i++) {
                            View button = ((ActionMenuView) view).getChildAt(i);
                            if (((ActionMenuView.LayoutParams) button.getLayoutParams()).isOverflowButton) {
                                touch(button, 0);
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /** The shown items of the menu that are not on the bar but in its overflow. */
    private static List<MenuItem> overflowItems(Menu menu) {
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && !((MenuItemImpl) item).isActionButton()) {
                items.add(item);
            }
        }
        return items;
    }

    /** Holds the view that tap(text) taps for two seconds; the menu a long press opens shows on screen(). */
    public void hold(String text) {
        touch(requireText(text), HOLD_MILLIS);
    }

    /** Taps the drawable at the end of the input with that id name (a chat input's emoticon button), as a finger does. */
    public void tapDrawable(String idName) {
        View input = requireView(idName);
        touch(input, input.getWidth() - 2f, input.getHeight() / 2f, 0);
    }

    /**
     * Taps the Nth item (the first is 1) of the first list, grid or RecyclerView shown, top window
     * first (the emoticon keyboard's grid), as a finger does: scrolled to it first. Waits up to
     * 10 s for the list to hold it.
     */
    public void pick(int n) {
        if (!waitUntil(() -> pickItem(n - 1), 10000)) {
            throw new AssertionError("no list holds " + n + " items on " + screen());
        }
    }

    /** Taps the item of the first list shown, top window first; false while it holds no such item. */
    private boolean pickItem(int position) {
        for (View root : roots()) {
            for (View view : shownViews(root)) {
                if (view instanceof AbsListView) {
                    AbsListView list = (AbsListView) view;
                    if (list.getCount() <= position) {
                        return false;
                    }
                    if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
                        list.setSelection(position);
                        drawFrames();
                    }
                    touch(list.getChildAt(position - list.getFirstVisiblePosition()), 0);
                    return true;
                }
                if (view instanceof RecyclerView) {
                    RecyclerView list = (RecyclerView) view;
                    if (list.getAdapter() == null || list.getAdapter().getItemCount() <= position) {
                        return false;
                    }
                    list.scrollToPosition(position);
                    drawFrames();
                    touch(list.getLayoutManager().findViewByPosition(position), 0);
                    return true;
                }
            }
        }
        return false;
    }

    /** Taps the main screen's tab (0 Rooms, 1 Chats, 2 Friends). */
    public void tab(int position) {
        ViewGroup strip = (ViewGroup) ((ViewGroup) requireView("tabs")).getChildAt(0);
        touch(strip.getChildAt(position), 0);
    }

    /**
     * Swipes the top card of the shown card stack to the left or right; else drags the shown pager
     * (a ViewPager or a RecyclerView that snaps to pages) that way, as a finger does (left: on to
     * the next page).
     */
    public void swipe(boolean left) {
        List<View> shown = shownViews(requireCurrent().getWindow().getDecorView());
        for (View view : shown) {
            if (view instanceof CardStackView) {
                ((CardStackLayoutManager) ((CardStackView) view).getLayoutManager()).setSwipeAnimationSetting(
                    new CloseConfig.CloseConfigBuilder().setDirection(left ? SwipeDirection.Left : SwipeDirection.Right).build());
                ((CardStackView) view).swipe();
                settle();
                return;
            }
        }
        for (View pager : shown) {
            // A pager: a ViewPager, or a RecyclerView whose flings snap page by page.
            if (pager instanceof ViewPager || pager instanceof RecyclerView && ((RecyclerView) pager).getOnFlingListener() instanceof PagerSnapHelper) {
                int[] at = new int[2];
                pager.getLocationInWindow(at);
                float from = at[0] + pager.getWidth() * (left ? 0.8f : 0.2f);
                float y = at[1] + pager.getHeight() / 2f;
                long down = SystemClock.uptimeMillis();
                dispatch(pager, down, MotionEvent.ACTION_DOWN, from, y);
                for (int step = 1; step <= 10; step++) {
                    ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(10));
                    dispatch(pager, down, MotionEvent.ACTION_MOVE, from + (left ? -1 : 1) * step * pager.getWidth() * 0.06f, y);
                }
                dispatch(pager, down, MotionEvent.ACTION_UP, from + (left ? -1 : 1) * pager.getWidth() * 0.6f, y);
                drawFrames();
                return;
            }
        }
        throw new IllegalStateException("no card stack or pager on " + screen());
    }

    /** The card on top of the card stack (card_stack_view) on screen, or null while none shows. */
    public View topCard() {
        CardStackView stack = (CardStackView) findView("card_stack_view");
        return stack == null ? null : topCardOf(stack);
    }

    private static View topCardOf(CardStackView stack) {
        return stack.getLayoutManager().findViewByPosition(((CardStackLayoutManager) stack.getLayoutManager()).getTopPosition());
    }

    /** Presses the view down at its centre, holds it that long and lifts, then lets the app answer. */
    private void touch(View view, long holdMillis) {
        touch(view, view.getWidth() / 2f, view.getHeight() / 2f, holdMillis);
    }

    /** Presses the view, scrolled into view first, down at (inX, inY) within it, holds it that long and lifts. */
    private void touch(View view, float inX, float inY, long holdMillis) {
        scrollIntoView(view);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + inX;
        float y = at[1] + inY;
        long down = SystemClock.uptimeMillis();
        dispatch(view, down, MotionEvent.ACTION_DOWN, x, y);
        // A hold lasts on both clocks: the app's timers and the times it takes itself.
        waitFor(holdMillis);
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(Math.max(0, down + holdMillis - SystemClock.uptimeMillis())));
        dispatch(view, down, MotionEvent.ACTION_UP, x, y);
        drawFrames();
    }

    /**
     * Lets the clock run on and the windows draw two frames, as a device draws them: this ends the
     * scrolls and slides that a view moves as it draws (a pager's page change, a drawer opening).
     */
    public void drawFrames() {
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(SETTLE_MILLIS));
        for (int frame = 0; frame < 2; frame++) {
            for (View root : roots()) {
                root.draw(new Canvas(Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888)));
            }
            settle();
        }
    }

    /** Scrolls the view's scrolling parents (ScrollView, list, RecyclerView) until it is in view. */
    private void scrollIntoView(View view) {
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        settle();
    }

    /** Hands a touch at window position (x, y) to the window of the view. */
    private static void dispatch(View view, long downTime, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.getRootView().dispatchTouchEvent(event);
        event.recycle();
    }

    private View requireText(String text) {
        View view = findText(text);
        if (view == null) {
            view = findShownById(text);
        }
        if (view == null) {
            throw new IllegalArgumentException("no text " + text + " on " + screen());
        }
        return view;
    }

    /** The shown view with that text (else the first whose text holds it), top window first; or null. */
    private View findText(String text) {
        TextView holding = null;
        for (View root : roots()) {
            for (View view : shownViews(root)) {
                if (view instanceof TextView) {
                    String shown = String.valueOf(((TextView) view).getText());
                    if (shown.equals(text)) {
                        return view;
                    } else if (holding == null && shown.contains(text)) {
                        holding = (TextView) view;
                    }
                }
            }
        }
        return holding;
    }

    /** The first shown view with that id name (a view without text), top window first; or null. */
    private View findShownById(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        for (View root : roots()) {
            for (View view : shownViews(root)) {
                if (id != 0 && view.getId() == id) {
                    return view;
                }
            }
        }
        return null;
    }

    /** The root views of the showing popup, the showing dialog and the current screen, top first. */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        PopupWindow popup = showingPopup();
        if (popup != null) {
            roots.add(popup.getContentView().getRootView());
        }
        Dialog dialog = showingDialog();
        if (dialog != null) {
            roots.add(dialog.getWindow().getDecorView());
        }
        Activity activity = current();
        if (activity != null) {
            roots.add(activity.getWindow().getDecorView());
        }
        return roots;
    }

    /**
     * The current screen's class and the texts a user sees on it, with the overflow items of an
     * action mode's menu (the menu a long press opens over the toolbar).
     */
    public String screen() {
        StringBuilder out = new StringBuilder();
        Activity activity = current();
        out.append("screen: ").append(activity == null ? "(none)" : activity.getClass().getSimpleName()).append('\n');
        if (activity != null) {
            appendTexts(out, activity.getWindow().getDecorView());
            for (View view : shownViews(activity.getWindow().getDecorView())) {
                if (view instanceof ActionMenuView && view.getParent() instanceof ActionBarContextView) {
                    for (MenuItem item : overflowItems(((ActionMenuView) view).getMenu())) {
                        out.append("  (more) ").append(nameOf(item.getItemId())).append(": ").append(item.getTitle()).append('\n');
                    }
                }
            }
        }
        Dialog dialog = showingDialog();
        if (dialog != null) {
            out.append("dialog:\n");
            appendTexts(out, dialog.getWindow().getDecorView());
        }
        PopupWindow popup = showingPopup();
        if (popup != null) {
            out.append("popup:\n");
            appendTexts(out, popup.getContentView().getRootView());
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            out.append("toast: ").append(toast).append('\n');
        }
        lastToast = toast;
        return out.toString();
    }

    /** Draws the current screen (and a showing dialog over it) into a PNG file. */
    public void screenshot(File file) throws IOException {
        View root = requireCurrent().getWindow().getDecorView();
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = showingDialog();
        if (dialog != null) {
            View dialogRoot = dialog.getWindow().getDecorView();
            canvas.save();
            canvas.translate((width - dialogRoot.getWidth()) / 2f, (height - dialogRoot.getHeight()) / 2f);
            dialogRoot.draw(canvas);
            canvas.restore();
        }
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (OutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }

    /** The popup window showing on top (a member's options, the reactions picker, the emoticon keyboard), or null. */
    public View popup() {
        PopupWindow popup = showingPopup();
        return popup != null ? popup.getContentView() : null;
    }

    /** A text view under the view whose text holds that text (and a link, if asked), or null. */
    public static TextView textView(View view, String text, boolean link) {
        for (View child : allViews(view)) {
            CharSequence shown = child instanceof TextView ? ((TextView) child).getText() : null;
            if (shown != null && shown.toString().contains(text) && (!link || (shown instanceof Spanned
                    && ((Spanned) shown).getSpans(0, shown.length(), ClickableSpan.class).length > 0))) {
                return (TextView) child;
            }
        }
        return null;
    }

    /** Waits until the current screen shows a text view holding that text (and a link, if asked); fails after 20 s. */
    public TextView waitForText(String text, boolean link) {
        TextView[] found = new TextView[1];
        if (!waitUntil(() -> current() != null && (found[0] = textView(current().getWindow().getDecorView(), text, link)) != null, 20000)) {
            throw new AssertionError("no " + text + " on " + screen());
        }
        return found[0];
    }

    /** Taps the view under root that shows that text, or its nearest parent that takes taps. */
    public void tapText(View root, String text) {
        View view = textView(root, text, false);
        if (view == null) {
            throw new AssertionError("no " + text + " on " + screen());
        }
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        settle();
    }

    /** The view with that id name in the showing popup, on the current screen or its dialog, or null. */
    public View findView(String idName) {
        int id = idOf(idName);
        PopupWindow popup = showingPopup();
        if (popup != null && popup.getContentView().findViewById(id) != null) {
            return popup.getContentView().findViewById(id);
        }
        Dialog dialog = showingDialog();
        if (dialog != null) {
            View view = dialog.findViewById(id);
            if (view != null) {
                return view;
            }
        }
        Activity activity = current();
        return activity == null ? null : activity.findViewById(id);
    }

    /**
     * The popup window showing over the screen or its dialog (a popup or context menu), or null: a
     * screen below hides its popups with it.
     */
    private PopupWindow showingPopup() {
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        if (popup == null || !popup.isShowing() || !popup.getContentView().isShown() || current() == null) {
            return null;
        }
        IBinder window = popup.getContentView().getApplicationWindowToken();
        Dialog dialog = showingDialog();
        return window == current().getWindow().getDecorView().getApplicationWindowToken()
            || dialog != null && window == dialog.getWindow().getDecorView().getApplicationWindowToken() ? popup : null;
    }

    public Dialog showingDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private View requireView(String idName) {
        View view = findView(idName);
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName + " on " + screen());
        }
        return view;
    }

    private Activity requireCurrent() {
        Activity activity = current();
        if (activity == null) {
            throw new IllegalStateException("the app shows no activity");
        }
        return activity;
    }

    /** Resolves "name" in the app's ids, "android:name" in the platform's. */
    public int idOf(String idName) {
        int id = idName.startsWith("android:")
            ? app.getResources().getIdentifier(idName.substring(8), "id", "android")
            : app.getResources().getIdentifier(idName, "id", app.getPackageName());
        if (id == 0) {
            throw new IllegalArgumentException("no id named " + idName);
        }
        return id;
    }

    /**
     * Starts the activities the app asked for. The starts asked for so far are all taken before
     * any of them runs, as a device queues them: a screen started and at once replaced (a second
     * start with CLEAR_TOP) does not get to run its own starts in between.
     */
    private boolean startRequested() {
        boolean changed = false;
        while (true) {
            Activity top = current();
            List<ShadowActivity.IntentForResult> requested = new ArrayList<>();
            for (ShadowActivity.IntentForResult next = nextRequested(); next != null; next = nextRequested()) {
                requested.add(0, next);
            }
            if (requested.isEmpty()) {
                return changed;
            }
            for (ShadowActivity.IntentForResult next : requested) {
                if (REQUEST_PERMISSIONS.equals(next.intent.getAction())) {
                    answerPermissions(top, next);
                    changed = true;
                    continue;
                }
                ComponentName component = next.intent.resolveActivity(app.getPackageManager());
                if (component == null || !component.getPackageName().equals(app.getPackageName())) {
                    // A chooser is shown as the intent it offers, with the text it carries.
                    Intent offered = Intent.ACTION_CHOOSER.equals(next.intent.getAction())
                        ? next.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class) : null;
                    CharSequence text = (offered != null ? offered : next.intent).getCharSequenceExtra(Intent.EXTRA_TEXT);
                    System.out.println("(the app opened " + (offered != null ? "a chooser for " + offered : next.intent)
                        + (text != null ? " with text: " + text : "") + ", outside the app)");
                    continue;
                }
                next.intent.setComponent(component);
                start(next.intent, top, next.requestCode);
                changed = true;
            }
        }
    }

    /**
     * The oldest start not yet taken. Robolectric keeps each start in two lists (with and without
     * its request code), newest last, and hands out the newest first: both are taken together so
     * neither hands out an old start again.
     */
    private ShadowActivity.IntentForResult nextRequested() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        ShadowActivity.IntentForResult forResult = anyActivity != null
            ? shadowOf(anyActivity).getNextStartedActivityForResult()
            : null;
        return forResult != null ? forResult : toIntentForResult(intent);
    }

    private static ShadowActivity.IntentForResult toIntentForResult(Intent intent) {
        return intent == null ? null : new ShadowActivity.IntentForResult(intent, -1);
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, Activity caller, int requestCode) {
        ComponentName component = intent.getComponent();
        Class<? extends Activity> type;
        ActivityInfo info;
        try {
            type = (Class<? extends Activity>) Class.forName(component.getClassName());
            info = app.getPackageManager().getActivityInfo(component, 0);
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("cannot start " + component, e);
        }
        int flags = intent.getFlags();
        boolean singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
            || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
        boolean clearTop = (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
            || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK;
        boolean reuse = singleTop || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK;

        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                destroy(stack.remove(stack.size() - 1));
            }
        }
        int existing = indexOf(type);
        if (clearTop && existing >= 0) {
            while (stack.size() - 1 > existing) {
                destroy(stack.remove(stack.size() - 1));
            }
            if (reuse) {
                deliverNewIntent(stack.get(existing), intent);
                return;
            }
            destroy(stack.remove(existing));
        } else if (singleTop && !stack.isEmpty() && type.isInstance(current())) {
            deliverNewIntent(stack.get(stack.size() - 1), intent);
            return;
        }

        Entry below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null && !below.activity().isFinishing()) {
            below.controller.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        anyActivity = controller.get();
        controller.setup();
        if (below != null && !below.activity().isFinishing() && !controller.get().getWindow().isFloating()) {
            below.controller.stop();
            below.stopped = true;
        }
        stack.add(new Entry(controller, caller, requestCode));
    }

    private void deliverNewIntent(Entry entry, Intent intent) {
        entry.controller.pause();
        entry.controller.newIntent(intent);
        if (entry.stopped) {
            entry.controller.restart();
            entry.stopped = false;
        }
        entry.controller.resume().postResume();
    }

    private int indexOf(Class<? extends Activity> type) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).activity().getClass() == type) {
                return i;
            }
        }
        return -1;
    }

    private boolean removeFinished() {
        boolean changed = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry entry = stack.get(i);
            if (!entry.activity().isFinishing()) {
                continue;
            }
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            changed = true;
            if (wasTop) {
                entry.controller.pause();
            }
            ShadowActivity finished = shadowOf(entry.activity());
            if (entry.requestCode >= 0 && entry.caller != null && !entry.caller.isDestroyed()) {
                shadowOf(entry.caller).callOnActivityResult(entry.requestCode, finished.getResultCode(), finished.getResultIntent());
            }
            if (wasTop && !stack.isEmpty()) {
                Entry top = stack.get(stack.size() - 1);
                if (!top.activity().isFinishing()) {
                    if (top.stopped) {
                        top.controller.restart();
                        top.stopped = false;
                    }
                    top.controller.resume().postResume();
                }
            }
            destroy(entry);
        }
        return changed;
    }

    private void destroy(Entry entry) {
        Activity activity = entry.activity();
        if (activity.isDestroyed()) {
            return;
        }
        entry.controller.pause();
        if (!entry.stopped) {
            entry.controller.stop();
        }
        entry.controller.destroy();
    }

    private void appendTexts(StringBuilder out, View root) {
        for (View view : shownViews(root)) {
            if (!(view instanceof TextView)) {
                continue;
            }
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text == null || text.length() == 0) {
                // An empty input shows its hint.
                if (!(view instanceof EditText) || hint == null || hint.length() == 0) {
                    continue;
                }
                text = "(hint) " + hint;
            }
            String name = view.getId() != View.NO_ID ? nameOf(view.getId()) : null;
            out.append("  ").append(name != null ? name + ": " : "").append(text).append('\n');
        }
    }

    private String nameOf(int id) {
        try {
            return app.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static List<View> allViews(View root) {
        List<View> views = new ArrayList<>();
        views.add(root);
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) views.get(i);
                for (int j = 0; j < group.getChildCount(); j++) {
                    views.add(group.getChildAt(j));
                }
            }
        }
        return views;
    }

    /** The views under root that a user sees: the visible ones, of a pager only the page on screen, of a card stack its top card. */
    private static List<View> shownViews(View root) {
        List<View> views = new ArrayList<>();
        if (root.getVisibility() == View.VISIBLE) {
            views.add(root);
        }
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) views.get(i);
                for (int j = 0; j < group.getChildCount(); j++) {
                    View child = group.getChildAt(j);
                    if (child.getVisibility() == View.VISIBLE && !offPage(group, child)) {
                        views.add(child);
                    }
                }
            }
        }
        return views;
    }

    /**
     * Whether the child is a page of the pager other than the one on screen (whose left lies at the
     * pager's scroll position: a pager's page offsets are relative, not its current item's), or a
     * card of a card stack under its top card.
     */
    private static boolean offPage(ViewGroup group, View child) {
        if (group instanceof CardStackView) {
            return child != topCardOf((CardStackView) group);
        }
        if (!(group instanceof ViewPager) || ((ViewPager.LayoutParams) child.getLayoutParams()).isDecor) {
            return false;
        }
        return child.getLeft() != group.getPaddingLeft() + group.getScrollX();
    }

    private static Menu menuOf(View view) {
        try {
            Method getMenu = view.getClass().getMethod("getMenu");
            Object menu = getMenu.invoke(view);
            return menu instanceof Menu ? (Menu) menu : null;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static void invoke(View view, String name, String text) {
        for (Method method : view.getClass().getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (method.getName().equals(name) && types.length == 1 && types[0].isAssignableFrom(String.class)) {
                try {
                    method.invoke(view, text);
                    return;
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException(view.getClass().getName() + " takes no text");
    }
}
