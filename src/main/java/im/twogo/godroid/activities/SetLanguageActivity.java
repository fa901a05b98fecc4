/*
 * Shows a dialog-styled list of room languages and saves the one the user taps as the
 * rooms-language field of the shared ProfileEditModel. The activity registers itself as the
 * model's listener on resume and clears it on pause. While registered, each state callback either
 * fills LanguageAdapter from the model's room languages or shows the loading spinner. A tap
 * submits a one-entry change map, asks RoomListingManager to retry its recommended listing and
 * closes the dialog. Cancel closes it without changes.
 */
package im.twogo.godroid.activities;

import app.contacts.NamePair;
import app.contacts.ProfileEditModel;

import app.resources.LayoutIds;
import app.resources.ViewIds;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.chat.room.RoomListingManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.db.ThemeUtils;

import views.ExceptionCatchingListView;

public class SetLanguageActivity extends GoActivity implements ProfileEditModel.ProfileEditListener {

    private static final String LOG_TAG = "SetLanguageActivity";

    private ExceptionCatchingListView languageSelectionView;
    private LanguageAdapter languageAdapter;

    private Button cancelButton;
    private ProgressBar loadingSpinner;


    /**
     * These static accessors let the click lambda and the anonymous Runnable reach the fields
     * through an explicit instance. Each returns the field as is, so it is null until onCreate has
     * assigned it.
     */
    public static SetLanguageActivity.LanguageAdapter getLanguageAdapter(SetLanguageActivity instance) {
        return instance.languageAdapter;
    }

    public static ExceptionCatchingListView getLanguageSelectionView(SetLanguageActivity instance) {
        return instance.languageSelectionView;
    }

    public static ProgressBar getLoadingSpinner(SetLanguageActivity instance) {
        return instance.loadingSpinner;
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP makes Android bring back an existing instance of this activity in
     * the task, finishing the activities above it, instead of stacking a second copy.
     */
    public static void startActivity(@NonNull Activity activity) {
        final Intent intent = new Intent(activity, SetLanguageActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    @NonNull
    @Override
    public EdgeToEdgeInsets needsAdjustedInsetsForEdgeToEdge() {
        return EdgeToEdgeInsets.NONE;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The dialog theme is applied before super.onCreate and setContentView so the views
        // inflated below are created with it.
        ThemeUtils.applyCustomDialogTheme(this);
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activity_set_language);

        cancelButton = findViewById(ViewIds.cancel_button);
        languageSelectionView = findViewById(ViewIds.list_view);
        languageSelectionView.setLogTag(LOG_TAG);
        loadingSpinner = findViewById(ViewIds.loading_spinner);
        final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        languageAdapter = new LanguageAdapter(layoutInflater);
        languageSelectionView.setAdapter(languageAdapter);

        // The position indexes straight into the adapter's list. Submitting the change, retrying
        // recommended rooms and finishing all happen in one tap, with no confirmation step.
        languageSelectionView.setOnItemClickListener((parent, view, position, id) -> {
            final NamePair languagePair = (NamePair)getLanguageAdapter(this).getItem(position);

            final Map<String, Object> changes = new HashMap<>();
            // The map holds a single entry: the model's field name at ROOMS_LANGUAGE_INDEX, mapped
            // to the whole NamePair rather than just its display value.
            changes.put(ProfileEditModel.FIELD_NAMES[ProfileEditModel.ROOMS_LANGUAGE_INDEX], languagePair);
            ProfileEditModel.getInstance().submitChanges(changes);
            RoomListingManager.getInstance().retryRecommended();
            finish();
        });


        this.cancelButton.setOnClickListener(v -> finish());

        // This runs once, at creation and before the listener is registered in onResumeFragments,
        // so any state change it causes happens before this screen listens.
        ProfileEditModel.getInstance().resetIfStale();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with registerListener in onResumeFragments, so state callbacks only reach this
        // screen while it is in the foreground.
        ProfileEditModel.getInstance().clearListener();
    }

    @Override
    public void onProfileEditStateChanged(final ProfileEditModel.ProfileEditState state) {
        // The update is posted with runOnUiThread, so the views are touched on the main thread
        // whichever thread the model notifies from.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (state) {
                    case EDITING:
                        // If the model has no language list yet, the adapter keeps its previous
                        // rows, but the spinner is still hidden and the list shown.
                        final List<NamePair> languages = ProfileEditModel.getInstance().getRoomLanguages();
                        if(languages != null) {
                            getLanguageAdapter(SetLanguageActivity.this).setData(languages);
                        }
                        getLoadingSpinner(SetLanguageActivity.this).setVisibility(View.GONE);
                        getLanguageSelectionView(SetLanguageActivity.this).setVisibility(View.VISIBLE);
                        break;
                    // The loading states only show the spinner; the list's visibility is left
                    // unchanged.
                    case LOADING_FIELD_DATA:
                    case MODEL_NOT_INITIALISED:
                        getLoadingSpinner(SetLanguageActivity.this).setVisibility(View.VISIBLE);
                        break;
                }
            }
        });
    }

    @Override
    public void onResumeFragments() {
        super.onResumeFragments();
        ProfileEditModel.getInstance().registerListener(this);
    }

    @Override
    public boolean isDialogActivity() {
        return true;
    }

    /**
     * Holds its own copy of the language list, filled only through setData, and renders each row
     * from the pair's getValue text.
     */
    public static class LanguageAdapter extends BaseAdapter {

        private final LayoutInflater inflater;
        private final List<NamePair> languageList = new ArrayList<>();

        public LanguageAdapter(@NonNull LayoutInflater layoutInflater) {
            inflater = layoutInflater;
        }

        @Override
        public int getCount() {
            return languageList.size();
        }

        @Override
        public Object getItem(int position) {
            return languageList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so callers must identify a selection by position, as the
            // click listener does.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View view;
            final SetLanguageActivity.LanguageAdapter.ViewHolder holder;

            // A recycled row keeps its ViewHolder in its tag, so the name TextView is looked up
            // only once per inflated row.
            if (convertView == null) {
                view = inflater.inflate(LayoutIds.language_list_item_view, parent, false);
                holder = new SetLanguageActivity.LanguageAdapter.ViewHolder(view.findViewById(ViewIds.language_name_view));
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (SetLanguageActivity.LanguageAdapter.ViewHolder)convertView.getTag();
            }

            SetLanguageActivity.LanguageAdapter.ViewHolder.bind(holder, languageList.get(position).getValue());
            return view;
        }

        /**
         * Replaces the whole list rather than merging. The argument must be non-null, which the
         * caller checks, and notifyDataSetChanged makes the ListView redraw.
         */
        public void setData(final List<NamePair> languages) {
            languageList.clear();
            languageList.addAll(languages);
            notifyDataSetChanged();
        }

        /**
         * Caches the row's name TextView; bind is the only way callers update it.
         */
        public static class ViewHolder {
            final TextView name;

            private ViewHolder(final TextView name) {
                this.name = name;
            }

            public static void bind(final SetLanguageActivity.LanguageAdapter.ViewHolder holder, final CharSequence name) {
                holder.update(name);
            }

            private void update(final CharSequence name) {
                this.name.setText(name);
            }
        }
    }
}
