/*
 * Shows the members of one chat room and applies one action, fixed by the starter, to the member
 * tapped. The static start methods pack the room path, name, privacy flag and action into the
 * Intent that onCreate unpacks. Member lists arrive through ad.c_2 callbacks while the activity is
 * registered with ad between onPostResume and onPause. Each callback hops to the UI thread and is
 * applied only for the same room while the activity is resumed.
 */
package im.twogo.godroid.activities;

import a.n;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import c.j;

import f.ak;
import f.g.ad;
import app.chat.room.RoomPath;

import g.ab;
import g.ag;

import im.twogo.godroid.R;

import java.util.ArrayList;
import java.util.List;

public class UserList extends GoActivity implements ad.c_2 {

    /**
     * getCallbackKeyList returns this empty array.
     */
    private static final String[] CMD_KEY_LIST = new String[]{};
    private static final String LOG_TAG = "UserList";
    private static final String EXTRA_ROOM_PATH = "room_path", EXTRA_ROOM_NAME = "room_name",
            EXTRA_ACTION = "action", EXTRA_IS_PRIVATE_ROOM = "room_is_private";

    /**
     * Values of the action extra. onCreate defaults to LIST_ACTION_ADD when the extra is missing,
     * and both the description text and the tap handler switch on it.
     */
    private static final int LIST_ACTION_ADD = 0,
            LIST_ACTION_REPORT = 1, LIST_ACTION_BAN = 2, LIST_ACTION_KICK = 3;

    RoomPath roomPath;

    private TextView empty;

    private String roomName;
    private boolean isPrivateRoom;

    private int action;

    private n<j> itemsAdapter;
    private ViewGroup loadingLayout, listLayout;
    private Button privateRoomInviteMemberButton;

    public static void startUserListForKicking(Activity context, RoomPath roomPath, String roomName) {
        startActivity(context, roomPath, roomName, false, LIST_ACTION_KICK);
    }

    public static void startUserListForBanning(Activity context, RoomPath roomPath, String roomName) {
        startActivity(context, roomPath, roomName, false, UserList.LIST_ACTION_BAN);
    }

    public static void startUserListForReporting(Activity context, RoomPath roomPath, String roomName) {
        startActivity(context, roomPath, roomName, false, LIST_ACTION_REPORT);
    }

    private static void startUserListForAdding(Activity context, RoomPath roomPath, String roomName, boolean isPrivateRoom) {
        startActivity(context, roomPath, roomName, isPrivateRoom, LIST_ACTION_ADD);
    }

    private static void startActivity(Activity context, RoomPath roomPath, String roomName, boolean isPrivateRoom, int action) {
        Intent intent = new Intent(context, UserList.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // onCreate reads this back with getParcelableExtra, so RoomPath has to be Parcelable.
        intent.putExtra(EXTRA_ROOM_PATH, roomPath);
        intent.putExtra(EXTRA_ROOM_NAME, roomName);
        intent.putExtra(EXTRA_IS_PRIVATE_ROOM, isPrivateRoom);
        intent.putExtra(EXTRA_ACTION, action);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // ag.a is given the activity before super.onCreate runs.
        ag.a(this);

        super.onCreate(savedInstanceState);

        androidx.appcompat.app.ActionBar actionBar = getDelegate().a();
        if (actionBar != null) {
            actionBar.a(true);
        }

        setContentView(R.layout.user_list_view);

        loadingLayout = (ViewGroup) findViewById(R.id.loading_spinner_layout);
        listLayout = (ViewGroup) findViewById(R.id.list_layout);

        privateRoomInviteMemberButton = (Button) findViewById(R.id.private_room_invite_button);

        Intent intent = getIntent();
        roomPath = (RoomPath) intent.getParcelableExtra(EXTRA_ROOM_PATH);
        roomName = intent.getStringExtra(EXTRA_ROOM_NAME);
        isPrivateRoom = intent.getBooleanExtra(EXTRA_IS_PRIVATE_ROOM, false);
        action = intent.getIntExtra(EXTRA_ACTION, LIST_ACTION_ADD);

        setTitle(roomName);

        TextView actionDescriptionView = (TextView) findViewById(R.id.action_description);

        // An action outside the four constants leaves the description text as the layout set it.
        switch (action) {
            case (LIST_ACTION_ADD): {
                actionDescriptionView.setText(R.string.user_list_action_view_profile);
                break;
            }
            case (LIST_ACTION_BAN): {
                actionDescriptionView.setText(R.string.user_list_action_ban_user);
                break;
            }
            case (LIST_ACTION_KICK): {
                actionDescriptionView.setText(R.string.user_list_action_kick_user);
                break;
            }
            case (LIST_ACTION_REPORT): {
                actionDescriptionView.setText(R.string.user_list_action_report_abuse);
                break;
            }
        }

        itemsAdapter = new n<j>(this, new ArrayList<j>());
        ListView listV = (ListView) findViewById(android.R.id.list);
        listV.setAdapter(itemsAdapter);

        listV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                // Items are cast to ak although the adapter is typed on j, so the data must hold
                // ak objects, as onMemberListReceived supplies.
                ak user = (ak) itemsAdapter.getItem(pos);

                // Every action passes the member's roomsNick. An unknown action does nothing on
                // tap.
                switch (action) {
                    case LIST_ACTION_ADD:
                        addUser(user.roomsNick);
                        break;
                    case LIST_ACTION_KICK:
                        kickUser(user.roomsNick);
                        break;
                    case LIST_ACTION_BAN:
                        banUser(user.roomsNick);
                        break;
                    case LIST_ACTION_REPORT:
                        reportUser(user.roomsNick);
                        break;
                }
            }
        });

        listV.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);

        empty = (TextView) findViewById(android.R.id.empty);

        // The list starts visible and empty, with the spinner and the empty text hidden. The
        // member list callbacks later switch between spinner and list.
        empty.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        listLayout.setVisibility(View.VISIBLE);

        // Only private rooms show the invite button. Tapping it opens the invite screen for this
        // room and finishes this one.
        if (isPrivateRoom) {
            privateRoomInviteMemberButton.setVisibility(View.VISIBLE);
        } else {
            privateRoomInviteMemberButton.setVisibility(View.GONE);
        }

        privateRoomInviteMemberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View RoomPath) {
                PrivateRoomMemberInviteActivity.startPrivateRoomInviteActivity(UserList.this, roomPath, roomName);
                finish();
            }
        });

        registerForContextMenu(listV);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        // Registers with ad only from onPostResume to onPause, where b(this) undoes it.
        ad.a().a(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ad.a().b(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for request code 115 finishes this screen, whatever the result code.
        if (requestCode == 115) {
            finish();
        }
    }

    private void addUser(ab nick) {
        ad.a().a(this, roomPath, nick);
    }

    private void reportUser(ab nick) {
        ReportRoomAbuseActivity.startReportRoomAbuseActivity$7ce8065b(this, nick, roomPath);
    }

    private void banUser(ab nick) {
        // Banning opens the feedback activity for this member and room, and this screen stays
        // open.
        RoomFeedbackDialogActivity.sendFeedback(this, nick, roomPath, 1);
    }

    private void kickUser(ab nick) {
        // ad.a() is called and its result dropped before the static ad.a(roomPath, nick) call. The
        // screen then closes without waiting for any reply.
        ad.a();
        ad.a(roomPath, nick);
        finish();
    }

    @Override
    public final String getCallbackId() {
        // The log tag doubles as the callback id, so every instance reports the same id.
        return LOG_TAG;
    }

    @Override
    public final String[] getCallbackKeyList() {
        return CMD_KEY_LIST;
    }

    @Override
    public final RoomPath getRoomPath() {
        return roomPath;
    }

    @Override
    public final void onMemberListReceived(final RoomPath roomPath, final List<ak> memberList) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Lists for another room, or lists arriving while not resumed, are ignored. The
                // room check uses RoomPath.equals.
                if (roomPath.equals(UserList.this.roomPath) && activityResumed) {

                    // The adapter gets a fresh ArrayList copy of the received list, and the
                    // spinner gives way to the list.
                    itemsAdapter.setData(new ArrayList<j>(memberList));
                    loadingLayout.setVisibility(View.GONE);
                    listLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public final void onMemberListLoading(final RoomPath roomPath) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // A loading notice for this room while resumed swaps the list for the spinner
                // until a member list arrives.
                if (roomPath.equals(UserList.this.roomPath) && activityResumed) {

                    loadingLayout.setVisibility(View.VISIBLE);
                    listLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    private static void onRoomTopicReceived() {
    }

}
