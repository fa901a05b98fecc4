package app.loader;

import androidx.loader.content.AsyncTaskLoader;

import app.chat.list.ChatItem;
import app.chat.list.ChatList;

import im.twogo.godroid.GoApp;

import java.util.List;

/**
 * Loads the rows of the chats tab: the active private chats, rooms and room invites of
 * {@link ChatList}, in its sort order. ChatList registers it under id for the given callbacks and
 * makes it load again on each change.
 */
public class ActiveChatsLoader extends AsyncTaskLoader<List<ChatItem>> {

    public ActiveChatsLoader(int id, BaseLoader.LoaderCallbacks<List<ChatItem>> callbacks) {
        super(GoApp.getInstance());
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
        return ChatList.getInstance().getSortedChats();
    }
}
