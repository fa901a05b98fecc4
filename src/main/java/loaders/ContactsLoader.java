package loaders;

import androidx.loader.content.AsyncTaskLoader;

import adapters.ExpandableGroupAdapter;

import app.contacts.ContactManager;
import app.loader.BaseLoader;

import im.twogo.godroid.GoApp;

/**
 * Loads the friends tab: the contact groups of {@link ContactManager}, each with its sorted
 * contacts. ContactManager registers it under id for the given callbacks and makes it load again
 * on each change.
 */
public class ContactsLoader extends AsyncTaskLoader<ExpandableGroupAdapter.GroupData> {

    public ContactsLoader(int id, BaseLoader.LoaderCallbacks<ExpandableGroupAdapter.GroupData> callbacks) {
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
    public ExpandableGroupAdapter.GroupData loadInBackground() {
        return ContactManager.getInstance().getGroupedContacts();
    }
}
