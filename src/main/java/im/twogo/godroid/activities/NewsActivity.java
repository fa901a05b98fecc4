/*
 * Shows a list of news items and, for a chosen item, a viewer fragment that replaces the list in
 * the same container. onCreate adds the list fragment once, or finds the restored one after
 * recreation, and gives it a new adapter. NewsManager fills that adapter through the callback
 * methods, which are registered in onPostResume and removed in onPause. A row click marks the item
 * read in the adapter and in NewsManager. It then opens the item in the viewer if its content is
 * complete, and otherwise only cancels its notification. onNewsItemReceived later copies a full
 * item into the matching row and shows it in the viewer.
 */
package im.twogo.godroid.activities;

import app.resources.LayoutIds;
import app.resources.StringResources;
import app.resources.ViewIds;

import adapters.BaseItemAdapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.db.ThemeUtils;
import app.news.NewsItem;
import app.news.NewsManager;

import fragments.NewsListFragment;
import fragments.NewsViewerFragment;

import java.util.Objects;

import java.util.ArrayList;
import java.util.List;

public class NewsActivity extends GoActivity implements AdapterView.OnItemClickListener,
                                                        NewsManager.NewsCallback
{
    /**
     * Tags let the list fragment be found again after recreation and let updateViewerFragment tell
     * whether a viewer is already showing.
     */
    private static final String FRAGMENT_TAG_NEWS_LIST   = "NewsListFragmentTag";
    private static final String FRAGMENT_TAG_NEWS_VIEWER = "NewsViewerFragmentTag";

    /**
     * Created in each onCreate and shared by the list fragment and the NewsManager callbacks,
     * which null-check it before use.
     */
    private NewsItemListAdapter itemAdapter;

    /**
     * The item is marked read in NewsManager before anything is shown. An incomplete item opens no
     * viewer; only its notification is cancelled, and the viewer appears once onNewsItemReceived
     * delivers the item.
     */
    private void showNewsItem(NewsItem item)
    {
        NewsManager.getInstance().markRead(item.getId());
        if (item.isComplete())
        {
            updateViewerFragment(item);
        }
        else
        {
            NewsManager.getInstance().cancelNotification(item.getId());
        }
    }

    public static void startNewsActivity(Activity activity)
    {
        Intent intent = new Intent(activity, NewsActivity.class);
        activity.startActivity(intent);
    }

    /**
     * An existing viewer found by tag is updated in place. Otherwise a new one replaces the list
     * and is put on the back stack, so Back or closeTextViewer returns to the list instead of
     * leaving the activity.
     */
    private void updateViewerFragment(NewsItem item)
    {
        FragmentManager manager = getSupportFragmentManager();
        Fragment fragment = manager.findFragmentByTag(FRAGMENT_TAG_NEWS_VIEWER);
        if (fragment instanceof NewsViewerFragment)
        {
            ((NewsViewerFragment) fragment).updateView(item);
        }
        else
        {
            NewsViewerFragment viewerFragment = NewsViewerFragment.newInstance(item);
            FragmentTransaction fragmentTransaction = manager.beginTransaction();
            fragmentTransaction.replace(ViewIds.container, viewerFragment, FRAGMENT_TAG_NEWS_VIEWER);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    }

    /**
     * Pops the back-stack entry pushed by updateViewerFragment; the view argument is not used.
     */
    public void closeTextViewer(@SuppressWarnings("unused") View view)
    {
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public EdgeToEdgeInsets needsAdjustedInsetsForEdgeToEdge() {
        return EdgeToEdgeInsets.ONLY_NAVIGATION_BAR;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The theme must be applied before super.onCreate so the views inflated afterwards pick it
        // up.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_news_view);
        applyTopMarginToProtectActionBar(ViewIds.news_view_parent);

        // This enables the app icon button and the back button
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        setTitle(StringResources.title_activity_news);

        // Starts empty; rows arrive when onNewsItemsListReady calls setData.
        itemAdapter = new NewsItemListAdapter(this, new ArrayList<>(), 1);
        FragmentManager manager = getSupportFragmentManager();
        NewsListFragment newsListFragment = null;
        // After recreation the FragmentManager restores the list fragment itself, so adding it
        // again would stack a second copy in the container.
        if (savedInstanceState == null)
        {
            // Create a new fragment and add it to the activity
            newsListFragment = new NewsListFragment();

            FragmentTransaction fragmentTransaction = manager.beginTransaction();
            fragmentTransaction.add(ViewIds.container, newsListFragment, FRAGMENT_TAG_NEWS_LIST);
            fragmentTransaction.commit();
        }
        else
        {
            // Find the previously added list fragment
            Fragment fragment = manager.findFragmentByTag(FRAGMENT_TAG_NEWS_LIST);
            if (fragment instanceof NewsListFragment)
            {
                newsListFragment = (NewsListFragment) fragment;
            }
        }
        // The adapter is new on every onCreate, so it is attached to a restored fragment as well
        // as to a freshly added one.
        if (newsListFragment != null)
        {
            newsListFragment.setListAdapter(itemAdapter);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parentView, View view, int position, long rowId)
    {
        // Marks the row read in the adapter first, so its display updates at once; showNewsItem
        // then records the read state with NewsManager.
        itemAdapter.markNewsItemAsRead(position);
        NewsItem item = itemAdapter.getItem(position);
        showNewsItem(item);
    }

    @Override
    public void onNewsItemReceived(NewsItem item)
    {
        // The item is being shown, so it is flagged read both on the object and in NewsManager
        // before the list row and the viewer are refreshed.
        withResumedOnUiThread(() -> {
            item.setRead(true);
            NewsManager.getInstance().markRead(item.getId());

            if (itemAdapter != null)
            {
                itemAdapter.replaceNewsItemWithId(item);
            }
            // Creates the viewer if none is showing, so a received item is always brought to the
            // screen.
            updateViewerFragment(item);
        });
    }

    @Override
    public void onNewsItemsListReady(List<NewsItem> newsList)
    {
        withResumed(() -> {
            if (itemAdapter != null)
            {
                itemAdapter.setData(newsList);
            }

            // Guards the get(0) call; for a list [a, b] only a is passed to markSeen.
            if (newsList.size() > 0)
            {
                NewsManager.getInstance().markSeen(newsList.get(0));
            }
        });
    }

    /**
     * Left empty: this screen shows no unread-news banner.
     */
    @Override
    public void hideUnreadNewsNotification()
    {

    }

    @Override
    public void showUnreadNewsNotification(String title)
    {

    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Paired with the registration in onPostResume, so callbacks are wired only between resume
        // and pause.
        NewsManager.getInstance().removeCallback(this);
    }

    @Override
    public void onPostResume()
    {
        super.onPostResume();
        NewsManager.getInstance().registerCallback(this);
    }

    /**
     * Adapter over NewsItem rows that can flip one row's read state or overwrite a row's fields in
     * place.
     */
    public static final class NewsItemListAdapter extends BaseItemAdapter<NewsItem>
    {

        public NewsItemListAdapter(Context context, List<NewsItem> items, int layoutId)
        {
            super(context, items, layoutId);
        }

        /**
         * Refreshes only when the state actually changes; a null or already-read item leaves the
         * list untouched.
         */
        public void markNewsItemAsRead(int position)
        {
            NewsItem item = items.get(position);
            if (item != null && !item.isRead())
            {
                item.setRead(true);
                notifyDataSetChanged();
            }
        }

        /**
         * Finds the first entry that equals the given item and copies description, read flag,
         * title and subtitle into it. The list keeps its own instance, and with no match nothing
         * changes.
         */
        public void replaceNewsItemWithId(NewsItem item)
        {
            for (NewsItem i : items)
            {
                if (i.equals(item))
                {
                    i.setDescription(item.getDescription());
                    i.setRead(item.isRead());
                    i.setTitle(item.getTitle());
                    i.setSubtitle(item.getSubtitle());
                    break;
                }
            }
        }
    }
}
