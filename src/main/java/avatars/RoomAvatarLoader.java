package avatars;

import app.chat.room.RoomPath;
import app.command.CommandRegistry;
import app.command.Request;
import app.command.RequestException;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Loads the avatar updates (member count, members line, member photos) of listed rooms with the
 * CRMG request: CRMGS starts the answer, one CRMGE comes per room and CRMGT ends it. A room is
 * asked for once at a time.
 */
public final class RoomAvatarLoader {
    private final CommandRegistry requestHandler;
    private final Set<RoomPath> loading = new HashSet<>();

    public RoomAvatarLoader(CommandRegistry requestHandler) {
        this.requestHandler = requestHandler;
    }

    /**
     * Gives the updates of the rooms not already being loaded, or null when all of them are. The
     * request goes out when the result is subscribed.
     */
    public Single loadAvatars(List<RoomPath> roomPaths) {
        final List<RoomPath> requested = new LinkedList<>();
        synchronized (loading) {
            for (RoomPath roomPath : roomPaths) {
                if (loading.add(roomPath)) {
                    requested.add(roomPath);
                }
            }
        }
        if (requested.isEmpty()) {
            return null;
        }
        return Single.create(emitter -> send(requested, emitter));
    }

    private void send(List<RoomPath> requested, SingleEmitter emitter) {
        final List<RoomUpdateEntry> entries = new LinkedList<>();
        Request request = requestHandler.createRequestFor(CommandRegistry.crmgCommand);
        for (RoomPath roomPath : requested) {
            request.addStringArg(roomPath.toString());
        }
        request.setListener(new Request.DefaultCallback() {
            @Override
            public void onRequestFailed(RequestException exception) {
                super.onRequestFailed(exception);
                release(requested);
                emitter.tryOnError(exception);
            }

            @Override
            public boolean onResponse(String command, String[] args) {
                if ("CRMGS".equals(command)) {
                    return false;
                }
                if ("CRMGE".equals(command)) {
                    entries.add(RoomUpdateEntry.parse(args, System.currentTimeMillis()));
                    return false;
                }
                release(requested);
                emitter.onSuccess(entries);
                return true;
            }
        }).send();
    }

    private void release(List<RoomPath> requested) {
        synchronized (loading) {
            loading.removeAll(requested);
        }
    }

    /**
     * Forgets the rooms being loaded, so the next call asks for them again.
     */
    public void clear() {
        synchronized (loading) {
            loading.clear();
        }
    }
}
