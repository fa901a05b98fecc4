/*
 * Shows a small popup of actions for one room member and passes the chosen action back to a
 * listener. The parent view and the listener are held only weakly. If either has been collected,
 * the popup is not shown, or a click does nothing. showWindow builds the popup and does nothing
 * while one already exists. Each action first dismisses the popup and then calls the listener with
 * the values that showWindow was given. dismissWindow clears the stored popup, which is what lets
 * the next showWindow build a new one.
 */
package views;

import app.resources.LayoutIds;
import app.resources.ViewIds;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.image.ImageCacheManager;

import app.chat.room.DisplayNick;
import app.chat.room.ControlNick;
import app.chat.room.RoomManager;
import app.chat.room.RoomPath;

import java.lang.ref.WeakReference;

import app.db.ViewUtils;

public class RoomMemberJoinPressedWindow {
    private static final String LOG_TAG = "RoomMemberJoinWindow";

    /**
     * A WeakReference does not keep the view reachable, so a get() here can return null once the
     * screen is gone.
     */
    private final WeakReference<View> weakParentView;
    private final WeakReference<PressedListener> weakListener;

    /**
     * Non-null from the moment showWindow builds a popup until dismissWindow runs. It stays set
     * even when the popup could not be shown, so later showWindow calls return early until
     * dismissWindow is called.
     */
    private PopupWindow popupWindow;

    public RoomMemberJoinPressedWindow(View parentView, PressedListener pressedListener) {
        this.weakParentView = new WeakReference<>(parentView);
        this.weakListener = new WeakReference<>(pressedListener);
    }

    /**
     * A view that is not attached to a window has a null token, and showAtLocation needs an
     * attached parent.
     */
    private boolean windowTokenCheck(View parentView) {
        return (parentView.getWindowToken() != null);
    }

    /**
     * Does nothing when no popup exists. Nulling the field after dismissing is what allows
     * showWindow to build the popup again.
     */
    public void dismissWindow() {
        if (popupWindow == null) {
            return;
        }

        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        popupWindow = null;
    }

    /**
     * Returns false both when there is no popup and when one was built but never got onto the
     * screen.
     */
    public boolean isWindowShowing() {
        if (popupWindow == null) {
            return false;
        }
        return popupWindow.isShowing();
    }

    /**
     * x and y are offsets passed to showAtLocation with END and TOP gravity, so x is measured from
     * the end edge of the parent's window.
     */
    public void showWindow(
            ViewGroup container,
            LayoutInflater inflater,
            int x,
            int y,
            RoomPath roomPath,
            ControlNick controlNick,
            DisplayNick item,
            String localNick)
    {
        // Only one popup at a time. A second call is ignored rather than replacing the first.
        if (popupWindow != null) {
            return;
        }
        View contentView = inflater.inflate(
                LayoutIds.room_member_join_option_window,
                container, false);

        ImageLoaderView itemImage = contentView.findViewById(ViewIds.profile_image);
        TextView nicknameTextView = contentView.findViewById(ViewIds.nickname);
        TextView viewProfileTextView = contentView.findViewById(ViewIds.view_profile);
        TextView mentionTextView = contentView.findViewById(ViewIds.mention_view);
        TextView ignoreTextView = contentView.findViewById(ViewIds.ignore_view);
        TextView reportTextView = contentView.findViewById(ViewIds.report_view);

        // Your own entry shows only the profile action. Other members also get mention and report.
        // The ignore view is hidden in both branches.
        if (RoomManager.getInstance().isOwnNick(item)) {
            mentionTextView.setVisibility(View.GONE);
            ignoreTextView.setVisibility(View.GONE);
            reportTextView.setVisibility(View.GONE);
        }
        else {
            mentionTextView.setVisibility(View.VISIBLE);
            ignoreTextView.setVisibility(View.GONE);
            reportTextView.setVisibility(View.VISIBLE);
        }
        nicknameTextView.setText(item.toString());
        // Each handler dismisses before reading the listener, so the popup closes even when the
        // listener has been collected.
        viewProfileTextView.setOnClickListener(v -> {
            dismissWindow();
            PressedListener pressedListener = weakListener.get();
            if (pressedListener != null) {
                pressedListener.onViewProfilePressed(roomPath, controlNick, item, localNick);
            }
        });
        mentionTextView.setOnClickListener(v -> {
            dismissWindow();
            PressedListener pressedListener = weakListener.get();
            if (pressedListener != null) {
                pressedListener.onMentionPressed(roomPath, item);
            }
        });
        ignoreTextView.setOnClickListener(v -> {
            dismissWindow();
            PressedListener pressedListener = weakListener.get();
            if (pressedListener != null) {
                pressedListener.onIgnorePressed(roomPath, controlNick, item);
            }
        });
        reportTextView.setOnClickListener(v -> {
            dismissWindow();
            PressedListener pressedListener = weakListener.get();
            if (pressedListener != null) {
                pressedListener.onReportPressed(roomPath, controlNick, item);
            }
        });
        // The popup is built non-focusable and touchable, and it is sized to its content.
        popupWindow = new PopupWindow(
                contentView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                false);
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setTouchable(true);
        // Half of 144dp, used to lift the popup above y. At a density of 2 this is 288 / 2 = 144
        // px, so y = 500 places it at 356.
        int popupWindowWidth = (int) (ViewUtils.dipToPixels(inflater.getContext().getResources(), 144.0f) / 2.0f);
        View parentView = this.weakParentView.get();
        // The popup is shown only while the parent is still alive and attached to a window.
        if (parentView != null && windowTokenCheck(parentView)) {
            try {
                popupWindow.showAtLocation(parentView, Gravity.END | Gravity.TOP, x, y - popupWindowWidth);

                // The profile image is requested with localNick, not with the pressed item, and
                // only after the popup has been shown.
                ImageCacheManager.getInstance().setProfileImage(localNick, itemImage, 6);
            }
            catch (WindowManager.BadTokenException ex) {
                ;
            }
        }
    }

    /**
     * Receives the same roomPath, controlNick, item and localNick objects that were passed to
     * showWindow.
     */
    public interface PressedListener {
        void onViewProfilePressed(
                RoomPath roomPath,
                ControlNick controlNick,
                DisplayNick item,
                String localNick);
        void onMentionPressed(
                RoomPath roomPath,
                DisplayNick item);
        void onIgnorePressed(
                RoomPath roomPath,
                ControlNick controlNick,
                DisplayNick item);
        void onReportPressed(
                RoomPath roomPath,
                ControlNick controlNick,
                DisplayNick item);
    }
}
