/*
 * Shows a list of emoticon packs and opens a preview for the tapped pack, or jumps straight to one
 * pack's preview when launched with a pack id. On each resume it checks the login state, sends a
 * session load-count request tagged EMOTICON once per login, and starts loader -1 through
 * EmoticonPackManager; onPause destroys that loader. Loader results arrive in onLoaderFinished,
 * which fills the adapter and switches between the list and a progress bar. The listRequested flag
 * is shared by the state callbacks and saved across recreation, so a rotation does not send the
 * request again.
 */
package im.twogo.godroid.activities;

import loaders.EmoticonPackLoader;
import androidx.loader.content.Loader;
import androidx.loader.app.LoaderManager;
import app.loader.BaseLoader;

import app.contacts.EmoticonPackEntry;
import app.contacts.NotificationHelper;
import app.contacts.EmoticonPackManager;

import app.resources.LayoutIds;
import app.resources.StyleIds;
import app.resources.ViewIds;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ProgressBar;

import app.auth.ConnectionManager;

import java.util.List;

import app.command.ServerRequests;

import app.db.ThemeUtils;
import app.db.ViewUtils;

import views.ExceptionCatchingListView;

public class EmoticonStoreActivity extends GoActivity
		implements BaseLoader.LoaderCallbacks<List<EmoticonPackEntry>> {
	
	private static final String LOG_TAG = "EmoticonStoreActivity";
	/**
	 * Bundle key that keeps listRequested across activity recreation.
	 */
	private static final String EXTRA_LIST_REQUESTED = "listRequested";
	
	private adapters.EmoticonPackAdapter adapter;
	private ExceptionCatchingListView emoticonPackList;
	private ProgressBar loadingProgress;
	
	/**
	 * True once the EMOTICON request has been sent during the current login; cleared by the
	 * pre-login states handled in handleApplicationState.
	 */
	private boolean listRequested = false;
	
	/**
	 * Posted to the UI thread so the swap runs there whichever thread calls it; used once the
	 * loaded pack list is non-empty.
	 */
	private void cancelLoadingProgress() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ViewUtils.swapViews(emoticonPackList, loadingProgress);
			}
		});
	}
	
	/**
	 * With a null id no extra is added and the store opens on its list alone; the key must match
	 * the one read in onCreate.
	 */
	public static void launchActivity(Activity source, String launchPackId) {
		Intent intent = new Intent(source, EmoticonStoreActivity.class);
		
		if(launchPackId != null) {
			intent.putExtra("launch_emoticon_preview", launchPackId);
		}
		
		source.startActivity(intent);
	}
	
	private void onEmoticonPackSelected(int packId) {
		EmoticonPackPreviewActivity.showEmoticonPackPreview(this, packId);
	}
	
	/**
	 * Hides the list and shows the spinner, also on the UI thread; used when the loaded list is
	 * empty.
	 */
	private void showLoadingProgress() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				emoticonPackList.setVisibility(View.GONE);
				loadingProgress.setVisibility(View.VISIBLE);
			}
		});
	}
	
	/**
	 * Sends the request at most once per login. LOGGED_IN with the flag clear sends and sets the
	 * flag; the listed pre-login states clear it so the next login sends again; any other state
	 * leaves it alone. Example: LOGGED_IN, LOGGED_OUT, LOGGED_IN sends twice.
	 */
	public void handleApplicationState(ConnectionManager.LoginState state) {
		switch(state) {
			case LOGGED_IN: {
				if(!listRequested) {
					ServerRequests.sendSessionLoadCount(0, "EMOTICON", null, null);
					listRequested = true;
				}
				break;
			}

			case LOGGED_OUT:
			case LOGGING_IN:
			case SIGNUP:
			case PRE_LOGIN:
			case AUTO_LOGIN: {
				listRequested = false;
				break;
			}

		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A result for request code 113 closes the store as well.
		if(requestCode == 113) {
			finish();
		}
	}
	
	@Override
	public void onApplicationStateChange(ConnectionManager.ConnectionState cstate,
			final ConnectionManager.LoginState lstate) {
		super.onApplicationStateChange(cstate, lstate);
		
		// Hands the login state to the UI thread, so listRequested is only changed there, as in
		// onResume.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				handleApplicationState(lstate);
			}
		});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate and setContentView so the inflated views use
		// it.
		if(ThemeUtils.isLightTheme()) {
			setTheme(StyleIds.LightTheme);
		} else {
			setTheme(StyleIds.DarkTheme);
		}
		super.onCreate(savedInstanceState);
		if(savedInstanceState != null) {
			listRequested = savedInstanceState.getBoolean(EXTRA_LIST_REQUESTED, false);
		}
		setContentView(LayoutIds.emoticon_store_view);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		
		adapter = new adapters.EmoticonPackAdapter(this);
		
		emoticonPackList = (ExceptionCatchingListView) findViewById(android.R.id.list);
		emoticonPackList.setLogTag(LOG_TAG);
		emoticonPackList.setAdapter(adapter);
		// Hidden until the loader delivers a non-empty list.
		emoticonPackList.setVisibility(View.GONE);
		emoticonPackList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				EmoticonPackEntry pack = adapter.getItem(position);
				onEmoticonPackSelected(pack.getPackId());
			}
		});
		
		loadingProgress = (ProgressBar) findViewById(ViewIds.emo_store_progress);
		
		// Removing the extra after use stops a recreated activity from opening the preview again.
		// The value must be a decimal integer string, or Integer.valueOf throws
		// NumberFormatException.
		String launchPreviewPackId = getIntent().getStringExtra("launch_emoticon_preview");
		if(ViewUtils.hasLength(launchPreviewPackId)) {
			getIntent().removeExtra("launch_emoticon_preview");
			
			EmoticonPackPreviewActivity.showEmoticonPackPreview(
					this, Integer.valueOf(launchPreviewPackId));
		}
	}
	
	@Override
	public Loader<List<EmoticonPackEntry>> onCreateLoader(int id) {
		return new EmoticonPackLoader(id, this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Loader -1 exists only while the activity is in the foreground; onResume creates it
		// again.
		EmoticonPackManager.getInstance().destroyLoader(-1);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Checks the current state on every resume, so a login that finished while the activity
		// was away still triggers the request.
		handleApplicationState(ConnectionManager.getInstance().getLoginState());
		NotificationHelper.getInstance().clearEmoticonNotifications(this);
		EmoticonPackManager.getInstance().initLoader(-1, this);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(EXTRA_LIST_REQUESTED, listRequested);
	}
	
	@Override
	public void onLoaderFinished(int id, List<EmoticonPackEntry> data, int flag) {
		try {
			// Null data leaves the adapter and views unchanged; an empty list keeps the spinner
			// showing.
			if(data != null) {
				adapter.setItems(data);
				
				if(!data.isEmpty()) {
					cancelLoadingProgress();
				} else {
					showLoadingProgress();
				}
			}
		} catch(NullPointerException e) {
			e.getMessage();
		}
	}
}
