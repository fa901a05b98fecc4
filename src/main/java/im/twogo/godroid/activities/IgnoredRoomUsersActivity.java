/*
 * Lists the room members the user has ignored and lets them undo an ignore. RoomManager sends the
 * list through the IgnoredMembersListener callbacks, which are registered in onPostResume and
 * removed in onPause. reloadMutedList turns each RoomEntry into a RoomListEntry, and
 * populateMemberListView inflates one row per entry. Tapping a row asks for confirmation and then
 * calls unignoreMember with this activity as the UnignoreUserListener, which reports success or
 * failure in a dialog. The screen is always in one of three states: loading, list or empty. Each
 * state is set by changing the visibility of the same three views.
 */
package im.twogo.godroid.activities;

import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.StringResources;
import app.resources.ViewIds;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.chat.room.ControlNick;
import app.chat.room.DisplayNick;
import app.chat.room.RoomEntry;
import app.chat.room.RoomManager;

import app.contacts.RoomListEntry;

import app.db.ViewUtils;
import app.db.DrawableUtils;
import app.db.StarLevel;
import app.db.ThemeUtils;

import app.model.vip.VipStatus;

import java.util.Objects;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import views.GoScrollView;

public class IgnoredRoomUsersActivity extends GoActivity implements RoomManager.IgnoredMembersListener,
        RoomManager.UnignoreUserListener {

    /**
     * Description text at the top, which gets a 24-unit do-not-disturb icon on its start side in
     * onCreate.
     */
    private TextView helperTextView;
    private RelativeLayout memberListLoadingLayout;
    private GoScrollView memberListScrollView;
    private LinearLayout memberListContainerLayout;
    private TextView membersListEmptyView;

    public static void startActivity(Activity activity) {
        Intent callingIntent = new Intent(activity, IgnoredRoomUsersActivity.class);
        activity.startActivity(callingIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_ignored_room_users);
        applyTopMarginToProtectActionBar(ViewIds.ignored_room_users_content_id);
        // Calls getSupportActionBar directly, so a theme without an action bar would throw here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        helperTextView = findViewById(ViewIds.description_view);
        memberListLoadingLayout = findViewById(ViewIds.loading_progress);
        memberListContainerLayout = findViewById(ViewIds.member_list_container);
        memberListScrollView = findViewById(ViewIds.room_member_listing_scroll_view);
        membersListEmptyView = findViewById(ViewIds.empty_text);
        helperTextView.setCompoundDrawables(
                DrawableUtils.loadSquareDrawable(this.getBaseContext(),
                        DrawableIds.ic_do_not_disturb_on_48px, 24.0F), null, null, null);
    }

    /**
     * Converts each ignored RoomEntry into a RoomListEntry that is unranked, active and not VIP,
     * then rebuilds the list. An empty set only switches back to the loading view, so
     * onIgnoredMembersListReady handles the empty case before calling this.
     */
    private void reloadMutedList(Set<RoomEntry> mutedMembers) {
        if (mutedMembers.isEmpty()) {
            memberListLoadingLayout.setVisibility(View.VISIBLE);
            memberListScrollView.setVisibility(View.GONE);
            membersListEmptyView.setVisibility(View.GONE);
        } else {
            // The entries follow the Set's iteration order, so the rows have no guaranteed order.
            List<RoomListEntry> rooms = new LinkedList<>();
            for (RoomEntry roomEntry : mutedMembers) {
                RoomListEntry roomListEntry = new RoomListEntry(roomEntry.getEntryId(),
                        StarLevel.Companion.getUnranked(), null, true,
                        roomEntry.getTitle(), roomEntry.getRoomId(), false,
                        VipStatus.IS_NOT_VIP);
                rooms.add(roomListEntry);
            }

            populateMemberListView(rooms);
        }
    }

    private void populateMemberListView(List<RoomListEntry> membersList) {
        // Clears the old rows first, so a second ready callback replaces the list instead of
        // adding to it.
        memberListContainerLayout.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) IgnoredRoomUsersActivity.this.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        boolean first = true;
        for (RoomListEntry item : membersList) {
            View v = this.getEntryView(inflater, item);
            // Only the first row gets new layout params: full width, wrap-content height and a 7.3
            // dip top margin, which separates it from the top of the container.
            if (first) {
                first = false;
                LinearLayout.LayoutParams topMarginParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int topMary = (int) ViewUtils.dipToPixels(getResources(), 7.3f);
                topMarginParams.topMargin = topMary;
                v.setLayoutParams(topMarginParams);
            }
            memberListContainerLayout.addView(v);
        }

        // Once the rows are added, the screen switches to the list state by hiding the loading and
        // empty views.
        memberListLoadingLayout.setVisibility(View.GONE);
        memberListScrollView.setVisibility(View.VISIBLE);
        membersListEmptyView.setVisibility(View.GONE);
    }

    /**
     * Inflates one row with no parent, binds the nick as its label and wires a
     * confirm-then-unignore dialog to taps on the row.
     */
    private View getEntryView(LayoutInflater inflater, RoomListEntry roomListEntry) {
        ViewGroup layout = (ViewGroup) inflater.inflate(
                LayoutIds.ignored_room_member_item_view, null);
        TextView nameView = layout.findViewById(ViewIds.header_name_view);
        ImageView ignoredView = layout.findViewById(ViewIds.room_member_ignored_view);

        layout.setClickable(true);
        final ControlNick contact = roomListEntry.getContact();
        final DisplayNick nick = roomListEntry.getStatus();
        // Fails here rather than later inside the click handler or the dialog text, because both
        // use nick.
        Objects.requireNonNull(nick);
        layout.setOnClickListener(v -> {
            final AlertDialog.Builder alert = new AlertDialog.Builder(
                    IgnoredRoomUsersActivity.this);
            alert.setMessage(getString(
                    StringResources.ignoredRoomUser_confirmUnignoreOperation_message,
                    nick.toString()));
            alert.setCancelable(true);
            // OK passes the entry's contact, nick and subtitle to RoomManager.unignoreMember, with
            // this activity receiving the result. Cancel only dismisses the dialog.
            alert.setPositiveButton(android.R.string.ok, (dialog, which) -> RoomManager
                    .getInstance()
                    .unignoreMember(
                            contact,
                            nick,
                            roomListEntry.getSubtitle(),
                            IgnoredRoomUsersActivity.this));

            alert.setNegativeButton(android.R.string.cancel, null);
            alert.show();
        });

        nameView.setText(nick.toString());
        int ignoreDrawable = 0;

        // The ignored icon is shown only for active entries. reloadMutedList marks every entry
        // active, so each row built from it shows the icon.
        if (roomListEntry.isActive()) {
            ignoreDrawable = DrawableIds.ic_do_not_disturb_on_48px;
        }

        if (roomListEntry.isActive()) {
            ignoredView.setImageResource(ignoreDrawable);
            ignoredView.setVisibility(View.VISIBLE);
        } else {
            ignoredView.setVisibility(View.GONE);
        }

        return layout;
    }

    @Override
    public EdgeToEdgeInsets needsAdjustedInsetsForEdgeToEdge() {
        return EdgeToEdgeInsets.ONLY_NAVIGATION_BAR;
    }

    @Override
    public void onIgnoredMemberListLoading() {
        // Each callback changes views only through withResumedOnUiThread, not directly on the
        // thread RoomManager calls from.
        withResumedOnUiThread(() -> {
            memberListLoadingLayout.setVisibility(View.VISIBLE);
            memberListScrollView.setVisibility(View.GONE);
            membersListEmptyView.setVisibility(View.GONE);
        });
    }

    @Override
    public void onIgnoredMembersListReady(Set<RoomEntry> ignoredMember) {
        withResumedOnUiThread(() -> {
            // An empty result shows the empty-text view. A non-empty one is handed to
            // reloadMutedList, which never sees an empty set from this path.
            if (ignoredMember.isEmpty()) {
                memberListLoadingLayout.setVisibility(View.GONE);
                memberListScrollView.setVisibility(View.GONE);
                membersListEmptyView.setVisibility(View.VISIBLE);
            } else {
                reloadMutedList(ignoredMember);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is removed on pause, so RoomManager stops calling back into an activity
        // that is no longer in the foreground.
        RoomManager.getInstance().removeIgnoredMembersListener(this);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        // Registered in onPostResume, after resume has finished, so the first callback finds the
        // views from onCreate ready.
        RoomManager.getInstance().setIgnoredMembersListener(this);
    }

    @Override
    public void onRoomUserNotUnIgnored(ControlNick roomOwner, final String roomName) {
        withResumedOnUiThread(() -> {
            final AlertDialog.Builder builder = new AlertDialog.Builder(
                    IgnoredRoomUsersActivity.this);
            // The second argument is shown as the dialog's whole message, with a single OK button.
            builder.setMessage(roomName).setPositiveButton(android.R.string.ok, null);
            builder.show();
        });
    }

    @Override
    public void onRoomUserUnIgnored(ControlNick contact, final DisplayNick nick) {
        withResumedOnUiThread(() -> {
            // Fills the confirmation string with the nick and passes it through
            // ViewUtils.formatText before showing it.
            CharSequence message = ViewUtils.formatText(
                    getString(
                            StringResources.ignoredRoomUser_unignoreOperationConfirmed_message,
                            nick.toString()));
            final AlertDialog.Builder alert = new AlertDialog.Builder(
                    IgnoredRoomUsersActivity.this);
            alert.setMessage(message).setPositiveButton(android.R.string.ok, null);
            alert.show();
        });
    }
}
