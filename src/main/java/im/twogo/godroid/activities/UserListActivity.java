/*
 * Lists the members of one room and runs one action (report, ban or kick) on the member the user
 * taps, with the action fixed by the launching intent. The three public starters all go through
 * one private starter, which packs room path, room name and action into the intent; onCreate reads
 * them back, sets the description text and wires the tap handler. onCreate also subscribes to the
 * room's member stream, switching between the loading spinner and the list as states arrive, and
 * the subscription is disposed with the activity. Reporting opens another screen for a result, and
 * that result closes this list.
 */
package im.twogo.godroid.activities;

import app.chat.room.ControlNick;
import app.chat.room.DisplayNick;
import app.chat.room.RoomManager;
import app.chat.room.RoomPath;
import app.contacts.RoomListEntry;
import app.db.ThemeUtils;
import app.resources.LayoutIds;
import app.resources.StringResources;
import app.resources.ViewIds;
import app.roster.MemberData;
import app.roster.MemberListState;

import adapters.BaseItemAdapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import app.list.ListEntry;

import java.util.Objects;

import java.util.ArrayList;
import java.util.List;

import views.ExceptionCatchingListView;

public final class UserListActivity extends GoActivity {

    private static final String LOG_TAG = "UserListActivity";

    /**
     * Action codes travel as an int extra; 1 (report) is also the fallback when the extra is
     * missing.
     */
    private static final int LIST_ACTION_REPORT = 1;
    private static final int LIST_ACTION_BAN = 2;
    private static final int LIST_ACTION_KICK = 3;

    /**
     * Marker annotation placed on the action field and parameters to flag ints meant to hold one
     * of the LIST_ACTION values.
     */
    public @interface ListAction {
    }

    private static final String EXTRA_ROOM_PATH = "room_path";
    private static final String EXTRA_ROOM_NAME = "room_name";
    private static final String EXTRA_ACTION = "action";

    private RoomPath roomPath;
    private BaseItemAdapter<ListEntry> membersAdapter;
    private ViewGroup loadingLayout;
    private ViewGroup listLayout;
    /**
     * Set once in onCreate from the intent and read by the tap handler to choose which operation a
     * tap triggers.
     */
    private @ListAction int action;

    /**
     * The caller does not get a result back, because the activity is launched with startActivity
     * rather than startActivityForResult.
     */
    private static void startActivity(
            final Activity srcActivity,
            final RoomPath roomPath,
            final String roomName,
            final @ListAction int action) {
        Intent intent = new Intent(srcActivity, UserListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_ROOM_PATH, roomPath);
        intent.putExtra(EXTRA_ROOM_NAME, roomName);
        intent.putExtra(EXTRA_ACTION, action);
        srcActivity.startActivity(intent);
    }

    public static void startUserListForBanning(
            final Activity srcActivity,
            final RoomPath roomPath,
            final String roomName) {
        startActivity(srcActivity, roomPath, roomName, LIST_ACTION_BAN);
    }

    public static void startUserListForKicking(
            final Activity srcActivity,
            final RoomPath roomPath,
            final String roomName) {
        startActivity(srcActivity, roomPath, roomName, LIST_ACTION_KICK);
    }

    public static void startUserListForReporting(
            final Activity srcActivity,
            final RoomPath roomPath,
            final String roomName) {
        startActivity(srcActivity, roomPath, roomName, LIST_ACTION_REPORT);
    }

    @Override
    public EdgeToEdgeInsets needsAdjustedInsetsForEdgeToEdge() {
        return EdgeToEdgeInsets.ONLY_NAVIGATION_BAR;
    }

    @Override
    public void onActivityResult(
            final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 115 is the request code reportUser passes, so returning from the report screen closes
        // this list whatever the result code is.
        if (requestCode == 115) {
            finish(); // Returned from reporting a user, close the user list
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Applied before super.onCreate so that the theme is in place before any view is inflated.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        setContentView(LayoutIds.activity_user_list_view);
        applyTopMarginToProtectActionBar(ViewIds.user_list_view_parent);

        loadingLayout = findViewById(ViewIds.loading_spinner_layout);
        listLayout = findViewById(ViewIds.list_layout);

        Intent intent = getIntent();
        roomPath = intent.getParcelableExtra(EXTRA_ROOM_PATH);
        String roomName = intent.getStringExtra(EXTRA_ROOM_NAME);
        action = intent.getIntExtra(EXTRA_ACTION, LIST_ACTION_REPORT);
        //noinspection ConstantConditions
        setTitle(roomName);

        TextView actionDescription = findViewById(ViewIds.action_description);
        // There is no default branch, so an action outside the three constants keeps the layout's
        // own description text, and taps then do nothing.
        switch (action){
            case LIST_ACTION_REPORT:
                actionDescription.setText(StringResources.user_list_action_report_abuse);
                break;
            case LIST_ACTION_BAN:
                actionDescription.setText(StringResources.user_list_action_ban_user);
                break;
            case LIST_ACTION_KICK:
                actionDescription.setText(StringResources.user_list_action_kick_user);
                break;
        }

        // The adapter starts empty and is filled only by the member stream below.
        membersAdapter = new BaseItemAdapter<>(this, new ArrayList<>(), 1);
        ExceptionCatchingListView listView = findViewById(android.R.id.list);
        listView.setLogTag(LOG_TAG);
        listView.setAdapter(membersAdapter);
        listView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(
                            final AdapterView<?> parent,
                            final View view,
                            final int position,
                            final long id) {
                        // The cast relies on the adapter holding only RoomListEntry items; the
                        // member stream never puts any other type into it.
                        RoomListEntry entry = (RoomListEntry) membersAdapter.getItem(position);
                        switch (action){
                            case LIST_ACTION_REPORT:
                                reportUser(entry.getContact(), entry.getStatus());
                                break;
                            case LIST_ACTION_BAN:
                                banUser(entry.getContact(), entry.getStatus());
                                break;
                            case LIST_ACTION_KICK:
                                kickUser(entry.getContact());
                                break;
                        }
                    }
                });
        listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
        TextView emptyText = findViewById(android.R.id.empty);
        // The list layout is shown straight away with no empty text, until the first state from
        // the stream says otherwise.
        emptyText.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        listLayout.setVisibility(View.VISIBLE);
        registerForContextMenu(listView);

        // Register for events
        RoomManager roomManager = RoomManager.getInstance();
        // requireNonNull makes onCreate throw if the intent carried no room path, rather than
        // subscribing with null. Member states are computed off the main thread and applied on the
        // main thread, where the views may be touched.
        disposeOnDestroy(
                roomManager
                        .observeMembers(Objects.requireNonNull(roomPath))
                        .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.computation())
                        .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                        .doOnNext(state -> {
                            // A LoadingState shows the spinner; every other state rebuilds the
                            // whole list from its members.
                            MemberListState memberListState = (MemberListState) state;
                            // Update roster
                            if (memberListState instanceof MemberListState.LoadingState) {
                                // Show loading spinner
                                loadingLayout.setVisibility(View.VISIBLE);
                                listLayout.setVisibility(View.GONE);
                            } else {
                                // Show list layout
                                ArrayList<ListEntry> entries = new ArrayList<>();
                                // Only members with isListed() true become entries; for example, 5
                                // members with 2 unlisted give 3 rows.
                                for (MemberData purr : (List<MemberData>) memberListState.getMembers()) {
                                    if (purr.isListed()) {
                                        RoomListEntry entry = RoomListEntry.fromRoom(purr);
                                        entries.add(entry);
                                    }
                                }
                                // setData replaces the previous entries, so each emission is a
                                // full snapshot rather than a change set.
                                membersAdapter.setData(entries);
                                loadingLayout.setVisibility(View.GONE);
                                listLayout.setVisibility(View.VISIBLE);
                            }
                        })
                        .subscribe());
    }

    public void reportUser(ControlNick nickPurrbot, DisplayNick nickUser) {
        // The request code 115 must match the check in onActivityResult, or the list will not
        // close after a report.
        ReportRoomAbuseActivity.startReportRoomAbuseActivity(this, nickPurrbot, nickUser, roomPath, 115);
    }

    public void banUser(ControlNick nickPurrbot, final DisplayNick nickUser) {
        // Unlike kickUser, this does not finish the list, so it stays open after a ban is sent.
        RoomFeedbackDialogActivity.sendFeedback(this, nickPurrbot, nickUser, roomPath, 1);
    }

    public void kickUser(ControlNick nickPurrbot) {
        // The command is sent and the list closes at once, without waiting for any reply.
        RoomManager.getInstance().sendMemberCommand(roomPath, nickPurrbot);

        finish();
    }
}
