package loaders;

import androidx.loader.content.AsyncTaskLoader;

import app.contacts.EmoticonPackEntry;
import app.contacts.EmoticonPackManager;
import app.loader.BaseLoader;

import im.twogo.godroid.GoApp;

import java.util.List;

/**
 * Loads the emoticon store's packs from {@link EmoticonPackManager}, which registers it under id
 * for the given callbacks and makes it load again when a pack changes.
 */
public class EmoticonPackLoader extends AsyncTaskLoader<List<EmoticonPackEntry>> {

    public EmoticonPackLoader(int id, BaseLoader.LoaderCallbacks<List<EmoticonPackEntry>> callbacks) {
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
    public List<EmoticonPackEntry> loadInBackground() {
        return EmoticonPackManager.getInstance().getPacks();
    }
}
