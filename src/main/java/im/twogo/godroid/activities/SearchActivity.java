/*
 * Searches contacts and rooms from an action-bar SearchView. While the activity is resumed,
 * ContactList runs a loader with id -2, and its results reach onLoaderFinished. That method hands
 * the entries to SearchableListAdapter and re-applies the current query as a filter. Each query
 * change also filters the adapter, and the adapter reports the result count so the list or the "no
 * results" text is shown. Tapping an entry opens a chat, friend requests or a room, then closes
 * the search. The query survives recreation through instance state and is put back into the
 * SearchView once the menu exists.
 */
package im.twogo.godroid.activities;

import androidx.loader.content.Loader;
import androidx.loader.app.LoaderManager;
import app.loader.BaseLoader;
import loaders.SearchLoader;

import app.contacts.ContactManager;
import app.contacts.ContactList;
import app.contacts.ContactItem;

import androidx.core.view.MenuItemCompat;

import app.resources.ViewIds;
import app.resources.LayoutIds;
import app.resources.MenuIds;
import app.resources.StringResources;

import adapters.SearchableListAdapter;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.room.RoomSummaryItem;
import app.chat.room.AbstractBrowserItem;
import app.chat.room.BrowserPath;
import app.chat.room.RoomListingManager;

import app.list.ContactListEntry;

import im.twogo.godroid.friends.invitations.FriendRequestsActivity;

import java.util.ArrayList;

import app.db.Jid;
import app.db.ThemeUtils;
import app.db.ViewUtils;

import tracking.ActivityTracker;

import app.command.ServerRequests;

import views.HeaderItemDecoration;

public class SearchActivity extends GoActivity implements SearchView.OnQueryTextListener, BaseLoader.LoaderCallbacks<ArrayList<ContactListEntry>> {
    /**
     * Bundle key for the query; it is written in onSaveInstanceState only when non-empty and read
     * back in onCreate.
     */
    private static final String EXTRA_SEARCH_STRING = "search_string";
    private static final String LOG_TAG = SearchActivity.class.getSimpleName();
    private SearchableListAdapter searchAdapter;
    private RecyclerView searchList;
    private SearchView searchView;
    private MenuItem searchMenuItem;
    /**
     * Holds a restored query from onCreate until onCreateOptionsMenu, because the SearchView does
     * not exist until the menu is inflated.
     */
    private String searchStringTemp;
    private TextView noResultsText;

    public static void startActivity(Activity activity) {
        Intent i = new Intent(activity, SearchActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, an instance already on the back stack is brought forward
        // with the activities above it cleared, instead of a second copy being stacked.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(i);
    }

    @Override
    public EdgeToEdgeInsets needsAdjustedInsetsForEdgeToEdge() {
        return EdgeToEdgeInsets.ONLY_NAVIGATION_BAR;
    }

    /**
     * Request code passed to showMoveContactDialog; onActivityResult acts only on results carrying
     * this code.
     */
    private static final int REQUEST_MOVE_WITH_SEARCH = 117;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The move is applied only when both the jid extra and the entered text are present. The
        // trimmed group name must also be non-empty and differ from the pending-contacts group
        // label, so "  Work " becomes "Work" while blank input is ignored.
        if (requestCode == REQUEST_MOVE_WITH_SEARCH && data != null) {
            String enteredText = data.getStringExtra("result_entered_text");
            Bundle b = data.getExtras();
            if (b != null && enteredText != null) {
                String currentJid = b.getString("jid");
                String newGroup = enteredText.trim();
                if (ViewUtils.hasLength(currentJid) &&
                    ViewUtils.hasLength(newGroup) &&
                    !newGroup.equals(getString(StringResources.contacts_pending_contact_group))) {
                    Jid jid = Jid.parse(currentJid);
                    ContactManager.getInstance().changeGroup(jid, newGroup, true);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The adapter records which row opened the context menu. Only ContactItem rows handle
        // these menu ids, and everything else falls through to super.
        final int position = searchAdapter.getContextMenuPosition();
        ContactListEntry selectedEntry = searchAdapter.getItem(position);
        if (selectedEntry instanceof ContactItem) {
            ContactItem contact = (ContactItem) selectedEntry;
            int id = item.getItemId();
            if (id == ViewIds.menu_contacts_view_profile) {
                ContactProfileActivity.showContactProfile(this, contact.getJid());
                return true;
            } else if (id == ViewIds.menu_contacts_remove) {
                ViewUtils.showRemoveContactDialog(this, contact.getJid());
                return true;
            } else if (id == ViewIds.menu_contacts_move) {
                ViewUtils.showMoveContactDialog(this, contact.getJid(),
                        REQUEST_MOVE_WITH_SEARCH);
                return true;
            } else if (id == ViewIds.menu_contacts_report) {
                ReportAbuseActivity.startActivity(this, contact.getJid());
                return true;
            } else if (id == ViewIds.menu_contacts_add_again) {
                ServerRequests.sendRoomAdd(contact.getJid(), contact.getGroupName(), null, null);
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle bundle) {
        ThemeUtils.applyTheme(this);
        super.onCreate(bundle);
        setContentView(LayoutIds.search_view);
        applyTopMarginToProtectActionBar(ViewIds.search_list_content_id);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        searchList = findViewById(ViewIds.search_list);
        final LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(RecyclerView.VERTICAL);
        searchList.setLayoutManager(manager);
        noResultsText = findViewById(ViewIds.search_no_results);
        // Anonymous adapter subclass that supplies the activity's menu inflater for row context
        // menus and reacts to clicks and result counts.
        searchAdapter = new SearchableListAdapter() {
            @Override
            public MenuInflater getMenuInflater() {
                return SearchActivity.this.getMenuInflater();
            }

            @Override
            public void onItemClicked(View view, ContactListEntry selectedItem) {
                if (selectedItem instanceof ContactItem) {
                    ContactItem contact = (ContactItem) selectedItem;
                    // FULL and ROBOT contacts open a private chat and INVITE opens friend
                    // requests. Other contact types do nothing here, yet the activity still
                    // finishes below.
                    switch (contact.getContactType()) {
                        case FULL:
                        case ROBOT:
                            PrivateChatActivity.startActivity(SearchActivity.this,
                                    contact.getJid().toString(), contact.getNonEmptyName(),
                                    contact.getImageId());
                            break;
                        case INVITE:
                            FriendRequestsActivity.startWith(SearchActivity.this, contact.getJid());
                            break;
                        default:
                            break;
                    }
                } else if (selectedItem instanceof RoomSummaryItem) {
                    BrowserPath path = ((AbstractBrowserItem)selectedItem).getNode();
                    RoomListingManager.getInstance().openRoomAtPath(SearchActivity.this, path, true);
                }
                // Runs for every click, including unhandled types, so any selection closes the
                // search screen.
                finish();
            }

            @Override
            public void onResultsAvailable(int numResults) {
                // A count of zero shows the message and hides the list; any other count does the
                // reverse.
                if (numResults == 0) {
                    getNoResultsText(SearchActivity.this).setVisibility(View.VISIBLE);
                    getSearchList(SearchActivity.this).setVisibility(View.GONE);
                } else {
                    getNoResultsText(SearchActivity.this).setVisibility(View.GONE);
                    getSearchList(SearchActivity.this).setVisibility(View.VISIBLE);
                }
            }
        };
        RecyclerView.ItemDecoration headerItemDecoration = new HeaderItemDecoration(searchList, searchAdapter);
        searchList.addItemDecoration(headerItemDecoration);
        searchList.setAdapter(searchAdapter);
        // Long-pressing a row opens the context menu that onContextItemSelected handles.
        registerForContextMenu(searchList);

        // The bundle is non-null only on recreation. An empty saved query is ignored, and a kept
        // one is applied later in onCreateOptionsMenu.
        if (bundle != null) {
            final String queryText = bundle.getString(EXTRA_SEARCH_STRING);
            if (ViewUtils.hasLength(queryText)) {
                searchStringTemp = queryText;
            }
        }
    }

    @Override
    public Loader<ArrayList<ContactListEntry>> onCreateLoader(int id) {
        return new SearchLoader(id, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(MenuIds.search_menu, menu);
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchMenuItem = menu.findItem(ViewIds.action_search);
        // The search action is expanded at once, so the field is open as soon as the screen
        // appears.
        MenuItemCompat.expandActionView(searchMenuItem);
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(ViewIds.action_search));
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // Collapsing the search field clears the query and closes the activity, so the
                // search only lives while the field is expanded.
                if (menuItem.getItemId() == ViewIds.action_search) {
                    SearchActivity.getSearchView(SearchActivity.this).setQuery("", true);
                    finish();
                }
                return true;
            }
        });
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(this);
        // Both calls keep the SearchView as an open text box rather than a collapsible icon.
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);
        // The inner text field is looked up by its appcompat id to force white text.
        SearchView.SearchAutoComplete et = (SearchView.SearchAutoComplete) searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        et.setTextColor(Color.WHITE);
        // A restored query is put back and submitted; otherwise an empty query is set.
        if (ViewUtils.hasLength(searchStringTemp)) {
            searchView.setQuery(searchStringTemp, true);
        } else {
            searchView.setQuery("", true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The keyboard is hidden before finishing so it does not stay up over the previous screen.
        if (item.getItemId() == android.R.id.home) {
            ActivityTracker.hideKeyboard(this);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        ContactList cl = ContactList.getInstance();
        // Mirrors onPostResume, which calls unregister and then starts loader -2; here
        // registerForUpdates is called and that loader is destroyed.
        cl.registerForUpdates();
        // Loader id -2 matches the value passed to initLoader in onPostResume; change both
        // together.
        cl.destroyLoader(-2);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        ContactList cl = ContactList.getInstance();
        cl.unregister();
        cl.initLoader(-2, this);
    }

    @Override
    public boolean onQueryTextChange(final String query) {
        // The filter runs on every text change, and submit runs the same filter, so pressing
        // search re-applies the current text.
        searchAdapter.getFilter().filter(query);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(final String query) {
        searchAdapter.getFilter().filter(query);
        return true;
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        // searchView is null if the menu was never created, and an empty query is not saved, so
        // onCreate finds nothing to restore.
        if (searchView != null) {
            CharSequence query = searchView.getQuery();
            if (ViewUtils.hasLength(query)) {
                outState.putString(EXTRA_SEARCH_STRING, query.toString());
            }
        }
    }

    /**
     * Static accessors through which the anonymous adapter, the expand listener and the delayed
     * runnable reach the private fields.
     */
    public static RecyclerView getSearchList(SearchActivity o) {
        return o.searchList;
    }

    public static SearchableListAdapter getSearchAdapter(SearchActivity o) {
        return o.searchAdapter;
    }

    public static TextView getNoResultsText(SearchActivity o) {
        return o.noResultsText;
    }

    public static SearchView getSearchView(SearchActivity o) {
        return o.searchView;
    }

    @Override
    public void onLoaderFinished(int id, final ArrayList<ContactListEntry> data, int mode) {
        // The loader can finish before onCreateOptionsMenu has created the SearchView. The data is
        // applied only when both the adapter and the view exist, and is then filtered by the
        // current query, or by "" when there is none.
        if (searchAdapter != null && searchView != null) {
            searchAdapter.setData(data);
            CharSequence query = searchView.getQuery();
            if (ViewUtils.hasLength(query)) {
                searchAdapter.getFilter().filter(query.toString());
            } else {
                searchAdapter.getFilter().filter("");
            }
        } else {
            // Views not ready yet: retry once after a short delay.
            Handler h = new Handler(Looper.getMainLooper());
            // One retry after 1000 ms. If the views are still missing then, this batch of data is
            // not applied.
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getSearchAdapter(SearchActivity.this) != null &&
                        getSearchView(SearchActivity.this) != null) {
                        getSearchAdapter(SearchActivity.this).setData(data);
                        CharSequence query = getSearchView(SearchActivity.this).getQuery();
                        if (ViewUtils.hasLength(query)) {
                            getSearchAdapter(SearchActivity.this).getFilter().filter(query.toString());
                        } else {
                            getSearchAdapter(SearchActivity.this).getFilter().filter("");
                        }
                    }
                }
            }, 1000);

        }
    }

}
