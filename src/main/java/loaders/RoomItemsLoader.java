package loaders;

import androidx.loader.content.AsyncTaskLoader;

import app.chat.room.ChatItem;
import app.chat.room.RoomManager;
import app.chat.room.RoomPath;
import app.loader.BaseLoader;

import im.twogo.godroid.GoApp;

import java.util.List;

/**
 * Loads the message rows of one room (public or private) from {@link RoomManager}, which registers
 * it under id for the given callbacks and makes it load again when the room's messages change.
 */
public class RoomItemsLoader extends AsyncTaskLoader<List<ChatItem>> {

    private final RoomPath roomPath;

    public RoomItemsLoader(int id, BaseLoader.LoaderCallbacks<List<ChatItem>> callbacks, RoomPath roomPath) {
        super(GoApp.getInstance());
        this.roomPath = roomPath;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public List<ChatItem> loadInBackground() {
        return RoomManager.getInstance().getMessages(roomPath);
    }
}
