/*
 * Shows the members of the current room in a vertical list and keeps the user's scroll place
 * across rebuilds, pauses and saved state. The host context must implement
 * RoomMemberListingFragmentListener, which onAttach enforces. onViewCreated subscribes to
 * RoomManager member updates for the listener's room path, and handleMemberListState turns each
 * state into RoomListEntry items. onMemberListReceived then reads room flags off the main thread,
 * builds a new adapter with offline members first and online members after, and adds a trailing
 * placeholder row. The first visible position, nick and top offset are recorded by
 * calculateLastPositionAndOffset and used to scroll back after every rebuild.
 */
package fragments;

import app.contacts.PlaceholderRoomEntry;
import app.contacts.RoomListEntry;

import app.resources.LayoutIds;
import app.resources.ViewIds;

import adapters.RoomMemberAdapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.image.ImageCacheManager;

import app.chat.room.ControlNick;
import app.chat.room.RoomManager;
import app.chat.room.RoomPath;

import app.roster.MemberData;
import app.roster.MemberListState;

import im.twogo.godroid.activities.PrivateRoomMemberInviteActivity;

import java.util.Objects;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import app.db.ViewUtils;
import app.db.ThreadUtils;

import schedulers.AppSchedulers;
import io.reactivex.rxjava3.core.Observable;

import views.ImageLoaderView;

public final class RoomMemberListingFragment extends GoFragment {

    /**
     * Argument key read in onViewCreated to decide whether the invite button is shown and wired.
     */
    private static final String BUNDLE_IS_PRIVATE_ROOM = "is_private_room";

    /**
     * Saved-state keys for the scroll position and nick. The pixel offset is not saved, so after
     * recreation it starts at 0.
     */
    private static final String EXTRA_FIRST_VISIBLE_POSITION = "first_visible_position";
    private static final String EXTRA_FIRST_VISIBLE_NICK = "first_visible_nick";

    public static final String FRAGMENT_TAG = RoomMemberListingFragment.class.getSimpleName();

    private ProgressBar loadingIndicatorView;
    private RecyclerView verticalRecyclerView;
    private TextView headerNameView;

    private ImageLoaderView headerBackgroundProfilePicView;
    private RoomMemberAdapter verticalHeaderAdapter;
    private LinearLayoutManager layoutManager;
    private RoomMemberListingFragmentListener callback;
    private Button privateRoomInviteMemberButton;

    /**
     * Scroll restore state, written by calculateLastPositionAndOffset and read after each list
     * rebuild. A non-null nick takes priority over the raw position.
     */
    private int firstVisiblePosition = 0;
    private ControlNick firstVisibleNick = null;
    private int firstVisibleNickTopOffsetPx = 0;

    /**
     * Replaced on every list rebuild before the adapter that calls it is created, so the load-more
     * button always has a task to run.
     */
    private Runnable loadMoreOfflineMembersTask = null;

    /**
     * Host callbacks; the room path returned here also decides whether a finished rebuild is still
     * current.
     */
    public interface RoomMemberListingFragmentListener {
        void onRoomMemberClicked(final RoomListEntry room);
        String getRoomName();
        RoomPath getRoomPath();
        String getRenneFenImageId();
    }

    public static RoomMemberListingFragment newInstance(final boolean isPrivateRoom) {
        final Bundle args = new Bundle();
        args.putBoolean(BUNDLE_IS_PRIVATE_ROOM, isPrivateRoom);

        final RoomMemberListingFragment f = new RoomMemberListingFragment();
        f.setArguments(args);

        return f;
    }

    /**
     * A context that does not implement the listener fails at attach time with a
     * ClassCastException naming the context, rather than failing later on first use.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            callback = (RoomMemberListingFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement RoomMemberListingFragmentListener");
        }
    }

    /**
     * Only position and nick come back from saved state. The adapter and layout manager do not
     * exist yet, so restoring is deferred until the first list arrives.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(LayoutIds.fragment_room_member_list, container, false);

        loadingIndicatorView = (ProgressBar) v.findViewById(ViewIds.loading_indicator_view);
        verticalRecyclerView = (RecyclerView) v.findViewById(ViewIds.vertical_recycler_view);
        verticalRecyclerView.setHasFixedSize(true);

        headerNameView = (TextView) v.findViewById(ViewIds.header_name_view);
        headerBackgroundProfilePicView = (ImageLoaderView) v.findViewById(ViewIds.background_header_image_view);
        headerBackgroundProfilePicView.setIsDarkened(true);
        privateRoomInviteMemberButton = (Button) v.findViewById(ViewIds.private_room_invite_button);

        if (savedInstanceState != null) {
            firstVisiblePosition = savedInstanceState.getInt(EXTRA_FIRST_VISIBLE_POSITION);
            firstVisibleNick = savedInstanceState.getParcelable(EXTRA_FIRST_VISIBLE_NICK);
        }

        return v;
    }

    /**
     * Snapshots the scroll place so onResume and the next rebuild can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        calculateLastPositionAndOffset();
    }

    /**
     * layoutManager is created in onViewCreated, which runs before onResume. Here the saved
     * position is scrolled to with a zero offset, unlike the rebuild path, which adds the saved
     * top offset plus 40dp.
     */
    @Override
    public void onResume() {
        super.onResume();
        final String renneFenImageId = callback.getRenneFenImageId();
        final String roomName = callback.getRoomName();

        if (ViewUtils.hasText(renneFenImageId)) {
            ImageCacheManager.getInstance().setProfileImage(renneFenImageId, headerBackgroundProfilePicView, 4);
        }

        if (ViewUtils.hasLength(roomName)) {
            headerNameView.setText(roomName);
        }

        layoutManager.scrollToPositionWithOffset(firstVisiblePosition, 0);
    }

    /**
     * Recomputes first so the bundle holds the current scroll place, not the one from the last
     * pause or scroll-state change.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        calculateLastPositionAndOffset();
        outState.putInt(EXTRA_FIRST_VISIBLE_POSITION, firstVisiblePosition);
        outState.putParcelable(EXTRA_FIRST_VISIBLE_NICK, firstVisibleNick);
    }

    /**
     * Sets up the list, the invite button and the member subscription. The subscription needs
     * callback from onAttach and the views from onCreateView.
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        verticalRecyclerView.setLayoutManager(layoutManager);
        // Keep the parent from intercepting touches while the list is being dragged
        verticalRecyclerView.setOnTouchListener(new RecyclerView.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                }
                return false;
            }
        });
        verticalRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            // Recording on each scroll-state change keeps the stored position current while the
            // user scrolls.
            @Override
            public void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                calculateLastPositionAndOffset();
            }
        });

        Boolean isPrivateRoom = requireArguments().getBoolean(BUNDLE_IS_PRIVATE_ROOM);

        // In a private room, a click opens the invite screen for the listener's room path and
        // name. In other rooms the button is removed from layout entirely.
        if (isPrivateRoom) {
            privateRoomInviteMemberButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        PrivateRoomMemberInviteActivity.startPrivateRoomInviteActivity(getActivity(), callback.getRoomPath(), callback.getRoomName());
                    }
                }
            });

            privateRoomInviteMemberButton.setVisibility(View.VISIBLE);
        } else {
            privateRoomInviteMemberButton.setVisibility(View.GONE);
        }

        // The button starts disabled in every room and is only enabled through
        // setPrivateRoomChatMemberInviteButtonEnabled.
        privateRoomInviteMemberButton.setEnabled(false);

        final Observable memberListStates = RoomManager.getInstance().observeMemberUpdates(callback.getRoomPath());
        // Throws NullPointerException here if observeMemberUpdates returns null.
        Objects.requireNonNull(memberListStates);
        // Work is subscribed on the io scheduler and results are delivered on the main thread, so
        // handleMemberListState can touch views. The subscription is passed to disposeOnDestroy.
        // The error consumer does nothing, and an error ends the stream without changing the view.
        disposeOnDestroy(memberListStates
                .observeOn(AppSchedulers.mainThread())
                .subscribeOn(AppSchedulers.io())
                .subscribe(state -> handleMemberListState((MemberListState) state), throwable -> {
                }));
    }

    /**
     * Maps each state type to a rebuild. Loading and Paging suppress the end-of-list placeholder.
     * Success passes its more-pages flag. Error passes false for both flags, so the non-VIP
     * placeholder is added. An empty Loading or Error state shows the spinner instead, while an
     * empty Success still shows the list. Other state types are ignored.
     */
    private void handleMemberListState(final MemberListState state) {
        state.toString();
        if (state instanceof MemberListState.LoadingState) {
            if (!state.getMembers().isEmpty()) {
                loadingIndicatorView.setVisibility(View.GONE);
                verticalRecyclerView.setVisibility(View.VISIBLE);
                final List<RoomListEntry> members = new LinkedList<>();
                for (final MemberData member : (List<MemberData>) state.getMembers()) {
                    members.add(RoomListEntry.fromRoom(member));
                }
                onMemberListReceived(callback.getRoomPath(), members, false, true);
            } else {
                loadingIndicatorView.setVisibility(View.VISIBLE);
                verticalRecyclerView.setVisibility(View.GONE);
            }
        } else if (state instanceof MemberListState.PagingState) {
            loadingIndicatorView.setVisibility(View.GONE);
            verticalRecyclerView.setVisibility(View.VISIBLE);
            final List<RoomListEntry> members = new LinkedList<>();
            for (final MemberData member : (List<MemberData>) state.getMembers()) {
                members.add(RoomListEntry.fromRoom(member));
            }
            onMemberListReceived(callback.getRoomPath(), members, false, true);
        } else if (state instanceof MemberListState.SuccessState) {
            final boolean moreItemsToLoad = ((MemberListState.SuccessState) state).getMorePagesAvailable();
            loadingIndicatorView.setVisibility(View.GONE);
            verticalRecyclerView.setVisibility(View.VISIBLE);
            final List<RoomListEntry> members = new LinkedList<>();
            for (final MemberData member : (List<MemberData>) state.getMembers()) {
                members.add(RoomListEntry.fromRoom(member));
            }
            onMemberListReceived(callback.getRoomPath(), members, moreItemsToLoad, false);

        } else if (state instanceof MemberListState.ErrorState) {
            if (!state.getMembers().isEmpty()) {
                loadingIndicatorView.setVisibility(View.GONE);
                verticalRecyclerView.setVisibility(View.VISIBLE);
                final List<RoomListEntry> members = new LinkedList<>();
                for (final MemberData member : (List<MemberData>) state.getMembers()) {
                    members.add(RoomListEntry.fromRoom(member));
                }
                onMemberListReceived(callback.getRoomPath(), members, false, false);
            } else {
                loadingIndicatorView.setVisibility(View.VISIBLE);
                verticalRecyclerView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Two-stage rebuild: the three RoomManager flags are read off the main thread and passed to
     * the adapter constructor, then the list is rebuilt on the UI thread. The returned room path
     * is compared before anything is shown.
     */
    private void onMemberListReceived(final RoomPath roomPath, final List<RoomListEntry> members, final boolean moreItemsToLoad, final boolean dontShowNoMoreItemsWarning) {
        ThreadUtils.runOffMainThread(new Runnable() {
            @Override
            public void run() {
                final boolean shouldShowOnlineProfileStars = RoomManager.getInstance().isRoomOpen(roomPath);
                final boolean shouldShowOfflineProfileStars = RoomManager.getInstance().isRoomPinned(roomPath);
                final boolean shouldShowExtraLargeProfileImageThumbs = RoomManager.getInstance().isRoomVisible(roomPath);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //The user has switched rooms since we underwent the work to get
                        //this element, we do nothing with it.
                        if (!roomPath.equals(getCallback(RoomMemberListingFragment.this).getRoomPath())) {
                            return;
                        }

                        // Example: members A (inactive), B (active), C (active), with
                        // moreItemsToLoad false and dontShowNoMoreItemsWarning false, produce [A,
                        // B, C, non-VIP placeholder], four entries with the offline member first.
                        final List<PlaceholderRoomEntry> shownMembers = new ArrayList<>();

                        final List<RoomListEntry> allOfflineMembers = new LinkedList<>();
                        final List<RoomListEntry> allOnlineMembers = new LinkedList<>();

                        for (final RoomListEntry member : members) {
                            if (member.isActive()) {
                                allOnlineMembers.add(member);
                            } else {
                                allOfflineMembers.add(member);
                            }
                        }

                        for (final RoomListEntry member : allOfflineMembers) {
                            shownMembers.add(new PlaceholderRoomEntry(member.getContact(), member.getAvatar(), member.getName(), member.isActive(), member.getSubtitle(), member.getStatus(), member.isVip(), member.getVipLevel()));
                        }

                        for (final RoomListEntry member : allOnlineMembers) {
                            shownMembers.add(new PlaceholderRoomEntry(member.getContact(), member.getAvatar(), member.getName(), member.isActive(), member.getSubtitle(), member.getStatus(), member.isVip(), member.getVipLevel()));
                        }

                        // A fresh task is created on every rebuild; it reads the room path only
                        // when run, not at creation.
                        loadMoreOfflineMembersTask = new LoadMoreOfflineMembers();

                        verticalHeaderAdapter = new RoomMemberAdapter(shouldShowOnlineProfileStars, shouldShowOfflineProfileStars, shouldShowExtraLargeProfileImageThumbs) {
                            @Override
                            public void onItemClicked(View view, int position) {
                                if (getCallback(RoomMemberListingFragment.this) == null) return;

                                if (position >= 0 && position < verticalHeaderAdapter.getItemCount()) {
                                    final RoomListEntry member = verticalHeaderAdapter.getMemberBestEffort(position);
                                    if (member != null) {
                                        getCallback(RoomMemberListingFragment.this).onRoomMemberClicked(member);
                                    }
                                }
                            }

                            @Override
                            public void onLoadMoreButtonClicked() {
                                getLoadMoreOfflineMembersTask(RoomMemberListingFragment.this).run();
                            }
                        };

                        // Exactly one trailing row is added when more pages exist. Otherwise the
                        // non-VIP row is added unless the caller suppressed it, in which case no
                        // trailing row is added.
                        if (moreItemsToLoad) {
                            shownMembers.add(PlaceholderRoomEntry.createVipPlaceholder());
                        } else if (dontShowNoMoreItemsWarning == false) {
                            shownMembers.add(PlaceholderRoomEntry.createNonVipPlaceholder());
                        }

                        // A new adapter replaces the old one on every update, so scroll position
                        // is lost and must be restored below.
                        verticalHeaderAdapter.setData(shownMembers);
                        verticalRecyclerView.setAdapter(verticalHeaderAdapter);

                        // If the remembered nick is found in the new list, its index wins. If it
                        // is not found, the previous position is kept unchanged. Without a nick,
                        // the position is clamped to the last item: a stored position 10 with 4
                        // items becomes 3, and with 0 items the result is -1.
                        if (getFirstVisibleNick(RoomMemberListingFragment.this) != null) {
                            int groupNickPosition = findNickPosition(getFirstVisibleNick(RoomMemberListingFragment.this), shownMembers);
                            if (groupNickPosition != -1) {
                                setFirstVisiblePosition(RoomMemberListingFragment.this, groupNickPosition);
                            }
                        } else {
                            setFirstVisiblePosition(RoomMemberListingFragment.this, Math.min(getVerticalHeaderAdapter(RoomMemberListingFragment.this).getItemCount() - 1, getFirstVisiblePosition(RoomMemberListingFragment.this)));
                        }
                        // The offset is the first child's last recorded top plus 40dp converted to
                        // pixels. For example, a top of -30px plus 40dp is the value passed.
                        getLayoutManager(RoomMemberListingFragment.this).scrollToPositionWithOffset(getFirstVisiblePosition(RoomMemberListingFragment.this), getFirstVisibleNickTopOffsetPx(RoomMemberListingFragment.this) + ViewUtils.dipToPixelsLegacy(40F));
                    }
                });
            }
        });
    }

    /**
     * Subscribes to observeMembers, takes at most one emission and discards it. Only the side
     * effect of subscribing matters here; the list itself updates through the observeMemberUpdates
     * stream.
     */
    public void refreshMemberListing() {
        RoomManager.getInstance().observeMembers(callback.getRoomPath()).observeOn(AppSchedulers.mainThread()).take(1L).ignoreElements().subscribe();
    }

    /**
     * Linear scan that compares each entry's contact to targetNick using equals. It returns the
     * first matching index, or -1 if none match. targetNick must be non-null; the only caller
     * checks for this.
     */
    private static int findRoomsNickPosition(final ControlNick targetNick, final List<PlaceholderRoomEntry> entries) {
        int i=0;
        for (final RoomListEntry entry : entries) {
            if (targetNick.equals(entry.getContact())) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Does nothing until both the adapter and layout manager exist. findFirstVisibleItemPosition
     * returns -1 for an empty list, which the clamp turns into 0. The offset is the first attached
     * child's top in pixels, negative when it is partly scrolled off, or 0 when there are no
     * children.
     */
    private void calculateLastPositionAndOffset() {
        if (verticalHeaderAdapter != null && layoutManager != null) {
            firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
            firstVisibleNickTopOffsetPx = (layoutManager.getChildAt(0) != null ? layoutManager.getChildAt(0).getTop() : 0) ;

            firstVisiblePosition = Math.max(0, firstVisiblePosition);
            // A position inside the list with a null best-effort member leaves the previous nick
            // in place. A position at or past the end clears the nick, so the next rebuild falls
            // back to the clamped raw position.
            if (firstVisiblePosition < verticalHeaderAdapter.getItemCount()) {
                final RoomListEntry member = verticalHeaderAdapter.getMemberBestEffort(firstVisiblePosition);
                if (member != null) {
                    firstVisibleNick = member.getContact();
                }
            } else {
                firstVisibleNick = null;
            }
        }
    }

    /**
     * Callable only after onCreateView has set the button; the host uses this to enable inviting.
     */
    public void setPrivateRoomChatMemberInviteButtonEnabled(final boolean enabled) {
        privateRoomInviteMemberButton.setEnabled(enabled);
    }

    /**
     * Load-more action: asks RoomManager to reset the current room on the main thread, using the
     * listener's room path at the time of the click. The private constructor limits creation to
     * this fragment.
     */
    public class LoadMoreOfflineMembers implements Runnable {
        private LoadMoreOfflineMembers() {}

        @Override
        public void run() {
            RoomManager.getInstance().resetRoomOnMain(getCallback(RoomMemberListingFragment.this).getRoomPath());
        }
    }

    /**
     * Static accessors for instance state, used by the anonymous adapter and Runnables inside
     * onMemberListReceived to read and write fields on the enclosing fragment.
     */
    public static RoomMemberListingFragmentListener getCallback(RoomMemberListingFragment instance) {
        return instance.callback;
    }

    public static int getFirstVisiblePosition(RoomMemberListingFragment instance) {
        return instance.firstVisiblePosition;
    }

    /**
     * Written only by the rebuild path; later scroll events overwrite it through
     * calculateLastPositionAndOffset.
     */
    public static void setFirstVisiblePosition(RoomMemberListingFragment instance, int value) {
        instance.firstVisiblePosition = value;
    }

    public static ControlNick getFirstVisibleNick(RoomMemberListingFragment instance) {
        return instance.firstVisibleNick;
    }

    public static int getFirstVisibleNickTopOffsetPx(RoomMemberListingFragment instance) {
        return instance.firstVisibleNickTopOffsetPx;
    }

    public static LinearLayoutManager getLayoutManager(RoomMemberListingFragment instance) {
        return instance.layoutManager;
    }

    public static RoomMemberAdapter getVerticalHeaderAdapter(RoomMemberListingFragment instance) {
        return instance.verticalHeaderAdapter;
    }

    public static void setVerticalHeaderAdapter(RoomMemberListingFragment instance, RoomMemberAdapter value) {
        instance.verticalHeaderAdapter = value;
    }

    public static Runnable getLoadMoreOfflineMembersTask(RoomMemberListingFragment instance) {
        return instance.loadMoreOfflineMembersTask;
    }

    public static void setLoadMoreOfflineMembersTask(RoomMemberListingFragment instance, Runnable value) {
        instance.loadMoreOfflineMembersTask = value;
    }

    /**
     * Lets code outside the instance trigger the same snapshot that pause, save and scroll-state
     * changes take.
     */
    public static void recalculateLastPosition(RoomMemberListingFragment instance) {
        instance.calculateLastPositionAndOffset();
    }

    /**
     * Static wrapper around findRoomsNickPosition with the same -1 result for a missing nick.
     */
    public static int findNickPosition(ControlNick contact, List<PlaceholderRoomEntry> shownMembers) {
        return findRoomsNickPosition(contact, shownMembers);
    }

    /**
     * Null before onCreateView has run.
     */
    public static RecyclerView getVerticalRecyclerView(RoomMemberListingFragment instance) {
        return instance.verticalRecyclerView;
    }
}
