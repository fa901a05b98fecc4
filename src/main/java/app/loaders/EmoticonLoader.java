package app.loaders;

import androidx.loader.content.AsyncTaskLoader;

import app.contacts.EmoticonBitmap;
import app.contacts.EmoticonModel;
import app.loader.BaseLoader;

import im.twogo.godroid.GoApp;

import java.util.List;

/**
 * Loads emoticons from {@link EmoticonModel}: every emoticon of the packs the user owns (the
 * emoticon keyboard), or the first packSize emoticons of one pack (a pack preview). EmoticonModel
 * registers it under id for the given callbacks and makes it load again as images arrive.
 */
public class EmoticonLoader extends AsyncTaskLoader<List<EmoticonBitmap>> {

    /** No pack: load the emoticons of all owned packs. */
    private static final int ALL_PACKS = -1;

    private final int packId;
    private final int packSize;

    public EmoticonLoader(int id, BaseLoader.LoaderCallbacks<List<EmoticonBitmap>> callbacks) {
        this(id, callbacks, ALL_PACKS, 0);
    }

    public EmoticonLoader(int id, BaseLoader.LoaderCallbacks<List<EmoticonBitmap>> callbacks, int packId, int packSize) {
        super(GoApp.getInstance());
        this.packId = packId;
        this.packSize = packSize;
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
    public List<EmoticonBitmap> loadInBackground() {
        if (packId == ALL_PACKS) {
            return EmoticonModel.getInstance().getAllEmoticons();
        }
        // A pack size of 0 (an entry not filled in yet) gives an empty list.
        return EmoticonModel.getInstance().getEmoticonsRange(packId, packSize);
    }
}
