/*
 * Shows chat rooms from RoomListingManager as a single vertical list whose optional header holds a
 * horizontal row of recommended rooms. onCreateView inflates the list and a detached header, and
 * onActivityCreated then wires the adapters and click handlers to those views. onResume restores
 * the scroll position and registers for listing-state callbacks; onPause saves the scroll position
 * and unregisters. Each state callback switches between the loading spinner and the list and
 * chooses which parts of the header to show. Tapping a list row or a recommended room asks the
 * manager to join that room.
 */
package fragments.rooms.listing;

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

import im.twogo.godroid.R;
import im.twogo.godroid.activities.SetLanguageActivity;

import adapters.NavigatorAdapter;
import adapters.RecommendedRoomsAdapter;

import rooms.RecommendedRoom;
import rooms.Room;
import rooms.RoomListItem;
import app.chat.room.RoomListingManager;

import app.db.ViewUtils;

import views.ExceptionCatchingListView;

public class FlatRoomsListFragment extends RoomsListFragment
        implements RoomListingManager.RoomListingListener {

    /**
     * Compared against differences of System.nanoTime(), so the back-press window is measured on a
     * monotonic clock.
     */
    private static final long BACK_PRESSED_TIMEOUT_NANO = 2000000000L; // 2 seconds in nanoseconds

    private static final String LOG_TAG = "RoomsFragment";
    private static final String STATE_POSITION = "rooms_saved_pos";
    private static final String STATE_OFFSET = "rooms_saved_offset";
    /**
     * Zero means no earlier back press has been recorded; onBackPressed treats it like an expired
     * window.
     */
    private long lastBackPress = 0;
    /**
     * Adapter position of the row to restore, taken from the list in onPause and written out in
     * onSaveInstanceState.
     */
    private int savedPosition;
    /**
     * Pixel top of the first visible child at pause time; it can be negative when that row is
     * partly scrolled off.
     */
    private int savedOffset;
    private LinearLayout loadingProgress;
    private ExceptionCatchingListView navigatorList;
    private ViewGroup navigatorListHeader;
    private RecyclerView recommendedRoomsListView;
    private TextView recommendedSectionHeader;
    private TextView recommendedSectionLanguageRequired;
    private ProgressBar recommendedSectionLoadingView;
    private RoomsListFragmentListener listener;
    private NavigatorAdapter navigatorAdapter;
    private RecommendedRoomsAdapter recommendedAdapter;

    public static FlatRoomsListFragment newInstance() {
        FlatRoomsListFragment fragment = new FlatRoomsListFragment();
        return fragment;
    }

    public FlatRoomsListFragment() {
        // Required empty public constructor
    }

    /**
     * @return true if a header view has been added to the navigator list.
     */
    private boolean headerViewAdded() {
        // Returns false before onCreateView has assigned the list.
        return navigatorList != null && navigatorList.getHeaderViewsCount() > 0;
    }

    /**
     * This helper and showNavigatorList are opposites: one shows the spinner and hides the list,
     * the other does the reverse. Visibility is only set when it would actually change.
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

        // Relies on the header views found in onCreateView, which runs before onActivityCreated.
        recommendedSectionLanguageRequired.setOnClickListener(v -> {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                SetLanguageActivity.startActivity(activity);
            }
        });

        // ListView positions count header rows. With a header, position 0 is the header and
        // adapter item i sits at i+1. For 5 items, taps on 1..5 map to 0..4. Without a header,
        // only 0..4 are accepted.
        navigatorList.setOnItemClickListener((parent, view, position, id) -> {
            if (headerViewAdded()) {
                // The bound is > rather than >= because the header shifts every item up by one.
                if (position > navigatorAdapter.getCount()) {
                    return;
                }
                // Header tap, we'll just do nothing.
                if (position == 0) {
                    return;
                }
                // Subtract the offset caused by the header.
                position -= 1;
            } else {
                if (position >= navigatorAdapter.getCount()) {
                    return;
                }
            }
            // Assumes each adapter item is a RoomListItem.
            Room selectedRoom = ((RoomListItem) navigatorAdapter.getItem(position)).getRoom();
            FragmentActivity activity = getActivity();
            if (activity != null) {
                RoomListingManager.getInstance().joinRoom(activity, selectedRoom, false);
            }
        });
        // The header group is handed to the adapter rather than added with addHeaderView here;
        // setShowHeader later decides whether it is shown.
        navigatorAdapter = new NavigatorAdapter(getActivity(), navigatorListHeader);
        navigatorList.setAdapter(navigatorAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // The recommended rooms scroll sideways inside the vertical list's header.
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recommendedRoomsListView.setLayoutManager(layoutManager);
        recommendedAdapter = new RecommendedRoomsAdapter();
        recommendedRoomsListView.setAdapter(recommendedAdapter);
        recommendedAdapter.setOnItemClickListener(position -> {
            RecommendedRoom room = recommendedAdapter.getRoom(position);
            FragmentActivity activity = getActivity();
            if (activity != null) {
                RoomListingManager.getInstance().joinRecommendedRoom(activity, room);
            }
        });

        recommendedRoomsListView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // True only when the row has stopped (SCROLL_STATE_IDLE). It is false while the
                // row is dragged or settling, so the host can block its pager swipes while the row
                // moves.
                boolean isInAllowedDragState = newState == RecyclerView.SCROLL_STATE_IDLE;
                if (listener != null) {
                    listener.toggleViewPagerSwiping(isInAllowedDragState);
                }
            }
        });

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host context must implement RoomsListFragmentListener. A failed cast is rethrown
            // with a message naming the context, and on success the fragment registers itself as
            // the host's current rooms fragment.
            this.listener = (RoomsListFragmentListener) context;
            this.listener.setCurrentRoomsFragment(this);
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement RoomsFragmentListener");
        }
    }

    @Override
    public boolean onBackPressed() {
        // While a join is in progress, the press is consumed and nothing else happens.
        if (RoomListingManager.getInstance().isJoiningRoom()) {
            return true;
        }
        // Example: a first press at t shows the toast and is consumed. A press at t+1.5s returns
        // false, so the caller handles back normally. A press at t+3s falls outside the window and
        // shows the toast again.
        if (lastBackPress == 0 || System.nanoTime() - lastBackPress > BACK_PRESSED_TIMEOUT_NANO) {
            String message = getString(R.string.chat_room_press_back);
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            lastBackPress = System.nanoTime();
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only restores the values; they are applied to the list in onResume.
        if (savedInstanceState != null) {
            savedPosition = savedInstanceState.getInt(STATE_POSITION);
            savedOffset = savedInstanceState.getInt(STATE_OFFSET);
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_flat_rooms_browser,
                container,
                false);

        loadingProgress = view.findViewById(R.id.loading_progress);

        navigatorList = view.findViewById(R.id.rooms_browser_node_list);
        navigatorList.setLogTag(LOG_TAG);

        // Inflated with a null parent (hence the InflateParams suppression) because it is not
        // placed in the fragment layout; it is only found by id and passed to the adapter.
        navigatorListHeader = (ViewGroup) inflater.inflate(R.layout.room_browser_list_header_view,
                null,
                false);
        recommendedRoomsListView = navigatorListHeader.findViewById(R.id.horizontal_list_view);
        recommendedSectionLanguageRequired = navigatorListHeader.findViewById(R.id.choose_language_text);
        recommendedSectionLoadingView = navigatorListHeader.findViewById(R.id.loading_spinner);
        recommendedSectionHeader = navigatorListHeader.findViewById(R.id.section_name_recommended);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The selected position is -1 when nothing is selected, such as in touch mode, so the
        // first visible position is used instead.
        int index = navigatorList.getSelectedItemPosition();
        int first = navigatorList.getFirstVisiblePosition();
        savedPosition = index < 0 ? first : index;

        View v = navigatorList.getChildAt(0);
        // With no children there is no offset, so 0 is stored.
        savedOffset = (v == null) ? 0 : v.getTop();

        // Pairs with registerListener in onResume, so state callbacks only arrive between resume
        // and pause.
        RoomListingManager.getInstance().unregisterListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Scrolls back to the row and pixel offset captured in onPause or restored in onCreate.
        navigatorList.setSelectionFromTop(savedPosition, savedOffset);
        RoomListingManager.getInstance().registerListener(this);
    }

    @Override
    public void onRoomListingStateChanged(RoomListingManager.RoomListingState state) {
        new StringBuilder().append("uiState: ").append(state.toString());
        // The callback is not assumed to arrive on the UI thread, so the view changes are posted
        // there.
        runOnUiThread(() -> {
            // Updates are dropped when the inherited fragmentResumed flag is false.
            if (!fragmentResumed) {
                return;
            }
            switch (state) {
                case LISTING_LOADING:
                    // Hides the header and empties the list before swapping in the full-screen
                    // spinner.
                    navigatorAdapter.setShowHeader(false);
                    navigatorAdapter.setItems(null);
                    showLoadingProgress();
                    break;

                case LISTING_LOADED_RECOMMENDED_LOADING:
                    navigatorAdapter.setItems(RoomListingManager.getInstance().getNavigatorItems());

                    // Listing is ready but recommendations are not: the header shows the section
                    // title with its own small spinner.
                    recommendedSectionLoadingView.setVisibility(View.VISIBLE);
                    recommendedSectionLanguageRequired.setVisibility(View.GONE);
                    recommendedRoomsListView.setVisibility(View.GONE);
                    recommendedSectionHeader.setVisibility(View.VISIBLE);

                    navigatorAdapter.setShowHeader(true);

                    showNavigatorList();
                    break;

                case LISTING_LOADED_RECOMMENDED_REQUIRES_LANGUAGE:
                    navigatorAdapter.setItems(RoomListingManager.getInstance().getNavigatorItems());

                    recommendedSectionLoadingView.setVisibility(View.GONE);
                    recommendedSectionLanguageRequired.setVisibility(View.VISIBLE);
                    recommendedRoomsListView.setVisibility(View.GONE);
                    // Only the language prompt is shown; tapping it opens SetLanguageActivity via
                    // the listener set in onActivityCreated.
                    recommendedSectionHeader.setVisibility(View.GONE);

                    // Shows the display name of the manager's current language code.
                    recommendedSectionLanguageRequired.setText(
                            ViewUtils.getLanguageName(
                                    RoomListingManager.getInstance().getLanguageCode()));

                    navigatorAdapter.setShowHeader(true);

                    showNavigatorList();
                    break;

                case LISTING_LOADED_RECOMMENDED_NOT_AVAILABLE:
                    // Without recommendations, the header is hidden and any earlier recommended
                    // rooms are cleared.
                    navigatorAdapter.setShowHeader(false);
                    navigatorAdapter.setItems(RoomListingManager.getInstance().getNavigatorItems());
                    recommendedAdapter.setData(null); // Clear recommended rooms

                    showNavigatorList();
                    break;

                case LISTING_LOADED_RECOMMENDED_LOADED:
                    navigatorAdapter.setItems(RoomListingManager.getInstance().getNavigatorItems());

                    recommendedSectionLoadingView.setVisibility(View.GONE);
                    recommendedSectionLanguageRequired.setVisibility(View.GONE);
                    recommendedRoomsListView.setVisibility(View.VISIBLE);
                    recommendedSectionHeader.setVisibility(View.VISIBLE);

                    navigatorAdapter.setShowHeader(true);
                    // Fills the horizontal row and then tells the host that recommendations are
                    // available.
                    recommendedAdapter.setData(
                            RoomListingManager.getInstance().getRecommendedRooms());

                    showNavigatorList();

                    if (listener != null) {
                        listener.onRecommendedRoomsLoaded();
                    }
                    break;
                default:
                    // Do nothing
                    break;
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Writes the values captured at the last onPause, not the list's live position.
        state.putInt(STATE_POSITION, savedPosition);
        state.putInt(STATE_OFFSET, savedOffset);
    }
}
