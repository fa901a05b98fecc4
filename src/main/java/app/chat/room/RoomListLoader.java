/*
 * Process-wide singleton that sends the room list commands through CommandQueue. requestRoomList
 * sends GRL and, on the reply, parses a count followed by one encoded entry per room. Each room is
 * added to ChatList and gets its chat time set, and rooms not already listed are saved to
 * ChatDatabase. requestRoomJoin sends CRR for the room path with any numeric version suffix
 * stripped; on a zero result it closes the room locally and then reports success. The anonymous
 * request callbacks reach the private handlers and the shared loading and loaded flags through the
 * static set and forward methods.
 */
package app.chat.room;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.auth.ConnectionManager.LoginState;
import app.chat.list.ChatList;
import app.chat.list.RoomChatEntry;
import app.command.CommandQueue;
import app.command.Request;
import app.command.RequestException;
import app.command.ServerRequests.ViewSource;
import app.db.ChatDatabase;

import java.util.Objects;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Sends GRL and CRR requests, parses GRLR/CRRR responses.
 */
public final class RoomListLoader
{
    private static final RoomListLoader INSTANCE = new RoomListLoader();

    /**
     * Volatile because the flags are written from request callbacks and read from other calls.
     * loading blocks a second GRL while one is in flight, and loaded turns true once a GRL reply
     * arrives.
     */
    private volatile boolean loading = false;
    private volatile boolean loaded = false;

    private RoomListLoader()
    {
    }

    public static RoomListLoader getInstance()
    {
        return INSTANCE;
    }

    public interface RoomListCallback
    {
        /**
         * onSuccess is called only for a zero result; onError gets a readable reason.
         */
        void onSuccess();
        void onError(String reason);
    }

    /**
     * Sends a CRR request with plain room name.
     */
    public void requestRoomJoin(@NonNull final RoomPath roomPath, @Nullable final RoomListCallback callback)
    {
        // Construct plain room name (without version suffix)
        RoomPath rp = roomPath;
        // A versioned path is replaced by its stripped form. If stripping returns null, the
        // original path is kept.
        if (VersionedRoomId.hasNumericSuffix(roomPath))
        {
            final RoomPath stripped = VersionedRoomId.stripSuffix(roomPath);
            if (stripped != null)
            {
                rp = stripped;
            }
        }

        final RoomPath plainForm = rp;

        Objects.toString(roomPath);
        Objects.toString(plainForm);

        // Requires the logged-in state, expects a CRRR reply and times out after 10 seconds.
        CommandQueue.getInstance()
                .createDefaultRequest()
                .setCommandName("CRR")
                .addArg("CRRR")
                .setPrefixed(true)
                .setRequiredState(LoginState.LOGGED_IN)
                .addStringArg(plainForm.toString())
                .setTimeoutMillis(10 * 1000L)
                .setListener(new Request.DefaultCallback()
                {
                    @Override
                    public void onRequestFailed(@NonNull final RequestException exception)
                    {
                        super.onRequestFailed(exception);

                        Objects.toString(roomPath);
                        exception.getMessage();
                        if (callback != null)
                        {
                            // The exception message passed here may be null.
                            callback.onError(exception.getMessage());
                        }
                    }

                    @Override
                    public boolean onResponse(String command, String[] params)
                    {
                        // The original, possibly versioned path is passed on, so the room closed
                        // on success is the one the caller named, not plainForm.
                        forwardJoinResult(RoomListLoader.this, roomPath, params, callback);
                        return true;
                    }
                })
                .send();
    }

    /**
     * Clears both flags, so the next requestRoomList sends again and isLoaded reports false.
     */
    public void reset()
    {
        loading = false;
        loaded = false;
    }

    public boolean isLoaded()
    {
        return loaded;
    }

    public void refresh()
    {
        requestRoomList();
    }

    /**
     * Sends a GRL request to fetch the room list from the server.
     */
    public void requestRoomList()
    {
        // While a request is in flight this call is dropped. No second GRL is queued, and this
        // caller gets no separate notice.
        if (loading)
        {
            return;
        }

        loading = true;

        // 15 second timeout, logged-in state required, GRLR expected as the reply.
        final Request request = CommandQueue.getInstance()
                .createDefaultRequest()
                .setCommandName("GRL")
                .addArg("GRLR")
                .setPrefixed(true)
                .setRequiredState(LoginState.LOGGED_IN)
                .setTimeoutMillis(15 * 1000L);

        request.setListener(new Request.DefaultCallback()
        {
            @Override
            public void onRequestFailed(@NonNull final RequestException exception)
            {
                super.onRequestFailed(exception);
                // Only loading is cleared on failure, so loaded keeps whatever value it had
                // before.
                RoomListLoader.setLoading(RoomListLoader.this, false);

                exception.getMessage();
            }

            @Override
            public boolean onResponse(String responseCommand, String[] params)
            {
                (params != null ? Integer.valueOf(params.length) : "null").toString();
                forwardRoomList(RoomListLoader.this, params);
                RoomListLoader.setLoading(RoomListLoader.this, false);
                // loaded becomes true after any reply, including a -1 reply or one the parser
                // rejects.
                RoomListLoader.setLoaded(RoomListLoader.this, true);
                return true;
            }
        });

        request.send();
    }

    /**
     * Handles the CRRR response after a CRR request.
     */
    private void handleJoinResult(@NonNull final RoomPath roomPath, @Nullable final String[] params, @Nullable final RoomListCallback callback)
    {
        if (params == null || params.length < 1)
        {
            if (callback != null)
            {
                callback.onError("Invalid CRRR response");
            }
            return;
        }

        try
        {
            // params[0] is the result code. A non-numeric value lands in the catch and reports a
            // parse error, and {"3"} gives "Server error (result=3)".
            final int result = Integer.parseInt(params[0]);

            if (result == 0)
            {
                Objects.toString(roomPath);

                final RoomManager rm = RoomManager.getInstance();
                // On success the room is closed locally, with ACTIVE_CHATS as the source, before
                // onSuccess runs.
                rm.closeRoom(roomPath, ViewSource.ACTIVE_CHATS);

                if (callback != null)
                {
                    callback.onSuccess();
                }
            }
            else
            {
                Objects.toString(roomPath);
                if (callback != null)
                {
                    callback.onError("Server error (result=" + result + ")");
                }
            }
        }
        catch (final Exception e)
        {
            if (callback != null)
            {
                callback.onError("Parse error: " + e.getMessage());
            }
        }
    }

    /**
     * Parses the GRLR response and records all listed rooms.
     */
    private void parseRoomList(@Nullable final String[] params)
    {
        if (params == null || params.length < 1)
        {
            return;
        }

        // Exceptions thrown anywhere below, such as from a non-numeric count, are swallowed. The
        // list may then be applied only partly, or not at all.
        try
        {
            // A -1 count leaves the chat list untouched. A count of 0, by contrast, still goes
            // through joinListedRooms with an empty list.
            if ("-1".equals(params[0]))
            {
                return;
            }

            final int count = Integer.parseInt(params[0]);
            if (count == 0)
            {
                joinListedRooms(new ArrayList<RoomListEntry>());
                return;
            }

            final List<RoomListEntry> entries = new ArrayList<>();

            // Entries sit at params[1] through params[count]. A reply shorter than its count stops
            // early, and entries that RoomListEntry.parse rejects are skipped, so {"3","a","b"}
            // reads only "a" and "b".
            for (int i = 0; i < count; i++)
            {
                final int paramIndex = i + 1;
                if (paramIndex >= params.length)
                {
                    break;
                }

                final RoomListEntry entry = RoomListEntry.parse(params[paramIndex]);
                if (entry != null)
                {
                    entries.add(entry);
                }
            }

            entries.size();

            joinListedRooms(entries);
        }
        catch (final Exception e)
        {
        }
    }

    /**
     * Adds all parsed room entries to the chat list and updates their chat times.
     */
    private void joinListedRooms(@NonNull final List<RoomListEntry> entries)
    {
        final Set<String> listedPaths = new HashSet<>();

        for (final RoomListEntry entry : entries)
        {
            // RoomPath turns each '/' into the unit separator. The resolved form, with no version
            // suffix, is what gets recorded as listed.
            final RoomPath roomPath = new RoomPath(entry.getPath());
            final String resolvedName = roomPath.getResolved().toString();
            final String title = entry.getTitle();

            listedPaths.add(resolvedName);

            entry.toString();

            // A room already in the chat list only has its time updated, keyed by the existing
            // chat's room string. A new room is added, given its time and saved as an INTERNAL
            // listing.
            final RoomChatEntry existingChat = ChatList.getInstance().findContactChat(roomPath);
            if (existingChat != null)
            {
                Objects.toString(existingChat.getRoom());
                ChatList.getInstance().setChatTime(existingChat.getRoom().toString(), entry.getAddedAt());
            }
            else
            {
                ChatList.getInstance().updateChat(roomPath, title, false, false, null);
                ChatList.getInstance().setChatTime(roomPath.toString(), entry.getAddedAt());
                ChatDatabase.saveActiveRoomChat(roomPath, title, false, new RoomListingSet(RoomListingSet.ListingType.INTERNAL));
            }
        }

        forgetUnlistedRooms(listedPaths);

        entries.size();
    }

    private void forgetUnlistedRooms(@NonNull final Set<String> listedPaths)
    {
        listedPaths.size();
    }

    /**
     * These static bridges let the anonymous request callbacks reach the loader's private state
     * and handlers.
     */
    public static void setLoading(@NonNull final RoomListLoader loader, final boolean value)
    {
        loader.loading = value;
    }

    public static void setLoaded(@NonNull final RoomListLoader loader, final boolean value)
    {
        loader.loaded = value;
    }

    public static void forwardJoinResult(
            @NonNull final RoomListLoader loader,
            @NonNull final RoomPath roomPath,
            @Nullable final String[] params,
            @Nullable final RoomListCallback callback)
    {
        loader.handleJoinResult(roomPath, params, callback);
    }

    public static void forwardRoomList(
            @NonNull final RoomListLoader loader,
            @Nullable final String[] params)
    {
        loader.parseRoomList(params);
    }
}
