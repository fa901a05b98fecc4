/*
 * Shows the members of one room as mention candidates in a vertical list, minus the user's own
 * nick, and reports picks and the wanted container height to the host. The host activity must
 * implement MentionListFragmentListener, since onAttach casts the context to it. onViewCreated
 * builds the adapter, sets an initial three-row height and subscribes to the room's member stream.
 * Each non-loading emission rebuilds mentionsList and hands it to the adapter. The adapter's
 * filter callback resizes the container, and its click callback passes the chosen nick to the
 * host.
 */
package fragments;

import app.resources.Dimens;
import app.resources.LayoutIds;
import app.resources.ViewIds;

import adapters.MentionAdapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.room.DisplayNick;
import app.chat.room.RoomManager;
import app.chat.room.RoomPath;

import app.chat.colour.NickColour;

import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Objects;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import app.roster.MemberData;
import app.roster.MemberListState;

/**
 * Fragment that shows the list of mentions.
 */

public class MentionListFragment extends GoFragment {
	/**
	 * Callbacks to the host: a new pixel height for the list container, and the nick the user
	 * tapped.
	 */
	public interface MentionListFragmentListener {
		void adjustContainerViewHeight(int newHeight);
		void onMentionChosen(DisplayNick mention);
	}

	/**
	 * Key used both in the arguments from newInstance and in the saved instance state, so
	 * onViewCreated can read the room path from either.
	 */
	private static final String BUNDLE_VALUE_ROOM_PATH = "room_path";

	private final List<DisplayNick> mentionsList = new ArrayList<>();
	private LinearLayoutManager layoutManager;
	private int mentionsListRowHeight;
	private RoomPath roomPath;
	private RecyclerView mentionsListView;
	private MentionAdapter mentionsAdapter;
	/**
	 * Last height sent to the host, in pixels, derived from the row height and the item count.
	 */
	private int currentMentionsListContainerHeight;
	private ViewGroup loadingLayout;
	private MentionListFragmentListener callback;

	public static MentionListFragment newInstance(@NonNull RoomPath roomPath) {
		final Bundle args = new Bundle();
		args.putParcelable(MentionListFragment.BUNDLE_VALUE_ROOM_PATH, roomPath);
		MentionListFragment f = new MentionListFragment();
		f.setArguments(args);
		return f;
	}

	/**
	 * Passes the query to the adapter through withResumed, and only once both the list view and
	 * the adapter exist.
	 */
	public void filterMentions(String query) {
		withResumed(() -> {
			if (this.mentionsListView != null && this.mentionsAdapter != null) {
				this.mentionsAdapter.setFilter(query);
			}
		});
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// Fails at attach time with a clearer message if the host does not implement the
			// listener.
			this.callback = (MentionListFragmentListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context +
					" must implement MentionListFragmentListener");
		}
	}

	@Override
	public View onCreateView(
		LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
	) {
		super.onCreateView(inflater, container, savedInstanceState);

		final View mentionsListViewLayout = inflater.inflate(
				LayoutIds.fragment_mention_list, container, false);

		this.mentionsListView =  mentionsListViewLayout.findViewById(ViewIds.mention_list_view);
		this.loadingLayout = mentionsListViewLayout.findViewById(ViewIds.loading_spinner_layout);

		return mentionsListViewLayout;
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(MentionListFragment.BUNDLE_VALUE_ROOM_PATH, this.roomPath);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Saved state wins over the arguments, so the room path written in onSaveInstanceState is
		// the one used after recreation.
		if (savedInstanceState != null) {
			this.roomPath = savedInstanceState.getParcelable(BUNDLE_VALUE_ROOM_PATH);
		} else {
			this.roomPath = requireArguments().getParcelable(BUNDLE_VALUE_ROOM_PATH);
		}

		this.mentionsListRowHeight = getResources().getDimensionPixelSize(Dimens.MentionsListRowHeight);
		this.layoutManager = new LinearLayoutManager(getActivity());
		this.layoutManager.setOrientation(RecyclerView.VERTICAL);
		this.mentionsListView.setLayoutManager(MentionListFragment.this.layoutManager);
		// The same colour source is reused below when the member list is replaced.
		final NickColour source = RoomManager.getInstance().getOwnNickColours();
		this.mentionsAdapter = new MentionAdapter(this.mentionsList, source);
		this.mentionsListView.setAdapter(MentionListFragment.this.mentionsAdapter);
		this.mentionsAdapter.setListener(new MentionAdapter.OnMentionListener() {
			// Shows at most three rows, plus half a row when more exist to hint at scrolling. With
			// a 48 px row, 5 items give 3*48 + 24 = 168, 2 items give 96, and 0 items give 0.
			@Override
			public void numItemsFiltered(int numItems) {
			/* max size of containerView */
				MentionListFragment.this.currentMentionsListContainerHeight =
						Math.min(3, numItems) * MentionListFragment.this.mentionsListRowHeight;
			/* Add half a row element when there are more than three items */
				if (numItems > 3) {
					MentionListFragment.this.currentMentionsListContainerHeight +=
							MentionListFragment.this.mentionsListRowHeight / 2;
				}

				if (MentionListFragment.this.callback != null) {
					MentionListFragment.this.callback.adjustContainerViewHeight(
							MentionListFragment.this.currentMentionsListContainerHeight);
				}
			}

			@Override
			public void onMentionClicked(View view, int position) {
				// The position is looked up in the fragment's own mentionsList.
				if (MentionListFragment.this.callback != null) {
					MentionListFragment.this.callback.onMentionChosen(
							MentionListFragment.this.mentionsList.get(position));
				}
			}
		});

		// Starts at three rows before any members arrive, so the container has a size while the
		// spinner shows.
		this.currentMentionsListContainerHeight = 3 * this.mentionsListRowHeight;
		if (this.callback != null) {
			this.callback.adjustContainerViewHeight(this.currentMentionsListContainerHeight);
		}

		// Member updates are observed on the main thread because the handler changes views.
		// requireNonNull throws at once if no room path was found.
		this.disposeOnDestroy(RoomManager.getInstance()
				.observeMembers(Objects.requireNonNull(this.roomPath))
				.subscribeOn(Schedulers.computation())
				.observeOn(AndroidSchedulers.mainThread())
				.doOnNext(roomInfoResult -> {
					final MemberListState memberListState = ((MemberListState) roomInfoResult);

					// While loading, only the spinner shows and the current list is left
					// untouched.
					if (memberListState instanceof MemberListState.LoadingState) {
						this.loadingLayout.setVisibility(View.VISIBLE);
						this.mentionsListView.setVisibility(View.GONE);
						return;
					}

					// The list is cleared and rebuilt on each update, skipping any member whose
					// display nick equals the user's own. If there is no own nick, everyone is
					// kept.
					final DisplayNick displayNick = RoomManager.getInstance().getOwnNick();
					this.mentionsList.clear();
					for (MemberData memberData : (List<MemberData>) memberListState.getMembers()) {
						if (displayNick != null && displayNick.equals(memberData.getDisplayNick())) {
							continue;
						}
						this.mentionsList.add(memberData.getDisplayNick());
					}
					this.mentionsAdapter.setMentions(this.mentionsList, source);
					this.loadingLayout.setVisibility(View.GONE);
					this.mentionsListView.setVisibility(View.VISIBLE);
					this.loadingLayout.setVisibility(View.GONE);
					this.mentionsListView.setVisibility(View.VISIBLE);
				}).subscribe()
		);
	}
}
