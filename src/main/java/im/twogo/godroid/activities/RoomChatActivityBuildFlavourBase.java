/*
 * Runs the screen for one chat room. initialiseViews finds the views and reads the room path,
 * name, image id and join origin from saved state or the launch intent, and it leaves input
 * disabled. Room callbacks then move the screen between joining, joined, not-joinable and kicked
 * by switching input, list click listeners and the menu resources in menuResourceIdArr on the UI
 * thread. Typing '@' opens a MentionListFragment whose '@' index is kept in mentionStartPosition;
 * choosing a nick replaces the typed text with a mention. A long press starts an action mode for
 * copying or reporting selected messages, and two image loaders fill the toolbar icon and
 * background, whose bitmaps onDestroy recycles.
 */
package im.twogo.godroid.activities;

import a.ChatMessageAdapter;

import loaders.RoomItemsLoader;
import androidx.loader.content.Loader;
import androidx.loader.app.LoaderManager;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.UnderlineSpan;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import bb.MessageDraftStore;
import bb.PendingNotifier;
import app.contacts.RoomInvite;

import d9.BitmapEffects;
import d9.ImageResult;
import app.image2.RoundedBitmapDrawable;

import fragments.MentionListFragment;

import gb.ImageLoadManager;

import im.twogo.godroid.R;

import java.util.ArrayList;
import java.util.List;

import app.chat.room.ControlNick;
import app.chat.room.DisplayNick;
import kb.ImageMessageItem;
import kb.JoinOrigin;
import kb.RoomEventListener;
import kb.RoomJoinInfo;
import app.chat.room.RoomListingManager;
import app.chat.room.RoomManager;
import kb.RoomMessageRef;
import app.chat.room.RoomPath;
import kb.TextMessageItem;
import app.chat.room.ChatItem;

import ui.actionmode.ActionMode;


import pb.ErrorDialogInfo;
import app.db.HeightAnimation;
import app.db.ViewUtils;
import app.db.DrawableUtils;
import app.db.ThemeUtils;

import sb.RecordingResult;

import reporting.ErrorReporter;

import views.BasicImageLoader;
import views.ChatInputView;
import views.EmoticonKeyboardView;
import views.GoListView;
import views.RoomChatInputView;
import views.RoomJoinPartEventTextView;
import views.RoomMemberJoinPressedWindow;

/**
 * The activity implements every listener interface itself, so the same instance is handed to the
 * input view, adapter, list view, join window, room manager and listing manager instead of
 * separate listener objects.
 */
public class RoomChatActivityBuildFlavourBase extends GoActivity implements ChatInputView.ChatInputListener, RoomEventListener,
        LoaderManager.LoaderCallbacks<List<ChatItem>>, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener,
        MentionListFragment.MentionListFragmentListener, RoomListingManager.RoomListingListener, RoomJoinPartEventTextView.JoinPartClickListener,
        RoomMemberJoinPressedWindow.PressedListener, TextMessageItem.MessageItemListener, RoomManager.RoomManagerListener {

    public static final String LOG_TAG = "RoomChatActivity";
    /**
     * Bundle key under which onSaveInstanceState stores mentionStartPosition; initialiseViews
     * reads it back so an open mention list keeps its '@' index after the activity is recreated.
     */
    public static final String SAVED_STATE_MENTION_START = "mention_start";

    /**
     * Static, so every instance in the process shares it; -1 means nothing has been measured yet,
     * and the background loader only trusts values above zero.
     */
    public static int cachedToolbarWidthPortrait = -1;
    public static int cachedToolbarHeightPortrait = -1;

    // Toolbar dimensions are cached separately per orientation
    public static int cachedToolbarWidthLandscape = -1;
    public static int cachedToolbarHeightLandscape = -1;

    /**
     * Holds the toolbar icon built from the loaded room image; onDestroy recycles its bitmap after
     * detaching it from the toolbar.
     */
    public BitmapDrawable toolbarAsyncLoadedDrawable;
    /**
     * Filled lazily by getToolbarDefaultRoomThumbDrawable and then reused, so the default thumb is
     * decoded at most once per instance unless decoding fails.
     */
    public BitmapDrawable toolbarDefaultRoomThumbDrawable;

    /**
     * Menu resources that onCreateOptionsMenu inflates in order; each room-state callback replaces
     * the array and then calls supportInvalidateOptionsMenu so the menu is rebuilt from it.
     */
    public int[] menuResourceIdArr;

    public RoomChatInputView chatInputView;
    public ViewGroup parent;
    public TextView noticeView;
    public EmoticonKeyboardView emoKeyboardView;
    public MentionListFragment mentionListFragment;
    public FrameLayout mentionListFragmentContainerView;
    public RoomMemberJoinPressedWindow memberJoinWindow;

    /**
     * Set by dispatchTouchEvent when a touch closes the member join window; the next
     * onRoomMessageItemClicked or onMentionChosen call clears it and does nothing else, so the
     * closing touch is not also handled as a mention.
     */
    public boolean ignoreMentionPress;

    public Toolbar toolbar;

    public ChatMessageAdapter adapter;
    public GoListView listView;
    public String roomName;
    public String renneFenImageId;
    /**
     * Index in the input text of the '@' that opened the mention list, or -1 when no list is open;
     * for input "hi @" it is 3.
     */
    public int mentionStartPosition = -1;
    public TextView roomInviteNotice;
    /**
     * Volatile because callbacks that may run on other threads read it, while initialiseViews
     * writes it on the UI thread.
     */
    public volatile RoomPath roomPath;
    /**
     * Non-null only from startSupportActionMode in onActionModeListItemSelect until
     * ActionModeCallback.onDestroyActionMode sets it back to null.
     */
    public ActionMode actionMode;
    public BasicImageLoader toolbarImageLoader;
    public BasicImageLoader toolbarBackgroundImageLoader;
    /**
     * Filled lazily by getPlaceHolderThumbDrawable; onDestroy recycles its bitmap.
     */
    public BitmapDrawable toolbarPlaceHolderGenderlessAvatar;

    //Extras
    public static final String EXTRA_ROOM_PATH = "room_path";
    public static final String EXTRA_ROOM_NAME = "room_name";
    public static final String EXTRA_ROOM_PROFILE_IMAGE_ID = "room_profile_image";
    public static final String EXTRA_ROOM_JOIN_ORIGIN = "room_join_origin";
    /**
     * Read in onPostResume and passed to RoomManager together with this activity.
     */
    public volatile JoinOrigin joinOrigin;

    public RoomChatActivityBuildFlavourBase() {
        super();
    }

    /**
     * Animates the mention list container to the given height.
     *
     * @param listViewHeight the target height of the container
     */
    private void adjustMentionListViewSize(final int listViewHeight) {

        if (mentionListFragmentContainerView == null) {
            return;
        }

        Animation anim = new HeightAnimation(mentionListFragmentContainerView,
                listViewHeight, mentionListFragmentContainerView.getHeight());
        anim.setDuration(100);
        mentionListFragmentContainerView.startAnimation(anim);
    }

    /**
     * Builds the default room thumb on first use: it decodes the resource, scales it to an
     * ActionBarIconDimens square and passes it through BitmapEffects.o with a 3dp value. If an
     * OutOfMemoryError occurs it logs the error and returns null, so the toolbar then gets a null
     * navigation icon.
     */
    private BitmapDrawable getToolbarDefaultRoomThumbDrawable() {
        if (toolbarDefaultRoomThumbDrawable != null) {
            return toolbarDefaultRoomThumbDrawable;
        }

        Bitmap sourceBitmap = null;
        Bitmap resizedBitmap = null;

        try {
            int size = getResources().getDimensionPixelSize(R.dimen.ActionBarIconDimens);
            sourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.room_chat_default_thumb);
            resizedBitmap = Bitmap.createScaledBitmap(sourceBitmap, size, size, true);

            Bitmap thumb = BitmapEffects.o(resizedBitmap, ViewUtils.dpToPx(3.0f), 0);

            if (thumb != null) {
                toolbarDefaultRoomThumbDrawable = new BitmapDrawable(getResources(), thumb);
            }

            return toolbarDefaultRoomThumbDrawable;
        } catch (OutOfMemoryError e) {
            ErrorReporter.getInstance().logException(e, "RoomChatActivity, getToolbarDefaultRoomThumbDrawable().");
        } finally {
            if (sourceBitmap != null) {
                sourceBitmap.recycle();
            }
            if (resizedBitmap != null) {
                resizedBitmap.recycle();
            }
        }

        return null;
    }

    /**
     * After adapter.j(position), adapter.b() decides the action mode. Above zero with no action
     * mode starts one, and zero finishes any existing one. If actionMode is still set afterwards,
     * actionMode.r gets adapter.b() as text, for example "3", and the mode is invalidated.
     */
    private void onActionModeListItemSelect(int position) {
        if (adapter.e(position)) {
            return;
        }

        adapter.j(position);

        //Check to see if we should finish our actionMode
        boolean isCheckedItems = adapter.b() > 0;
        if (isCheckedItems && actionMode == null) {
            //Start our own action mode.
            actionMode = startSupportActionMode(new ActionModeCallback());
        } else if (!isCheckedItems) { //Finish our own action mode.
            if (actionMode != null) {
                actionMode.finish();
            }
        }

        //Update count.
        if (actionMode != null) {
            actionMode.r(String.valueOf(adapter.b()));
            actionMode.invalidate();
        }
    }

    /**
     * Items whose p() is false are ignored. A pending ignoreMentionPress swallows this one click
     * and clears itself, and an open join window is closed instead of adding a mention. Otherwise
     * the nick is added only while the input field is enabled and its text does not already
     * contain the nick: nick "sam" with input "hi sam" adds nothing.
     */
    private void onRoomMessageItemClicked(ChatItem chatItem) {
        if (!chatItem.p()) {
            return;
        }

        //check if we should ignore this specific mention press
        if (ignoreMentionPress) {
            ignoreMentionPress = false;

            return;
        }

        if (memberJoinWindow != null && memberJoinWindow.isWindowShowing()) {
            memberJoinWindow.dismissWindow();
            return;
        }

        DisplayNick displayNick = chatItem.o();
        String inputText = chatInputView.getText().toString();

        if ((displayNick != null) &&
                chatInputView.getEmoEditText().isEnabled() &&
                !inputText.contains(displayNick.toString())) {
            chatInputView.addMention(displayNick);
            chatInputView.showSoftInput();
        }
    }

    /**
     * The null check lets loader results that arrive before initialiseViews has found the list
     * pass through without scrolling.
     */
    private void scrollToBottom() {
        if (listView != null) {
            listView.scrollToBottom();
        }
    }

    /**
     * Shows the joining banner with 3dp padding on every side; hideJoiningNoticeView only sets it
     * back to GONE and leaves the text and background as they are.
     */
    private void showJoiningNoticeView() {
        noticeView.setText(getString(R.string.chat_room_joining));
        noticeView.setBackgroundResource(R.color.presence_offline_banner_background);
        noticeView.setPadding(ViewUtils.dpToPx(3.0f), ViewUtils.dpToPx(3.0f), ViewUtils.dpToPx(3.0f), ViewUtils.dpToPx(3.0f));
        noticeView.setVisibility(View.VISIBLE);
    }

    /**
     * Creates a fragment only when the container holds none. When one is already present,
     * mentionStartPosition keeps its earlier value, so the first '@' stays the anchor.
     */
    private void showMentionListFragment(int startPosition) {

        //First check for previous instance
        MentionListFragment mlf = (MentionListFragment)
                getSupportFragmentManager().h0(R.id.mention_list_fragment_container);

        //Check if there was no previous instance
        if (mlf == null) {
            //Instantiate new instance and add it to the view
            mentionListFragment = MentionListFragment.newInstance(roomPath);
            getSupportFragmentManager().m()
                    .b(R.id.mention_list_fragment_container, mentionListFragment)
                    .i();
            mentionStartPosition = startPosition;
        }
    }

    /**
     * When RoomManager has an invite for this room, its profile screen opens; when it has none,
     * updateRoomInviteNotice runs, which hides the notice if the count is zero. onActivityResult
     * calls this again after request 119, so invites are worked through one after another.
     */
    private void showNextRoomInvite() {
        RoomInvite invite = RoomManager.a0().Y(roomPath);
        if (invite != null) {
            ReceivedRoomInviteProfileActivity.startActivity(this, new RoomMessageRef(roomPath, invite.n), invite.m, invite.a());
        } else {
            updateRoomInviteNotice();
        }
    }

    /**
     * Launches RoomChatActivity, not this base class, with the four extras that initialiseViews
     * reads back when there is no saved state.
     */
    public static void startActivity(final Context context, final RoomPath roomPath, final String name, final String profileImageID, final JoinOrigin joinOrigin)
    {
        Intent intent = new Intent(context, RoomChatActivity.class);
        intent.putExtra(EXTRA_ROOM_PATH, roomPath);
        intent.putExtra(EXTRA_ROOM_NAME, name);
        intent.putExtra(EXTRA_ROOM_PROFILE_IMAGE_ID, profileImageID);
        intent.putExtra(EXTRA_ROOM_JOIN_ORIGIN, joinOrigin);
        context.startActivity(intent);
    }

    /**
     * The invite count picks the plural form and also fills the format argument. Zero hides the
     * notice. For any other count, the text from index 2 to the end is underlined: a 24-character
     * notice gets characters 2 to 23 underlined.
     */
    private void updateRoomInviteNotice() {
        int invites = RoomManager.a0().k0(roomPath);

        if (invites == 0) {
            hideRoomInviteNotice();
            return;
        }

        String inviteNotice = getResources().getQuantityString(R.plurals.chat_room_friend_request, invites, invites);
        SpannableString noticeString = new SpannableString(inviteNotice);
        noticeString.setSpan(new UnderlineSpan(), 2, inviteNotice.length(), 0);

        roomInviteNotice.setText(noticeString);
        roomInviteNotice.setVisibility(View.VISIBLE);
    }

    /**
     * The fragment shrinks to height 0 over 100 ms and is removed only when the animation ends.
     * The fields are cleared at once below, so onMessageTextChanged and onMentionChosen see no
     * open mention straight away rather than after the animation. When no fragment is found, only
     * the fields are cleared.
     */
    public void dismissMentionListFragment() {
        final MentionListFragment fragment = (MentionListFragment)
                getSupportFragmentManager().h0(R.id.mention_list_fragment_container);

        if (fragment != null) {
            Animation anim = new HeightAnimation(mentionListFragmentContainerView,
                    0, mentionListFragmentContainerView.getHeight());
            anim.setDuration(100);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The transaction uses the fragment captured when dismissal started, because
                    // the field has already been set to null by the time the animation ends.
                    getSupportFragmentManager().m().p(fragment).i();
                    mentionListFragment = null;
                    mentionStartPosition = -1;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mentionListFragmentContainerView.startAnimation(anim);
        }
        mentionListFragment = null;
        mentionStartPosition = -1;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch passes through here before any child view gets it, so the flag is already
        // set when the click handlers for the same gesture run; the event itself is still
        // delivered normally.
        if (memberJoinWindow != null && memberJoinWindow.isWindowShowing()) {
            //The touch that dismisses the window must not also count as a mention press
            ignoreMentionPress = true;
            memberJoinWindow.dismissWindow();
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Builds the genderless placeholder thumb in the same way as the default room thumb and caches
     * it. initialiseViews sets it as the navigation icon until a room image or the default thumb
     * replaces it.
     */
    public BitmapDrawable getPlaceHolderThumbDrawable() {
        if (toolbarPlaceHolderGenderlessAvatar != null) {
            return toolbarPlaceHolderGenderlessAvatar;
        }

        Bitmap sourceBitmap = null;
        Bitmap resizedBitmap = null;

        try {
            int size = getResources().getDimensionPixelSize(R.dimen.ActionBarIconDimens);
            sourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.genderless_avatar_thumbnail);
            resizedBitmap = Bitmap.createScaledBitmap(sourceBitmap, size, size, true);

            Bitmap thumb = BitmapEffects.o(resizedBitmap, ViewUtils.dpToPx(3.0f), 0);

            if (thumb != null) {
                toolbarPlaceHolderGenderlessAvatar = new BitmapDrawable(getResources(), thumb);
            }

            return toolbarPlaceHolderGenderlessAvatar;
        } catch (OutOfMemoryError e) {
            ErrorReporter.getInstance().logException(e, "RoomChatActivity, getPlaceHolderThumbDrawable().");
        } finally {
            if (sourceBitmap != null) {
                sourceBitmap.recycle();
            }
            if (resizedBitmap != null) {
                resizedBitmap.recycle();
            }
        }

        return null;
    }

    @Override
    public boolean performPermissionCheck() {
        return false;
    }

    @SuppressLint("InflateParams")
    public void initialiseViews(Bundle savedInstanceState) {
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(getPlaceHolderThumbDrawable());

        parent = (ViewGroup) findViewById(R.id.chat_layout_parent);
        noticeView = (TextView) findViewById(R.id.chat_view_presence_notice);

        chatInputView = (RoomChatInputView) findViewById(R.id.chat_input_view);

        chatInputView.registerChatInputListener(this);
        chatInputView.setBackgroundColor(ThemeUtils.b(this, R.attr.chatInputViewSolidBackground, true));

        chatInputView.setEmoEditTextEnabled(false);
        chatInputView.setSendButtonEnabled(false);

        RelativeLayout chatViewBottom = (RelativeLayout) findViewById(R.id.chat_view_bottom);
        emoKeyboardView = (EmoticonKeyboardView) findViewById(R.id.emo_keyboard_view);
        emoKeyboardView.keepViewVisibleAtTop(chatViewBottom);
        emoKeyboardView.registerInputEditText(chatInputView.getEmoEditText());
        roomInviteNotice = (TextView) findViewById(R.id.room_invite_notice);
        roomInviteNotice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNextRoomInvite();
            }
        });

        adapter = new ChatMessageAdapter(this);
        adapter.i(this);
        adapter.h(this);

        listView = (GoListView) findViewById(R.id.chat_list);
        listView.setLogTag(LOG_TAG);
        // Automatic transcript scrolling is turned off; onLoaderFinished decides when to scroll to
        // the bottom.
        listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);

        listView.setAdapter(adapter);

        registerForContextMenu(listView);

        // Saved state wins over the intent so a recreated activity keeps its mention anchor; on a
        // fresh launch the anchor starts at -1.
        if (savedInstanceState != null) {
            roomPath = savedInstanceState.getParcelable(EXTRA_ROOM_PATH);
            roomName = savedInstanceState.getString(EXTRA_ROOM_NAME);
            renneFenImageId = savedInstanceState.getString(EXTRA_ROOM_PROFILE_IMAGE_ID);
            joinOrigin = savedInstanceState.getParcelable(EXTRA_ROOM_JOIN_ORIGIN);
            mentionStartPosition = savedInstanceState.getInt(SAVED_STATE_MENTION_START);
        } else {
            Intent i = getIntent();
            roomPath = i.getParcelableExtra(EXTRA_ROOM_PATH);
            roomName = i.getStringExtra(EXTRA_ROOM_NAME);
            renneFenImageId = i.getStringExtra(EXTRA_ROOM_PROFILE_IMAGE_ID);
            joinOrigin = i.getParcelableExtra(EXTRA_ROOM_JOIN_ORIGIN);
            mentionStartPosition = -1;
        }

        //Fall back to the room listing's profile image id
        if (!ViewUtils.hasText(renneFenImageId)) {
            // A NullPointerException from the lookup leaves the id null, so onStart later falls
            // back to the default room thumb.
            try {
                renneFenImageId = RoomListingManager.G().L(roomPath);
            } catch (NullPointerException ignored) {
                renneFenImageId = null;
            }
        }

        // When ViewUtils.N rejects the given name, the title comes from roomPath.a().
        if (!ViewUtils.hasText(roomName)) {
            updateRoomName(roomPath.a());
        } else {
            updateRoomName(roomName);
        }

        mentionListFragmentContainerView = (FrameLayout)
                findViewById(R.id.mention_list_fragment_container);

        menuResourceIdArr = new int[]{R.menu.room_chat_disconnected_menu};

        // When a room image arrives, it is scaled to the icon size and passed through
        // BitmapEffects.o with 3dp, and the result becomes the toolbar navigation icon. The null
        // check skips images that arrive when there is no toolbar.
        toolbarImageLoader = new BasicImageLoader(RoomChatActivityBuildFlavourBase.this) {

            @Override
            public void onNewImageLoaded(ImageResult newImage) {
                if (toolbar == null) return;

                Bitmap sourceBitmap = null;
                Bitmap resizedBitmap = null;

                try {
                    int size = getResources().getDimensionPixelSize(R.dimen.ActionBarIconDimens);

                    sourceBitmap = newImage.getBitmap();
                    resizedBitmap = Bitmap.createScaledBitmap(sourceBitmap, size, size, true);

                    Bitmap thumb = BitmapEffects.o(resizedBitmap, ViewUtils.dpToPx(3.0f), 0);

                    // The scaled copy is recycled once the effect has produced thumb; the bitmap
                    // taken from newImage is not recycled here.
                    resizedBitmap.recycle();

                    toolbarAsyncLoadedDrawable = new BitmapDrawable(getResources(), thumb);
                    toolbar.setNavigationIcon(toolbarAsyncLoadedDrawable);

                } catch (OutOfMemoryError e) {
                    ErrorReporter.getInstance().logException(e, "RoomChatActivity, onNewImageLoaded(RecyclingBitmapDrawable newImage).");
                }
            }
        };

        // The background image must be sized to the toolbar in pixels. It uses the static size
        // cached for the current orientation, or measures the toolbar and caches that. When the
        // size is not yet positive, it retries once 1000 ms later.
        toolbarBackgroundImageLoader = new BasicImageLoader(RoomChatActivityBuildFlavourBase.this) {

            @Override
            public void onNewImageLoaded(final ImageResult newImage) {
                if (toolbar == null) return;

                //Grab dimensions
                int tmpToolbarWidth = -1;
                int tmpToolbarHeight = -1;
                // In an orientation that is neither portrait nor landscape, both sizes stay -1, so
                // the delayed retry path is taken.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (cachedToolbarWidthPortrait > 0 && cachedToolbarHeightPortrait > 0) {
                        tmpToolbarWidth = cachedToolbarWidthPortrait;
                        tmpToolbarHeight = cachedToolbarHeightPortrait;
                    } else {
                        tmpToolbarWidth = toolbar.getWidth();
                        tmpToolbarHeight = toolbar.getHeight();

                        cachedToolbarWidthPortrait = tmpToolbarWidth;
                        cachedToolbarHeightPortrait = tmpToolbarHeight;
                    }
                } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (cachedToolbarWidthLandscape > 0 && cachedToolbarHeightLandscape > 0) {
                        tmpToolbarWidth = cachedToolbarWidthLandscape;
                        tmpToolbarHeight = cachedToolbarHeightLandscape;
                    } else {
                        tmpToolbarWidth = toolbar.getWidth();
                        tmpToolbarHeight = toolbar.getHeight();

                        cachedToolbarWidthLandscape = tmpToolbarWidth;
                        cachedToolbarHeightLandscape = tmpToolbarHeight;
                    }
                }

                final int toolbarWidth = tmpToolbarWidth;
                final int toolbarHeight = tmpToolbarHeight;

                // Example: on the first portrait image before layout, getWidth returns 0, so 0 is
                // cached and the retry is scheduled. If the retry then measures 1080x168, it
                // caches those values and applies the drawable, and later portrait images use the
                // cache at once.
                if (toolbarWidth > 0 && toolbarHeight > 0) {
                    RoundedBitmapDrawable roundedDrawable =
                            new RoundedBitmapDrawable(getResources(), newImage.getBitmap(), toolbarWidth, toolbarHeight);
                    DrawableUtils.j(toolbar, roundedDrawable);
                } else {
                    //Toolbar not laid out yet, retry once it has been measured
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (toolbar == null) return;

                            //Grab dimensions
                            int toolbarWidth = toolbar.getWidth();
                            int toolbarHeight = toolbar.getHeight();

                            // If the toolbar is still unmeasured after one second, this image is
                            // dropped and no further retry is scheduled.
                            if (toolbarWidth > 0 && toolbarHeight > 0) {
                                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                                    cachedToolbarWidthPortrait = toolbarWidth;
                                    cachedToolbarHeightPortrait = toolbarHeight;
                                } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                    cachedToolbarWidthLandscape = toolbarWidth;
                                    cachedToolbarHeightLandscape = toolbarHeight;
                                }

                                RoundedBitmapDrawable roundedDrawable =
                                        new RoundedBitmapDrawable(getResources(), newImage.getBitmap(), toolbarWidth, toolbarHeight);
                                DrawableUtils.j(toolbar, roundedDrawable);
                            }
                        }
                    }, 1000);
                }
            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 149 is the request code the action mode's report item passes to
        // ReportRoomMessagesActivity; the action mode is closed only when that report comes back
        // with RESULT_OK.
        if (requestCode == 149 &&
                resultCode == RESULT_OK) {
            //Close actionmode if report was sent.
            if (actionMode != null) {
                actionMode.finish();
            }
        }

        if (requestCode == 119 &&
                resultCode == RESULT_OK) {
            // After s1 on this room, showNextRoomInvite opens the next invite or refreshes the
            // notice.
            RoomManager.a0().s1(roomPath);

            //Present the next room invite if available, or update
            //the room invite notice
            showNextRoomInvite();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater mi = getMenuInflater();
        // Every resource is inflated into the same menu in array order, so the moderator state
        // shows room_chat_menu items followed by room_chat_moderator_menu items.
        for (int i = 0; i < menuResourceIdArr.length; i++) {
            mi.inflate(menuResourceIdArr[i], menu);
        }

        return true;
    }

    @Override
    public void onDestroy() {
        // Drawables are removed from the toolbar before their bitmaps are recycled, because
        // drawing a recycled bitmap throws. The loaders are told about the destroy before
        // super.onDestroy runs.
        if (toolbar != null) {
            DrawableUtils.j(toolbar, null);
            toolbar.setNavigationIcon(null);
        }

        if (toolbarAsyncLoadedDrawable != null) {
            toolbarAsyncLoadedDrawable.getBitmap().recycle();
            toolbarAsyncLoadedDrawable = null;
        }

        if (toolbarDefaultRoomThumbDrawable != null) {
            toolbarDefaultRoomThumbDrawable.getBitmap().recycle();
            toolbarDefaultRoomThumbDrawable = null;
        }

        if (toolbarPlaceHolderGenderlessAvatar != null) {
            toolbarPlaceHolderGenderlessAvatar.getBitmap().recycle();
            toolbarPlaceHolderGenderlessAvatar = null;
        }

        if (toolbarImageLoader != null) {
            toolbarImageLoader.onHostActivityDestroy();
        }

        if (toolbarBackgroundImageLoader != null) {
            toolbarBackgroundImageLoader.onHostActivityDestroy();
        }

        super.onDestroy();
    }

    @Override
    public void onIgnorePressed(RoomPath roomPath, ControlNick controlNick, DisplayNick displayNick) {
        RoomManager.a0().s0(roomPath, controlNick, displayNick, this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (adapter.e(position)) {
            return;
        }

        ChatItem chatItem = (ChatItem) adapter.getItem(position);
        boolean checkable = chatItem.q();
        boolean clickable = chatItem.s();

        if (actionMode != null && checkable) {
            onActionModeListItemSelect(position);
        } else if (clickable) {
            onRoomMessageItemClicked(chatItem);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (adapter.e(position)) {
            return false;
        } else if (actionMode != null) {
            return false;
        }

        final ChatItem chatItem = (ChatItem) adapter.getItem(position);
        if (!chatItem.q()) {
            return false;
        }
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        onActionModeListItemSelect(position);

        return true;
    }

    @Override
    public void onMentionChosen(DisplayNick displayNick) {
        //check if we should ignore this specific mention press
        if (ignoreMentionPress) {
            ignoreMentionPress = false;

            return;
        }

        if (chatInputView == null) {
            return;
        }

        int startPosition = mentionStartPosition;
        int endPosition = chatInputView.getSelectionEnd();

        dismissMentionListFragment();

        //Clean up text input when mention is picked
        try {
            // Nothing is rewritten when the input is empty, when the caret is not past the '@', or
            // when no anchor was recorded.
            if (chatInputView.getText() == null) {
                return;
            } else if (chatInputView.getText().length() <= 0) {
                return;
            } else if (endPosition <= startPosition) {
                return;
            }

            CharSequence currentText = chatInputView.getText();
            if (startPosition == -1) {
                return;
            }

            //Strip from the '@' sign (startPosition) to the selection end
            SpannableStringBuilder s1 = new SpannableStringBuilder(currentText, 0, startPosition);
            SpannableStringBuilder s2 = new SpannableStringBuilder(currentText, endPosition, currentText.length());
            s1.append(s2); //Append second half of spannable from after selection to end of text
            chatInputView.setText(s1);
            // This expression reduces to startPosition, the old index of the '@'.
            chatInputView.setSelection((endPosition - (endPosition - startPosition)));

            //Add mention span to spannable
            chatInputView.addMention(displayNick);

        } catch (StringIndexOutOfBoundsException error) {
            // log additional information about the failure
            int currentTextLength = -1;
            // The text length is computed again here because the text may have changed since the
            // bounds were checked; the three numbers are logged before the exception so the report
            // shows which index was out of range.
            if (chatInputView.getText() != null) {
                currentTextLength = chatInputView.getText().length();
            }

            ErrorReporter.getInstance().log(
                    "startPosition: " + startPosition +
                            ", endPosition: " + endPosition +
                            ", currentText.length(): " + currentTextLength);
            ErrorReporter.getInstance().recordException(error);
        }
    }

    @Override
    public void onMentionPressed(RoomPath roomPath, DisplayNick displayNick) {
        //reset any pending mention press suppression
        ignoreMentionPress = false;

        // (we may still be showing the bubble)
        if (memberJoinWindow != null && memberJoinWindow.isWindowShowing()) {
            memberJoinWindow.dismissWindow();
        }

        String inputText = chatInputView.getText().toString();

        if ((displayNick != null) &&
                chatInputView.getEmoEditText().isEnabled() &&
                !inputText.contains(displayNick.toString())) {
            chatInputView.addMention(displayNick);
            chatInputView.showSoftInput();
        }
    }

    //**** MENTION LOGIC ****//
    @Override
    public void onMessageTextChanged() {
        if (chatInputView == null) {
            return;
        }
        TextView inputEditText = chatInputView.getEditText();
        if (inputEditText == null) {
            return;
        }
        CharSequence text = chatInputView.getText();

        if (!ViewUtils.hasText(text)) {
            dismissMentionListFragment();
            return;
        }
        if (mentionListFragment == null) {
            mentionListFragment = (MentionListFragment)
                    getSupportFragmentManager().h0(R.id.mention_list_fragment_container);
        }
        if (mentionListFragment != null) { //Then mention list has been shown

            //cancel mentions if the mention start is no longer valid
            if ((mentionStartPosition == -1)
                    || (text.length() == 0)
                    || (mentionStartPosition >= text.length())
                    || (!"@".equals(text.subSequence(
                    mentionStartPosition, mentionStartPosition + 1).toString()))) {
                dismissMentionListFragment();
                return;
            }

            int start = inputEditText.getSelectionStart();
            int end = inputEditText.getSelectionEnd();
            if (!(start == end)) { //then text was selected, don't show mentions
                return;
            }

            // Example: for "hey @" the anchor is 4 and the caret is 5, so the list is unfiltered
            // (null); for "hey @jo" with the caret at 7 the filter is "jo". A caret placed before
            // the '@' changes nothing.
            if (mentionStartPosition + 1 == end) {
                mentionListFragment.filterMentions(null);

                return;
            } else if (end > (mentionStartPosition + 1)) {
                String filter =
                        text.subSequence(mentionStartPosition + 1, end).toString();

                mentionListFragment.filterMentions(filter);

                return;
            }

            return;
        } else {
            int start = inputEditText.getSelectionStart();
            int end = inputEditText.getSelectionEnd();
            if (!(start == end)) {
                return;
            } else if (start == 0) {
                return;
            } else if ("@".equals(
                    text.subSequence(start - 1, start).toString())) {
                showMentionListFragment(start - 1);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        //Detach from the room manager.
        RoomManager.a0().O(this);
        RoomManager.a0().j(100);
        RoomListingManager.G().E(this);

        //Persist the unsent message text for this room.
        if (chatInputView != null) {
            // Drafts are keyed by roomPath.toString(), the same key that onPostResume and
            // onSendMessage use.
            MessageDraftStore.W().t0(roomPath.toString(), chatInputView.getEditText());
        }

        if (memberJoinWindow != null) {
            memberJoinWindow.dismissWindow();
        }
    }

    @Override
    public void onPostResume() {
        super.onPostResume();

        RoomManager.a0().k1(this, this.joinOrigin);
        RoomManager.a0().l(100, this);
        RoomListingManager.G().r0(this);

        if (chatInputView != null &&
                !ViewUtils.hasText(chatInputView.getText())) {
            MessageDraftStore.W().C0(roomPath.toString(), chatInputView.getEditText());
        }

        RoomManager.a0().D0(roomPath);

        if (memberJoinWindow == null) {
            memberJoinWindow = new RoomMemberJoinPressedWindow(getParentLayout(), this);
        }
    }

    @Override
    public void onProfilePicPressed(RoomPath roomPath, ControlNick controlNick, DisplayNick displayNick, String avatarID, int x, int y) {
        if (memberJoinWindow != null) {
            if (emoKeyboardView.isKeyboardUp() && emoKeyboardView.isEmoKeyboardShowing()) {
                emoKeyboardView.dismissEmoKeyboard();
            }
            memberJoinWindow.dismissWindow();
            if (controlNick != null) {
                memberJoinWindow.showWindow(getLayoutInflater(), x, y, roomPath, controlNick, displayNick, avatarID);
            }
        }
    }

    @Override
    public void onResumeFragments() {
        super.onResumeFragments();

        //**** Extra mention logic ****//
        if (mentionListFragment == null) {
            mentionListFragment = (MentionListFragment)
                    getSupportFragmentManager().h0(R.id.mention_list_fragment_container);
        }

        if (mentionListFragment != null) { //Then it's already being shown

            if (chatInputView == null) {
                return;
            }

            TextView inputEditText = chatInputView.getEditText();
            if (inputEditText == null) {
                return;
            }

            CharSequence text = chatInputView.getText();
            if (!ViewUtils.hasText(text)) {
                dismissMentionListFragment();
                return;
            }

            if ((mentionStartPosition == -1)
                    || (text.length() == 0)
                    || (mentionStartPosition >= text.length())
                    || (!"@".equals(text.subSequence(
                    mentionStartPosition, mentionStartPosition + 1).toString()))) {
                dismissMentionListFragment();
                return;
            }

            int start = inputEditText.getSelectionStart();
            int end = inputEditText.getSelectionEnd();

            if (!(start == end)) {
                return;
            }

            if (mentionStartPosition + 1 == end) {
                mentionListFragment.filterMentions(null);

                return;
            } else if (end > (mentionStartPosition + 1)) {
                String filter =
                        text.subSequence(mentionStartPosition + 1, end).toString();

                mentionListFragment.filterMentions(filter);

                return;
            }

            return;
        }
    }

    @Override
    public void onRoomJoinClicked(RoomPath roomPath, ControlNick controlNick, DisplayNick displayNick, String avatarID, int x, int y) {
        if (memberJoinWindow != null) {
            if (emoKeyboardView.isKeyboardUp() && emoKeyboardView.isEmoKeyboardShowing()) {
                emoKeyboardView.dismissEmoKeyboard();
            }
            memberJoinWindow.dismissWindow();
            memberJoinWindow.showWindow(getLayoutInflater(), x, y, roomPath, controlNick, displayNick, avatarID);
        }
    }

    @Override
    public void onRoomJoiningInternalClientError(final RoomPath roomPath, final int errorCode, final String title, final String message) {

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //Internal error with a message to show
                if ((errorCode == 1) &&
                        ViewUtils.hasText(title) && ViewUtils.hasText(message)) {

                    ErrorDialogInfo errorDialogInfo = new ErrorDialogInfo(title, message);

                    if (!activityResumed) {
                        PendingNotifier.m().k(errorDialogInfo, false);
                        finish();
                    } else {
                        errorDialogInfo.a(RoomChatActivityBuildFlavourBase.this);
                        finish();
                        return;
                    }
                }

                if (!activityResumed) {
                    return;
                }

                chatInputView.updateSendButtonState();
                chatInputView.setEnabled(false);

                // The emoticon keyboard is closed only while it is showing and the soft keyboard
                // is not up, so a visible soft keyboard is left alone.
                if (emoKeyboardView.isEmoKeyboardShowing() &&
                        !emoKeyboardView.isKeyboardUp()) {
                    emoKeyboardView.dismissEmoKeyboard();
                }

                menuResourceIdArr = new int[]{R.menu.room_chat_disconnected_menu};
                supportInvalidateOptionsMenu();

                listView.setOnItemLongClickListener(RoomChatActivityBuildFlavourBase.this);
                listView.setOnItemClickListener(null);
            }
        });
    }

    @Override
    public void onRoomListingStateChanged(RoomListingManager.RoomListingState state) {
        switch (state) {
            case LISTING_LOADING:
                //Do nothing.
                break;
            default:
                String temp = null;
                try {
                    temp = RoomListingManager.G().L(roomPath);
                } catch (NullPointerException ignored) {
                }

                final String renneFenImageID = temp;
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activityResumed) {
                            return;
                        }

                        renneFenImageId = renneFenImageID;

                        if (ViewUtils.hasText(renneFenImageId)) {
                            ImageLoadManager.u0().l0(
                                    renneFenImageId,
                                    toolbarImageLoader,
                                    0
                            );
                            ImageLoadManager.u0().l0(
                                    renneFenImageId,
                                    toolbarBackgroundImageLoader,
                                    4
                            );
                        } else {
                            toolbar.setNavigationIcon(getToolbarDefaultRoomThumbDrawable());
                        }
                    }
                });
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable(EXTRA_ROOM_PATH, roomPath);
        outState.putString(EXTRA_ROOM_NAME, roomName);
        outState.putString(EXTRA_ROOM_PROFILE_IMAGE_ID, renneFenImageId);
        outState.putParcelable(EXTRA_ROOM_JOIN_ORIGIN, joinOrigin);
        outState.putInt(SAVED_STATE_MENTION_START, mentionStartPosition);
    }

    @Override
    public void onViewProfilePressed(RoomPath roomPath, ControlNick controlNick, DisplayNick displayNick) {
        RoomManager.a0().J1(this, roomPath, controlNick, displayNick);
    }

    /**
     * Keeps the field and the window title in step; several state callbacks call it with the
     * stored roomName to set the title again.
     */
    public void updateRoomName(String roomName) {
        this.roomName = roomName;
        this.setTitle(roomName);
    }

    @Override
    public void onRecordButtonPressed() {
        // NOOP
    }

    @Override
    public void onRecordingCancelled() {
        // NOOP
    }

    @Override
    public void onRecordingFinished(RecordingResult recordingResult, long duration) {
        // NOOP
    }

    @Override
    public void onRecordButtonRelease() {
        // NOOP
    }

    @Override
    public void onReportPressed(RoomPath roomPath, ControlNick controlNick, DisplayNick displayNick) {
        ReportRoomAbuseActivity.startReportRoomAbuseActivity(this,
                controlNick, displayNick, roomPath, 115);
    }

    @Override
    public boolean onSendMessage(Editable editable) {
        dismissMentionListFragment();

        String messageText = ViewUtils.convertText(editable.toString(), true);
        boolean success = RoomManager.a0().D1(roomPath, messageText);

        if (success) {
            MessageDraftStore.W().C(roomPath.toString());
        }

        return success;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (toolbarImageLoader != null) {
            toolbarImageLoader.onHostActivityStart();
        }

        if (toolbarBackgroundImageLoader != null) {
            toolbarBackgroundImageLoader.onHostActivityStart();
        }

        if (ViewUtils.hasText(renneFenImageId)) {
            ImageLoadManager.u0().l0(renneFenImageId, toolbarImageLoader, 0);
            ImageLoadManager.u0().l0(renneFenImageId, toolbarBackgroundImageLoader, 4);
        } else {
            toolbar.setNavigationIcon(getToolbarDefaultRoomThumbDrawable());
        }
    }

    @Override
    public void adjustContainerViewHeight(int newHeight) {
        adjustMentionListViewSize(newHeight);
    }

    @Override
    public void dismissWindow(RoomPath roomPath) {
        //We have just left the room, so might as well exit the activity.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    @Override
    public View getParentLayout() {
        return parent;
    }

    @Override
    public void showPrivateRoomInvite(RoomPath roomPath, String confirmationMessage, String friendNick, String throttleInfoString, View.OnClickListener acceptListener, String ignoreString, View.OnClickListener ignoreListener) {

    }

    @Override
    public RoomPath getRoomPath() {
        return roomPath;
    }

    @Override
    public void moderationPrivelegesGranted(RoomPath roomPath) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!activityResumed) {
                    return;
                }

                menuResourceIdArr = new int[]{R.menu.room_chat_menu, R.menu.room_chat_moderator_menu};
                supportInvalidateOptionsMenu();
            }
        });
    }

    @Override
    public void onAllRoomInvitesCleared(RoomPath roomPath) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!activityResumed) {
                    return;
                }

                updateRoomInviteNotice();
            }
        });
    }

    @Override
    public Loader<List<ChatItem>> onCreateLoader(int loaderId) {
        return new RoomItemsLoader(loaderId, this, roomPath);
    }

    @Override
    public void onIdleKickedFromRoom(final RoomPath roomPath) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!activityResumed) {
                    return;
                }

                hideRoomInviteNotice();
                hideJoiningNoticeView();

                updateRoomName(roomName);
                chatInputView.updateSendButtonState();
                chatInputView.setEnabled(false);

                if (emoKeyboardView.isEmoKeyboardShowing() &&
                        !emoKeyboardView.isKeyboardUp()) {
                    emoKeyboardView.dismissEmoKeyboard();
                }

                menuResourceIdArr = new int[]{R.menu.room_chat_kicked_menu};
                supportInvalidateOptionsMenu();

                listView.setOnItemLongClickListener(RoomChatActivityBuildFlavourBase.this);
                listView.setOnItemClickListener(null);
            }
        });
    }

    @Override
    public void onKickedFromRoom(final RoomPath roomPath) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //We have just left the room, so might as well exit the activity.
                finish();
            }
        });
    }

    @Override
    public void onMaxActiveRoomsReacehed(final RoomPath roomPath, final String title, final String message, final String positiveButtonText, final DialogInterface.OnClickListener positiveClickListener, final String negativeButtonText, final DialogInterface.OnClickListener negativeClickListener, final DialogInterface.OnCancelListener cancelClickListener) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activityResumed) {
                    AlertDialog.Builder builder;
                    builder = new AlertDialog.Builder(RoomChatActivityBuildFlavourBase.this);
                    builder.setTitle(title);
                    builder.setMessage(ViewUtils.formatText(message));
                    builder.setPositiveButton(positiveButtonText, positiveClickListener);
                    builder.setNegativeButton(negativeButtonText, negativeClickListener);
                    builder.setOnCancelListener(cancelClickListener);
                    builder.show();
                }
            }
        });
    }

    @Override
    public void onPrivateRoomOwnershipGiven(RoomPath roomPath) {

    }

    @Override
    public void onRoomInviteRecevied(final RoomPath roomPath) {
        //Update notice for newly retrieved room invite
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!activityResumed) {
                    return;
                }

                updateRoomInviteNotice();
            }
        });
    }

    @Override
    public void onRoomJoined(final RoomPath roomPath, final String roomName, final RoomJoinInfo joinInfo) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!activityResumed) {
                    return;
                }

                hideJoiningNoticeView();

                updateRoomName(roomName);
                chatInputView.updateSendButtonState();
                chatInputView.setEnabled(true);

                //Update the menu indicating the joined status
                menuResourceIdArr = new int[]{R.menu.room_chat_menu};
                supportInvalidateOptionsMenu();

                listView.setOnItemLongClickListener(RoomChatActivityBuildFlavourBase.this);
                listView.setOnItemClickListener(RoomChatActivityBuildFlavourBase.this);
            }
        });
    }

    @Override
    public void onRoomJoining(final RoomPath roomPath) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!activityResumed) {
                    return;
                }

                hideRoomInviteNotice();
                showJoiningNoticeView();
                chatInputView.updateSendButtonState();
                chatInputView.setEnabled(false);

                if (emoKeyboardView.isEmoKeyboardShowing() &&
                        !emoKeyboardView.isKeyboardUp()) {
                    emoKeyboardView.dismissEmoKeyboard();
                }

                menuResourceIdArr = new int[]{R.menu.room_chat_disconnected_menu};
                supportInvalidateOptionsMenu();

                listView.setOnItemLongClickListener(RoomChatActivityBuildFlavourBase.this);
                listView.setOnItemClickListener(null);
            }
        });
    }

    @Override
    public void onRoomJoiningFailed(final RoomPath roomPath, final String title, final String message) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ViewUtils.hasText(title) && ViewUtils.hasText(message)) {
                    ErrorDialogInfo errorDialogInfo = new ErrorDialogInfo(title, message);
                    if (!activityResumed) {
                        PendingNotifier.m().k(errorDialogInfo, false);
                        finish();
                    } else {
                        errorDialogInfo.a(RoomChatActivityBuildFlavourBase.this);
                        finish();
                    }
                } else {
                    finish();
                }
            }
        });
    }

    @Override
    public void onRoomNotCurrentlyJoinable(RoomPath roomPath) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!activityResumed) {
                    return;
                }

                hideRoomInviteNotice();
                hideJoiningNoticeView();

                updateRoomName(roomName);
                chatInputView.updateSendButtonState();
                chatInputView.setEnabled(false);

                if (emoKeyboardView.isEmoKeyboardShowing() &&
                        !emoKeyboardView.isKeyboardUp()) {
                    emoKeyboardView.dismissEmoKeyboard();
                }

                menuResourceIdArr = new int[]{R.menu.room_chat_disconnected_menu};
                supportInvalidateOptionsMenu();

                listView.setOnItemLongClickListener(RoomChatActivityBuildFlavourBase.this);
                listView.setOnItemClickListener(null);
            }
        });
    }

    /**
     * Same disconnected handling as onRoomNotCurrentlyJoinable.
     */
    public void onRoomNotJoined(final RoomPath roomPath) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!activityResumed) {
                    return;
                }

                hideRoomInviteNotice();
                hideJoiningNoticeView();

                updateRoomName(roomName);
                chatInputView.updateSendButtonState();
                chatInputView.setEnabled(false);

                if (emoKeyboardView.isEmoKeyboardShowing() &&
                        !emoKeyboardView.isKeyboardUp()) {
                    emoKeyboardView.dismissEmoKeyboard();
                }

                menuResourceIdArr = new int[]{R.menu.room_chat_disconnected_menu};
                supportInvalidateOptionsMenu();

                listView.setOnItemLongClickListener(RoomChatActivityBuildFlavourBase.this);
                listView.setOnItemClickListener(null);
            }
        });
    }

    @Override
    public void onRoomTopicReceived(final RoomPath roomPath, final String roomTopic) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!activityResumed) {
                    return;
                }

                if (toolbar != null) {
                    toolbar.setSubtitle(ViewUtils.formatText(roomTopic));
                }

                //Re-apply the topic after 10s
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!activityResumed) {
                            return;
                        }

                        if (toolbar != null) {
                            toolbar.setSubtitle(ViewUtils.formatText(roomTopic));
                        }
                    }
                }, 10000);
            }
        });
    }

    @Override
    public void onRoomUserIgnored(final ControlNick controlNick, final DisplayNick displayNick, final String ignoreId) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activityResumed) {
                    AlertDialog.Builder builder;
                    DialogInterface.OnClickListener undoOnClickListener;
                    CharSequence confirmMessage;

                    confirmMessage =
                            ViewUtils.formatText(getString(R.string.ignoredRoomUser_ignoreOperationConfirmed_message,
                                    displayNick.toString()));

                    undoOnClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            RoomManager.a0().M1(
                                    controlNick, displayNick, ignoreId, null);
                        }
                    };

                    builder = new AlertDialog.Builder(RoomChatActivityBuildFlavourBase.this);
                    builder
                            .setMessage(confirmMessage)
                            .setNegativeButton("UNDO", undoOnClickListener)
                            .setPositiveButton(android.R.string.ok, null);
                    builder.show();
                }
            }
        });
    }

    @Override
    public void onRoomUserNotIgnored(final ControlNick controlNick, final String reasonMessage) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activityResumed) {
                    AlertDialog.Builder builder;
                    builder = new AlertDialog.Builder(RoomChatActivityBuildFlavourBase.this);
                    builder.setMessage(reasonMessage).setPositiveButton(android.R.string.ok, null);
                    builder.show();
                }
            }
        });
    }

    @Override
    public void onLoaderFinished(int loaderId, List<ChatItem> chatItems, int loaderAction) {
        switch (loaderAction) {
            case 0:
                adapter.g(chatItems);
                break;
            case 1:
                boolean wasScrolledToBottom =
                        listView.getCount() - 1 - listView.getLastVisiblePosition() <= 2 ? true : false;

                adapter.g(chatItems);

                if (wasScrolledToBottom) {
                    scrollToBottom();
                }
                break;
            case 2:
            case 3:
            case 4:
                adapter.g(chatItems);
                break;
            case 5:
                adapter.g(chatItems);

                //Scroll to bottom
                scrollToBottom();
                break;
            case 6:
                adapter.g(chatItems);
                break;
            default:
                break;
        }
    }

    private void hideJoiningNoticeView() {
        noticeView.setVisibility(View.GONE);
    }

    /**
     * Created only by onActionModeListItemSelect, through its private constructor, and it uses the
     * outer activity's adapter, list and actionMode fields.
     */
    public final class ActionModeCallback implements ActionMode.ActionModeListener {

        private ActionModeCallback() {
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
            if (menuItem.getItemId() == R.id.menu_chat_report_messages) {
                RoomPath currentRoom = roomPath;
                if (currentRoom == null) {
                    return false;
                }

                //Compose report.
                SparseBooleanArray checked = adapter.c();
                List<ReportableRoomMessage> reportables = new ArrayList<ReportableRoomMessage>();

                for (int i = 0; i < checked.size(); i++) {
                    int position = checked.keyAt(i);
                    ChatItem selectedItem = (ChatItem) adapter.getItem(position);

                    if (selectedItem instanceof TextMessageItem) {
                        TextMessageItem textMessage = (TextMessageItem) selectedItem;
                        ControlNick controlNick = textMessage.B();
                        if (controlNick != null) {
                            long messageID = textMessage.C();
                            // A message ID of -1 excludes the item from the report.
                            if (messageID != -1) {
                                reportables.add(new ReportableRoomMessage(messageID, new RoomMessageRef(currentRoom, controlNick)));
                            }
                        }
                    } else if (selectedItem instanceof ImageMessageItem) {
                        ImageMessageItem imageMessage = (ImageMessageItem) selectedItem;
                        ControlNick controlNick = imageMessage.B();
                        if (controlNick != null) {
                            long messageID = imageMessage.C();
                            if (messageID != -1) {
                                reportables.add(new ReportableRoomMessage(messageID, new RoomMessageRef(currentRoom, controlNick)));
                            }
                        }
                    }
                }

                if (reportables.size() != 0) {
                    //Launch activity
                    ReportRoomMessagesActivity.startActivity(RoomChatActivityBuildFlavourBase.this,
                            reportables.toArray(new ReportableRoomMessage[0]), 149);
                }
            } else if (menuItem.getItemId() == R.id.menu_chat_copy_message) {

                StringBuilder result = new StringBuilder();

                SparseBooleanArray selected = adapter.c();

                for (int i = 0; i < selected.size(); i++) {
                    int position = selected.keyAt(i);
                    ChatItem item = (ChatItem) adapter.getItem(position);

                    if (ViewUtils.hasText(item.k())) {
                        result.append(item.k());
                    }

                    //Append new lines if necessary.
                    if (i < adapter.b() - 1) {
                        result.append("\n");
                    }
                }

                if (ViewUtils.hasText(result)) {
                    ViewUtils.copyToClipboard(RoomChatActivityBuildFlavourBase.this, result, getString(R.string.general_copy_message_label));
                }

                //Close actionmode.
                if (actionMode != null) {
                    actionMode.finish();
                }

                //Consume the event.
                return true;
            }

            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.chat_message_menu, menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            //Clear the row selection.
            if (adapter != null) {
                adapter.f();
            }

            //Remove the multiple choice mode.
            if (listView != null) {
                listView.clearChoices();
                listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
            }

            actionMode = null;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }
    }

    /**
     * Only hides the notice; updateRoomInviteNotice sets the text again before showing it.
     */
    private void hideRoomInviteNotice() {
        roomInviteNotice.setVisibility(View.GONE);
    }
}
