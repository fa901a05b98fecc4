/*
 * Shows a preview of a room member's profile on a toolbar screen that hosts one
 * ProfilePreviewFragment. Callers build the launch intent with createIntent, which stores the room
 * path and both nicknames as strings. onCreate reads them back, rebuilds the typed values and
 * hands them to the fragment on first creation. The toolbar's up button simply finishes the
 * activity.
 */
package im.twogo.godroid.rooms.profiles;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.chat.room.ControlNick;
import app.chat.room.DisplayNick;
import app.chat.room.RoomPath;
import app.db.ThemeUtils;
import app.resources.LayoutIds;
import app.resources.StringResources;
import app.resources.StyleIds;
import app.resources.ViewIds;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ProfilePreviewActivity extends AppCompatActivity {
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }

        public Companion() {
        }

        /** Opens the preview of a room member's profile as other members see it. */
        public final Intent createIntent(Context context, RoomPath roomPath, ControlNick controlNickname, DisplayNick displayNickname) {
            // Each value travels as its toString text and is rebuilt through its String
            // constructor in onCreate. That text must therefore be accepted by the constructor,
            // and these keys must match the ones read there.
            return new Intent(context, ProfilePreviewActivity.class).putExtra("room_path", roomPath.toString())
                    .putExtra("control_nickname", controlNickname.toString()).putExtra("display_nickname", displayNickname.toString());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it is in place before any view is
        // inflated.
        if (ThemeUtils.isLightTheme()) {
            setTheme(StyleIds.LightTheme_NoActionBar);
        } else {
            setTheme(StyleIds.DarkTheme_NoActionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_profile_preview);
        setSupportActionBar((Toolbar) findViewById(ViewIds.preview_toolbar));
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
        ActionBar supportActionBar2 = getSupportActionBar();
        if (supportActionBar2 != null) {
            supportActionBar2.setTitle(getString(StringResources.profile_preview));
        }
        // This runs only on first creation. After recreation the fragment manager restores the
        // existing fragment, and the extras are not read again.
        if (savedInstanceState == null) {
            String roomPathText = getIntent().getStringExtra("room_path");
            // Any missing extra closes the screen without adding a fragment. For example, an
            // intent that lacks display_nickname finishes after the first two values have been
            // built.
            if (roomPathText == null) {
                finish();
                return;
            }
            RoomPath roomPath = new RoomPath(roomPathText);
            String controlNickText = getIntent().getStringExtra("control_nickname");
            if (controlNickText == null) {
                finish();
                return;
            }
            ControlNick controlNick = new ControlNick(controlNickText);
            String displayNickText = getIntent().getStringExtra("display_nickname");
            if (displayNickText == null) {
                finish();
                return;
            }
            DisplayNick displayNick = new DisplayNick(displayNickText);
            getSupportFragmentManager().beginTransaction()
                    .replace(ViewIds.preview_fragment_container, ProfilePreviewFragment.Companion.newInstance(roomPath, controlNick, displayNick))
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        // Up navigation finishes this activity rather than starting a parent, which returns to
        // whatever screen launched it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
