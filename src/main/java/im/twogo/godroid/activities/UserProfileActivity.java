/*
 * Shows the signed-in user's own profile, keeps it current and lets the user edit status,
 * presence, mobile number, verification, profile picture and album images. onCreate wires the
 * views and subscribes to the repository's profile stream. Each emitted profile is copied into
 * fields by onUserProfileLoaded and then drawn by updateProfile, which builds the info table
 * through setViewValues. Picture and album edits leave through image-selector activities and come
 * back through onActivityResult, which starts uploads in ImageCacheManager. Upload progress
 * arrives as unsolicited commands, and album callbacks are only acted on between onResumeFragments
 * and onPause.
 */
package im.twogo.godroid.activities;

import app.contacts.ChatRoomSettings;
import app.contacts.ContactItem;

import app.resources.AppStateMonitor;
import app.resources.ArrayIds;
import app.resources.AttrIds;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.MenuIds;
import app.resources.StringResources;
import app.resources.ViewIds;

import adapters.AlbumAdapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.util.Base64;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.image.ImageCacheManager;
import app.image.ProfileAlbumImageState;
import app.image.ProfileAlbumListener;

import app.auth.ConnectionManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.chat.room.DisplayNick;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;

import im.twogo.godroid.GoApp;
import im.twogo.godroid.GoContentProvider;
import im.twogo.godroid.images.album.views.full.ProfileAlbumImagesPagerActivity;
import im.twogo.godroid.images.album.views.thumbnail.ProfileAlbumImageThumbnailsView;
import im.twogo.godroid.rewards.summary.airtime.RewardsSummaryActivity;
import im.twogo.godroid.vip.profile.VipProfileExplainerDialog;

import java.util.Objects;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import app.model.vip.ProfileRepository;
import app.model.vip.UserProfile;

import app.db.CompatUtils;
import app.db.Jid;
import app.db.MessageSlot;
import app.db.Nullable;
import app.db.StarLevel;
import app.db.TextKey;
import app.db.AppPrefs;
import app.db.ViewUtils;

import rewards.AmountPair;
import rewards.WithdrawalInfo;
import utils.file.FileHandle;
import account.AccountManager;

/**
 * This class is responsible for showing the user's current profile to
 * the user and managing user initiated changes.
 */
public class UserProfileActivity extends GoProfile implements ProfileAlbumListener {

	/**
	 * Tag passed to every AppStateMonitor log call in this class.
	 */
	private static final String LOG_TAG = "UserProfileActivity";

	/**
	 * Loader id passed to initLoader on each resume; reusing one id lets the loader manager hand
	 * back the existing loader.
	 */
	private static final int USER_PROFILE_LOADER_ID = 0;

	/**
	 * Intent extras.
	 */
	public static final String EXTRA_CURRENT_USER_JID = "extra_current_user_jid";
	/**
	 * Carries a WithdrawalInfo; onCreate opens the rewards summary only when this extra and
	 * EXTRA_MOBILE_NUMBER are both present.
	 */
	public static final String EXTRA_LAUNCH_REWARDS_SUMMARY = "extra_launch_rewards_summary";
	public static final String EXTRA_MOBILE_NUMBER = "extra_mobile_number";

	/**
	 * Message for profile pic progress updating.
	 */
	public static final String PROFILE_PROGRESS_UPDATE = "PPPU";

	/**
	 * Row positions in the info table for optional rows; setViewValues lowers the later ones by
	 * one for each optional row left out before them.
	 */
	private static final int ROOMS_NICK_INDEX = 9;
	private static final int GO_CREDITS_INDEX = 12;
	private static final int STAR_PROGRESS_INDEX = 13;
	private static final int AIRTIME_INDEX = 14;
	private static final int WITHDRAW_AIRTIME_INDEX = 15;

	/**
	 * Bundle key for the album slot index, sent out in the pass-back bundle with request 128 and
	 * read back in onActivityResult.
	 */
	private static final String CURRENT_PROFILE_ALBUM_INDEX = "current_profile_album_index";

	/** Details about the current user. */
	private String gender = "";
	/**
	 * -1 stands for an unknown age and is also the value kept when the age getter throws.
	 */
	private int age = -1;
	private String location = "";
	private DisplayNick roomsNick = null;
	/**
	 * Both statuses start at -1, which setViewValues shows as the empty-field text, as it does for
	 * any value of 0 or below.
	 */
	private int relStatus = -1;
	private int lfStatus = -1;
	private int goCredits = -1;
	/**
	 * The two reward strings and the mobile number must all be non-empty before the airtime rows
	 * are built.
	 */
	private String rewardDisplayBalance = null;
	private String rewardBalance = null;
	private String mobileNumber = "";

	/**
	 * Star progress values from the profile level; starPercentage is derived from the other two in
	 * onUserProfileLoaded.
	 */
	private int currentStarPoints;
	private int starPointsForNextLevel;
	private double starPercentage;

	protected ImageView verifiedStatusView;
	protected ProgressBar profilePicProgressOverlay;
	protected View profilePicEditOverlay;
	protected ProfileAlbumImageThumbnailsView albumImagesView;

	/**
	 * Action bar background whose alpha follows the scroll position; onCreate sets it fully
	 * transparent.
	 */
	private ColorDrawable actionBarBackground;

	// Album ID of this profile; album callbacks only show a toast when their ID matches it.
	private volatile int localAlbumId = -1;

	@SuppressLint("NewApi")
	@Override
	public void onScrollChanged(ScrollView view, int scrollX, int scrollY,
	                            int oldScrollX, int oldScrollY) {
		// Clamps the scroll to the range 0..header height, so overscroll below 0 gives full
		// transparency and anything past the header stays fully opaque.
		float scrollDiff = Math.min(Math.max(scrollY, 0), profileHeaderHeight);
		float scrollDiffPercentage = scrollDiff / profileHeaderHeight;
		// Maps the fraction to an alpha of 0..255; for example scrollY 150 with a header height of
		// 300 gives 0.5 * 255 = 127.
		int alpha = (int)(scrollDiffPercentage * 0xff);
		actionBarBackground.setAlpha(alpha);
	}

	@SuppressWarnings("squid:S1166")
	public static void changeMobileNumber(Activity activity, String username, String password, String updateNumVersion) {
		String passwordHash;
		String uri = "https://m.messenger.example/changeNumber.php";

		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			// Hashes the UTF-8 bytes of the password and Base64-encodes the 16-byte digest with
			// NO_WRAP, so no line break ends up in the query value.
			passwordHash = new String(Base64.encode(messageDigest.digest(password.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP));
			// Each parameter is URL-encoded, since a Base64 digest may contain '+', '/' and '='.
			// The uri is only reassigned after all three encodings succeed, so if one throws, the
			// base address is opened without a query.
			uri = uri + "?user=" + URLEncoder.encode(username, "UTF-8")
					+ "&pass=" + URLEncoder.encode(passwordHash, "UTF-8")
					+ "&plat=" + URLEncoder.encode(updateNumVersion, "UTF-8");
		} catch (NoSuchAlgorithmException ex) {
			// Turns the checked exception into an unchecked one, so callers never see
			// NoSuchAlgorithmException.
			throw new RuntimeException("No MD5 algorithm!");
		} catch (UnsupportedEncodingException ex) { /* Ignore if no UTF-8 */ }

		WebViewActivity.startActivity(activity, uri);
	}

	private void changePresence() {
		// Only a logged-in session gets the presence picker; each other listed state goes to
		// showErrorDialog instead.
		ConnectionManager.LoginState lState = ConnectionManager.getInstance().getLoginState();
		switch (lState) {
		case LOGGED_IN:
			String[] presenceOptions = getResources().getStringArray(ArrayIds.profile_presence_array);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(StringResources.menu_profile_change_presence);
			builder.setItems(presenceOptions, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Maps the picked row to a presence: row 0 is ONLINE, row 1 is AWAY, and row 2
					// or any other index is INVISIBLE. The order of profile_presence_array must
					// match these rows.
					ContactItem.Presence userPresence = ContactItem.Presence.INVISIBLE;
					switch (which) {
					case 0:
						userPresence = ContactItem.Presence.ONLINE;
						break;
					case 1:
						userPresence = ContactItem.Presence.AWAY;
						break;
					case 2:
					default:
						userPresence = ContactItem.Presence.INVISIBLE;
						break;
					}
					// The presence view is only redrawn from the listener callback with the
					// presence that was actually set, not straight from the user's choice.
					GoApp.updateOwnPresence(userPresence, new ViewUtils.PresenceListener() {
						@Override
						public void onPresenceSet(ContactItem.Presence presenceSet) {
							updateViewsWithPresence(presenceSet, "");
						}
					}, false);
				}
			});
			builder.show();
			return;
		case PRE_LOGIN:
		case AUTO_LOGIN:
		case LOGGING_IN:
		case LOGGED_OUT:
		case SIGNUP:
			showErrorDialog();
			break;
		}
	}

	private void editStatusText(CharSequence statusText) {
		// Passes the current status under "statusText" so the editor opens pre-filled.
		Intent statusIntent = new Intent(UserProfileActivity.this, EditStatusActivity.class);
		statusIntent.putExtra("statusText", statusText);
		statusIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(statusIntent);
	}

	private void onUserProfileLoaded(UserProfile profile) {
		// Copies every displayed value out of the profile into fields; the view code reads these
		// fields, not the profile object.
		presence = GoApp.getPresence();

		// The username comes from the jid's local part, not from the profile.
		username = jid.getLocalPart();
		displayName = profile.getDisplayName();
		profileImageId = profile.getImageId();
		status = ViewUtils.convertText(profile.getStatusMessage(), false);
		gender = profile.getGender();

		try {
			age = profile.getAge();
		} catch (NullPointerException e) {
			/*
			 * If a NullPointerException is thrown from profile.getAge() this
			 * next part is necessary so that the user profile does not crash.
			 */
			age = -1;
		}

		location = profile.getLocation();
		// The rooms nick comes from ChatRoomSettings rather than from the profile, and may be
		// null, which removes its row from the info table.
		roomsNick = ChatRoomSettings.getNick();
		relStatus = profile.getRelationshipStatus();
		lfStatus = profile.getLookingForStatus();
		starLevel = profile.getLevel().getStarLevel().getValue();
		currentStarPoints = profile.getLevel().getPointsAtThisStarLevel();
		starPointsForNextLevel = profile.getLevel().getPointsForNextStarLevel();
		goCredits = profile.getCreditsRemaining();
		rewardDisplayBalance = profile.getReward().getRewardDisplayBalance();
		rewardBalance = profile.getReward().getRewardBalance();
		mobileNumber = profile.getMobileNumber();
		verified = profile.isVerified();
		vip = profile.getVipInformation().getVip();
		vipInformation = profile.getVipInformation();

		// Percentage of the points needed for the next level, for example 30 of 120 gives 25.0.
		// With 0 points needed the double division yields Infinity, or NaN when the points are 0
		// too, and the later int cast turns these into Integer.MAX_VALUE or 0.
		starPercentage = (double)currentStarPoints * 100D / (double)starPointsForNextLevel;
		// Marks the profile as loaded and rebuilds the options menu, so onCreateOptionsMenu can
		// now add the star info item and, for an unverified user, the verify item.
		profileLoaded = true;
		supportInvalidateOptionsMenu();
		// The verified badge stays unclickable from onCreate until a profile has loaded.
		verifiedStatusView.setClickable(true);
		verifiedStatusView.setOnClickListener(v -> onVerifiedStatusClicked());
	}

	/**
	 * Launch the user profile activity.
	 *
	 * @param activity The activity from which the user profile is launched.
	 * @param currentUserJid The current user JID.
	 */
	public static void showUserProfile(Context activity, Jid currentUserJid) {
		AppStateMonitor.getInstance().log(LOG_TAG, "About to launch own profile.");
		Intent launchProfileIntent = new Intent(activity, UserProfileActivity.class);
		// CLEAR_TOP with SINGLE_TOP reuses an instance already in the task and removes any
		// activities stacked above it, instead of pushing a second profile screen.
		launchProfileIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		launchProfileIntent.putExtra(EXTRA_CURRENT_USER_JID, currentUserJid);
		activity.startActivity(launchProfileIntent);
	}

	/**
	 * Launch the user profile activity and open the rewards summary from it.
	 *
	 * @param activity The activity from which the user profile is launched.
	 * @param currentUserJid The current user JID.
	 * @param withdrawalInfo The rewards summary to show.
	 * @param mobileNumber The user's mobile number.
	 */
	public static void showUserProfile(Context activity, Jid currentUserJid, WithdrawalInfo withdrawalInfo, String mobileNumber) {
		AppStateMonitor.getInstance().log(LOG_TAG, "About to launch own profile.");
		Intent launchProfileIntent = new Intent(activity, UserProfileActivity.class);
		launchProfileIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		launchProfileIntent.putExtra(EXTRA_CURRENT_USER_JID, currentUserJid);
		launchProfileIntent.putExtra(EXTRA_LAUNCH_REWARDS_SUMMARY, withdrawalInfo);
		launchProfileIntent.putExtra(EXTRA_MOBILE_NUMBER, mobileNumber);
		activity.startActivity(launchProfileIntent);
	}

	private void updateProfilePicProgress(final int percent) {

		// -1 is the failure value, including the value onUnsolicitedCommand passes when the
		// progress text cannot be parsed. It hides the progress bar, restores the edit overlay and
		// shows an error toast.
		if (percent == -1 ) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					profilePicProgressOverlay.setVisibility(View.GONE);
					profilePicEditOverlay.setVisibility(View.VISIBLE);
					Toast.makeText(UserProfileActivity.this, StringResources.error_updating_profile_pic, Toast.LENGTH_LONG).show();
				}
			});
			return;
		}
		else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// On the first progress update of an upload the edit overlay is still visible,
					// so the two overlays swap; later updates only move the bar.
					if (profilePicEditOverlay.getVisibility() == View.VISIBLE) {
						profilePicProgressOverlay.setVisibility(View.VISIBLE);
						profilePicEditOverlay.setVisibility(View.GONE);
					}
					profilePicProgressOverlay.setProgress(percent);

					// At 100 or more the overlays swap back, so the picture can be edited again
					// once the upload completes.
					if (percent >= 100) {
						profilePicProgressOverlay.setVisibility(View.GONE);
						profilePicEditOverlay.setVisibility(View.VISIBLE);
					}
				}
			});
			return;
		}
	}

	@Override
	public void loadProfileData() {
		AppStateMonitor.getInstance().logEntry(LOG_TAG, "Load profile data.");
		// Only asks the repository to refresh; the new profile reaches this screen through the
		// profile stream subscribed in onCreate.
		ProfileRepository.INSTANCE.refreshProfile();
		AppStateMonitor.getInstance().logExit(LOG_TAG, "Load profile data.");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 128 is the one started by onAddNewImageTapped, so its result carries the
		// pass-back bundle with the target album slot.
		if (requestCode == 128) {
			if (resultCode == RESULT_OK) {
				Bundle previousActivityArgs = data.getBundleExtra("pass_back_bundle");
				int currentProfileAlbumIndex = previousActivityArgs.getInt(CURRENT_PROFILE_ALBUM_INDEX);

				Rect cropRect = data.getParcelableExtra("thumbnail_sub_rectangle");

				String processedFileHandleString = data.getStringExtra("processed_file_handle");
				FileHandle processedFileHandle = FileHandle.fromJson(processedFileHandleString);

				// Uploads the processed image into the chosen album slot, with the crop rectangle
				// used for its thumbnail.
				ImageCacheManager.getInstance().startProfileAlbumUpload(
						processedFileHandle,
						currentProfileAlbumIndex,
						cropRect);
			} else if (resultCode == 130) {
				Bundle previousActivityArgs = data.getBundleExtra("pass_back_bundle");
				int currentProfileAlbumIndex = previousActivityArgs.getInt(CURRENT_PROFILE_ALBUM_INDEX);

				ImageCacheManager.getInstance().requestAlbumRefresh(currentProfileAlbumIndex);
			}
		} else if (requestCode == 129) {
			if (resultCode == RESULT_OK) {
				Rect cropRect = data.getParcelableExtra("thumbnail_sub_rectangle");

				String processedFileHandleString = data.getStringExtra("processed_file_handle");
				FileHandle processedFileHandle = FileHandle.fromJson(processedFileHandleString);

				ImageCacheManager.getInstance().startImageUpload("UserProfileActivity+onActivityResult", processedFileHandle, cropRect);
			}
		} else if (requestCode == 120) {
			loadProfileData();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppStateMonitor.getInstance().logEntry(LOG_TAG, "On create.");
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.user_profile_view);

		// Starts with the saved display name as the title until a loaded profile replaces it in
		// updateProfile.
		Objects.requireNonNull(getSupportActionBar()).setTitle(AppPrefs.getStringPref("displayName", ""));

		TypedValue typedValue = new TypedValue();
		// Resolves the theme's primary colour so the action bar can fade in from transparent to
		// that colour as onScrollChanged raises the alpha.
		getTheme().resolveAttribute(AttrIds.colorPrimary, typedValue, true);
		actionBarBackground = new ColorDrawable(typedValue.data);
		getSupportActionBar().setBackgroundDrawable(actionBarBackground);
		actionBarBackground.setAlpha(0);

		profilePicProgressOverlay = (ProgressBar)findViewById(ViewIds.image_progress_overlay);
		profilePicEditOverlay = findViewById(ViewIds.image_edit_overlay);
		verifiedStatusView = findViewById(ViewIds.verified_status);
		// Unclickable until onUserProfileLoaded enables it, so the badge cannot be tapped before a
		// profile exists.
		verifiedStatusView.setClickable(false);
		albumImagesView = findViewById(ViewIds.album_image_list_view);

		// A restored instance reads the jid it saved in onSaveInstanceState; a fresh one reads it
		// from the launch intent. Either way a missing jid throws at once.
		if (savedInstanceState != null) {
			jid = (Jid)Objects.requireNonNull(savedInstanceState.getParcelable(EXTRA_CURRENT_USER_JID));
		} else {
			jid = (Jid)Objects.requireNonNull(getIntent().getParcelableExtra(EXTRA_CURRENT_USER_JID));
		}

		initialiseViews();

		FloatingActionButton fab = findViewById(ViewIds.preview_profile_fab);
		fab.setOnClickListener(v -> UserProfilePreviewActivity.startActivity(UserProfileActivity.this));

		profilePicEditOverlay.setVisibility(View.VISIBLE);
		profilePicEditOverlay.setOnClickListener(v -> ProfileImageSelectorActivity.startActivityForResult(UserProfileActivity.this, 129, null, false));

		profilePic.setOnClickListener(v -> {
			// Falls back to the stored profile image id when no profile has been loaded yet.
			if (profileImageId == null) {
				profileImageId = AppPrefs.getStringPref("profileImageId", null);
			}

			// A ready album opens the full pager at index -1. Otherwise, with no image id nothing
			// happens, and with one the single image viewer opens.
			if (ImageCacheManager.getInstance().isAlbumReady(jid)) {
				ProfileAlbumImagesPagerActivity.startActivity(UserProfileActivity.this, jid, profileImageId, -1);
			} else if (!ViewUtils.hasLength(profileImageId)) {
				return;
			} else {
				ImageViewerActivity.viewMyProfileImage(UserProfileActivity.this, profileImageId, true);
			}
		});

		statusView.setOnClickListener(v -> editStatusText(status));

		presenceView.setOnClickListener(v -> changePresence());

		Intent intent = getIntent();
		// Both extras must be present, so only the two-argument-plus-extras launch opens the
		// rewards summary.
		if (intent.hasExtra(EXTRA_LAUNCH_REWARDS_SUMMARY) && intent.hasExtra(EXTRA_MOBILE_NUMBER)) {
			WithdrawalInfo withdrawalInfo = CompatUtils.getParcelableExtraNonNull(getIntent(), EXTRA_LAUNCH_REWARDS_SUMMARY, WithdrawalInfo.class);
			String mobileNum = Objects.requireNonNull(intent.getStringExtra(EXTRA_MOBILE_NUMBER));
			// Removing the extra keeps a later onCreate with this same intent, such as after a
			// configuration change, from opening the summary again.
			intent.removeExtra(EXTRA_LAUNCH_REWARDS_SUMMARY);

			// Posted so the scroll to the bottom runs after the view has been laid out.
			scrollView.post(() -> scrollView.fullScroll(View.FOCUS_DOWN));

			RewardsSummaryActivity.Launcher.startWithSummary(this, mobileNum, withdrawalInfo);
		}

		// Shows the spinner and asks for a refresh until a profile arrives; setViewValues later
		// swaps the spinner for the info table.
		if (!profileLoaded) {
			loadingProgress.setVisibility(View.VISIBLE);
			loadProfileData();
		}

		// Handles every profile emitted by the repository on the main thread. Empty values are
		// dropped, and each profile is copied into fields and drawn inside withResumed. The
		// subscription is handed to disposeOnDestroy.
		disposeOnDestroy(((Observable<Nullable<UserProfile>>) ProfileRepository.INSTANCE.getProfileStream())
			.observeOn(AndroidSchedulers.mainThread())
			.filter(Nullable::isPresent)
			.map(Nullable::requireValue)
			.subscribe(profile -> {
				withResumed(() -> {
					onUserProfileLoaded(profile);
					updateProfile();
				});
			})
		);

		// Album thumbnails: tapping an image opens the pager at that image, and tapping the add
		// slot starts the image selector with request 128 and the slot index in the pass-back
		// bundle.
		albumImagesView.setOwner(null, jid, true, new AlbumAdapter.OnImageActionListener() {
			@Override
			public void onImageTapped(ProfileAlbumImageState pState) {
				ProfileAlbumImagesPagerActivity.startActivity(UserProfileActivity.this, jid, profileImageId, pState.imageIndex);
			}

			@Override
			public void onAddNewImageTapped(int profileAlbumIndex) {
				Bundle passBackBundle = new Bundle();
				passBackBundle.putInt(CURRENT_PROFILE_ALBUM_INDEX, profileAlbumIndex);
				ProfileImageSelectorActivity.startActivityForResult(
						UserProfileActivity.this,
						128,
						passBackBundle,
						false);
			}
		});

		AppStateMonitor.getInstance().logExit(LOG_TAG, "On create.");
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
		// Builds a cursor loader over this user's profile row in the app's content provider, keyed
		// by the jid string.
		Uri userProfileUri = GoContentProvider.getUserProfileUri(jid.toString());

		Loader<Cursor> loader = new CursorLoader(
				this,
				userProfileUri,
				null,
				null,
				null,
				null);

		return loader;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The star info item is added only after a profile has loaded, and the verify item only
		// when that profile is also unverified.
		if (profileLoaded) {
			getMenuInflater().inflate(MenuIds.my_profile_menu_star_info, menu);
		}
		getMenuInflater().inflate(MenuIds.my_profile_menu, menu);
		if (profileLoaded && !verified) {
			getMenuInflater().inflate(MenuIds.my_profile_menu_verify, menu);
		}
		return true;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		// Not implemented.
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each menu id runs its action, then the item is still handed to the superclass and its
		// result is returned.
		if (item.getItemId() == ViewIds.menu_profile_edit_status) {
			editStatusText(status);
		} else if (item.getItemId() == ViewIds.menu_profile_change_presence) {
			changePresence();
		} else if (item.getItemId() == ViewIds.menu_profile_edit_profile) {
			ProfileEditActivity.startProfileEditActivity(this);
		} else if (item.getItemId() == ViewIds.menu_profile_change_mobile_number) {
			// The account's stored username and password go to changeMobileNumber, with "1" as the
			// plat parameter.
			changeMobileNumber(this, AccountManager.getUsername(), AccountManager.getPassword(), "1");
		} else if (item.getItemId() == ViewIds.menu_profile_verify) {
			// Refreshes the username from the jid before passing it, in case no profile has set it
			// yet.
			username = jid.getLocalPart();
			VerifyProfileActivityDialog.startVerifyProfileActivityDialog(
					this,
					username,
					mobileNumber,
					verified,
					true,
					true,
					120);
		} else if (item.getItemId() == ViewIds.menu_profile_star_information) {
			StarLevelInfoActivity.startActivity(this, profileImageId, displayName, currentStarPoints, starPointsForNextLevel, starLevel);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Album callbacks are only wanted while resumed, so the listener is removed here and added
		// back in onResumeFragments.
		ImageCacheManager.getInstance().removeAlbumListener(this);
		// Resets the album id so no callback that arrives after this matches until setLocalAlbumId
		// runs again.
		localAlbumId = -1;
	}

	@Override
	public void onResumeFragments() {
		super.onResumeFragments();
		final Bundle noArguments = null;
		getSupportLoaderManager().initLoader(USER_PROFILE_LOADER_ID, noArguments, this);
		// Registers for this jid's album events; the manager is expected to report the album id
		// through setLocalAlbumId.
		ImageCacheManager.getInstance().registerAlbumListener(jid, this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stored under the same key as the intent extra so onCreate can read it back from the
		// saved state.
		outState.putParcelable(EXTRA_CURRENT_USER_JID, Objects.requireNonNull(jid));
		super.onSaveInstanceState(outState);
	}

	@Override
	@Deprecated
	public void onUnsolicitedCommand(final String command, final String[] dataList) {
		super.onUnsolicitedCommand(command, dataList);
		runOnUiThread(() -> {
			// The first data item is the upload percentage; text that cannot be parsed leaves -1,
			// which updateProfilePicProgress treats as a failed upload.
			if (command.equals(PROFILE_PROGRESS_UPDATE)) {
				int progress = -1;
				try {
					progress = Integer.parseInt(dataList[0]);
				} catch (NumberFormatException e) {
					//if parse fails then treat below as error case
				}
				updateProfilePicProgress(progress);
			} else if (command.equals("P") && dataList.length == 1 && dataList[0].equals("A")) {
				updateViewsWithPresence(ContactItem.Presence.ONLINE, "");
			}
		});
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

	}

	@Override
	public void onVerifiedStatusClicked() {
		// Does nothing before a profile has loaded, since vip, vipInformation and mobileNumber are
		// still unset.
		if (!profileLoaded) {
			return;
		}

		// VIP users with enabled VIP information get the explainer; everyone else gets the verify
		// dialog with request 120, whose return reloads the profile.
		if (vip.isAnyVip() && vipInformation.isEnabled()) {
			VipProfileExplainerDialog.launchProfileExplainer(this, true);
		} else {
			VerifyProfileActivityDialog.startVerifyProfileActivityDialog(
					UserProfileActivity.this,
					jid.getLocalPart(),
					mobileNumber,
					verified,
					true,
					true,
					120);
		}
	}

	@Override
	public void showProfileAlbum(int localAlbumId, int hiddenImages, List<ProfileAlbumImageState> imageStates) {
		//Not implemented for self profile
	}

	@Override
	public void setLocalAlbumId(int localAlbumId) {
		// Stores the album id that the save and delete callbacks below compare against.
		this.localAlbumId = localAlbumId;
	}

	@Override
	public void hideProfileAlbum(int localAlbumId) {
		//Not implemented for self profile
	}

	@Override
	public void onImageSavedToPublicStorage(int albumId, int imageIndex, boolean success) {
		withResumed(() -> {
			// Ignores results for any album other than the one last set for this screen, and all
			// results while paused, since localAlbumId is then -1.
			if (albumId != localAlbumId) {
				return;
			}

			if (success) {
				Toast.makeText(UserProfileActivity.this, StringResources.image_viewer_save, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(UserProfileActivity.this, StringResources.image_viewer_unable_to_save_image, Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onImageDeletionFailed(int albumId, int imageIndex) {
		withResumed(() -> {
			if (albumId != localAlbumId) {
				return;
			}

			Toast.makeText(UserProfileActivity.this, StringResources.profile_album_image_delete_failed, Toast.LENGTH_LONG).show();
		});
	}

	@Override
	public void setViewValues(boolean updateButtonsAndStatus) {
		// Header values are loaded on the calling thread; the table rows are then built on the UI
		// thread.
		loadHeaderValues(updateButtonsAndStatus);

		this.runOnUiThread(() -> {
			AppStateMonitor.getInstance().logEntry(LOG_TAG, "Set view values.");

			// Returns before any rows are added while no profile has loaded, so the loading
			// spinner stays in place.
			if (!profileLoaded) {
				return;
			}

			String generalPersonalInfo = getString(StringResources.general_personal_information);
			String generalRoomsInfo = getString(StringResources.general_rooms_information);
			String generalPrivateInfo = getString(StringResources.general_private_information);

			infoTable.addCategory(new TextKey(generalPersonalInfo));
			infoTable.updateFieldText(new MessageSlot(getString(StringResources.profile_username_headline), username, generalPersonalInfo));
			infoTable.updateFieldText(new MessageSlot(getString(StringResources.profile_gender_headline), gender, generalPersonalInfo));
			infoTable.updateFieldText(new MessageSlot(getString(StringResources.profile_age_headline), age, generalPersonalInfo));
			infoTable.updateFieldText(new MessageSlot(getString(StringResources.profile_location_headline), location, generalPersonalInfo));
			String relationshipFieldText, lookingForFieldText;

			// Values of 0 or below show the empty-field text; a positive value indexes the string
			// array directly, so entry 0 is never shown.
			if (relStatus <= 0) {
				relationshipFieldText = getResources().getString(StringResources.profile_empty_field);
			} else {
				relationshipFieldText = getResources().getStringArray(ArrayIds.profile_relationship_array)[relStatus];
			}

			if (lfStatus <= 0) {
				lookingForFieldText = getResources().getString(StringResources.profile_empty_field);
			} else {
				lookingForFieldText = getResources().getStringArray(ArrayIds.profile_looking_for_array)[lfStatus];
			}

			infoTable.updateFieldText(new MessageSlot(getString(StringResources.profile_relationship_status_headline), relationshipFieldText, generalPersonalInfo));
			infoTable.updateFieldText(new MessageSlot(getString(StringResources.profile_looking_for_status_headline), lookingForFieldText, generalPersonalInfo));

			infoTable.addCategory(new TextKey(generalRoomsInfo));
			infoTable.updateFieldStarLevel(new MessageSlot(getString(StringResources.profile_star_headline), starLevel, generalRoomsInfo));

			// Each optional row that is missing moves the following rows up by one.
			int offset = 0;

			// With a nick the row goes at index 9; without one, offset becomes 1 and the later
			// indexed rows each move up one place.
			if (roomsNick != null) {
				infoTable.updateFieldText(new MessageSlot(getString(StringResources.profile_rooms_nick_headline), roomsNick.toString(), generalRoomsInfo), ROOMS_NICK_INDEX);
			} else {
				offset++;
			}

			infoTable.addCategory(new TextKey(generalPrivateInfo));
			infoTable.updateFieldText(new MessageSlot(getString(StringResources.profile_mobile_number_headline), mobileNumber, generalPrivateInfo));

			MessageSlot goCreditsField = new MessageSlot(getString(StringResources.profile_gocredits_headline), goCredits, generalPrivateInfo);

			MessageSlot airtimeField = null;
			MessageSlot withdrawAirtimeField = null;
			// The two airtime rows are only built when both reward strings and the mobile number
			// are non-empty; otherwise they are left out entirely.
			if (ViewUtils.hasLength(rewardBalance) && ViewUtils.hasLength(rewardDisplayBalance) && ViewUtils.hasLength(mobileNumber)) {
				airtimeField = new MessageSlot(getString(StringResources.profile_airtime_headline), Pair.create(mobileNumber, new AmountPair(rewardBalance, rewardDisplayBalance)), generalPrivateInfo);
				withdrawAirtimeField = new MessageSlot(getString(StringResources.profile_withdraw_airtime_headline), Pair.create(mobileNumber, new AmountPair(rewardBalance, rewardDisplayBalance)), generalPrivateInfo);
			}

			// Placed at 12 minus the offset, for example 11 when there is no rooms nick.
			infoTable.updateFieldText(goCreditsField, GO_CREDITS_INDEX - offset);

			MessageSlot starProgressField = null;

			// Only a valid level gets a progress row, naming the entry after the current level in
			// star_level_names. An invalid level adds one more to the offset.
			if (ViewUtils.isValidLevel(starLevel)) {
				String[] starLevels = GoApp.getInstance().getResources().getStringArray(ArrayIds.star_level_names);
				String nextLevelAsString = starLevels[starLevel + 1];
				// Cuts the percentage to a whole number, so 25.9 is shown as "25% towards"
				// followed by the next level's name.
				String starPercentageAsString = String.valueOf((int)starPercentage);
				SpannableStringBuilder starProgressFieldData = new SpannableStringBuilder();
				starProgressFieldData.append(starPercentageAsString)
					.append("% towards ")
					.append(nextLevelAsString);

				starProgressField = new MessageSlot(getString(StringResources.profile_your_star_progress_headline), starProgressFieldData, generalPrivateInfo);
				infoTable.updateFieldStarProgress(starProgressField);
			} else {
				offset += 1;
			}

			if (airtimeField != null) {
				// With no nick and an invalid level the offset is 2, putting airtime at 12 and
				// withdraw airtime at 13.
				infoTable.updateFieldAirtimeBalance(airtimeField, AIRTIME_INDEX - offset);
			}

			if (withdrawAirtimeField != null) {
				infoTable.updateFieldWithdrawAirtime(withdrawAirtimeField, WITHDRAW_AIRTIME_INDEX - offset);
			}

			// Replaces the loading spinner with the finished table.
			ViewUtils.swapViews(infoTable, loadingProgress);

			AppStateMonitor.getInstance().logExit(LOG_TAG, "Set view values.");
		});
	}

	public void showErrorDialog() {
		// Shows no dialog; for each of the six listed connection states it calls runInBackground,
		// and any other state does nothing.
		ConnectionManager.ConnectionState ct = ConnectionManager.getInstance().getConnectionState();
		switch (ct) {
		case NO_NETWORK: //Fallthrough
		case DISCONNECTED: //Fallthrough
		case CONNECTING: //Fallthrough
		case MAX_RECONNECTS: //Fallthrough
		case POOR_HEARTBEAT: //Fallthrough
		case CONNECTED:
			ConnectionManager.getInstance().runInBackground();
			break;
		default:
			break;
		}

	}

	/**
	 * Updates the profile header, including the rollover with the information
	 * inside.
	 *
	 */
	@Override
	public void updateProfile() {
		AppStateMonitor.getInstance().logEntry(LOG_TAG, "Update profile.");
		// Redraws in order: the verified and VIP badge from the loaded fields, then presence, then
		// the info table, then the title.
		updateVerifiedState(
			vip, StarLevel.Companion.of(starLevel),
			vipInformation.isEnabled(),
			verified);

		updateViewsWithPresence(presence, "");
		setViewValues(true);
		Objects.requireNonNull(getSupportActionBar()).setTitle(displayName);
		AppStateMonitor.getInstance().logExit(LOG_TAG, "Update profile.");
	}

	@Override
	public void updateViewsWithPresence(final ContactItem.Presence presenceInt, final String presenceContent) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AppStateMonitor.getInstance().logEntry(LOG_TAG, "Update views with presence.");
				// TODO Use presence content somehow.
				switch (presenceInt) {
				case ONLINE:
				case INACTIVE:
					presenceView.setBackgroundResource(DrawableIds.profile_presence_online_view_background);
					presenceView.setText(StringResources.presence_online);
					break;
				case OFFLINE:
				case DENIED:
				case INVISIBLE:
					presenceView.setBackgroundResource(DrawableIds.profile_presence_offline_view_background);
					presenceView.setText(StringResources.presence_offline);
					break;
				case AWAY:
					presenceView.setBackgroundResource(DrawableIds.profile_presence_away_view_background);
					presenceView.setText(StringResources.presence_away);
					break;
				case REACHABLE:
					presenceView.setBackgroundResource(DrawableIds.profile_presence_reachable_view_background);
					presenceView.setText(StringResources.presence_reachable);
					break;
				}
				AppStateMonitor.getInstance().logExit(LOG_TAG, "Update views with presence.");
			}
		});
	}
}
