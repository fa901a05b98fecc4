/*
 * Shows a browsable room list with a horizontal recommended-rooms strip in its list header, driven
 * by state changes from the RoomListingManager singleton. onCreateView inflates the views and
 * onActivityCreated wires their click handlers and adapters, so it must run after onCreateView.
 * The fragment registers as a listing listener in onResume and unregisters in onPause. Each state
 * change reads the entries and sorted rooms off the main thread, then switches the spinner, list
 * and header sections through withResumed. The scroll position is captured in onPause, saved in
 * onSaveInstanceState, read back in onCreate and reapplied in onResume.
 */
package fragments.rooms.listing;

import app.resources.LayoutIds;
import app.resources.StringResources;
import app.resources.ViewIds;

import adapters.MixedListAdapter;
import adapters.RecommendedRoomsAdapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.room.AbstractBrowserItem;
import app.chat.room.BrowserPath;
import app.chat.room.RoomListingManager;
import app.chat.room.RoomListing;

import im.twogo.godroid.activities.SetLanguageActivity;

import java.util.Objects;

import java.util.List;

import app.db.ThreadUtils;
import app.db.ViewUtils;

import views.ExceptionCatchingListView;

/**
 * The room list fragment.
 *
 */
public class ClassicRoomsListFragment extends RoomsListFragment implements RoomListingManager.ListingStateListener {

    /**
     * Two seconds in nanoseconds, compared against differences of System.nanoTime in
     * onBackPressed.
     */
    private static final long BACK_PRESSED_TIMEOUT_NANO = 2000000000L;
    private static final String LOG_TAG = "RoomsFragment";

    private static final String STATE_POSITION = "rooms_saved_pos";
    private static final String STATE_OFFSET = "rooms_saved_offset";

    /**
     * Created in onActivityCreated, so it is null until then.
     */
    private MixedListAdapter navigatorAdapter;

    @Deprecated
    private ViewGroup navigatorListHeader;
    private ExceptionCatchingListView navigatorList;
    @Deprecated
    private ProgressBar recommendedSectionLoadingView;
    @Deprecated
    private TextView recommendedSectionLanguageRequired;
    @Deprecated
    private TextView recommendedSectionHeader;
    @Deprecated
    private RecyclerView recommendedRoomsListView;
    private LinearLayout loadingProgress;

    @Deprecated
    private RecommendedRoomsAdapter recommendedAdapter;

    /**
     * Adapter position of the top row and that row's pixel offset; both stay 0 on a fresh start,
     * so the list then opens at the top.
     */
    private int savedPosition;
    private int savedOffset;

    /**
     * nanoTime of the last back press that showed the toast; 0 means no toast has been shown yet.
     */
    private long lastBackPress = 0;
    private RoomsListFragmentListener listener;

    /**
     * The click handler uses this to undo the position shift that a header row causes.
     */
    private boolean headerViewAdded() {
        return navigatorList != null && navigatorList.getHeaderViewsCount() > 0;
    }

    public static ClassicRoomsListFragment newInstance() {
        ClassicRoomsListFragment fragment = new ClassicRoomsListFragment();
        return fragment;
    }

    /**
     * Changes visibility only when it differs, swapping the spinner in for the list; both views
     * come from onCreateView.
     */
    private void showLoadingProgress() {
        if (loadingProgress.getVisibility() != View.VISIBLE) {
            loadingProgress.setVisibility(View.VISIBLE);
        }
        if (navigatorList.getVisibility() != View.GONE) {
            navigatorList.setVisibility(View.GONE);
        }
    }

    private void showNavigatorList() {
        if (loadingProgress.getVisibility() != View.GONE) {
            loadingProgress.setVisibility(View.GONE);
        }
        if (navigatorList.getVisibility() != View.VISIBLE) {
            navigatorList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Opens language selection only while attached, because getActivity returns null after
        // detach.
        recommendedSectionLanguageRequired.setOnClickListener(v -> {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                SetLanguageActivity.startActivity(activity);
            }
        });

        navigatorList.setOnItemClickListener((adapterView, clickedView, position, id) -> {
            // Example with a header and 5 items: position 0 is ignored and positions 1 to 5 map to
            // items 0 to 4, so position 3 opens item 2.
            if (headerViewAdded()) {
                // The header takes position 0, so skip it and shift the position
                // back into the adapter's range
                if (position > navigatorAdapter.getCount() || position == 0) {
                    return;
                }
                position--;
            } else {
                // No header, so the position must be valid given our adapter
                if (position >= navigatorAdapter.getCount()) {
                    return;
                }
            }

            // Assumes every adapter item is an AbstractBrowserItem; another type here would throw
            // ClassCastException.
            BrowserPath selectedPath = ((AbstractBrowserItem) navigatorAdapter.getItem(position))
                    .getNode();
            FragmentActivity activity = getActivity();
            if (activity != null) {
                RoomListingManager.getInstance().openRoomAtPath(activity, selectedPath, false);
            }
        });
        // The adapter gets the header inflated in onCreateView; the click handler above reads this
        // field only when a click arrives, so assigning it after the handler is set works.
        navigatorAdapter = new MixedListAdapter(getActivity(), navigatorListHeader);
        navigatorList.setAdapter(navigatorAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recommendedRoomsListView.setLayoutManager(layoutManager);
        recommendedAdapter = new RecommendedRoomsAdapter();
        recommendedRoomsListView.setAdapter(recommendedAdapter);
        // The position comes from the strip adapter's own listener, so no header shift applies
        // here, unlike the main list.
        recommendedAdapter.setItemClickListener(position -> {
            RoomListing room = recommendedAdapter.getRoom(position);
            FragmentActivity activity = getActivity();
            if (activity != null) {
                RoomListingManager.getInstance().openRoom(activity, room);
            }
        });
        recommendedRoomsListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Let the view pager swipe only while this list isn't being scrolled
                boolean isScrolledAllTheWayLeft = (newState == RecyclerView.SCROLL_STATE_IDLE);

                if (listener != null) {
                    // The flag depends only on the idle state, so swiping is off while the strip
                    // is dragged or settling and back on once it stops, at any scroll offset.
                    listener.toggleViewPagerSwiping(isScrolledAllTheWayLeft);
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host is told about this fragment immediately, so it can reach it for back
            // handling and other calls.
            listener = (RoomsListFragmentListener) context;
            listener.setCurrentRoomsFragment(this);
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement RoomsFragmentListener");
        }
    }

    @Override
    public boolean onBackPressed() {
        // The manager first tries to go up one level; the double-press check runs only when it
        // cannot.
        if (RoomListingManager.getInstance().navigateUp()) {
            return true;
        }
        // Example: a press at 0 s shows the toast and consumes the event; a press at 1.5 s falls
        // within 2 s and returns false, so the host handles back; a later press more than 2 s
        // after that toast shows it again.
        if (lastBackPress == 0 || System.nanoTime() - lastBackPress > BACK_PRESSED_TIMEOUT_NANO) {
            String toastString =
                    getString(StringResources.chat_room_press_back);
            Toast.makeText(getActivity(), toastString, Toast.LENGTH_SHORT).show();
            lastBackPress = System.nanoTime();
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the values written by onSaveInstanceState; onResume applies them to the list.
        if (savedInstanceState != null) {
            savedPosition = savedInstanceState.getInt(STATE_POSITION);
            savedOffset = savedInstanceState.getInt(STATE_OFFSET);
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = inflater.inflate(
                LayoutIds.fragment_classic_rooms_browser, container, false);
        loadingProgress = (LinearLayout) parent.findViewById(ViewIds.loading_progress);

        navigatorList = (ExceptionCatchingListView) parent.findViewById(
                ViewIds.rooms_browser_node_list);
        navigatorList.setLogTag(LOG_TAG);

        // Inflated without a parent, so it is not attached here; it is handed to the adapter in
        // onActivityCreated and starts hidden.
        navigatorListHeader =
                (ViewGroup) inflater.inflate(LayoutIds.room_browser_list_header_view, null, false);
        recommendedRoomsListView = navigatorListHeader.findViewById(ViewIds.horizontal_list_view);
        recommendedSectionLanguageRequired = navigatorListHeader.findViewById(ViewIds
                .choose_language_text);
        recommendedSectionLoadingView = navigatorListHeader.findViewById(ViewIds.loading_spinner);
        recommendedSectionHeader = navigatorListHeader.findViewById(ViewIds
                .section_name_recommended);
        navigatorListHeader.setVisibility(View.GONE);
        return parent;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Uses the selected row if there is one, otherwise the first visible row; getChildAt(0) is
        // that first visible row, and its top, which is negative when the row is partly scrolled
        // off, becomes the offset for setSelectionFromTop.
        int pos = navigatorList.getSelectedItemPosition();
        final int first = navigatorList.getFirstVisiblePosition();
        if (pos < 0) {
            pos = first;
        }
        savedPosition = pos;
        View firstView = navigatorList.getChildAt(0);
        savedOffset = firstView != null ? firstView.getTop() : 0;
        // Paired with addListener in onResume, so no state changes are delivered while the
        // fragment is paused.
        RoomListingManager.getInstance().removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the position captured in onPause or read back in onCreate.
        navigatorList.setSelectionFromTop(savedPosition, savedOffset);
        RoomListingManager.getInstance().addListener(this);
    }

    @Override
    public void onRoomListingStateChanged(RoomListingManager.ListingState state) {
        Objects.toString(state);
        // Both lists are read for every state, even in branches that ignore them; the UI work is
        // handed to withResumed with the captured state.
        ThreadUtils.runOffMainThread(() -> {
            List<AbstractBrowserItem> listingNodes = RoomListingManager.getInstance()
                    .getListingEntries();
            List<RoomListing> rooms = RoomListingManager.getInstance().getSortedRooms();
            withResumed(() -> {
                // Any state not listed here leaves the views unchanged.
                switch (state) {
                    case LISTING_LOADING:
                        // Hides the header and empties the list before the spinner replaces it.
                        navigatorAdapter.setHeaderVisible(false);
                        navigatorAdapter.setItems(null);
                        showLoadingProgress();
                        break;
                    case LISTING_LOADED_RECOMMENDED_LOADING:
                        // Shows the header with its spinner and title while the strip stays hidden
                        // until the rooms arrive.
                        recommendedSectionLoadingView.setVisibility(View.VISIBLE);
                        recommendedSectionLanguageRequired.setVisibility(View.GONE);
                        recommendedRoomsListView.setVisibility(View.GONE);
                        recommendedSectionHeader.setVisibility(View.VISIBLE);
                        navigatorAdapter.setItems(listingNodes);
                        navigatorAdapter.setHeaderVisible(true);
                        showNavigatorList();
                        break;
                    case LISTING_LOADED_RECOMMENDED_LOADED:
                        recommendedSectionLoadingView.setVisibility(View.GONE);
                        recommendedSectionLanguageRequired.setVisibility(View.GONE);
                        recommendedRoomsListView.setVisibility(View.VISIBLE);
                        recommendedSectionHeader.setVisibility(View.VISIBLE);
                        navigatorAdapter.setItems(listingNodes);
                        navigatorAdapter.setHeaderVisible(true);
                        // This is the only branch that fills the strip and notifies the host that
                        // recommended rooms loaded.
                        recommendedAdapter.setData(rooms);
                        showNavigatorList();
                        if (listener != null) {
                            listener.onRecommendedRoomsLoaded();
                        }
                        break;
                    case LISTING_LOADED_RECOMMENDED_NOT_AVAILABLE:
                        // Hides the whole header and empties the strip; the header's child views
                        // keep whatever visibility they had before.
                        navigatorAdapter.setHeaderVisible(false);
                        navigatorAdapter.setItems(listingNodes);
                        recommendedAdapter.setData(null);
                        showNavigatorList();
                        break;
                    case LISTING_LOADED_RECOMMENDED_REQUIRES_LANGUAGE:
                        // The header shows only the language prompt, whose text comes from the
                        // manager; its click handler from onActivityCreated opens language
                        // selection.
                        recommendedSectionLoadingView.setVisibility(View.GONE);
                        recommendedSectionLanguageRequired.setVisibility(View.VISIBLE);
                        recommendedRoomsListView.setVisibility(View.GONE);
                        recommendedSectionHeader.setVisibility(View.GONE);
                        recommendedSectionLanguageRequired.setText(ViewUtils.formatText(RoomListingManager.getInstance().getRequiredLanguage()));
                        navigatorAdapter.setItems(listingNodes);
                        navigatorAdapter.setHeaderVisible(true);
                        showNavigatorList();
                        break;
                }
            });
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the values captured in the most recent onPause, which runs before this callback.
        outState.putInt(STATE_POSITION, savedPosition);
        outState.putInt(STATE_OFFSET, savedOffset);
    }

}
