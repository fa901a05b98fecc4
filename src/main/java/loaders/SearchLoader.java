package loaders;

import androidx.loader.content.AsyncTaskLoader;

import app.chat.room.RoomListingManager;
import app.contacts.ContactList;
import app.contacts.ContactManager;
import app.list.ContactListEntry;
import app.loader.BaseLoader;

import im.twogo.godroid.GoApp;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Loads what the search screen filters: every contact (friends and friend requests) and every room
 * of the room listing, ordered by name as {@link ContactList#NAME_ORDER} gives. ContactList
 * registers it under id for the given callbacks and makes it load again when contacts or the
 * listing change.
 */
public class SearchLoader extends AsyncTaskLoader<ArrayList<ContactListEntry>> {

    public SearchLoader(int id, BaseLoader.LoaderCallbacks<ArrayList<ContactListEntry>> callbacks) {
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
    public ArrayList<ContactListEntry> loadInBackground() {
        ArrayList<ContactListEntry> entries = ContactManager.getInstance().getContactItems();
        entries.addAll(RoomListingManager.getInstance().getRoomSummaryItems());
        Collections.sort(entries, ContactList.NAME_ORDER);
        return entries;
    }
}
