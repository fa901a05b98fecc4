/*
 * Hosts the room member profiles screen and owns its RoomMemberProfilesViewModel. The static start
 * builds an intent with the room path, the nickname to begin with and a single-profile flag.
 * onCreate reads these back, creates the view model with them in this activity's store, and then
 * inflates the layout. Fragments that look up the same view model class in the activity's store
 * share that instance. Ban selection results arrive through onActivityResult and are forwarded to
 * the view model.
 */
package im.twogo.godroid.rooms.profiles;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;

import rooms.profiles.RoomMemberProfilesArgs;
import rooms.profiles.RoomMemberProfilesViewModel;

import app.chat.room.ControlNick;
import app.chat.room.RoomPath;
import app.db.CompatUtils;
import app.db.ThemeUtils;
import app.resources.LayoutIds;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import im.twogo.godroid.activities.GoActivity;

public final class RoomMemberProfilesActivity extends GoActivity {
    public static final Companion Companion = new Companion(null);
    private static final String EXTRA_BEGIN_WITH = "extra_begin_with";
    private static final String EXTRA_ROOM_PATH = "extra_room_path";
    private static final String EXTRA_SINGLE_PROFILE = "extra_single_profile";
    private static final int REQ_BAN_SELECTION = 151;
    /**
     * Set in onCreate. Reading it before then, through onActivityResult, throws an
     * uninitialized-property exception.
     */
    public RoomMemberProfilesViewModel viewModel;

    /**
     * Static shortcut that delegates to Companion.start.
     */
    public static final void start(Activity host, RoomPath roomPath, ControlNick beginWith, boolean singleProfile) {
        Companion.start(host, roomPath, beginWith, singleProfile);
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }

        public final void start(Activity host, RoomPath roomPath, ControlNick beginWith, boolean singleProfile) {
            Intrinsics.checkNotNullParameter(host, "hostActivity");
            Intrinsics.checkNotNullParameter(roomPath, "roomPath");
            Intrinsics.checkNotNullParameter(beginWith, "beginWith");
            Intent intent = new Intent(host, RoomMemberProfilesActivity.class);
            // RoomPath and ControlNick are stored as Parcelable extras, unlike the string extras
            // of ProfilePreviewActivity. onCreate must read them with the same keys and classes.
            intent.putExtra(RoomMemberProfilesActivity.EXTRA_ROOM_PATH, roomPath);
            intent.putExtra(RoomMemberProfilesActivity.EXTRA_BEGIN_WITH, beginWith);
            intent.putExtra(RoomMemberProfilesActivity.EXTRA_SINGLE_PROFILE, singleProfile);
            host.startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyThemeNoActionBar(this);
        super.onCreate(savedInstanceState);
        // Both extras are required, and the null checks throw if either is absent. The
        // single-profile flag defaults to false when it is missing.
        RoomPath roomPath = CompatUtils.getParcelableExtraNonNull(getIntent(), EXTRA_ROOM_PATH, RoomPath.class);
        Intrinsics.checkNotNullExpressionValue(roomPath, "requireParcelableExtra(...)");
        ControlNick beginWith = CompatUtils.getParcelableExtraNonNull(getIntent(), EXTRA_BEGIN_WITH, ControlNick.class);
        Intrinsics.checkNotNullExpressionValue(beginWith, "requireParcelableExtra(...)");
        boolean singleProfile = getIntent().getBooleanExtra(EXTRA_SINGLE_PROFILE, false);
        // The view model is built before setContentView. A fragment that reads this activity's
        // store, such as RoomMemberProfilesFragment, then receives this instance made from these
        // arguments rather than one from the default factory.
        this.viewModel = new ViewModelProvider(this, new RoomMemberProfilesArgs(roomPath, beginWith, singleProfile)).get(RoomMemberProfilesViewModel.class);
        setContentView(LayoutIds.activity_room_member_profiles);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        RoomMemberProfilesViewModel roomMemberProfilesViewModel = null;
        RoomMemberProfilesViewModel roomMemberProfilesViewModel2 = null;
        super.onActivityResult(requestCode, resultCode, data);
        // A success must carry data or this throws. Any
        // other result, such as a cancel, clears the selected nick.
        if (requestCode == REQ_BAN_SELECTION) {
            if (resultCode == RESULT_OK) {
                if (data == null) {
                    throw new IllegalArgumentException("Required value was null.".toString());
                }
                // The string read from the returned intent is passed to selectNick.
                String string = ResultIntent.getString(data);
                RoomMemberProfilesViewModel roomMemberProfilesViewModel3 = this.viewModel;
                if (roomMemberProfilesViewModel3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("viewModel");
                } else {
                    roomMemberProfilesViewModel2 = roomMemberProfilesViewModel3;
                }
                roomMemberProfilesViewModel2.selectNick(string);
                return;
            }
            RoomMemberProfilesViewModel roomMemberProfilesViewModel4 = this.viewModel;
            if (roomMemberProfilesViewModel4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            } else {
                roomMemberProfilesViewModel = roomMemberProfilesViewModel4;
            }
            roomMemberProfilesViewModel.setSelectedNick(null);
        }
    }
}
