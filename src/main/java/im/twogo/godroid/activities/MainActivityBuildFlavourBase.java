/*
 * Runs the app's main tabbed screen, with pages for rooms, chats and friends, a floating action
 * button, and the last selected tab kept in preferences. Each resume first checks that the terms
 * were accepted, then sets the notification-permission banner, then passes the intent to
 * DeepLinkHandler. A link result is written back onto the intent as a launch extra, and
 * launchActivitiesOrLoginScreenKickback then either sends a logged-out user to login or calls
 * launchActivities. That method reads the launch extras off the main thread, opens the screens
 * they name and removes each extra it acts on. The recreated flag and the launched-from-history
 * check keep old extras from being replayed. The class also handles news, location, rooms-list and
 * info-message callbacks, attaching them in onPostResume and detaching them in onPause.
 */
package im.twogo.godroid.activities;

import app.chat.list.ChatList;
import app.chat.room.RoomListingSet;
import app.chat.room.RoomManager;
import app.chat.room.RoomPath;
import app.auth.ConnectionManager;
import app.auth.ConnectionManager.ConnectionState;
import app.auth.ConnectionManager.LoginState;
import app.command.CommandRegistry;
import app.command.ServerRequests;
import app.contacts.ContactItem;
import app.contacts.ContactManager;
import app.contacts.InfoMessageQueue.InfoMessageLauncher;
import app.db.AppPrefs;
import app.db.ChatAction;
import app.db.CompatUtils;
import app.db.Jid;
import app.db.NetworkStateBinder;
import app.db.ThemeUtils;
import app.db.ThreadUtils;
import app.db.ViewUtils;
import app.location.LocationTracker;
import app.location.LocationTracker.LocationCallback;
import app.news.NewsItem;
import app.news.NewsManager;
import app.news.NewsManager.NewsCallback;
import app.resources.AttrIds;
import app.resources.DrawableIds;
import app.resources.StringResources;
import app.resources.ViewIds;
import app.session.LoginController;

import deeplink.DeepLinkCallback;
import deeplink.DeepLinkHandler;
import deeplink.OpenRobotAction;
import deeplink.OpenRoomAction;

import adapters.PagerAdapterBase;
import adapters.PagerAdapterBase.PageFactory;

import tracking.ActivityTracker;

import logging.ErrorLogger;

import account.AccountManager;

import rewards.WithdrawalInfo;

import permissions.PermissionResults;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import im.twogo.godroid.activities.dialogs.TermsOfServiceDialogActivity;
import im.twogo.godroid.activities.permissions.PermissionsRequestFlow;
import im.twogo.godroid.activities.permissions.PermissionsRequestFlowCallbacks;
import im.twogo.godroid.friends.invitations.FriendRequestsActivity;

import java.util.List;

import fragments.ActiveChatsFragment;
import fragments.ContactsFragment;
import fragments.EnableLocationDialogFragment;
import fragments.rooms.listing.ClassicRoomsListFragment;
import fragments.rooms.listing.RoomsListFragment;
import fragments.rooms.listing.RoomsListFragmentListener;

import views.ChatsTabFab;
import views.ChatsTabFab.OnFabButtonClickedListener;
import views.ConnectionWindow;
import views.GoViewPager;
import views.NewsArticlesAvailableView;
import views.NotificationsNotEnabledView;
import views.SlidingTabLayout;
import views.VipTerminatedView;
import views.VipVerificationNeededView;

public class MainActivityBuildFlavourBase extends GoActivity implements ActiveChatsFragment.OnLoaderFinishedListener,
        NewsCallback, RoomsListFragmentListener, LocationCallback, InfoMessageLauncher {
    protected final static String LOG_TAG = "MainActivity";

    /**
     * A true value makes onCreate go straight to the login screen and return;
     * showLoginScreenAndFinish removes it before handing the intent on.
     */
    public final static String LOGOUT_KEY = "logout";

    /**
     * Written as true by every onSaveInstanceState and read back by initialiseViews, so a screen
     * rebuilt from saved state counts as recreated and does not act on launch extras again.
     */
    protected final static String EXTRA_RECREATED_FLAG = "recreated";
    public final static String EXTRA_ALLOW_LOGGED_OUT_OVERRIDE = "allow_logged_out_override";
    public final static String EXTRA_MOBILE_NUMBER = "mobile_number";
    /**
     * Opens the user's own profile only when EXTRA_MOBILE_NUMBER is also present and non-empty.
     */
    public final static String EXTRA_LAUNCH_REWARDS_SUMMARY = "launch_rewards_summary";
    public final static String EXTRA_LAUNCH_REQUEST_PROFILE = "launch_request_profile";
    public final static String EXTRA_LAUNCH_FRIEND_PROFILE = "launch_friend_profile";
    public final static String EXTRA_LAUNCH_EMOTICON_STORE = "launch_emoticon_store";
    public final static String EXTRA_LAUNCH_EMOTICON_STORE_PREVIEW = "launch_emoticon_preview";
    public final static String EXTRA_LAUNCH_PROFILE_IMAGE_ID = "profile_image_id";
    public final static String EXTRA_LAUNCH_PRIVATE_ROOM_CHAT = "launch_private_room_chat";
    /**
     * Carries a bare RoomPath; EXTRA_LAUNCH_ROOM_CHAT_2 carries an OpenRoomAction, which also
     * supplies the image id and join origin.
     */
    @Deprecated
    public final static String EXTRA_LAUNCH_ROOM_CHAT = "launch_room_chat";
    public final static String EXTRA_LAUNCH_ROOM_CHAT_2 = "launch_room_chat_2";
    public final static String EXTRA_LAUNCH_ROBOT_CHAT = "launch_robot_chat";
    /** The link data Play services put on an intent that opens the app from a link. */
    public final static String EXTRA_DYNAMIC_LINK_DATA = "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA";
    public final static String EXTRA_LAUNCH_CHAT = "launch_chat";
    public final static String EXTRA_LAUNCH_CHAT_UNREAD_COUNT = "launch_chat_unread_count";
    /**
     * Read only on a fresh start in initialiseViews; when it is absent, the tab comes from the
     * stored last_selected_tab preference.
     */
    public final static String EXTRA_LAUNCH_WITH_TAB = "launch_with_tab";
    /**
     * A non-blank id is reported to the server with pnaCommand, and only on a first, non-history
     * start.
     */
    public final static String EXTRA_NOTIFICATION_TAP_ID = "notification_tap_id";

    /**
     * These positions are also the page order given to the pager adapter, and the floating action
     * button shows only on the chats and friends tabs.
     */
    public static final int ROOMS_TAB_POSITION = 0;
    public static final int CHATS_TAB_POSITION = 1;
    public static final int FRIENDS_TAB_POSITION = 2;

    protected Toolbar toolbar;
    protected GoViewPager viewPager;
    protected PagerAdapterBase tabsAdapter;
    protected SlidingTabLayout tabs;
    protected ChatsTabFab chatsTabFab;

    protected View fadeOverView;
    protected NewsArticlesAvailableView newsArticlesAvailableView;
    protected VipTerminatedView vipTerminatedView;
    protected VipVerificationNeededView vipVerificationNeededView;
    protected NotificationsNotEnabledView notificationsNotEnabledView;

    protected RoomsListFragment currentRoomsFragment;

    protected boolean recreated = false;
    /**
     * The tab shown first; a stored -1 (written by showLoginScreenAndFinish) is turned into the
     * rooms tab.
     */
    protected int savedPosition = 0;
    protected int currentTabPosition = 0;

    /**
     * The notification icon is chosen whenever the chat list has loaded and another tab is on
     * screen. For example, with a loaded list, position 0 gives tab_chats_notification and
     * position 1 gives tab_chats; an unloaded list always gives tab_chats.
     */
    private static int getChatsTabDrawableIconId(int activityCurrentTabPosition) {
        if (ChatList.getInstance().isLoaded() && activityCurrentTabPosition != CHATS_TAB_POSITION) {
            return DrawableIds.tab_chats_notification;
        } else {
            return DrawableIds.tab_chats;
        }
    }

    /**
     * The banner's action always starts a new notification permission request. If every denial is
     * irrelevant, the banner hides and nothing else happens. Otherwise the request is made
     * automatically once, with the banner hidden, the first time the prompt has not been seen;
     * after that the banner is shown so the user can ask again.
     */
    private void configureNotificationsNotEnabledNotice(NotificationsNotEnabledView notPermittedView) {
        notPermittedView.setAction(getString(StringResources.notifications_not_enabled_notification),
                view -> requestPostNotificationsPermission(new PostNotificationsPermissionRequestFlowCallback()));

        PermissionResults permissionResults = this.checkPostNotificationsPermissions();

        if(permissionResults.allDenialsIrrelevant()) {
            notPermittedView.hide();

            return;
        }

        // A permanent denial counts as having seen the prompt, so the automatic request below is
        // skipped and the banner shows straight away.
        if(permissionResults.hasPermanentlyDenied()) {
            AppPrefs.setBooleanPref("has_seen_post_notifications_prompt", true);
        }

        if(!AppPrefs.getBooleanPref("has_seen_post_notifications_prompt", false)) {
            // The flag is set before the request, so a resume that happens during the system
            // prompt does not ask a second time.
            AppPrefs.setBooleanPref("has_seen_post_notifications_prompt", true);

            requestPostNotificationsPermission(new PostNotificationsPermissionRequestFlowCallback());

            notPermittedView.hide();

            return;
        }

        notPermittedView.show();
    }

    /**
     * Called on every onResume. All three outcomes end in launchActivitiesOrLoginScreenKickback;
     * link actions are first turned into launch extras so that launchActivities opens them by the
     * same path as notification extras.
     */
    private void getDynamicLinksExamineIntentAndLaunchActivities() {
        DeepLinkHandler.INSTANCE.handleIntent(
                getIntent(), this, new DeepLinkCallback() {
                    @Override
                    public void onNothing() {
                        launchActivitiesOrLoginScreenKickback();
                    }

                    @Override
                    public void onOpenRobotAction(OpenRobotAction action) {
                        // The link is acted on once, as the launch extras are: a return to
                        // this screen does not open its chat again.
                        getIntent().removeExtra(EXTRA_DYNAMIC_LINK_DATA);
                        getIntent().putExtra(EXTRA_LAUNCH_ROBOT_CHAT, action);

                        launchActivitiesOrLoginScreenKickback();
                    }

                    @Override
                    public void onOpenRoomAction(OpenRoomAction action) {
                        // The link is acted on once, as the launch extras are: a return to
                        // this screen does not open its chat again.
                        getIntent().removeExtra(EXTRA_DYNAMIC_LINK_DATA);
                        getIntent().putExtra(EXTRA_LAUNCH_ROOM_CHAT_2, action);

                        launchActivitiesOrLoginScreenKickback();
                    }
                }
                                             );
    }

    /**
     * A null intent counts as from history, so nothing is launched. Otherwise this is true unless
     * the system restarted the task from the recent-apps list, where the intent still carries the
     * extras of its first launch.
     */
    private boolean isIntentNotFromHistory() {
        Intent intent = getIntent();

        if (intent == null) {
            return false;
        }

        return (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0;
    }

    /**
     * Intent reading and the contact lookup run off the main thread, and most screen starts are
     * posted back to the main thread. Each extra is removed once it is acted on, so a later resume
     * with the same intent does not open the screen again.
     */
    private void launchActivities() {
        ThreadUtils.runOffMainThread(
                () -> {
                    Intent intent = getIntent();

                    // The extra is removed before the report is sent, so a later pass finds
                    // nothing and sends no second report.
                    if (!recreated && isIntentNotFromHistory()) {
                        if (intent.hasExtra(EXTRA_NOTIFICATION_TAP_ID)) {
                            String notificationId = intent.getStringExtra(EXTRA_NOTIFICATION_TAP_ID);

                            if (ViewUtils.hasText(notificationId)) {
                                intent.removeExtra(EXTRA_NOTIFICATION_TAP_ID);

                                requestHandler.createRequestFor(CommandRegistry.pnaCommand).addArg(notificationId).send();
                            }
                        }
                    }

                    // This chat launch is independent of the rewards/profile/room chain below, so
                    // a chat can open along with one of those screens.
                    String launchChat = getIntent().getStringExtra(EXTRA_LAUNCH_CHAT);

                    if (ViewUtils.hasLength(launchChat)) {
                        long start = SystemClock.uptimeMillis();

                        // A positive push_received_uptime extra switches on timing; the tap time
                        // is handed to PrivateChatActivity through its static field.
                        boolean perfLogging = getIntent().getLongExtra("push_received_uptime", 0) > 0;

                        if (perfLogging) {
                            PrivateChatActivity.pushOpenTapUptimeMillis = start;

                            ConnectionState connectionState = ConnectionManager.getInstance().getConnectionState();

                            String state = String.valueOf(connectionState);
                        }

                        // The chat extras are removed before the lookup, so a contact that
                        // loadContact cannot find (null) still clears them and nothing opens.
                        getIntent().removeExtra(EXTRA_LAUNCH_CHAT);

                        int launchChatUnreadCount = getIntent().getIntExtra(EXTRA_LAUNCH_CHAT_UNREAD_COUNT, 0);

                        getIntent().removeExtra(EXTRA_LAUNCH_CHAT_UNREAD_COUNT);

                        start = SystemClock.uptimeMillis();

                        ContactItem contact = ContactManager.getInstance().loadContact(Jid.parse(launchChat));

                        if (perfLogging) {
                            long stop = SystemClock.uptimeMillis();

                            long delta = stop - start;
                        }

                        if (contact != null) {
                            String name = contact.getNonEmptyName();
                            String imageId = contact.getImageId();

                            ThreadUtils.runOnMainThread(
                                    () ->
                                            PrivateChatActivity.startActivity(
                                                    this, launchChat, name, imageId, null, null, null, null, launchChatUnreadCount));
                        }
                    }

                    // The rewards summary takes precedence: when it and a mobile number are both
                    // present, none of the chain in the else branch runs on this pass.
                    WithdrawalInfo launchRewardsSummary =
                            CompatUtils.getParcelableExtraCompat(getIntent(), EXTRA_LAUNCH_REWARDS_SUMMARY, WithdrawalInfo.class);

                    String launchMobileNumber = getIntent().getStringExtra(EXTRA_MOBILE_NUMBER);

                    if (launchRewardsSummary != null && ViewUtils.hasLength(launchMobileNumber)) {
                        // Only the summary is removed; without it the pair no longer matches on a
                        // later pass, even though the number stays on the intent.
                        getIntent().removeExtra(EXTRA_LAUNCH_REWARDS_SUMMARY);

                        Jid myJid = AccountManager.getLocalUserId();

                        // With no local user id the profile is not opened, and the summary has
                        // already been removed.
                        if (myJid != null) {
                            ThreadUtils.runOnMainThread(
                                    () -> UserProfileActivity.showUserProfile(this, myJid, launchRewardsSummary, launchMobileNumber));
                        }
                    } else {
                        // All candidates are read first. The chain acts on the first one present
                        // in this order: friend request, friend profile, emoticon store, private
                        // room, room by path, room by link action, robot chat. Only the chosen
                        // extra is removed, and the others stay on the intent.
                        String launchRequestProfile = getIntent().getStringExtra(EXTRA_LAUNCH_REQUEST_PROFILE);
                        String launchProfile = getIntent().getStringExtra(EXTRA_LAUNCH_FRIEND_PROFILE);
                        String launchEmoticonStorePreview = getIntent().getStringExtra(EXTRA_LAUNCH_EMOTICON_STORE_PREVIEW);
                        RoomPath launchPrivateRoomChat = getIntent().getParcelableExtra(EXTRA_LAUNCH_PRIVATE_ROOM_CHAT);
                        RoomPath launchRoomChat = getIntent().getParcelableExtra(EXTRA_LAUNCH_ROOM_CHAT);
                        // Used both by the path-only room launch and by the robot chat; the room
                        // link action brings its own image id.
                        String profileImageId = getIntent().getStringExtra(EXTRA_LAUNCH_PROFILE_IMAGE_ID);
                        OpenRoomAction launchRoomChat2 = getIntent().getParcelableExtra(EXTRA_LAUNCH_ROOM_CHAT_2);
                        OpenRobotAction launchRobotChat = getIntent().getParcelableExtra(EXTRA_LAUNCH_ROBOT_CHAT);
                        boolean launchEmoticonStore = getIntent().getBooleanExtra(EXTRA_LAUNCH_EMOTICON_STORE, false);

                        if (ViewUtils.hasLength(launchRequestProfile)) {
                            getIntent().removeExtra(EXTRA_LAUNCH_REQUEST_PROFILE);

                            ThreadUtils.runOnMainThread(() -> FriendRequestsActivity.startWith(this, Jid.parse(launchRequestProfile)));
                        } else if (ViewUtils.hasLength(launchProfile)) {
                            getIntent().removeExtra(EXTRA_LAUNCH_FRIEND_PROFILE);

                            ThreadUtils.runOnMainThread(
                                    () -> ContactProfileActivity.showContactProfile(this, Jid.parse(launchProfile)));
                        } else if (launchEmoticonStore) {
                            getIntent().removeExtra(EXTRA_LAUNCH_EMOTICON_STORE);

                            ThreadUtils.runOnMainThread(() -> {
                                // An empty preview string opens the store with no preview, the
                                // same as a missing one.
                                if (ViewUtils.hasLength(launchEmoticonStorePreview)) {
                                    EmoticonStoreActivity.launchActivity(this, launchEmoticonStorePreview);
                                } else {
                                    EmoticonStoreActivity.launchActivity(this, null);
                                }
                            });
                        } else if (launchPrivateRoomChat != null) {
                            getIntent().removeExtra(EXTRA_LAUNCH_PRIVATE_ROOM_CHAT);

                            RoomManager.getInstance().openPrivateRoomWindow(this, launchPrivateRoomChat);
                        } else if (launchRoomChat != null) {
                            getIntent().removeExtra(EXTRA_LAUNCH_ROOM_CHAT);

                            ThreadUtils.runOnMainThread(
                                    () ->
                                            PublicRoomChatActivity.startActivity(
                                                    this, launchRoomChat, launchRoomChat.getName(), profileImageId,
                                                    new RoomListingSet(RoomListingSet.ListingType.NOTIFICATION)));
                        } else if (launchRoomChat2 != null) {
                            getIntent().removeExtra(EXTRA_LAUNCH_ROOM_CHAT_2);

                            ThreadUtils.runOnMainThread(
                                    () ->
                                            PublicRoomChatActivity.startActivity(
                                                    this, launchRoomChat2.getRoomPath(), launchRoomChat2.getRoomPath().getName(),
                                                    launchRoomChat2.getProfileImageId(), launchRoomChat2.getJoinOrigin()));
                        } else if (launchRobotChat != null) {
                            getIntent().removeExtra(EXTRA_LAUNCH_ROBOT_CHAT);

                            ThreadUtils.runOnMainThread(
                                    () ->
                                            PrivateChatActivity.startActivity(
                                                    this, launchRobotChat.getJid().toString(), launchRobotChat.getDisplayName(),
                                                    profileImageId));
                        }
                    }
                });
    }

    /**
     * When the user is logged out or pre-login, the login screen is shown unless this is a fresh,
     * non-history start whose intent allows the override and stored credentials exist. In that
     * case the state becomes AUTO_LOGIN and the extras are processed. For example, override true
     * with a username but a blank password still goes to login. When logged in, extras are
     * processed only on a fresh, non-history start.
     */
    private void launchActivitiesOrLoginScreenKickback() {
        Intent intent = getIntent();
        boolean isNotFromHistory = isIntentNotFromHistory();

        if (ConnectionManager.getInstance().isLoggedOutOrPreLogin()) {
            if (!recreated && isNotFromHistory) {
                if (intent.getBooleanExtra(EXTRA_ALLOW_LOGGED_OUT_OVERRIDE, false)) {
                    // try to auto-login

                    getIntent().removeExtra(EXTRA_ALLOW_LOGGED_OUT_OVERRIDE);

                    String username = AccountManager.getUsername();
                    String password = AccountManager.getPassword();

                    if (ViewUtils.hasText(username) && ViewUtils.hasText(password)) {
                        ConnectionManager.getInstance().setLoginState(LoginState.AUTO_LOGIN);

                        launchActivities();
                    } else {
                        showLoginScreenAndFinish();
                    }
                } else {
                    showLoginScreenAndFinish();
                }
            } else {
                showLoginScreenAndFinish();
            }
        } else if (!recreated && isNotFromHistory) {
            launchActivities();
        }
    }

    /**
     * In each shown branch the notification permission request comes after the location outcome. A
     * full grant shows the post-explainer, a denial after a prompt shows a different explainer,
     * and either one requests notifications only once its dialog button is tapped. A denial with
     * no prompt requests after the delay alone.
     */
    private void performLocationPermissionCheck() {
        this.requestLocationPermissions(new PermissionsRequestFlowCallbacks() {
            @Override
            public void onPermissionsResult(PermissionResults permissionResults) {
                if (permissionResults.noneDenied()) {
                    showAlertDialog(
                            StringResources.permission_roomListingLocation_postExplainer,
                            (dialog, which) -> ThreadUtils.postToMainDelayed(() -> requestPostNotificationsPermission(new PostNotificationsPermissionRequestFlowCallback()), 1000));
                } else if (permissionResults.hasDenied()) {
                    if (permissionResults.wasUserPrompted()) {
                        showAlertDialog(
                                StringResources.permission_roomListingLocation_postPostExplainer,
                                (dialog, which) -> ThreadUtils.postToMainDelayed(() -> requestPostNotificationsPermission(new PostNotificationsPermissionRequestFlowCallback()), 1000));
                    } else {
                        ThreadUtils.postToMainDelayed(() -> requestPostNotificationsPermission(new PostNotificationsPermissionRequestFlowCallback()), 1000);
                    }
                }
            }

            @Override
            public void onShowPreRequestRationale(PermissionResults permissionResults, PermissionsRequestFlow requestFlow) {
                // The request flow moves on only when the rationale dialog's button is tapped.
                showAlertDialog(
                        StringResources.permission_roomListingLocation_preExplainer,
                        (dialog, which) -> requestFlow.next());
            }
        });
    }

    public static void startActivity(Context context) {
        Intent intent = new Intent(context, MainActivity.class);

        // With CLEAR_TOP and SINGLE_TOP, an instance already in the task is kept, the activities
        // above it are cleared, and it receives onNewIntent instead of being created again.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        context.startActivity(intent);
    }

    /**
     * Only the notification tap id, tab, chat, unread count, logged-out override and a link (its
     * address and the link data Play services hand over) are copied from originIntent; any other
     * extra it carries is dropped.
     */
    public static void startActivity(Context context, Intent originIntent) {
        Intent intent = new Intent(context, MainActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // A null originIntent gives the same plain start as the one-argument overload.
        if (originIntent != null) {
            if (originIntent.hasExtra(EXTRA_NOTIFICATION_TAP_ID)) {
                intent.putExtra(EXTRA_NOTIFICATION_TAP_ID, originIntent.getStringExtra(EXTRA_NOTIFICATION_TAP_ID));
            }

            if (originIntent.hasExtra(EXTRA_LAUNCH_WITH_TAB)) {
                intent.putExtra(EXTRA_LAUNCH_WITH_TAB, originIntent.getIntExtra(EXTRA_LAUNCH_WITH_TAB, 0));
            }

            if (originIntent.hasExtra(EXTRA_LAUNCH_CHAT)) {
                intent.putExtra(EXTRA_LAUNCH_CHAT, originIntent.getStringExtra(EXTRA_LAUNCH_CHAT));
            }

            if (originIntent.hasExtra(EXTRA_LAUNCH_CHAT_UNREAD_COUNT)) {
                intent.putExtra(
                        EXTRA_LAUNCH_CHAT_UNREAD_COUNT, originIntent.getIntExtra(EXTRA_LAUNCH_CHAT_UNREAD_COUNT, 0));
            }

            if (originIntent.hasExtra(EXTRA_ALLOW_LOGGED_OUT_OVERRIDE)) {
                intent.putExtra(
                        EXTRA_ALLOW_LOGGED_OUT_OVERRIDE,
                        originIntent.getBooleanExtra(EXTRA_ALLOW_LOGGED_OUT_OVERRIDE, false));
            }

            // A launcher opened from a link: DeepLinkHandler reads it here (onResume).
            intent.setData(originIntent.getData());

            if (originIntent.hasExtra(EXTRA_DYNAMIC_LINK_DATA)) {
                // The link data is copied as raw bytes, so DeepLinkHandler sees the same payload
                // as in the original intent.
                intent.putExtra(EXTRA_DYNAMIC_LINK_DATA, originIntent.getByteArrayExtra(EXTRA_DYNAMIC_LINK_DATA));
            }
        }

        context.startActivity(intent);
    }

    @Override
    public ConnectionWindow createConnectionWindow() {
        // The connection window is attached to the pager view, so it covers the tab area.
        return new ConnectionWindow(findViewById(ViewIds.pager), getLayoutInflater());
    }

    @Override
    public void onNewsItemReceived(NewsItem newsItem) {
        // nothing happening in this flavour
    }

    @Override
    public void hideUnreadNewsNotification() {
        withResumed(
                () -> newsArticlesAvailableView.hide());
    }

    @Override
    public void showUnreadNewsNotification(String title) {
        withResumed(
                () -> {
                    // Tapping the banner opens the news screen; the title changes with each call.
                    newsArticlesAvailableView.setAction(
                            title,
                            view -> NewsActivity.startNewsActivity(this));

                    newsArticlesAvailableView.show();
                });
    }

    @Override
    public void onNewsItemsListReady(List<NewsItem> newsItems) {
        // nothing happening in this flavour
    }

    /**
     * Finds the views, wires the floating action button and picks the starting tab before building
     * the three pages. The tab listener is added and the first tab set before setViewPager links
     * the tab strip. On a rebuild the tab comes from preferences. On a fresh start
     * EXTRA_LAUNCH_WITH_TAB wins and is stored: for example, an extra of 2 opens the friends tab,
     * sets the preference to 2 and removes the extra.
     */
    public void initialiseViews(Bundle savedInstanceState) {
        toolbar = (Toolbar) findViewById(ViewIds.tool_bar);

        setSupportActionBar(toolbar);

        newsArticlesAvailableView = (NewsArticlesAvailableView) findViewById(ViewIds.news_articles_available_banner);


        vipTerminatedView = (VipTerminatedView) findViewById(ViewIds.vip_reactivation_banner);

        vipVerificationNeededView = (VipVerificationNeededView) findViewById(ViewIds.vip_verification_needed_banner);

        notificationsNotEnabledView =
                (NotificationsNotEnabledView) findViewById(ViewIds.notifications_not_enabled_banner);

        fadeOverView = findViewById(ViewIds.fade_over_view);

        chatsTabFab = (ChatsTabFab) findViewById(ViewIds.chats_tab_fab);

        chatsTabFab.setBackgroundFadeOutView(fadeOverView);

        chatsTabFab.setOnFabButtonClickListener(new OnFabButtonClickedListener() {
            @Override
            public void onAddContactClicked() {
                AddFriendActivity.startActivity(MainActivityBuildFlavourBase.this);
            }

            @Override
            public void onCreateNewPrivateRoomClicked() {
                RoomManager.getInstance().createPrivateRoom(MainActivityBuildFlavourBase.this);
            }

            @Override
            public void onCreateNewChatClicked() {
                SearchActivity.startActivity(MainActivityBuildFlavourBase.this);
            }
        });

        Intent intent = getIntent();

        if (savedInstanceState != null) {
            // The bundle supplies only the recreated flag; the tab is read from the preference
            // that onPageSelected keeps up to date.
            savedPosition = AppPrefs.getIntPref("last_selected_tab", ROOMS_TAB_POSITION);

            recreated = savedInstanceState.getBoolean(EXTRA_RECREATED_FLAG, false);
        } else if (intent != null) {
            int launchTab = intent.getIntExtra(EXTRA_LAUNCH_WITH_TAB, -1);

            // An explicit extra of -1 matches this default, so it also falls back to the stored
            // tab.
            if (launchTab == -1) {
                launchTab = AppPrefs.getIntPref("last_selected_tab", ROOMS_TAB_POSITION);
            } else {
                intent.removeExtra(EXTRA_LAUNCH_WITH_TAB);

                AppPrefs.setIntPref("last_selected_tab", launchTab);
            }

            savedPosition = launchTab;
        }

        // A stored -1 left by showLoginScreenAndFinish would otherwise select no page; it becomes
        // the rooms tab.
        if (savedPosition == -1) {
            savedPosition = ROOMS_TAB_POSITION;
        }

        currentTabPosition = savedPosition;

        viewPager = (GoViewPager) findViewById(ViewIds.pager);

        viewPager.setLogTag(LOG_TAG);

        viewPager.setAllowViewSwiping(true);

        tabsAdapter = new PagerAdapterBase(this);

        tabsAdapter.addPage(ROOMS_TAB_POSITION, new PageFactory() {
            @Override
            public Fragment getNewInstance() {
                return ClassicRoomsListFragment.newInstance();
            }

            public String getTitle() {
                return getString(StringResources.title_actionbar_rooms_listing);
            }

            @Override
            public int getPageIconId(Context context) {
                return ThemeUtils.resolveAttrData(MainActivityBuildFlavourBase.this, AttrIds.tabRoomsIcon, false);
            }

            public int getPageId() {
                return 3;
            }
        });

        tabsAdapter.addPage(CHATS_TAB_POSITION, new PageFactory() {
            @Override
            public Fragment getNewInstance() {
                return ActiveChatsFragment.newInstance();
            }

            public String getTitle() {
                return getString(StringResources.title_actionbar_active_chats);
            }

            @Override
            public int getPageIconId(Context context) {
                return ThemeUtils.resolveAttrData(MainActivityBuildFlavourBase.this, AttrIds.tabChatsIcon, false);
            }

            public int getPageId() {
                return 2;
            }
        });

        tabsAdapter.addPage(FRIENDS_TAB_POSITION, new PageFactory() {
            @Override
            public Fragment getNewInstance() {
                return ContactsFragment.newInstance();
            }

            public String getTitle() {
                return getString(StringResources.title_actionbar_contacts);
            }

            @Override
            public int getPageIconId(Context context) {
                return ThemeUtils.resolveAttrData(MainActivityBuildFlavourBase.this, AttrIds.tabFriendsIcon, false);
            }

            public int getPageId() {
                return 1;
            }
        });

        // With three pages the limit is 2, so every tab's fragment stays alive while the user
        // moves between them.
        viewPager.setOffscreenPageLimit(tabsAdapter.getCount() - 1);

        viewPager.setAdapter(tabsAdapter);

        tabs = (SlidingTabLayout) findViewById(ViewIds.tabs);

        tabs.setDistributeEvenly(true);

        tabs.setOnPageChangeListener(
                new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        // The selection is stored at once, so a rebuilt screen and the next fresh
                        // start reopen this tab.
                        AppPrefs.setIntPref("last_selected_tab", position);

                        currentTabPosition = position;

                        if (position == FRIENDS_TAB_POSITION || position == CHATS_TAB_POSITION) {
                            chatsTabFab.showMainFloatingActionButton(true);
                        } else {
                            chatsTabFab.hideMainFloatingActionButton(true);
                            chatsTabFab.hideSubFloatingActionButtons(true);
                        }

                        // The flag is cleared before the request, so the request is sent once per
                        // flag. Every other selection, including the rooms tab without the flag,
                        // hides the keyboard instead.
                        if (position == 0 && AppPrefs.getBooleanPref("fetch_room_rules", false)) {
                            AppPrefs.setBooleanPref("fetch_room_rules", false);

                            ServerRequests.sendCreateRoomGroup();
                        } else {
                            ActivityTracker.hideKeyboard(MainActivityBuildFlavourBase.this);
                        }

                        // The chat list is refreshed only once it has loaded.
                        if (position == CHATS_TAB_POSITION && ChatList.getInstance().isLoaded()) {
                            ChatList.getInstance().refreshAsync();
                        }

                        // The current item is the newly selected page, so the chats icon drops its
                        // notification variant on the chats tab and regains it elsewhere once the
                        // list has loaded.
                        int tabIconId = MainActivityBuildFlavourBase.getChatsTabDrawableIconId(viewPager.getCurrentItem());

                        tabs.setTabIcon(CHATS_TAB_POSITION, tabIconId);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });

        // The range check ignores a stored tab outside the adapter's pages; here the button is set
        // without animation because this is the first state, not a change.
        if (savedPosition > -1 && savedPosition < tabsAdapter.getCount()) {
            viewPager.setCurrentItem(savedPosition);

            if (savedPosition == FRIENDS_TAB_POSITION || savedPosition == CHATS_TAB_POSITION) {
                chatsTabFab.showMainFloatingActionButton(false);
            } else {
                chatsTabFab.hideMainFloatingActionButton(false);
                chatsTabFab.hideSubFloatingActionButtons(false);
            }
        }

        tabs.setCustomTabColorizer(
                position -> ThemeUtils.resolveAttr(this, AttrIds.colorAccent));

        tabs.setViewPager(viewPager);
    }

    @Override
    public boolean launchInfoMessage(ChatAction chatAction) {
        if (!isActivityResumed()) {
            return false;
        }

        if (chatAction.performInBackground(MainActivityBuildFlavourBase.this)) {
            return true;
        }

        return chatAction.perform(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        String intentString = String.valueOf(data);

        if (requestCode == 96 && resultCode == RESULT_OK && data != null) {
            finish();

            startActivity(getIntent());
        } else if (requestCode == 117 && data != null) {
            String enteredText = data.getStringExtra("result_entered_text");
            Bundle extras = data.getExtras();

            if (extras != null && enteredText != null) {
                String jid = extras.getString("jid");

                enteredText = enteredText.trim();

                if (!ViewUtils.isBlank(jid) && !ViewUtils.isBlank(enteredText)) {
                    if (!enteredText.equals(getString(StringResources.contacts_pending_contact_group))) {
                        ContactManager.getInstance().changeGroup(Jid.parse(jid), enteredText, true);
                    }
                }
            }
        } else if (requestCode == 118 && data != null) {
            String enteredText = data.getStringExtra("result_entered_text");
            Bundle extras = data.getExtras();

            if (extras != null && enteredText != null) {
                enteredText = enteredText.trim();

                String oldGroupName = extras.getString("oldGroupName");

                if (ViewUtils.hasText(oldGroupName) && ViewUtils.hasText(enteredText)) {
                    if (!enteredText.equals(getString(StringResources.contacts_pending_contact_group))) {
                        ContactManager.getInstance().renameGroup(oldGroupName, enteredText);
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        if (intent != null && intent.getBooleanExtra(LOGOUT_KEY, false)) {
            showLoginScreenAndFinish();

            return;
        }

        NetworkStateBinder.attachNetworkReceiver(MainActivityBuildFlavourBase.this);
    }

    @Override
    public void onLoaderFinished() {
        int tabIconId =
                MainActivityBuildFlavourBase.getChatsTabDrawableIconId(viewPager.getCurrentItem());

        tabs.setTabIcon(CHATS_TAB_POSITION, tabIconId);
    }

    @Override
    public void onLocationPermissionRequired() {
        withResumed(
                () -> performLocationPermissionCheck());
    }

    @Override
    public boolean onLocationServicesEnablingRequired() {
        if (!isActivityResumed()) {
            return false;
        }

        EnableLocationDialogFragment dialogFragment = (EnableLocationDialogFragment) getSupportFragmentManager()
                .findFragmentByTag("EnableLocationDialogFragment");

        if (dialogFragment != null) {
            return true;
        }

        dialogFragment = EnableLocationDialogFragment.newInstance();

        dialogFragment.show(getSupportFragmentManager(), "EnableLocationDialogFragment");

        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        setIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();

        LocationTracker.getInstance().setCallback(null);

        chatsTabFab.hideSubFloatingActionButtons(false);

        NewsManager.getInstance().detachCallback(this);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();

        LoginState loginState = ConnectionManager.getInstance().getLoginState();
        ConnectionState connectionState = ConnectionManager.getInstance().getConnectionState();

        switch (loginState) {
            case LOGGING_IN:
            case AUTO_LOGIN: {
                switch (connectionState) {
                    case POOR_HEARTBEAT:
                    case DISCONNECTED: {
                        connectOffMainThread();

                        break;
                    }

                    default: { // do nothing
                        break;
                    }
                }

                break;
            }

            default:
                break;
        }

        NewsManager.getInstance().attachCallback(this);

        if (!AppPrefs.getBooleanPref("terms_policy_accepted", false)) {
            return;
        }

        LocationTracker.getInstance().setCallback(this);
    }

    @Override
    public void onRecommendedRoomsLoaded() {
        withResumed(() -> {
            LocationTracker.getInstance().startNetworkIfNeeded();
            LocationTracker.getInstance().startGpsIfNeeded();
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!AppPrefs.getBooleanPref("terms_policy_accepted", false)) {
            TermsOfServiceDialogActivity.Companion.startActivity(this);

            return;
        }

        configureNotificationsNotEnabledNotice(notificationsNotEnabledView);

        getDynamicLinksExamineIntentAndLaunchActivities();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(EXTRA_RECREATED_FLAG, true);
    }

    @Override
    public void checkForDynamicLink() {
    }

    @Override
    public void setCurrentRoomsFragment(RoomsListFragment fragment) {
        currentRoomsFragment = fragment;
    }

    @Override
    public void showLoginScreenAndFinish() {
        AppPrefs.setIntPref("last_selected_tab", -1);

        LoginController.logoutAsync(true);

        Intent intent = getIntent();

        intent.removeExtra(LOGOUT_KEY);

        if (!recreated) {
            LoginActivity.startLoginActivity(this, LoginActivity.LoginType.REGULAR_LOGIN, intent);
        } else {
            LoginActivity.startLoginActivity(this, LoginActivity.LoginType.REGULAR_LOGIN);
        }

        finish();
    }

    public void showUserProfileActivity() {
        // Opens the user's own profile. With no local user id, the connection and login states are
        // logged together with an exception carrying the stack trace.
        Jid userJid = AccountManager.getLocalUserId();

        if (userJid != null) {
            UserProfileActivity.showUserProfile(this, userJid);
        } else {
            try {
                throw new Exception("Null current user JID!");
            } catch (Exception e) {
                ConnectionState connectionState = ConnectionManager.getInstance().getConnectionState();
                LoginState loginState = ConnectionManager.getInstance().getLoginState();

                ErrorLogger.log("connectionState: " + connectionState.toString() + "applicationState: " + loginState.toString());

                ErrorLogger.logException(e);
            }
        }
    }

    @Override
    public void toggleViewPagerSwiping(boolean allowSwiping) {
        if (viewPager != null) {
            viewPager.setAllowViewSwiping(allowSwiping);
        }
    }

    /**
     * The private constructor means instances are created only by this activity. A prompt shown to
     * the user marks the prompt as seen, and irrelevant denials hide the banner. Any other result
     * shows the banner and explains: a snackbar for a permanent denial, or a dialog for an
     * ordinary one.
     */
    public class PostNotificationsPermissionRequestFlowCallback implements PermissionsRequestFlowCallbacks {
        private PostNotificationsPermissionRequestFlowCallback() {
        }

        @Override
        public void onPermissionsResult(PermissionResults permissionResults) {
            if(permissionResults.wasUserPrompted()) {
                AppPrefs.setBooleanPref("has_seen_post_notifications_prompt", true);
            }

            if(permissionResults.allDenialsIrrelevant()) {
                notificationsNotEnabledView.hide();

                return;
            }

            notificationsNotEnabledView.show();

            if (permissionResults.hasPermanentlyDenied()) {
                showPostPermissionRequestPermanentlyDeniedSnackBar(
                        StringResources.permission_snackbar_postNotifications);
            } else if (permissionResults.hasDenied()) {
                showAlertDialog(StringResources.permission_postNotifications_postExplainer, null);
            }
        }

        @Override
        public void onShowPreRequestRationale(PermissionResults permissionResults, PermissionsRequestFlow permissionsRequestFlow) {
            showAlertDialog(
                    StringResources.permission_postNotifications_preExplainer,
                    (dialog, which) -> permissionsRequestFlow.next());
        }
    }
}
