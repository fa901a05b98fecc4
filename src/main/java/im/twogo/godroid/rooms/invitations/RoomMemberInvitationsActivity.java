package im.twogo.godroid.rooms.invitations;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import app.chat.room.RoomPath;
import app.db.CompatUtils;
import app.db.ThemeUtils;
import app.resources.LayoutIds;
import app.resources.ViewIds;

import im.twogo.godroid.activities.GoActivity;

/**
 * The screen of a room's member invitations, opened from the room's invite notice: a toolbar
 * over the card stack of RoomMemberInvitationsFragment.
 */
public final class RoomMemberInvitationsActivity extends GoActivity {
    private static final String EXTRA_ROOM_PATH = "extra_room_path";

    public static void start(Activity activity, RoomPath roomPath) {
        Intent intent = new Intent(activity, RoomMemberInvitationsActivity.class);
        intent.putExtra(EXTRA_ROOM_PATH, roomPath);
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyThemeNoActionBar(this);
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_room_member_invitations);
        Toolbar toolbar = findViewById(ViewIds.room_member_invitations_toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        if (savedInstanceState == null) {
            RoomPath roomPath = CompatUtils.getParcelableExtraNonNull(getIntent(), EXTRA_ROOM_PATH, RoomPath.class);
            getSupportFragmentManager().beginTransaction()
                    .replace(ViewIds.room_member_invitations_stack_fragment_container,
                            RoomMemberInvitationsFragment.newInstance(roomPath))
                    .commit();
        }
    }
}
