package im.twogo.godroid.activities;

import app.contacts.City;

import androidx.core.view.MenuItemCompat;

import tracking.ActivityTracker;

import app.resources.LayoutIds;
import app.resources.MenuIds;
import app.resources.StringResources;
import app.resources.ViewIds;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import app.auth.ConnectionManager;

import java.util.Objects;

import java.util.concurrent.atomic.AtomicInteger;

import app.db.ViewUtils;
import app.db.ThemeUtils;

import androidx.appcompat.R.id;

import app.command.ServerRequests;

import text.ColorParser;

import views.ExceptionCatchingListView;

public class SearchCityActivity extends GoActivity implements SearchView.OnQueryTextListener {
    /** Log tag */
    private static final String LOG_TAG = "SearchCityActivity";

    /** Static: Return key: The city selected from the search results */
    public static final String RESULT_CITY = "result_city_id";

    /** Private: Extra bundle key: List of cities returned by search */
    private static final String EXTRA_LIST_DATA = "list_data";

    /** Private: Extra bundle key: The query tag sent to the server */
    private static final String EXTRA_QUERY_TAG = "query_tag";

    /** Private: EXTRA bundle key: The text of the user query */
    private static final String EXTRA_QUERY_TEXT = "query_text";

    /** Private: Generates tags for City queries. */
    private static final AtomicInteger TAG_GENERATOR = new AtomicInteger();

    /** Private: How long to wait before issuing a query. */
    private static final long QUERY_DELAY_MILLIS = 1000;

    /** Private: The handler that delays queries. */
    private final Handler queryHandler;

    /** Private: The delayed query class for CitySearch. */
    public final class CityQueryRunnable implements Runnable {
        /** Private: The tag. */
        private final String tag;

        /** Private: The query */
        private final String queryString;

        /**
         * Create a new Query.
         *
         * @param tag The query's tag
         * @param queryString The query text
         */
        public CityQueryRunnable(String tag, String queryString) {
            this.tag = tag;
            this.queryString = queryString;
        }

        @Override
        public void run() {
            if (!isActivityResumed()) {
                return;
            }
            searchListView.setVisibility(View.GONE);
            searchProgressBarView.setVisibility(View.VISIBLE);
            searchFeedBackView.setVisibility(View.GONE);
            cityAdapter.setData(null);
            ServerRequests.sendProfileFieldChatLogin(tag, queryString, null, null);
        }
    }

    /** Private: The adapter for the search results list. */
    private CityAdapter cityAdapter;

    /** Private: The list view of the search results. */
    private ExceptionCatchingListView searchListView;

    /** Private: The search feed back view. */
    private TextView searchFeedBackView;

    /** Private: The progress bar. */
    private ProgressBar searchProgressBarView;

    /** Private: The top level search view. */
    private SearchView searchView;

    /** Private: whether or not to ignore the next query attempt. This is for avoiding a re-issue
     * of query upon restoring the saved query text.
     */
    private boolean ignoreNextQuery;

    /** Private: The saved state query text. */
    private String savedStateQueryText;

    /** Private: The tag of the current query. */
    private int queryTag;

    /**
     * Create and start a new SearchCityActivity.
     *
     * @param currentActivity The current Activity. source
     * @param requestCode The request code for the result of the Intent call back
     */
    public static void startActivity(Activity currentActivity, int requestCode) {
        Intent i = new Intent(currentActivity, SearchCityActivity.class);
        currentActivity.startActivityForResult(i, requestCode);
    }

    /**
     * Create a new activity.
     */
    public SearchCityActivity() {
        queryHandler = new Handler();
    }

    @Override
    public EdgeToEdgeInsets needsAdjustedInsetsForEdgeToEdge() {
        return EdgeToEdgeInsets.ONLY_NAVIGATION_BAR;
    }

    @Override
    public void onApplicationStateChange(ConnectionManager.ConnectionState state,
        ConnectionManager.LoginState loginState) {
        super.onApplicationStateChange(state, loginState);
        withResumedOnUiThread(() -> {
            if (searchView == null ) {
                searchListView.setVisibility(View.GONE);
                searchProgressBarView.setVisibility(View.GONE);
                searchFeedBackView.setVisibility(View.VISIBLE);
                cityAdapter.setData(null);
                searchFeedBackView.setText(StringResources.search_city_type_something);
                return;
            }
            switch (loginState) {
                case LOGGED_IN:
                    CharSequence query = searchView.getQuery();
                    String queryString;
                    queryString = ColorParser.trimToNull(query.toString());
                    if (queryString != null) {
                        issueQuery(queryString);
                    } else {
                        searchListView.setVisibility(View.GONE);
                        searchProgressBarView.setVisibility(View.GONE);
                        searchFeedBackView.setVisibility(View.VISIBLE);
                        cityAdapter.setData(null);
                        searchFeedBackView.setText(StringResources.search_city_type_something);
                    }
                    break;
                case AUTO_LOGIN:
                case LOGGING_IN:
                case LOGGED_OUT:
                case SIGNUP:
                case PRE_LOGIN:
                    query = searchView.getQuery();
                    queryString = ColorParser.trimToNull(query.toString());
                    searchListView.setVisibility(View.GONE);
                    if (queryString != null) {
                        searchProgressBarView.setVisibility(View.VISIBLE);
                        searchFeedBackView.setVisibility(View.GONE);
                        cityAdapter.setData(null);
                    } else {
                        searchProgressBarView.setVisibility(View.GONE);
                        searchFeedBackView.setVisibility(View.VISIBLE);
                        cityAdapter.setData(null);
                        searchFeedBackView.setText(StringResources.search_city_type_something);
                    }
                    break;
                default:
                    break;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.city_search_view);
        applyTopMarginToProtectActionBar(ViewIds.city_search_content_id);
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        searchListView = findViewById(ViewIds.city_search_list);
        searchListView.setLogTag(LOG_TAG);
        searchFeedBackView = findViewById(ViewIds.search_feedback);
        searchProgressBarView = findViewById(ViewIds.search_progress_bar);
        cityAdapter = new CityAdapter(getLayoutInflater());
        if (savedInstanceState != null) {
            savedStateQueryText =
                    ColorParser.trimToNull(savedInstanceState.getString(EXTRA_QUERY_TEXT));
            java.util.ArrayList<City> listData =
                    savedInstanceState.getParcelableArrayList(EXTRA_LIST_DATA);
            queryTag = savedInstanceState.getInt(EXTRA_QUERY_TAG);
            cityAdapter.setData(listData);
        } else {
            ignoreNextQuery = false;
            queryTag = TAG_GENERATOR.getAndIncrement();
            savedStateQueryText = null;
        }
        searchListView.setAdapter(cityAdapter);
        searchListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
                ActivityTracker.hideKeyboard(SearchCityActivity.this);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ActivityTracker.hideKeyboard(SearchCityActivity.this);
                City p = (City) cityAdapter.getItem(position);
                // return results
                Intent data = new Intent();
                data.putExtra(RESULT_CITY, p);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });
        if (cityAdapter.hasData() && savedStateQueryText != null) {
            searchListView.setVisibility(View.VISIBLE);
            searchProgressBarView.setVisibility(View.GONE);
            searchFeedBackView.setVisibility(View.GONE);
        } else if (savedStateQueryText != null) {
            issueQuery(savedStateQueryText);
        } else {
            searchListView.setVisibility(View.GONE);
            searchProgressBarView.setVisibility(View.GONE);
            searchFeedBackView.setVisibility(View.VISIBLE);
            searchFeedBackView.setText(StringResources.search_city_type_something);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(MenuIds.search_menu, menu);
        final SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        final MenuItem searchItem = menu.findItem(ViewIds.action_search);
        MenuItemCompat.expandActionView(searchItem);
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(ViewIds.action_search));
        MenuItemCompat.setOnActionExpandListener(searchItem,new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                if (item.getItemId() == ViewIds.action_search) {
                    searchView.setQuery("", true);
                    finish();
                }
                return true;
            }
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
        });
        // Assumes current activity is the searchable activity
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(this);
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);
        SearchView.SearchAutoComplete searchAutoComplete =
                searchView.findViewById(id.search_src_text);
        searchAutoComplete.setTextColor(Color.WHITE);
        searchView.setImeOptions(EditorInfo.IME_ACTION_NONE);
        if (ViewUtils.hasLength(savedStateQueryText)) {
            ignoreNextQuery = true;
            searchView.setQuery(savedStateQueryText, false);
            savedStateQueryText = null;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                ActivityTracker.hideKeyboard(this);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextChange(String queryString) {
        if (ignoreNextQuery) {
            ignoreNextQuery = false;
            // Skip the call caused by restoring the saved query text
            return false;
        }
        issueQuery(queryString);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(EXTRA_LIST_DATA, cityAdapter.getData());
        if (searchView != null) {
            CharSequence query = searchView.getQuery();
            if (ViewUtils.hasLength(query)) {
                outState.putString(EXTRA_QUERY_TEXT, query.toString());
            }
        }
        outState.putInt(EXTRA_QUERY_TAG, queryTag);
    }

    /**
     * Private: Issue the city query.
     *
     * @param text The text of the query.
     */
    private void issueQuery(String text) {
        String tag = String.valueOf(queryTag = TAG_GENERATOR.getAndIncrement());
        queryHandler.removeCallbacksAndMessages(null);
        String queryText = ColorParser.trimToNull(text);
        if (queryText != null) {
            searchListView.setVisibility(View.GONE);
            searchProgressBarView.setVisibility(View.VISIBLE);
            searchFeedBackView.setVisibility(View.GONE);
            cityAdapter.setData(null);
            CityQueryRunnable r = new CityQueryRunnable(tag, queryText);
            queryHandler.postDelayed(r, QUERY_DELAY_MILLIS);
        } else {
            searchListView.setVisibility(View.GONE);
            searchProgressBarView.setVisibility(View.GONE);
            searchFeedBackView.setVisibility(View.VISIBLE);
            searchFeedBackView.setText(StringResources.search_city_type_something);
            cityAdapter.setData(null);
        }
    }

    @Deprecated @Override public void onUnsolicitedCommand(String action, String[] args) {
        super.onUnsolicitedCommand(action, args);
        if (action.equals("PFCILGR")) {
            java.util.ArrayList<City> cityData;
            int tag;
            try {
                tag = Integer.parseInt(args[0]);
                if (queryTag != tag) {
                    return;
                }
                cityData = new java.util.ArrayList<City>();
                for (int i = 1; i < args.length; i++) {
                    String[] data = args[i].split(String.valueOf('\u0002'));
                    if (data.length >= 2) {
                        data[0] = ColorParser.trimToNull(data[0]);
                        data[1] = ColorParser.trimToNull(data[1]);
                        if (data[0] != null && data[1] != null) {
                            City p = new City(data[0], data[1]);
                            cityData.add(p);
                        }
                    }
                }
            } catch (NumberFormatException nfe) {
                return;
            }
            runOnUiThread(() -> {
                if (!isActivityResumed() || queryTag != tag) {
                    return;
                }
                cityAdapter.setData(cityData);
                searchListView.smoothScrollToPosition(0);
                if (cityAdapter.hasData()) {
                    searchListView.setVisibility(View.VISIBLE);
                    searchProgressBarView.setVisibility(View.GONE);
                    searchFeedBackView.setVisibility(View.GONE);
                } else {
                    searchListView.setVisibility(View.GONE);
                    searchProgressBarView.setVisibility(View.GONE);
                    searchFeedBackView.setVisibility(View.VISIBLE);
                    searchFeedBackView.setText(StringResources.search_city_no_results);
                }
            });
        }
    }

    public static final class CityAdapter extends BaseAdapter {
        /** Private: The list of cities. */
        private final java.util.ArrayList<City> cities;

        /** Private: The inflater. */
        private final LayoutInflater inflater;

        /**
         * Create a new CityAdapter.
         *
         * @param inflater The LayoutInflater to use.
         */
        public CityAdapter(LayoutInflater inflater) {
            this.cities = new java.util.ArrayList<City>();
            this.inflater = inflater;
        }

        /**
         * Get a copy of the data set.
         *
         * @return A java.util.ArrayList<City> containing the data.
         */
        public java.util.ArrayList<City> getData() {
            return new java.util.ArrayList<City>(cities);
        }

        /**
         * Set the data set.
         *
         * @param data The new data set
         */
        public void setData(java.util.ArrayList<City> data) {
            cities.clear();
            if (data != null) {
                cities.addAll(data);
            }
            notifyDataSetChanged();
        }

        /**
         * Determine if there are any entries in this adapter.
         *
         * @return true if there is at least one entry in the data set.
         */
        public boolean hasData() {
            return cities.size() != 0;
        }

        @Override
        public int getCount() {
            return cities.size();
        }

        @Override
        public Object getItem(int position) {
            return cities.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder v;
            if (convertView == null) {
                convertView = inflater.inflate(LayoutIds.city_item_view, parent, false);
                v = new ViewHolder((TextView) convertView.findViewById(ViewIds.city_name_view));
                convertView.setTag(v);
            } else {
                v = (ViewHolder) convertView.getTag();
            }
            City p = cities.get(position);
            v.update(p.getLabel());
            return convertView;
        }

        /**
         * The View Holder pattern class for items.
         */
        public static final class ViewHolder {
            /** The city name view. */
            final TextView cityNameView;

            /**
             * Create a new View Holder.
             *
             * @param cityNameView The city name TextView.
             */
            public ViewHolder(TextView cityNameView) {
                this.cityNameView = cityNameView;
            }

            /**
             * Update with a new city name.
             *
             * @param cityName The name to use.
             */
            public void update(String cityName) {
                cityNameView.setText(cityName);
            }
        }
    }
}
