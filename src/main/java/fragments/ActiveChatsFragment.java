/*
 * Shows the user's active chats (private chats, public rooms and private rooms) in a RecyclerView
 * fed by a loader, and routes taps and context-menu actions to the matching screens or server
 * requests. The loader is started in onResume and destroyed in onPause. Each finished load
 * replaces the adapter data, toggles the empty view and tells the host activity, which must
 * implement OnLoaderFinishedListener. A long press records the row position in
 * lastLongClickPosition before opening the context menu, and both menu creation and menu handling
 * read that field. Room, database and deletion work is handed to ThreadUtils.runOffMainThread.
 */
package fragments;

import app.loader.ActiveChatsLoader;
import app.loader.BaseLoader;
import androidx.loader.content.Loader;

import app.contacts.ChatModel;
import app.contacts.ContactItem;
import app.contacts.ProfileSettings;

import app.chat.list.ChatItem;
import app.chat.list.ChatList;
import app.chat.list.PrivateChatEntry;
import app.chat.list.PrivateRoomChatEntry;
import app.chat.list.RoomChatEntry;

import app.resources.LayoutIds;
import app.resources.MenuIds;
import app.resources.StringResources;
import app.resources.ViewIds;

import app.chat.ChatCacheManager;

import adapters.ItemListAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.room.RoomListLoader;
import app.chat.room.RoomListingSet;
import app.chat.room.RoomManager;
import app.chat.room.RoomPath;
import app.chat.room.VersionedRoomId;

import im.twogo.godroid.activities.ContactProfileActivity;
import im.twogo.godroid.activities.ModeratorRoomJoinPromptActivity;
import im.twogo.godroid.activities.PrivateChatActivity;
import im.twogo.godroid.activities.PrivateRoomChatActivity;
import im.twogo.godroid.activities.PublicRoomChatActivity;

import java.util.Objects;

import java.util.List;

import app.db.ChatDatabase;
import app.db.Jid;
import app.db.ThreadUtils;

import app.command.ServerRequests;

public final class ActiveChatsFragment extends Fragment implements BaseLoader.LoaderCallbacks<List<ChatItem>> {
    private static final String LOG_TAG = "ActiveChatsFragment";

    private RecyclerView recyclerView;
    private View emptyView;

    private ItemListAdapter adapter;
    private OnLoaderFinishedListener callback;

    /**
     * False until the first load finishes; it keeps the empty view hidden while data is still
     * loading.
     */
    private boolean dataLoaded;

    /**
     * Row of the last long press, -1 until one happens; set by the long-click listener and read by
     * both context-menu callbacks.
     */
    private int lastLongClickPosition = -1;

    /**
     * Tracks resume state; volatile so a read on another thread sees the latest main-thread write.
     */
    protected volatile boolean fragmentResumed;

    public static ActiveChatsFragment newInstance() {
        return new ActiveChatsFragment();
    }

    public interface OnLoaderFinishedListener {
        void onLoaderFinished();
    }

    /**
     * Positions outside the adapter range are ignored, so a click that arrives after the data
     * changed does nothing.
     */
    private void onListItemClick(int position) {
        if (position >= 0 && position < adapter.size()) {
            ChatItem chat = adapter.getItem(position);
            switch (chat.getType()) {
                case PRIVATE: {
                    PrivateChatEntry privateChatEntry = (PrivateChatEntry) chat;
                    // Private chats open with the chat id, label text, name and unread count; the
                    // four arguments between them are passed as null.
                    PrivateChatActivity.startActivity(
                        requireActivity(),
                        chat.getChatId(),
                        chat.getLabel().toString(),
                        privateChatEntry.getName(),
                        null,
                        null,
                        null,
                        null,
                        privateChatEntry.getUnreadCount());
                    break;
                }
                case ROOM: {
                    RoomChatEntry roomChat = (RoomChatEntry) chat;
                    RoomPath path = roomChat.getRoom();
                    String label = roomChat.getLabel();
                    String topic = roomChat.getStatusText();
                    // Records ACTIVE_CHATS as the listing the room was opened from and passes it
                    // to whichever screen is started.
                    RoomListingSet returnTo = new RoomListingSet(RoomListingSet.ListingType.ACTIVE_CHATS);

                    // Moderators see a prompt screen first for rooms whose path has no numeric
                    // suffix; otherwise the room screen opens directly.
                    if (shouldShowModeratorRoomPicker(path)) {
                        ModeratorRoomJoinPromptActivity.startActivity(
                            requireActivity(),
                            path,
                            label,
                            topic,
                            returnTo);
                    } else {
                        PublicRoomChatActivity.startActivity(
                            requireActivity(),
                            path,
                            label,
                            topic,
                            returnTo);
                    }
                    break;
                }
                case PRIVATE_ROOM: {
                    PrivateRoomChatEntry privateRoom = (PrivateRoomChatEntry) chat;
                    RoomPath path = privateRoom.getRoom();
                    String label = privateRoom.getLabel();

                    PrivateRoomChatActivity.startActivity(
                        requireActivity(),
                        path,
                        label
                    );
                    break;
                }
            }
        }
    }

    /**
     * True only when the path lacks a numeric suffix and the profile reports moderator; if the
     * profile is not loaded yet, the answer is false.
     */
    private boolean shouldShowModeratorRoomPicker(RoomPath roomPath) {
        if (VersionedRoomId.hasNumericSuffix(roomPath)) return false;

        try {
            return ProfileSettings.isModerator();
        } catch (ProfileSettings.ProfileNotLoadedException e) {
            return false;
        }
    }

    /**
     * The empty view replaces the list only after a load has finished with no rows; before the
     * first load the list stays visible even if empty. Nothing happens until both views exist.
     */
    private void updateEmptyView() {
        if (recyclerView == null || emptyView == null) return;
        if (dataLoaded && (adapter == null || adapter.size() == 0)) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            callback = (OnLoaderFinishedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement OnLoaderFinishedListener");
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        CharSequence itemTitle = item.getTitle();
        Objects.toString(itemTitle);

        if (lastLongClickPosition < 0 || lastLongClickPosition >= adapter.size()) {
            return false;
        }

        ChatItem itemData;

        try {
            itemData = adapter.getItem(lastLongClickPosition);
        } catch (IndexOutOfBoundsException e) {
            return false;
        }
        // Closing a private chat removes it from ChatList directly; for either room type a
        // room-join request with a null second argument is sent off the main thread.
        if (itemId == ViewIds.menu_active_chats_close) {
            switch (itemData.getType()) {
                case PRIVATE:
                    ChatList.getInstance().removeChat(itemData.getChatId());
                    break;
                case ROOM:
                case PRIVATE_ROOM:
                    final RoomPath roomPath = new RoomPath(itemData.getChatId());

                    ThreadUtils.runOffMainThread(new Runnable() {
                        public void run() {
                            RoomListLoader.getInstance().requestRoomJoin(roomPath, null);
                        }
                    });
                    break;
            }
        }
        if (itemId == ViewIds.menu_active_chats_view_profile) {
            ContactProfileActivity.showContactProfile(requireActivity(), Jid.parse(itemData.getChatId()));
        }
        if (itemId == ViewIds.menu_active_chats_rejoin_room) {
            // The return target lists both ACTIVE_CHATS and REJOIN.
            RoomListingSet returnTo = new RoomListingSet(
                RoomListingSet.ListingType.ACTIVE_CHATS,
                RoomListingSet.ListingType.REJOIN
            );

            final RoomPath path = new RoomPath(itemData.getChatId());
            // Rejoining follows the same moderator rule as a tap; the prompt reads label and
            // status text from the row as a RoomChatEntry, while the other branch reopens the room
            // off the main thread.
            if (shouldShowModeratorRoomPicker(path)) {
                RoomChatEntry roomChat = (RoomChatEntry) itemData;
                ModeratorRoomJoinPromptActivity.startActivity(
                    requireActivity(),
                    path,
                    roomChat.getLabel(),
                    roomChat.getStatusText(),
                    returnTo
                );
            } else {
                ThreadUtils.runOffMainThread(new Runnable() {
                    public void run() {
                        RoomManager.getInstance().openPublicRoom(path, returnTo);
                    }
                });
            }
        }
        if (itemId == ViewIds.menu_active_chats_leave_room) {
            final RoomPath path = new RoomPath(itemData.getChatId());
            itemData.getChatId();
            path.toString();
            Objects.toString(itemData.getType());
            ThreadUtils.runOffMainThread(new Runnable() {
                public void run() {
                    // Leaving a room reports ACTIVE_CHATS as the view source.
                    RoomManager.getInstance().closeRoom(path, ServerRequests.ViewSource.ACTIVE_CHATS);
                }
            });
        }
        if (itemId == ViewIds.menu_active_chats_remove_from_chats) {
            final RoomPath path = new RoomPath(itemData.getChatId());
            ThreadUtils.runOffMainThread(new Runnable() {
                public void run() {
                    RoomListLoader.getInstance().requestRoomJoin(path, null);
                }
            });
        }
        // Deletion asks for confirmation first; only OK starts the delete, which runs off the main
        // thread with empty success and failure callbacks, so no list refresh happens here.
        if (itemId == ViewIds.menu_active_chats_delete) {
            new AlertDialog.Builder(requireActivity())
                    .setTitle(StringResources.menu_active_chats_delete_confirm_title)
                    .setMessage(StringResources.menu_active_chats_delete_confirm_message)
                    .setPositiveButton(
                        android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The username is the local part of the chat id's Jid, parsed when
                                // OK is pressed.
                                final String username = Jid.parse(itemData.getChatId()).getLocalPart();
                                ThreadUtils.runOffMainThread(new Runnable() {
                                    public void run() {
                                        ChatCacheManager.getInstance().deleteChat(username, new ChatCacheManager.DeleteChatListener() {
                                            @Override
                                            public void onDeleteChatSuccess() {
                                            }

                                            @Override
                                            public void onDeleteChatFailed(String reason) {
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    ).setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
        if (itemId == ViewIds.menu_active_chats_pin) {
            // Pinning toggles the current state; pinOrder is the current time in milliseconds when
            // pinning and 0 when unpinning, so a chat pinned later gets a larger order value than
            // one pinned earlier.
            boolean newPinned = !itemData.isPinned();
            String chatId = itemData.getChatId();
            String username = Jid.parse(chatId).getLocalPart();
            long pinOrder = newPinned ? System.currentTimeMillis() : 0L;

            // Local state changes only after the server confirms: ChatList is updated in memory,
            // the database write runs off the main thread, and loader -1 is restarted with
            // argument 3. The failure callback does nothing, leaving the pin as it was.
            ServerRequests.sendPinChat(username, newPinned, () -> {
                ChatList.getInstance().setChatState(chatId, newPinned, pinOrder);
                ThreadUtils.runOffMainThread(() -> {
                    ChatDatabase.setConversationPinned(username, newPinned, pinOrder);
                });
                ChatList.getInstance().restartLoader(-1, 3);
            }, () -> {
            });
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers the fragment for options-menu callbacks.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (adapter != null) {
            adapter.size();
        }
        if (lastLongClickPosition < 0 || lastLongClickPosition >= adapter.size()) {
            return;
        }

        MenuInflater inflater = requireActivity().getMenuInflater();
        ChatItem chat = adapter.getItem(lastLongClickPosition);
        switch (chat.getType()) {
            case PRIVATE:
                PrivateChatEntry privateChatEntry = (PrivateChatEntry) chat;
                // FULL contacts get the private-chat menu and any other contact type the robot
                // menu; both retitle the pin item as pin or unpin from the current state.
                if (privateChatEntry.getChatType() == ContactItem.ContactType.FULL) {
                    inflater.inflate(MenuIds.active_chats_private_menu, menu);
                    MenuItem pinItem = menu.findItem(ViewIds.menu_active_chats_pin);
                    if (pinItem != null) {
                        pinItem.setTitle(chat.isPinned() ? StringResources.menu_active_chats_unpin : StringResources.menu_active_chats_pin);
                    }
                } else {
                    inflater.inflate(MenuIds.active_chats_robot_menu, menu);
                    MenuItem pinItem = menu.findItem(ViewIds.menu_active_chats_pin);
                    if (pinItem != null) {
                        pinItem.setTitle(chat.isPinned() ? StringResources.menu_active_chats_unpin : StringResources.menu_active_chats_pin);
                    }
                }
                break;
            case ROOM:
                RoomChatEntry roomChatEntry = (RoomChatEntry) chat;
                // Rooms use the full menu when isTyping is true and the inactive menu otherwise;
                // private rooms choose the same way by hasUnread.
                if (roomChatEntry.isTyping()) {
                    inflater.inflate(MenuIds.active_chats_room_menu, menu);
                } else {
                    inflater.inflate(MenuIds.active_chats_room_inactive_menu, menu);
                }
                break;
            case PRIVATE_ROOM:
                PrivateRoomChatEntry privateRoomEntry = (PrivateRoomChatEntry) chat;
                if (privateRoomEntry.hasUnread()) {
                    inflater.inflate(MenuIds.active_chats_private_room_menu, menu);
                } else {
                    inflater.inflate(MenuIds.active_chats_private_room_inactive_menu, menu);
                }
                break;
        }
    }

    @Override
    public Loader<List<ChatItem>> onCreateLoader(int id) {
        return new ActiveChatsLoader(id, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.active_chat_list_view, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        fragmentResumed = false;
        // Loader -1 exists only while the fragment is resumed; onResume creates it again.
        ChatList.getInstance().destroyLoader(-1);
    }

    @Override
    public void onResume() {
        super.onResume();
        fragmentResumed = true;
        // Decayed rooms are left off the main thread before the loader starts, and the active chat
        // in ChatModel is detached while this list is shown.
        ThreadUtils.runOffMainThread(new Runnable() {
            public void run() {
                RoomManager.getInstance().leaveDecayedRooms();
            }
        });
        ChatList.getInstance().initLoader(-1, this);
        ChatModel.getInstance().detachActiveChat();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(ViewIds.active_chats_recycler);
        emptyView = view.findViewById(ViewIds.active_chats_empty_container);

        // The adapter is created once per fragment instance and reused when the view is recreated.
        if (adapter == null) {
            adapter = new ItemListAdapter(requireActivity());
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
        recyclerView.setItemAnimator(null);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener((itemView, position) -> onListItemClick(position));
        // The position must be stored before showContextMenu, because the menu callbacks that
        // follow read it.
        adapter.setOnItemLongClickListener((itemView, position) -> {
            lastLongClickPosition = position;
            itemView.showContextMenu();
            return true;
        });
        registerForContextMenu(recyclerView);
        // Before any load dataLoaded is false, so this shows the list rather than the empty view.
        updateEmptyView();
    }

    /**
     * Posts to the host activity's UI thread; the runnable is dropped when the fragment is not
     * attached.
     */
    public void runOnUiThread(Runnable runnable) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }

    @Override
    public void onLoaderFinished(int id, List<ChatItem> items, int error) {
        try {
            dataLoaded = true;
            adapter.setData(items);
            updateEmptyView();
            callback.onLoaderFinished();
        } catch (NullPointerException e) {}
    }
}
