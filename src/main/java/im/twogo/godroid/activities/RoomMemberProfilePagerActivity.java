/*
 * Shows a swipeable pager of room member profiles, one fragment page per member, opening on the
 * member whose control nick was passed at launch. startActivity packs the extras, and onCreate
 * reads them, or the saved instance state after recreation, builds the adapter, positions the
 * pager and sets up left and right chevron buttons that fade out after a delay. The adapter's
 * primary-fragment callback moves the current position and tells every live page whether it is the
 * primary one; pages report their load state back, and that drives which options menu items
 * appear. While resumed, the activity listens for room events and appends newly received members
 * to the pager. The field startingRoomsControlNick is shared state throughout: it is reassigned to
 * the selected member and used to find positions, match load callbacks and build reports.
 */
package im.twogo.godroid.activities;

import adapters.GoFragmentPagerAdapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.contacts.FeatureFlags;
import core.RoomMember;

import fragments.ProfileAlbumImageListFragment;
import fragments.RoomMemberProfileFragmentPage;

import im.twogo.godroid.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.chat.room.ControlNick;
import app.chat.room.DisplayNick;
import app.chat.room.RoomManager;
import rooms.RoomMessageRef;
import app.chat.room.RoomPath;

import reporting.ErrorReporter;

import listeners.RoomEventListener;

import app.db.ThemeUtils;

import views.GoViewPager;

import androidx.viewpager.widget.ViewPager;

public final class RoomMemberProfilePagerActivity extends GoActivity implements RoomMemberProfileFragmentPage.RoomMemberProfileFragmentPageListener, RoomEventListener, ProfileAlbumImageListFragment.ProfileAlbumImageListener {

	/**
	 * Given to the view pager so that its log output is tagged with this activity.
	 */
	private static final String LOG_TAG = "RoomMemberProfilePagerActivity";

	/**
	 * Keys used both in the launch intent and in the saved instance state bundle; the scroll-left
	 * preference is only ever read from saved state.
	 */
	private static final String EXTRA_IS_PRIVATE_ROOM = "roomIsPrivate";
	private static final String EXTRA_ROOM_PATH = "roomPath";
	private static final String EXTRA_STARTING_ROOMS_DISPLAY_NICK = "startingRoomsDisplayNick";
	private static final String EXTRA_STARTING_ROOMS_CONTROL_NICK = "startingRoomsControlNick";
	private static final String EXTRA_SCROLL_LEFT_PREFERENCE = "scrollLeftPreference";
	private static final String EXTRA_MEMBER_LIST = "member_list";

	/**
	 * Always read from the intent, never from saved state; passed to the adapter, to every page
	 * and to each profile preload.
	 */
	private RoomPath roomPath;

	/**
	 * True when the last page change moved to a lower index; it is saved and restored with the
	 * instance state.
	 */
	private boolean scrollLeftPreference;
	/**
	 * Index of the page that is currently primary; updated by onPrimaryFragmentChosen and
	 * recomputed whenever the member list changes.
	 */
	private int currentProfilePosition;
	private int previousProfilePosition;

	private boolean isPrivateRoom;

	/**
	 * Reassigned in onPrimaryFragmentChosen to the selected member's nick, so after the first page
	 * change it tracks the profile on screen rather than the launch member.
	 */
	private ControlNick startingRoomsControlNick;
	/**
	 * Set from the primary page's load callback; compared with the user's own display nick to pick
	 * which set of menu items is shown.
	 */
	private DisplayNick startingRoomsDisplayNick;
	private boolean ignored;
	/**
	 * The options menu stays empty until this is true; dragging and page loading reset it to
	 * false.
	 */
	private boolean currentProfileLoaded;

	/**
	 * The activity's own member list; the adapter keeps a separate copy, so changes made here only
	 * reach the pager after setData.
	 */
	private ArrayList<RoomMember> roomMembers;

	private RoomMemberProfileFragmentPager fragmentAdapter;
	private GoViewPager viewPager;
	private ImageButton slideRightButton;
	private ImageButton slideLeftButton;
	/**
	 * Read once in onCreate; when false, swiping is off, the page listener is never added and the
	 * chevrons stay hidden.
	 */
	private volatile boolean allowProfileScrolling;
	/**
	 * Main-looper handler for the delayed chevron hide; callers clear it with
	 * removeCallbacksAndMessages(null) before posting, so only the latest hide timer is pending.
	 */
	private Handler animationDelayHandler;
	/**
	 * Set while the pager sits at an end, so that chevron is not brought back by a drag or a
	 * touch.
	 */
	private boolean dontShowRightButton = false;
	private boolean dontShowLeftButton = false;
	private Toolbar toolbar;
	/**
	 * Primary-colour background with alpha 0, so the toolbar starts out fully transparent.
	 */
	private ColorDrawable actionBarBackground;

	/**
	 * On a fresh start onCreate reads each of these extras; after recreation only the room path
	 * and private flag still come from the intent.
	 */
	public static void startActivity(final Context context, final RoomPath roomPath, final boolean isPrivateRoom, final ControlNick startingRoomsControlNick, final DisplayNick startingRoomsDisplayNick, final ArrayList<RoomMember> roomMembers) {
		final Intent intent = new Intent(context, RoomMemberProfilePagerActivity.class);
		intent.putExtra(EXTRA_IS_PRIVATE_ROOM, isPrivateRoom);
		intent.putExtra(EXTRA_ROOM_PATH, roomPath);
		intent.putExtra(EXTRA_STARTING_ROOMS_CONTROL_NICK, startingRoomsControlNick);
		intent.putExtra(EXTRA_STARTING_ROOMS_DISPLAY_NICK, startingRoomsDisplayNick);
		intent.putParcelableArrayListExtra(EXTRA_MEMBER_LIST, roomMembers);
		context.startActivity(intent);
	}

	/**
	 * Added to the pager only when profile scrolling is allowed.
	 */
	private final ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int i, float v, int i1) {
		}

		@Override
		public void onPageSelected(final int position) {

			// Preload the profiles of the neighbouring pages
			if (position - 1 >= 0) {
				final RoomMember leftMember = fragmentAdapter.getMemberAtPosition(position - 1);
				RoomManager.getInstance().preloadProfile(new RoomMessageRef(roomPath, leftMember.getControlNick()));
			}

			if (position + 1 <= fragmentAdapter.getCount() - 1) {
				final RoomMember rightMember = fragmentAdapter.getMemberAtPosition(position + 1);
				RoomManager.getInstance().preloadProfile(new RoomMessageRef(roomPath, rightMember.getControlNick()));
			}

			// On the last page the right chevron is hidden and barred from reappearing. The
			// visibility checks keep a fade animation from replaying on a button already in the
			// target state.
			if (position == fragmentAdapter.getCount() - 1) {
				dontShowRightButton = true;
				if (slideRightButton.getVisibility() == View.VISIBLE) {
					final Animation hideRight = AnimationUtils.loadAnimation(RoomMemberProfilePagerActivity.this, R.anim.button_chevron_fade_out);
					slideRightButton.startAnimation(hideRight);
					slideRightButton.setVisibility(View.INVISIBLE);
				}
			} else {
				dontShowRightButton = false;
				if (slideRightButton.getVisibility() == View.INVISIBLE) {
					final Animation showRight = AnimationUtils.loadAnimation(RoomMemberProfilePagerActivity.this, R.anim.button_chevron_fade_in);
					slideRightButton.startAnimation(showRight);
					slideRightButton.setVisibility(View.VISIBLE);
				}
			}

			// The same rule mirrored for the first page and the left chevron.
			if (position == 0) {
				dontShowLeftButton = true;
				if (slideLeftButton.getVisibility() == View.VISIBLE) {
					final Animation hideLeft = AnimationUtils.loadAnimation(RoomMemberProfilePagerActivity.this, R.anim.button_chevron_fade_out);
					slideLeftButton.startAnimation(hideLeft);
					slideLeftButton.setVisibility(View.INVISIBLE);
				}
			} else {
				dontShowLeftButton = false;
				if (slideLeftButton.getVisibility() == View.INVISIBLE) {
					final Animation showLeft = AnimationUtils.loadAnimation(RoomMemberProfilePagerActivity.this, R.anim.button_chevron_fade_in);
					slideLeftButton.startAnimation(showLeft);
					slideLeftButton.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		public void onPageScrollStateChanged(final int state) {

			// 1 and 0 are the ViewPager's dragging and idle scroll states; the settling state is
			// not handled here.
			if (state == 1) { // dragging
				// A drag marks the profile as not loaded and rebuilds the menu, so its actions are
				// not offered for a page that may be leaving.
				currentProfileLoaded = false;
				supportInvalidateOptionsMenu();
				if (slideRightButton.getVisibility() == View.INVISIBLE && !dontShowRightButton) {
					final Animation showRight = AnimationUtils.loadAnimation(RoomMemberProfilePagerActivity.this, R.anim.button_chevron_fade_in);
					slideRightButton.startAnimation(showRight);
					slideRightButton.setVisibility(View.VISIBLE);
				}

				if (slideLeftButton.getVisibility() == View.INVISIBLE && !dontShowLeftButton) {
					final Animation showLeft = AnimationUtils.loadAnimation(RoomMemberProfilePagerActivity.this, R.anim.button_chevron_fade_in);
					slideLeftButton.startAnimation(showLeft);
					slideLeftButton.setVisibility(View.VISIBLE);
				}
			} else if (state == 0) { // idle
				// Once the pager is idle, the load state is re-read from the page now primary. If
				// that page does not exist yet, the flag stays false until the fragment reports
				// in.
				final RoomMemberProfileFragmentPage page = (RoomMemberProfileFragmentPage) fragmentAdapter.getFragmentIfExists(currentProfilePosition);
				if (page != null) {
					currentProfileLoaded = page.fragmentProfileLoaded();
				}
				supportInvalidateOptionsMenu();

				// Chevrons fade out 1500 ms after the pager settles; any earlier pending hide is
				// cancelled first.
				animationDelayHandler.removeCallbacksAndMessages(null);
				animationDelayHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (slideRightButton.getVisibility() == View.VISIBLE) {
							final Animation hideRight = AnimationUtils.loadAnimation(RoomMemberProfilePagerActivity.this, R.anim.button_chevron_fade_out);
							slideRightButton.startAnimation(hideRight);
							slideRightButton.setVisibility(View.INVISIBLE);
						}

						if (slideLeftButton.getVisibility() == View.VISIBLE) {
							final Animation hideLeft = AnimationUtils.loadAnimation(RoomMemberProfilePagerActivity.this, R.anim.button_chevron_fade_out);
							slideLeftButton.startAnimation(hideLeft);
							slideLeftButton.setVisibility(View.INVISIBLE);
						}
					}
				}, 1500);
			}
		}
	};

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		// The theme is applied before super.onCreate so that it takes effect for the views this
		// activity creates.
		ThemeUtils.applyTheme(this);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.room_profile_pager_activity);
		toolbar = (Toolbar) findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setElevation(0);
		getSupportActionBar().setTitle("");

		// Read before the pager is set up, because it decides both swipe permission and whether
		// the page listener is added.
		allowProfileScrolling = FeatureFlags.isProfileScrollingAllowed();

		final int colorPrimary = ThemeUtils.resolveAttrData(this, R.attr.colorPrimary, true);
		actionBarBackground = new ColorDrawable(colorPrimary);
		actionBarBackground.setAlpha(0);
		getSupportActionBar().setBackgroundDrawable(actionBarBackground);

		viewPager = (GoViewPager) findViewById(R.id.pager);
		viewPager.setLogTag(LOG_TAG);
		viewPager.setAllowViewSwiping(allowProfileScrolling);
		if (allowProfileScrolling) {
			viewPager.addOnPageChangeListener(onPageChangeListener);
		}

		slideRightButton = (ImageButton) findViewById(R.id.fab_right);
		slideLeftButton = (ImageButton) findViewById(R.id.fab_left);

		animationDelayHandler = new Handler(Looper.getMainLooper());

		// Each chevron moves one page, bounded by the adapter count. The position itself is
		// updated later, through the adapter's primary-fragment callback.
		slideRightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (!allowProfileScrolling) {
					return;
				}
				if (currentProfilePosition < fragmentAdapter.getCount() - 1) {
					viewPager.setCurrentItem(currentProfilePosition + 1);
				}
			}
		});

		slideLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (!allowProfileScrolling) {
					return;
				}
				if (currentProfilePosition > 0) {
					viewPager.setCurrentItem(currentProfilePosition - 1);
				}
			}
		});

		final Intent intent = getIntent();
		isPrivateRoom = intent.getBooleanExtra(EXTRA_IS_PRIVATE_ROOM, false);
		roomPath = intent.getParcelableExtra(EXTRA_ROOM_PATH);

		// After recreation the nick, member list and scroll preference come from saved state, so
		// the pager reopens on the last selected member rather than the one it was launched with.
		if (savedInstanceState != null) {
			startingRoomsControlNick = savedInstanceState.getParcelable(EXTRA_STARTING_ROOMS_CONTROL_NICK);
			startingRoomsDisplayNick = savedInstanceState.getParcelable(EXTRA_STARTING_ROOMS_DISPLAY_NICK);
			roomMembers = savedInstanceState.getParcelableArrayList(EXTRA_MEMBER_LIST);
			scrollLeftPreference = savedInstanceState.getBoolean(EXTRA_SCROLL_LEFT_PREFERENCE);
		} else {
			startingRoomsControlNick = intent.getParcelableExtra(EXTRA_STARTING_ROOMS_CONTROL_NICK);
			startingRoomsDisplayNick = intent.getParcelableExtra(EXTRA_STARTING_ROOMS_DISPLAY_NICK);
			roomMembers = intent.getParcelableArrayListExtra(EXTRA_MEMBER_LIST);
			scrollLeftPreference = false;
		}

		// Anonymous subclass that forwards the adapter's primary-fragment callback to the
		// activity's private handler.
		fragmentAdapter = new RoomMemberProfileFragmentPager(getSupportFragmentManager(), roomPath) {
			@Override
			public void onPrimaryFragmentChosen(final Fragment fragment, final int position) {
				RoomMemberProfilePagerActivity.this.onPrimaryFragmentChosen(fragment, position);
			}
		};

		// A nick that is not in the list gives -1, which is clamped to 0 so the first member
		// opens. The lookup also drops members with a null control nick that it passes before the
		// match.
		currentProfilePosition = Math.max(0, findRoomsNickPosition(startingRoomsControlNick, roomMembers));

		fragmentAdapter.setData(roomMembers);
		viewPager.setAdapter(fragmentAdapter);
		// Keeps up to three pages alive on each side, so getFragmentIfExists can still find those
		// pages.
		viewPager.setOffscreenPageLimit(3);
		viewPager.setCurrentItem(currentProfilePosition, false);

		if (allowProfileScrolling) {
			// With a single member there is nowhere to go, so both chevrons are hidden and barred.
			if (roomMembers.size() == 1) {
				slideLeftButton.setVisibility(View.INVISIBLE);
				slideRightButton.setVisibility(View.INVISIBLE);
				dontShowLeftButton = true;
				dontShowRightButton = true;
			} else {
				if (shouldShowLeftButton(startingRoomsControlNick, roomMembers)) {
					slideLeftButton.setVisibility(View.VISIBLE);
					dontShowLeftButton = false;
				} else {
					slideLeftButton.setVisibility(View.INVISIBLE);
					dontShowLeftButton = true;
				}

				if (shouldShowRightButton(startingRoomsControlNick, roomMembers)) {
					slideRightButton.setVisibility(View.VISIBLE);
					dontShowRightButton = false;
				} else {
					slideRightButton.setVisibility(View.INVISIBLE);
					dontShowRightButton = true;
				}
			}

			// The initial chevrons fade out after 1500 ms.
			animationDelayHandler.removeCallbacksAndMessages(null);
			animationDelayHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (slideRightButton.getVisibility() == View.VISIBLE) {
						final Animation hideRight = AnimationUtils.loadAnimation(RoomMemberProfilePagerActivity.this, R.anim.button_chevron_fade_out);
						slideRightButton.startAnimation(hideRight);
						slideRightButton.setVisibility(View.INVISIBLE);
					}

					if (slideLeftButton.getVisibility() == View.VISIBLE) {
						final Animation hideLeft = AnimationUtils.loadAnimation(RoomMemberProfilePagerActivity.this, R.anim.button_chevron_fade_out);
						slideLeftButton.startAnimation(hideLeft);
						slideLeftButton.setVisibility(View.INVISIBLE);
					}
				}
			}, 1500);
		} else {
			// With scrolling disabled, every path that shows a chevron either checks
			// allowProfileScrolling first or belongs to the listener that was never added.
			slideLeftButton.setVisibility(View.INVISIBLE);
			slideRightButton.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Nothing is inflated until the primary profile has loaded. For another member's profile,
		// mute or unmute is shown according to the ignored flag, and report is hidden in private
		// rooms; for the user's own profile, only profile settings is shown.
		if (currentProfileLoaded && !isMyRenneFen(startingRoomsDisplayNick)) {
			getMenuInflater().inflate(R.menu.room_profile_menu, menu);
			final MenuItem profileSettings = menu.findItem(R.id.action_profile_settings);
			profileSettings.setVisible(false);
			if (!ignored) {
				final MenuItem muteUser = menu.findItem(R.id.action_mute);
				muteUser.setVisible(true);

				final MenuItem unMuteUser = menu.findItem(R.id.action_unmute);
				unMuteUser.setVisible(false);
			} else {
				final MenuItem muteUser = menu.findItem(R.id.action_mute);
				muteUser.setVisible(false);

				final MenuItem unMuteUser = menu.findItem(R.id.action_unmute);
				unMuteUser.setVisible(true);
			}
			final MenuItem reportUser = menu.findItem(R.id.action_report);
			reportUser.setVisible(!isPrivateRoom); //private room does not need report issue/abuse option
		} else if (currentProfileLoaded && isMyRenneFen(startingRoomsDisplayNick)) {
			getMenuInflater().inflate(R.menu.room_profile_menu, menu);
			final MenuItem profileSettings = menu.findItem(R.id.action_profile_settings);
			profileSettings.setVisible(true);
			final MenuItem menuMUtuUser = menu.findItem(R.id.action_mute);
			menuMUtuUser.setVisible(false);
			final MenuItem unMuteUser = menu.findItem(R.id.action_unmute);
			unMuteUser.setVisible(false);
			final MenuItem reportUser = menu.findItem(R.id.action_report);
			reportUser.setVisible(false);
		}
		return true;
	}

	/**
	 * Called by the adapter when a page becomes primary; a null fragment is ignored.
	 */
	private void onPrimaryFragmentChosen(Fragment fragment, int position) {

		if (fragment == null) {
			return;
		}

		// Records the direction of travel. Example: moving from position 3 to 2 sets
		// previousProfilePosition to 3 and scrollLeftPreference to true.
		if (currentProfilePosition != position) {
			previousProfilePosition = currentProfilePosition;
			currentProfilePosition = position;
			scrollLeftPreference = previousProfilePosition > currentProfilePosition;
		}

		RoomMember member = fragmentAdapter.getMemberAtPosition(position);
		currentProfilePosition = position;

		((RoomMemberProfileFragmentPage) fragment).fragmentPagedTo(this, true, startingRoomsControlNick = member.getControlNick(), roomPath, member.getMemberInfo());

		// Every other page still alive is told it is no longer primary; pages the adapter has not
		// created return null and are skipped.
		for (int i = 0; i < fragmentAdapter.getCount(); i++) {
			if (i != position) {
				final RoomMemberProfileFragmentPage prevFragment = (RoomMemberProfileFragmentPage) fragmentAdapter.getFragmentIfExists(i);
				if (prevFragment != null) {
					final RoomMember m = fragmentAdapter.getMemberAtPosition(i);
					prevFragment.fragmentPagedTo(this, false, m.getControlNick(), roomPath, m.getMemberInfo());
				}
			}
		}
	}


	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_profile_settings:
				RoomsProfileEditActivity.startActivity(this);
				return true;

			case R.id.action_report:
				// Reports the profile on screen, using the nicks tracked from paging and loading;
				// the number 124 is passed on unchanged.
				RenneFenReportUserActivity.startActivity(this, startingRoomsControlNick, startingRoomsDisplayNick, roomPath, 124);
				return true;

			case R.id.action_mute:
				// Mute and unmute are handled by the current page; its new state comes back
				// through onIgnoredStatusChanged.
				final RoomMemberProfileFragmentPage page = (RoomMemberProfileFragmentPage) fragmentAdapter.getFragmentIfExists(currentProfilePosition);
				if (page != null) {
					page.ignore();
				}
				return true;

			case R.id.action_unmute:
				final RoomMemberProfileFragmentPage page2 = (RoomMemberProfileFragmentPage) fragmentAdapter.getFragmentIfExists(currentProfilePosition);
				if (page2 != null) {
					page2.unignore();
				}
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with onResumeFragments, so member list events are only handled while the activity
		// is in the foreground.
		RoomManager.getInstance().removeRoomEventListener(this);
	}

	@Override
	public void onResumeFragments() {
		super.onResumeFragments();
		RoomManager.getInstance().addRoomEventListener(this);
	}

	@Override
	public boolean memberListDrawerOpen() {
		return true;
	}

	@Override
	public RoomPath getRoomPath() {
		return roomPath;
	}

	@Override
	public void fragmentProfileLoadedSuccessfully(final ControlNick targetNick, final DisplayNick targetDisplayNick, final boolean ignored) {
		// Only the page matching the current nick updates the shared load state, but the menu is
		// rebuilt for every callback.
		if (targetNick.equals(startingRoomsControlNick)) {
			currentProfileLoaded = true;
			this.startingRoomsDisplayNick = targetDisplayNick;
			this.ignored = ignored;
		}
		supportInvalidateOptionsMenu();
	}

	@Override
	public void fragmentProfileLoading() {
		// Clears the loaded flag so the menu empties while the page loads.
		currentProfileLoaded = false;
		supportInvalidateOptionsMenu();
	}

	@Override
	public void fragmentRequestsDismissal() {
		finish();
	}

	@Override
	public void onMemberListLoading(RoomPath roomPath) {
	}

	@Override
	public void onMemberListReceived(RoomPath roomPath, List<RoomMember> incomingOnlineMembers, List<RoomMember> incomingOfflineMembers, boolean modesreceived) {

		// Runs on the UI thread because it changes the adapter and the pager's position.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Online members come before offline ones; entries with a null control nick are
				// dropped and reported as a logged exception.
				final ArrayList<RoomMember> updatedList = new ArrayList<>();
				updatedList.addAll(incomingOnlineMembers);
				updatedList.addAll(incomingOfflineMembers);

				final Iterator <RoomMember> iterator = updatedList.iterator();
				while (iterator.hasNext()) {
					final RoomMember user = iterator.next();

					if (user.getControlNick() == null) {
						iterator.remove();

						try {
							throw new Exception("Found a null Control Nick while updating the profile pager activity :( and removed the contact entry");
						} catch (Exception e) {
							ErrorReporter.getInstance().logException(e);
						}
					}
				}

				// If the list has the same size and is equal element by element in order, nothing
				// has changed and the pager is left alone.
				if (roomMembers.size() == updatedList.size()) {
					boolean allEqual = true;
					for (int pos = 0; pos < updatedList.size(); pos++) {
						if (!updatedList.get(pos).equals(roomMembers.get(pos))) {
							allEqual = false;
						}
					}

					if (allEqual) {
						return;
					}
				}

				// New members are appended to the end; existing ones are never removed or
				// reordered. Example: existing [A, B] and incoming [B, C] differ at position 0, so
				// C is appended, giving [A, B, C].
				for (int i = 0; i < updatedList.size(); i++) {
					if (!roomMembers.contains(updatedList.get(i))) {
						roomMembers.add(updatedList.get(i));
					}
				}

				// The position is found again by nick after the merge, so the pager stays on the
				// member being viewed.
				currentProfilePosition = findRoomsNickPosition(startingRoomsControlNick, roomMembers);

				fragmentAdapter.setData(roomMembers);
				viewPager.setCurrentItem(currentProfilePosition, false);
			}
		});
	}

	@Override
	public void onOfflineMemberListLoading(RoomPath roomPath) {
	}

	@Override
	public void onRoomTopicReceived(RoomPath roomPath, String topic) {
	}

	@Override
	public void addNewProfileAlbumImage(int type) {
	}

	/**
	 * Returns the index of the member with this nick, or -1 when there is no match or the list is
	 * empty. It also removes null-nick entries passed before the match, each one logged, so the
	 * returned index stays valid for the list as changed. Example: for [A, null, B], searching for
	 * B returns 1.
	 */
	private static int findRoomsNickPosition(final ControlNick controlNick, final List<RoomMember> roomMembers) {
		final Iterator<RoomMember> iterator = roomMembers.iterator();
		int roomsNickPosition = 0;
		while (iterator.hasNext()) {
			final RoomMember user = iterator.next();
			if (user.getControlNick() == null) {
				iterator.remove();

				try {
					throw new Exception("Found a null Control Nick while updating the profile pager activity :( and removed the contact entry");
				} catch (Exception e) {
					ErrorReporter.getInstance().logException(e);
				}

				continue;
			}


			if (user.getControlNick().equals(controlNick)) {
				return roomsNickPosition;
			} else {
				roomsNickPosition++;
			}
		}

		return -1;
	}

	@Deprecated
	private static boolean isMyRenneFen(final DisplayNick targetDisplayNick) {
		return targetDisplayNick.equals(RoomManager.getInstance().getMyDisplayNick());
	}

	@Override
	public void onIgnoredStatusChanged(boolean isIgnored) {
		// Keeps the mute and unmute items in step with the page's state.
		ignored = isIgnored;
		supportInvalidateOptionsMenu();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(EXTRA_STARTING_ROOMS_CONTROL_NICK, startingRoomsControlNick);
		outState.putParcelable(EXTRA_STARTING_ROOMS_DISPLAY_NICK, startingRoomsDisplayNick);
		outState.putBoolean(EXTRA_SCROLL_LEFT_PREFERENCE, scrollLeftPreference);
		outState.putParcelableArrayList(EXTRA_MEMBER_LIST, roomMembers);
	}

	/**
	 * Holds its own copy of the member list; the activity supplies it as an anonymous subclass.
	 */
	public static abstract class RoomMemberProfileFragmentPager extends GoFragmentPagerAdapter {

		private final RoomPath roomPath;
		private final ArrayList<RoomMember> roomMembers = new ArrayList<>();

		public RoomMemberProfileFragmentPager(final FragmentManager fm, final RoomPath roomPath) {
			super(fm);
			this.roomPath = roomPath;
		}

		@Override
		public Fragment getItem(int position) {

			final RoomMember user = roomMembers.get(position);
			return RoomMemberProfileFragmentPage.newInstance(roomPath, user.getUserId(), user.getDisplayNick(), user.getMemberInfo());
		}

		/**
		 * The contents are replaced and then notifyDataSetChanged is called, so the pager re-reads
		 * the count and its pages.
		 */
		public void setData(final ArrayList<RoomMember> incomingOnlineMembers) {
			roomMembers.clear();
			roomMembers.addAll(incomingOnlineMembers);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return roomMembers.size();
		}

		public RoomMember getMemberAtPosition(final int position) {
			return roomMembers.get(position);
		}
	}

	@Override
	public void onUserInteraction() {

		super.onUserInteraction();

		if (allowProfileScrolling) {
			if (slideRightButton.getVisibility() == View.INVISIBLE && !dontShowRightButton) {
				final Animation showRight = AnimationUtils.loadAnimation(RoomMemberProfilePagerActivity.this, R.anim.button_chevron_fade_in);
				slideRightButton.startAnimation(showRight);
				slideRightButton.setVisibility(View.VISIBLE);
			}

			if (slideLeftButton.getVisibility() == View.INVISIBLE && !dontShowLeftButton) {
				final Animation showLeft = AnimationUtils.loadAnimation(RoomMemberProfilePagerActivity.this, R.anim.button_chevron_fade_in);
				slideLeftButton.startAnimation(showLeft);
				slideLeftButton.setVisibility(View.VISIBLE);
			}

			animationDelayHandler.removeCallbacksAndMessages(null);
			animationDelayHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (slideRightButton.getVisibility() == View.VISIBLE) {
						final Animation hideRight = AnimationUtils.loadAnimation(RoomMemberProfilePagerActivity.this, R.anim.button_chevron_fade_out);
						slideRightButton.startAnimation(hideRight);
						slideRightButton.setVisibility(View.INVISIBLE);
					}

					if (slideLeftButton.getVisibility() == View.VISIBLE) {
						final Animation hideLeft = AnimationUtils.loadAnimation(RoomMemberProfilePagerActivity.this, R.anim.button_chevron_fade_out);
						slideLeftButton.startAnimation(hideLeft);
						slideLeftButton.setVisibility(View.INVISIBLE);
					}
				}
			}, 3000);
		}
	}

	/**
	 * Resolves the nick to a position, which also removes null-nick entries, and hides the chevron
	 * when the nick is absent.
	 */
	private static boolean shouldShowLeftButton(final ControlNick controlNick, final List<RoomMember> roomMembers) {
		final int nickPosition = findRoomsNickPosition(controlNick, roomMembers);
		if (nickPosition == -1) {
			return false;
		} else {
			return shouldShowLeftButton(nickPosition, roomMembers);
		}
	}

	private static boolean shouldShowRightButton(final ControlNick controlNick, final List<RoomMember> roomMembers) {
		final int nickPosition = findRoomsNickPosition(controlNick, roomMembers);
		if (nickPosition == -1) {
			return false;
		} else {
			return shouldShowRightButton(nickPosition, roomMembers);
		}
	}

	/**
	 * Example with 4 members: at page 0 the left chevron is hidden, and at pages 1 to 3 it is
	 * shown.
	 */
	private static boolean shouldShowLeftButton(final int page, final List<RoomMember> roomMembers) {
		if (page == 0) {
			return false;
		} else {
			return roomMembers.size() > 1 && page > 0;
		}
	}

	/**
	 * Example with 4 members: at page 3 the right chevron is hidden, and at pages 0 to 2 it is
	 * shown.
	 */
	private static boolean shouldShowRightButton(final int page, final List<RoomMember> roomMembers) {
		if (page == roomMembers.size() - 1) {
			return false;
		} else {
			return roomMembers.size() > 1 && page < roomMembers.size() - 1;
		}
	}
}
