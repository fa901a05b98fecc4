/*
 * Shows a dialog-styled list of 100 numbered variants of one room, built from the path and name in
 * the launch intent, and joins the variant the user taps. startActivity puts the path, name, image
 * id and join origin into extras, and onCreate reads them back and fills RoomOptionAdapter with
 * the variants. A tap builds and caches a versioned id for the chosen path, opens
 * PublicRoomChatActivity with that path and label, and finishes. Cancel just finishes.
 */
package im.twogo.godroid.activities;

import app.chat.room.RoomCommands;
import app.chat.room.RoomListingSet;
import app.chat.room.RoomPath;
import app.chat.room.VersionedRoomId;

import app.db.ThemeUtils;

import androidx.core.util.Pair;

import app.resources.LayoutIds;
import app.resources.ViewIds;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import views.ExceptionCatchingListView;

public class ModeratorRoomJoinPromptActivity extends GoActivity {
    private static final String LOG_TAG = "ModeratorRoomJoinPromptActivity";
    /**
     * These keys are shared by startActivity, which writes them, and onCreate, which reads them;
     * if they differ, onCreate gets null back.
     */
    private static final String EXTRA_ROOM_PATH = "room_path";
    private static final String EXTRA_ROOM_NAME = "room_name";
    private static final String EXTRA_ROOM_PROFILE_IMAGE_ID = "room_profile_image";
    private static final String EXTRA_ROOM_JOIN_ORIGIN = "room_join_origin";

    private ExceptionCatchingListView roomOptionListView;
    private Button cancelButton;

    private RoomPath roomPath;
    private String roomName;
    /**
     * Read from the launch intent in onCreate. It is passed unchanged, together with joinOrigin,
     * to the chat screen for whichever option is tapped.
     */
    private String renneFenImageId;
    private RoomListingSet joinOrigin;
    private RoomOptionAdapter roomOptionAdapter;

    /**
     * Launch the moderator room join options activity
     * @param activity the launching activity
     * @param roomPath the room path fo the selected room
     * @param roomName the name of the selected room
     * @param renneFenImageId the id of the room profile image
     * @param joinOrigin the room join origin
     */
    public static void startActivity(@NonNull Activity activity, @NonNull RoomPath roomPath, @NonNull String roomName,
                                     @NonNull String renneFenImageId, @NonNull RoomListingSet joinOrigin) {

        Intent intent = new Intent(activity, ModeratorRoomJoinPromptActivity.class);
        // CLEAR_TOP removes any activities that sit above an existing instance of this activity in
        // the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_ROOM_PATH, roomPath);
        intent.putExtra(EXTRA_ROOM_NAME, roomName);
        intent.putExtra(EXTRA_ROOM_PROFILE_IMAGE_ID, renneFenImageId);
        intent.putExtra(EXTRA_ROOM_JOIN_ORIGIN, joinOrigin);

        activity.startActivity(intent);
    }

    @Override
    public EdgeToEdgeInsets needsAdjustedInsetsForEdgeToEdge() {
        return EdgeToEdgeInsets.NONE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyCustomDialogTheme(this);
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activity_moderator_room_join_prompt);

        Intent intent = getIntent();

        // Values come only from the intent; none are written to saved instance state, so a
        // recreated activity reads the same intent again.
        roomPath = intent.getParcelableExtra(EXTRA_ROOM_PATH);
        roomName = intent.getStringExtra(EXTRA_ROOM_NAME);
        renneFenImageId = intent.getStringExtra(EXTRA_ROOM_PROFILE_IMAGE_ID);
        joinOrigin = intent.getParcelableExtra(EXTRA_ROOM_JOIN_ORIGIN);

        cancelButton = findViewById(ViewIds.cancel_button);

        roomOptionListView = findViewById(ViewIds.list_view);
        roomOptionListView.setLogTag(LOG_TAG);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        roomOptionAdapter = new RoomOptionAdapter(inflater);
        roomOptionListView.setAdapter(roomOptionAdapter);
        roomOptionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem returns entries from setData, which only takes Pair<RoomPath, String>
                // values.
                Pair<RoomPath, String> item = (Pair<RoomPath, String>) roomOptionAdapter.getItem(position);
                // The versioned id is built from the chosen path's string form, for example
                // "room-3", and is cached under that path before the chat screen opens.
                VersionedRoomId versionedRoomId = new VersionedRoomId(item.first.toString());
                RoomCommands.cacheRoom(item.first, versionedRoomId);
                PublicRoomChatActivity.startActivity(ModeratorRoomJoinPromptActivity.this,
                        item.first, item.second, renneFenImageId, joinOrigin);

                // Finishing after launching the chat takes the prompt off the back stack.
                finish();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Builds options numbered 1 to 100. For example, with path "room" and name "Chat", the
        // third option has path "room-3" and label "Chat-3". The path text comes from RoomPath's
        // toString through string concatenation.
        List<Pair<RoomPath, String>> roomNameOptions = new ArrayList<Pair<RoomPath, String>>();
        for (int i = 1; i <= 100; i++) {
            roomNameOptions.add(Pair.create(new RoomPath(roomPath + "-" + i), roomName + "-" + i));
        }

        roomOptionAdapter.setData(roomNameOptions);
    }


    @Override
    public boolean isDialogActivity() {
        return true;
    }

    /**
     * Keeps its own list of path and label pairs. getItem hands back those pairs, and each row
     * shows only the label, which is the pair's second value.
     */
    public static class RoomOptionAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private final List<Pair<RoomPath, String>> roomNameOptions = new ArrayList<>();

        public static class ViewHolder {
            final TextView name;

            private void update(CharSequence name) {
                this.name.setText(name);
            }

            private ViewHolder(@NonNull TextView name) {
                this.name = name;
            }
        }

        public RoomOptionAdapter(@NonNull LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            return roomNameOptions.size();
        }

        @Override
        public Object getItem(int position) {
            return roomNameOptions.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handler relies on position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // A row is inflated only when no recycled view is offered. A recycled view already
            // carries its ViewHolder in its tag, set when it was first inflated.
            if (convertView == null) {
                convertView = inflater.inflate(LayoutIds.room_option_list_item_view, parent, false);
                TextView nameView = convertView.findViewById(ViewIds.room_name_view);
                viewHolder = new ViewHolder(nameView);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            Pair<RoomPath, String> roomOption = roomNameOptions.get(position);
            viewHolder.update(roomOption.second);


            return convertView;
        }

        /**
         * Replaces the current list rather than appending to it, copying the caller's entries,
         * then notifies the list view to redraw.
         */
        public void setData(@NonNull List<Pair<RoomPath, String>> pathNameList) {
            roomNameOptions.clear();
            roomNameOptions.addAll(pathNameList);
            notifyDataSetChanged();
        }
    }
}
