/*
 * Runs a chat room screen. A recycler list shows the room's items through a selectable adapter, a
 * drawer at the end edge holds the member list, and a chat input sits with an emoticon keyboard.
 * In live rooms, a front-camera preview takes a photo that is sent with each message. Room events
 * arrive through the RoomViewListener callbacks, and most of them defer their UI work with
 * withResumed and re-register the item listeners. Outgoing text, GIFs, replies, deletes and
 * reports go to RoomManager off the main thread. Selecting items runs an action mode whose menu is
 * rebuilt from the current selection, and a left swipe on a message arms a reply that the next
 * send or GIF carries.
 */
package im.twogo.godroid.activities;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageCapture.OnImageSavedCallback;
import androidx.camera.core.Preview;

import androidx.camera.lifecycle.ProcessCameraProvider;

import com.google.common.util.concurrent.ListenableFuture;

import app.chat.room.ChatItem;
import app.chat.room.ChatMessage;
import app.chat.room.ControlNick;
import app.chat.room.DisplayNick;
import app.chat.room.GifItem;
import app.chat.room.GifMessageItem;
import app.chat.room.MessageItem;
import app.chat.room.RoomManager;
import app.chat.room.RoomPath;
import app.chat.room.RoomToast;
import app.chat.room.RoomUserKey;
import app.chat.room.RoomViewListener;
import app.chat.room.UserProfileMessageItem;
import app.chat.room.VersionedRoomId;
import app.command.ServerRequests;
import app.contacts.ChatModel;
import app.contacts.EmoticonModel;
import app.contacts.RoomListEntry;
import app.db.ViewUtils;
import app.db.ThemeUtils;
import app.db.ThreadUtils;
import app.resources.AttrIds;
import app.resources.DrawableIds;
import app.resources.MenuIds;
import app.resources.StringResources;
import app.resources.ViewIds;
import app.room.join.TipInformation;
import app.toast.ToastQueue;
import vip.VipManager;
import utils.file.FileHandle;
import app.chat.room.AnnouncementItem;
import app.share.ShareLinkData;
import tracking.ActivityTracker;
import ui.ViewVisibility;
import logging.ErrorLogger;

import adapters.SelectableAdapter;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.camera.view.PreviewView;
import androidx.cardview.widget.CardView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;

import kotlin.Lazy;
import kotlin.Unit;

import kotlin.jvm.internal.Intrinsics;

import com.google.android.material.navigation.NavigationView;

import fragments.RoomMemberListingFragment;

import im.twogo.godroid.activities.permissions.GoPermissionsActivity;
import im.twogo.godroid.views.toolbar.GoToolbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import androidx.appcompat.view.ActionMode;

import views.ChatInputCallbacks;
import views.ChatInputView;
import views.EmoticonKeyboardView;
import views.GoDrawerLayout;
import views.GoRecyclerView;
import views.GoToBottomFab;
import views.RoomAnnouncedUsersTextView;
import views.RoomChatInputView;
import views.RoomJoinPartTextView;

/**
 * Subclasses supply the content layout through getContentViewResourceId and the abstract tap,
 * long-press, kick and join-failure handlers. The list, drawer, input, camera, selection and
 * swipe-to-reply behaviour is shared here.
 */
public abstract class RoomChatActivity extends GoActivity
        implements RoomViewListener, RoomJoinPartTextView.ClickListener,
        RoomAnnouncedUsersTextView.ClickListener, ChatItem.ChatItemListener<ChatItem>,
        RoomMemberListingFragment.RoomMemberListingFragmentListener, ChatInputView.ChatInputListener {


    /**
     * Has no members of its own, because the Companion class declares only a private constructor.
     */
    public static final Companion Companion = new Companion();

    /**
     * Bundle key for firstVisibleChatItemAdapterPosition. onSaveInstanceState writes it only when
     * the position is 0 or more, and onCreate reads it back with a default of -1.
     */
    private static final String SAVED_STATE_LIST_FIRST_VISIBLE_POS = "list_first_visible_pos";

    /**
     * pathLazy reads this screen's RoomPath from the parcelable argument stored under this key.
     */
    protected static final String EXTRA_ROOM_PATH = "room_path";

    /**
     * Built on the first getAdapter call and bound to this activity. onCreate attaches the
     * join/part, announced-users and item listeners to it, and onDestroy detaches them.
     */
    private final Lazy adapterLazy = kotlin.LazyKt.lazy(() -> new SelectableAdapter<>(this));

    /**
     * Each view is looked up by id on its first access. onCreate reaches them only after
     * setContentView, so the lookups find the inflated layout.
     */
    private final Lazy toolbarLazy = lazyView(ViewIds.tool_bar);
    private final Lazy navigationViewLazy = lazyView(ViewIds.navigation_view);

    private final Lazy drawerLayoutLazy = lazyView(ViewIds.drawer_layout);
    private final Lazy listViewLazy = lazyView(ViewIds.chat_list);
    private final Lazy jumpToBottomFabLazy = lazyView(ViewIds.go_to_bottom_fab);
    private final Lazy frontCameraCardViewLazy = lazyView(ViewIds.chat_input_face_card_view);
    private final Lazy frontCameraPreviewLazy = lazyView(ViewIds.chat_input_face_preview_view);
    private final Lazy chatInputViewLazy = lazyView(ViewIds.chat_input_view);
    private final Lazy emoKeyboardViewLazy = lazyView(ViewIds.emo_keyboard_view);

    /**
     * Backs getPath and getRoomPath, which every RoomManager call here uses to name the room.
     */
    private final Lazy pathLazy = lazyRequireParcelableArgument(EXTRA_ROOM_PATH, RoomPath.class);

    /**
     * Null until onToasts first needs it. It is then created once and reused for later toast
     * batches.
     */
    private ToastQueue toast;
    /**
     * Written by the drawer listener on open and close, and read through memberListDrawerOpen().
     * Being volatile, it shows its latest value to readers on other threads.
     */
    private volatile boolean memberListDrawerOpen;
    /**
     * Replaced on each join and on each onTipInformationChanged.
     */
    private volatile TipInformation tipInformation;
    /**
     * Taken from onRoomJoined's requestCameraPermissions flag. When true, raising the keyboard
     * starts the camera and each send first captures a photo.
     */
    private boolean isLiveChat;
    /**
     * Null until startCamera's provider listener runs. takePhoto does nothing while it is null.
     */
    private ImageCapture imageCapture;

    /**
     * Recomputed each time scrolling comes to rest. It is true only when the last item is fully
     * visible at the bottom of the list.
     */
    protected boolean autoScrollToBottomOnNewMessages = true;
    /**
     * An adapter position to return to, where -1 means there is none. It is set when scrolling
     * stops short of the last item, restored from saved state, and consumed once by
     * restoreListPosition.
     */
    protected int firstVisibleChatItemAdapterPosition = -1;

    /**
     * Non-null while the message-selection action mode is open. isRoomMessageSelectionModeActive
     * tests exactly this.
     */
    private ActionMode roomMessageSelectionActionMode;
    /**
     * Set when a left swipe on a message is confirmed. It is cleared 200 ms after the finger
     * lifts, or at once when the gesture was not a swipe.
     */
    protected boolean swipeToReplyInProgress;
    /**
     * The message that the next text or GIF replies to. Senders copy it before dismissReplyBanner
     * sets it back to null.
     */
    protected volatile ChatMessage pendingReplyMessage;
    /**
     * Created disabled. It is enabled while the selection action mode is open, so Back then
     * finishes the mode instead of leaving the screen.
     */
    private final OnBackPressedCallback selectionBackCallback =
            new OnBackPressedCallback(false) {
                @Override
                public void handleOnBackPressed() {
                    // Read into a local so the null check and the finish call use the same
                    // instance.
                    ActionMode actionMode = roomMessageSelectionActionMode;
                    if (actionMode != null) actionMode.finish();
                }
            };

    /**
     * Drives the action mode that opens while items are selected. The menu's copy, delete and
     * report entries are shown or hidden from the current selection.
     */
    private final ActionMode.Callback roomMessageSelectionActionModeCallback = new ActionMode.Callback() {

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                Intrinsics.checkNotNullParameter(mode, "mode");
                Intrinsics.checkNotNullParameter(menu, "menu");
                // Cleared first so that recreating the mode never stacks a second copy of the menu
                // items.
                menu.clear();
                getMenuInflater().inflate(MenuIds.room_chat_message_menu, menu);
                // The field is set here, during startSupportActionMode, before that call has
                // returned its own result.
                roomMessageSelectionActionMode = mode;
                selectionBackCallback.setEnabled(true);
                // With nothing selected, syncRoomMessageSelectionActionMode finishes the mode
                // straight away.
                return syncRoomMessageSelectionActionMode(mode, menu);
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                Intrinsics.checkNotNullParameter(mode, "mode");
                Intrinsics.checkNotNullParameter(menu, "menu");
                return syncRoomMessageSelectionActionMode(mode, menu);
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                Intrinsics.checkNotNullParameter(mode, "mode");
                Intrinsics.checkNotNullParameter(item, "item");
                // Each action runs before finish because onDestroyActionMode clears the adapter
                // selection, and the copy, delete and report helpers read that selection.
                int itemId = item.getItemId();
                if (itemId == ViewIds.menu_chat_copy_message) {
                    RoomChatActivity.this.copySelectedRoomMessages();
                    mode.finish();
                    return true;
                } else if (itemId == ViewIds.menu_chat_delete_message) {
                    RoomChatActivity.this.deleteSelectedRoomMessages();
                    mode.finish();
                    return true;
                } else if (itemId == ViewIds.menu_chat_report_messages) {
                    RoomChatActivity.this.reportSelectedRoomMessages();
                    mode.finish();
                    return true;
                } else {
                    // Returning false leaves any other menu item unhandled here.
                    return false;
                }
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                Intrinsics.checkNotNullParameter(mode, "mode");
                RoomChatActivity.this.getAdapter().getSelectedCount();
                // The field is cleared only if it still holds this mode, so a newer mode stored
                // there is kept.
                if (RoomChatActivity.this.roomMessageSelectionActionMode == mode) {
                    RoomChatActivity.this.roomMessageSelectionActionMode = null;
                }
                RoomChatActivity.this.selectionBackCallback.setEnabled(false);
                // Ending the mode always deselects every item, whichever way it ended.
                RoomChatActivity.this.getAdapter().clearSelection();
            }
        };


    /**
     * Saves one JPEG from the bound ImageCapture into the shared image collection, and reports the
     * outcome to callback on the main thread.
     */
    private final void takePhoto(ImageCapture.OnImageSavedCallback callback) {
        ImageCapture imageCapture = this.imageCapture;
        if (imageCapture == null) {
            return;
        }
        // A millisecond timestamp serves as the display name, so two photos taken within the same
        // second still get different names. Locale.US keeps the digits ASCII on any device locale.
        String format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US).format(Long.valueOf(System.currentTimeMillis()));
        ContentValues newValues = new ContentValues();
        newValues.put("_display_name", format);
        newValues.put("mime_type", "image/jpeg");
        // MediaStore's relative_path column exists from API 29 (Q) onward. SDK > P selects those
        // versions, and older ones let MediaStore pick the folder.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            newValues.put("relative_path", Environment.DIRECTORY_PICTURES + "/2go");
        }
        // The output goes through the ContentResolver into external images, so the saved result
        // carries a content Uri rather than a file path.
        ImageCapture.OutputFileOptions outputOptions = new ImageCapture.OutputFileOptions.Builder(getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, newValues).build();
        Intrinsics.checkNotNullExpressionValue(outputOptions, "build(...)");
        imageCapture.takePicture(outputOptions, ContextCompat.getMainExecutor(this), callback);
    }

    /**
     * Handles a send. Outside a live room, the text goes out at once with no file. In a live room,
     * a camera-permission denial starts the permission flow. If neither keyboard is up, the soft
     * input is raised. In both of those cases this press sends nothing and sentListener is not
     * called. Only the remaining case captures a photo and sends it with the text.
     */
    private final void takePhotoAndSendMessage(boolean isLiveChat, final CharSequence text, final ChatInputView.MessageSentListener sentListener) {
        if (!isLiveChat) {
            sendMessage(text, sentListener, null);
            return;
        }

        // After a grant, startCameraWithPermission binds the camera and shows the preview card.
        // The user then presses send again.
        if (checkCameraPermissions().hasDenied()) {
            startCameraWithPermission();
            return;
        }

        // Raising the soft input fires onKeyboardUp, which in a live room starts the camera, so
        // the next press can capture.
        if (!getEmoKeyboardView().isKeyboardUp() && !getEmoKeyboardView().isEmoKeyboardShowing()) {
            getChatInputView().showSoftInput();
            return;
        }
        takePhoto(new ImageCapture.OnImageSavedCallback() {

            @Override
            public void onCaptureProcessProgressed(int progress) {
                // These overrides only forward to the interface defaults.
                OnImageSavedCallback.super.onCaptureProcessProgressed(progress);
            }

            @Override
            public void onCaptureStarted() {
                OnImageSavedCallback.super.onCaptureStarted();
            }

            @Override
            public void onError(ImageCaptureException error) {
                Intrinsics.checkNotNullParameter(error, "error");
                error.getMessage();
                // A failed capture reports false to sentListener and sends nothing.
                longToast(StringResources.live_chat_failed_to_capture_image);
                sentListener.onMessageSent(false);
            }

            @Override
            @SuppressLint({"MissingPermission", "NewApi", "CheckResult"})
            public void onImageSaved(ImageCapture.OutputFileResults outputFileResults) {
                Intrinsics.checkNotNullParameter(outputFileResults, "output");
                // checkNotNull throws if the saved Uri is missing, and no message is sent then.
                Uri uri = outputFileResults.getSavedUri();
                Intrinsics.checkNotNull(uri);
                final FileHandle fileHandle = new FileHandle(uri);
                ContentResolver contentResolver = RoomChatActivity.this.getContentResolver();
                Intrinsics.checkNotNullExpressionValue(contentResolver, "getContentResolver(...)");
                // Reads the saved item's display name synchronously. The share copy below reuses
                // that name.
                final String savedName = fileHandle.nameJvm(contentResolver).blockingGet();
                Intrinsics.checkNotNullExpressionValue(savedName, "blockingGet(...)");
                // On a background thread: create a share-image handle with the same name, copy the
                // MediaStore image into it, delete the original, then send the text with the share
                // copy attached. The copy must finish before the delete, or the image would be
                // lost.
                ThreadUtils.runInBackground(() -> {
                    FileHandle.Companion companion = FileHandle.Companion;
                    ContentResolver contentResolver2 = getContentResolver();
                    Intrinsics.checkNotNullExpressionValue(contentResolver2, "getContentResolver(...)");
                    FileHandle shareHandle = companion.forShareImageJvm(contentResolver2, savedName).blockingGet();
                    Intrinsics.checkNotNullExpressionValue(shareHandle, "blockingGet(...)");
                    FileHandle.copyJvm(getContentResolver(), fileHandle, shareHandle).blockingAwait();
                    ContentResolver contentResolver3 = getContentResolver();
                    Intrinsics.checkNotNullExpressionValue(contentResolver3, "getContentResolver(...)");
                    fileHandle.deleteJvm(contentResolver3).blockingGet();
                    // sendMessage posts its own background job, so this only queues the send.
                    sendMessage(text, sentListener, shareHandle);
                });
            }

            @Override
            public void onPostviewBitmapAvailable(Bitmap bitmap) {
                OnImageSavedCallback.super.onPostviewBitmapAvailable(bitmap);
            }
        });
    }

    /** Binds the front camera preview and image capture to this activity. */
    private final void startCamera() {
        // Gets the camera provider asynchronously. Once it is ready, the listener binds a preview
        // and a new ImageCapture to the front camera on the main executor.
        final ListenableFuture cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        cameraProviderFuture.addListener(() -> {
            try {
                Object provider = cameraProviderFuture.get();
                Intrinsics.checkNotNullExpressionValue(provider, "get(...)");
                ProcessCameraProvider cameraProvider = (ProcessCameraProvider) provider;
                Preview preview = new Preview.Builder().build();
                // Frames from the front camera are drawn into the preview view inside the camera
                // card.
                preview.setSurfaceProvider(getFrontCameraPreview().getSurfaceProvider());
                Intrinsics.checkNotNullExpressionValue(preview, "also(...)");
                CameraSelector cameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA;
                Intrinsics.checkNotNullExpressionValue(cameraSelector, "DEFAULT_FRONT_CAMERA");
                // Unbinding first means that a repeated call does not try to bind the same use
                // cases twice.
                cameraProvider.unbindAll();
                // Stored before binding, so takePhoto can reach it as soon as the camera is
                // running.
                ImageCapture capture = imageCapture = new ImageCapture.Builder().build();
                try {
                    // Binding to this activity's lifecycle lets CameraX open and close the camera
                    // as the activity starts and stops.
                    cameraProvider.bindToLifecycle(this, cameraSelector, preview, capture);
                } catch (Throwable e) {
                    longToast(StringResources.live_chat_failed_to_capture_image_no_front_facing_camera);
                    ErrorLogger.logException(e);
                }
            } catch (Throwable t) {
                // Any failure outside the bind step, for example from get(), is rethrown unchanged
                // on the main executor.
                throw rethrow(t);
            }
        }, ContextCompat.getMainExecutor(this));
    }

    /**
     * The grant action runs only once permission is granted: it binds the camera and then shows
     * the preview card.
     */
    private final void startCameraWithPermission() {
        requestCameraPermissions(new GoPermissionsActivity.DefaultPermissionsRequestFlowCallbacks(() -> {
            startCamera();
            ViewVisibility.show(getFrontCameraCardView());
        }, StringResources.permission_liveRoom_preExplainer, StringResources.permission_liveRoom_postExplainer, StringResources.permission_snackbar_liveRoom));
    }

    /**
     * The card is hidden at once. The use cases are unbound later, once the provider future has
     * resolved.
     */
    private final void stopCamera() {
        ViewVisibility.hide(getFrontCameraCardView());
        final ListenableFuture cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        cameraProviderFuture.addListener(() -> {
            try {
                Object provider = cameraProviderFuture.get();
                Intrinsics.checkNotNullExpressionValue(provider, "get(...)");
                ((ProcessCameraProvider) provider).unbindAll();
            } catch (Exception e) {
                ErrorLogger.log("Stopping the camera caused a crashed!");
                ErrorLogger.logException(e);
            }
        }, ContextCompat.getMainExecutor(this));
    }

    /** Rethrows the given throwable unchanged, checked or not. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so any Throwable, checked or not, leaves here as
        // it is. The RuntimeException return type only lets callers write throw rethrow(t).
        throw (T) thrown;
    }

    @SuppressWarnings("unchecked")
    public final SelectableAdapter<ChatItem> getAdapter() {
        // The lazy holds a SelectableAdapter built for ChatItem, so this unchecked cast matches
        // what it holds.
        return (SelectableAdapter<ChatItem>) this.adapterLazy.getValue();
    }

    public final GoToolbar getToolbar() {
        return (GoToolbar) this.toolbarLazy.getValue();
    }

    /**
     * Passed to setContentView in onCreate. The layout must contain the views that the lazy fields
     * look up.
     */
    public abstract int getContentViewResourceId();

    @Override
    public RoomPath getRoomPath() {
        // Every RoomViewListener callback and RoomManager call here uses this as the room.
        return getPath();
    }

    /** A GIF picked in the GIF picker (GifPickerBottomSheetFragment) goes to the room. */
    protected final void listenForPickedGifs() {
        // A result with source type 0 or no source id counts as nothing picked and is dropped.
        // Dimensions are cached only when both width and height are positive.
        setFragmentResultListener("gif_picker_result", (key, bundle) -> {
            int sourceType = bundle.getInt("gifSourceType", 0);
            String sourceId = bundle.getString("gifSourceId");
            if (sourceType == 0 || sourceId == null) {
                return;
            }
            int gifWidth = bundle.getInt("gifWidth", 0);
            int gifHeight = bundle.getInt("gifHeight", 0);
            if (gifWidth > 0 && gifHeight > 0) {
                GifItem.cacheDimensions(this, sourceId, gifWidth, gifHeight);
            }
            // Copied before dismissReplyBanner, which sets pendingReplyMessage to null. The GIF
            // therefore still replies to the message that was armed.
            ChatMessage replyMsg = this.pendingReplyMessage;
            dismissReplyBanner();
            // The send runs off the main thread. The reply banner has already closed by then.
            ThreadUtils.runOffMainThread(() -> {
                RoomManager.getInstance().sendGif(this.getRoomPath(), sourceType, sourceId, replyMsg);
            });
        });
    }

    public final TipInformation getTipInformation() {
        return this.tipInformation;
    }

    public final void setTipInformation(TipInformation tipInformation) {
        this.tipInformation = tipInformation;
    }

    public final ToastQueue getToast() {
        return this.toast;
    }

    public final void setToast(ToastQueue toastQueue) {
        this.toast = toastQueue;
    }

    /**
     * Resolved from the screen's arguments on first use, then kept.
     */
    private final RoomPath getPath() {
        return (RoomPath) this.pathLazy.getValue();
    }

    public final NavigationView getNavigationView() {
        return (NavigationView) this.navigationViewLazy.getValue();
    }

    public final GoDrawerLayout getDrawerLayout() {
        return (GoDrawerLayout) this.drawerLayoutLazy.getValue();
    }

    public final GoRecyclerView getListView() {
        return (GoRecyclerView) this.listViewLazy.getValue();
    }

    private final GoToBottomFab getJumpToBottomFab() {
        return (GoToBottomFab) this.jumpToBottomFabLazy.getValue();
    }

    public final CardView getFrontCameraCardView() {
        return (CardView) this.frontCameraCardViewLazy.getValue();
    }

    public final PreviewView getFrontCameraPreview() {
        return (PreviewView) this.frontCameraPreviewLazy.getValue();
    }

    public final RoomChatInputView getChatInputView() {
        return (RoomChatInputView) this.chatInputViewLazy.getValue();
    }

    public final EmoticonKeyboardView getEmoKeyboardView() {
        return (EmoticonKeyboardView) this.emoKeyboardViewLazy.getValue();
    }

    /**
     * Reports the state that the drawer listener keeps. It is not read from the drawer itself.
     */
    @Override
    public boolean memberListDrawerOpen() {
        return this.memberListDrawerOpen;
    }

    @Override
    public abstract void onAnyViewLongPressed(ChatItem chatItem, View anchor);

    @Override
    public abstract void onAnyViewSingleTapped(ChatItem chatItem, View anchor);

    @Override
    public void dismissWindow(RoomPath roomPath) {
        Intrinsics.checkNotNullParameter(roomPath, "roomPath");
        // The roomPath argument is only null-checked. This screen closes whatever room it names.
        withCreated(() -> finish());
    }

    @Override
    public abstract void onKickedFromRoom(RoomPath roomPath);

    @Override
    public abstract boolean onMessageSingleTapped(ChatMessage chatMessage, int x, int y, View view);

    @Override
    public abstract boolean onNicknameSingleTapped(RoomPath roomPath, ControlNick controlNick, DisplayNick displayNick);

    @Override
    public abstract boolean onProfilePictureSingleTapped(RoomPath roomPath, ControlNick controlNick, DisplayNick displayNick, String imageId, int x, int y);

    @Override
    public abstract void onQuoteBubbleClicked(String messageKey);

    public abstract boolean onRoomItemLongClick(View view, int position);

    @Override
    public abstract void onRoomJoiningFailed(RoomPath roomPath, String title, String message);

    /**
     * This and the other empty room callbacks below only null-check their arguments. Subclasses
     * override the ones they need.
     */
    @Override
    public void moderationPrivilegesGranted(RoomPath roomPath) {
        Intrinsics.checkNotNullParameter(roomPath, "roomPath");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView, so the views inflate with
        // it. It has no window action bar: the layout's toolbar is set as the action bar below.
        ThemeUtils.applyThemeNoActionBar(this);
        super.onCreate(savedInstanceState);
        // The layout is inflated here. Every lazy view getter used below depends on it.
        setContentView(getContentViewResourceId());
        // The back callback is registered with this activity as lifecycle owner, so it is removed
        // when the activity is destroyed. It stays disabled until selection starts.
        getOnBackPressedDispatcher().addCallback(this, this.selectionBackCallback);
        if (savedInstanceState == null) {
            // The fragment is added only on a fresh start. After recreation the fragment manager
            // restores it under the same tag, and adding it again would create a duplicate.
            commitRoomMemberListingFragment();
        }

        setSupportActionBar(getToolbar());

        // The member drawer opens from the end edge.
        getToolbar().setOnClickListener(view -> getDrawerLayout().openDrawer(GravityCompat.END));
        // Unlocked, so the drawer can also be opened by swiping.
        getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        // Tracks whether the drawer is open and refreshes the member list on each open.
        getDrawerLayout().addDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                Intrinsics.checkNotNullParameter(drawerView, "drawerView");
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                Intrinsics.checkNotNullParameter(drawerView, "drawerView");
                RoomChatActivity.this.memberListDrawerOpen = true;
                // Refreshed on every open, so the list reflects the members at that moment.
                RoomChatActivity.this.refreshRoomMemberListingFragment();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                Intrinsics.checkNotNullParameter(drawerView, "drawerView");
                RoomChatActivity.this.memberListDrawerOpen = false;
            }

            @Override
            public void onDrawerStateChanged(int statusCode) {
            }
        });
        // Restores the position saved by onSaveInstanceState. A missing key gives -1, which means
        // there is none.
        if (savedInstanceState != null) {
            this.firstVisibleChatItemAdapterPosition = savedInstanceState.getInt(SAVED_STATE_LIST_FIRST_VISIBLE_POS, -1);
        }
        // The adapter calls back into this activity. onDestroy removes the same three listeners.
        getAdapter().setJoinPartListener(this);
        getAdapter().setAnnouncedUsersListener(this);
        getAdapter().setItemListener(this);
        getListView().setLogTag(RoomChatActivity.class.getSimpleName());
        // Kept in a local because the scroll listener needs it to find the last item's view.
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        getListView().setLayoutManager(linearLayoutManager);
        getListView().setAdapter(getAdapter());

        // Keeps 30 off-screen item views attached for reuse without rebinding.
        getListView().setItemViewCacheSize(30);
        RecyclerView.RecycledViewPool pool = getListView().getRecycledViewPool();
        Intrinsics.checkNotNullExpressionValue(pool, "getRecycledViewPool(...)");
        // Allow up to 25 recycled views for each of the view types 0 to 8
        for (int i = 0; i < 9; i++) {
            pool.setMaxRecycledViews(i, 25);
        }

        // Shows or hides the jump-to-bottom button while scrolling, and records the auto-scroll
        // and position state when scrolling stops.
        getListView().addOnScrollListener(new RecyclerView.OnScrollListener() {
            private int statePos;
            // A two-slot ring holding the two most recent scroll states. statePos points at the
            // newest one.
            private final int[] previousStates = new int[2];

            public final int[] getPreviousStates() {
                return this.previousStates;
            }

            public final int getStatePos() {
                return this.statePos;
            }

            public final void setStatePos(int statePos) {
                this.statePos = statePos;
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                Intrinsics.checkNotNullParameter(recyclerView, "recyclerView");
                // An empty list never shows the button.
                int count = getAdapter().getDataCount();
                if (count == 0) {
                    hideJumpToBottomButton();
                    return;
                }
                int lastVisiblePosition = getListView().getLastVisiblePosition();
                // With the last item visible, the button is hidden.
                if (lastVisiblePosition == count - 1) {
                    hideJumpToBottomButton();
                    return;
                }
                int pos = this.statePos;
                // The other slot: together the two slots hold the last two scroll states.
                int otherPos = pos == 0 ? 1 : 0;
                // The button is shown only when the user has dragged within the last two state
                // changes, not for scrolling they did not start.
                final boolean isJustScrolledIntoView = previousStates[pos] == RecyclerView.SCROLL_STATE_DRAGGING || previousStates[otherPos] == RecyclerView.SCROLL_STATE_DRAGGING;
                // With 40 items and the last visible at position 30, the gap is 10, which is 5 or
                // more, so the button appears if the user dragged. With the last visible at 37,
                // the gap is 3 and the button hides.
                if ((getAdapter().getDataCount() - lastVisiblePosition) >= 5) {
                    if (isJustScrolledIntoView) {
                        showJumpToBottomButton();
                    }
                } else {
                    hideJumpToBottomButton();
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                Intrinsics.checkNotNullParameter(recyclerView, "recyclerView");
                int pos = this.statePos;
                // The index moves forward first and the state is written after, so statePos always
                // points at the newest entry. For example, 0 becomes 1 and the state goes into
                // slot 1.
                this.statePos = (pos + 1) % this.previousStates.length;
                this.previousStates[this.statePos] = newState;
                // On reaching idle, auto-scroll stays on only if the last item is visible and
                // its bottom edge is inside the list.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int lastVisiblePosition = getListView().getLastVisiblePosition();
                    // With 20 items, this is true only when position 19 is the last visible one.
                    boolean isLastItem = lastVisiblePosition == getAdapter().getDataCount() - 1;
                    View viewR = linearLayoutManager.findViewByPosition(lastVisiblePosition);
                    boolean isFullyVisible = viewR != null && viewR.getBottom() <= getListView().getHeight();
                    RoomChatActivity.this.autoScrollToBottomOnNewMessages = isLastItem && isFullyVisible;
                    // Away from the bottom, the first visible position is remembered for
                    // restoreListPosition. At the bottom it is reset to -1, so nothing is
                    // restored.
                    RoomChatActivity.this.firstVisibleChatItemAdapterPosition = !isLastItem
                        ? getListView().getFirstVisiblePosition()
                        : -1;
                }
            }
        });

        // Within 15 items of the end, the list scrolls smoothly. Farther away, it jumps straight
        // to the bottom. For example, with 100 items, a last visible position of 90 gives 10,
        // which scrolls smoothly to 99, and a last visible position of 50 jumps.
        getJumpToBottomFab().setOnClickListener(() -> {
            // Stops any running fling so it does not fight the new scroll.
            getListView().stopScroll();
            hideJumpToBottomButton();
            int lastVisibleEntry = getListView().getLastVisiblePosition();
            if (getListView().getCount() - lastVisibleEntry <= 15) {
                getListView().smoothScrollToPosition(getListView().getCount() - 1);
                return;
            }
            getListView().scrollToBottom();
        });

        // The input starts with text entry, the send button and image sharing all disabled.
        getChatInputView().setChatInputListener(this);
        getChatInputView().setBackgroundColor(ThemeUtils.resolveAttrData(this, AttrIds.chatInputViewSolidBackground, true));
        getChatInputView().setEmoEditTextEnabled(false);
        getChatInputView().setSendButtonEnabled(false);
        getChatInputView().enableImageSharing(false);

        RelativeLayout bottomLayout = (RelativeLayout) findViewById(ViewIds.chat_view_bottom);

        // Keeps the bottom input area in view above the emoticon or soft keyboard.
        getEmoKeyboardView().keepViewVisibleAtTop(bottomLayout);
        // The emoticon keyboard inserts into the chat input's edit text.
        getEmoKeyboardView().registerInputEditText(getChatInputView().getEditText());

        getEmoKeyboardView().setGifPickerEnabled(true);
        getEmoKeyboardView().setGifPickerClickListener(() -> onGifButtonPressed());
        getEmoKeyboardView().setListener(new EmoticonKeyboardView.KeyboardListener() {

            // Only live rooms start the camera when the keyboard comes up. The permission flow
            // runs first if needed.
            @Override
            public void onKeyboardUp() {
                if (isLiveChat) {
                    withResumed(() -> startCameraWithPermission());
                }
            }

            @Override
            public void onKeyboardDown() {
                // Every keyboard dismissal stops the camera, whether or not the room is live.
                withResumed(() -> {
                    ErrorLogger.log("Stopping the camera from onKeyboardDown (it may crash).");
                    stopCamera();
                });
            }
        });

        // Installs the list touch listener and the reply icon.
        setupSwipeToReply();
    }

    @Override
    public void onDestroy() {
        // The listeners are detached before super.onDestroy, so the adapter and keyboard stop
        // calling into this activity.
        getAdapter().setJoinPartListener(null);
        getAdapter().setAnnouncedUsersListener(null);
        getAdapter().setItemListener(null);
        getEmoKeyboardView().setListener(null);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Intrinsics.checkNotNullParameter(outState, "outState");
        super.onSaveInstanceState(outState);
        // A value of -1 means nothing to restore, so the key is left out of the bundle.
        int firstVisiblePosition = this.firstVisibleChatItemAdapterPosition;
        if (firstVisiblePosition > -1) {
            outState.putInt(SAVED_STATE_LIST_FIRST_VISIBLE_POS, firstVisiblePosition);
        }
    }

    @Override
    public void onRoomTopicReceived(RoomPath roomPath, String roomTopic) {
        Intrinsics.checkNotNullParameter(roomPath, "roomPath");
        Intrinsics.checkNotNullParameter(roomTopic, "roomTopic");
    }

    @Override
    public void onMaxActiveRoomsReached(RoomPath roomPath, String title, String message, String positiveButtonText, DialogInterface.OnClickListener positiveClickListener, String negativeButtonText, DialogInterface.OnClickListener negativeClickListener, DialogInterface.OnCancelListener cancelClickListener) {
        Intrinsics.checkNotNullParameter(roomPath, "roomPath");
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(message, "message");
        Intrinsics.checkNotNullParameter(positiveButtonText, "positiveButtonText");
        Intrinsics.checkNotNullParameter(positiveClickListener, "positiveClickListener");
        Intrinsics.checkNotNullParameter(negativeButtonText, "negativeButtonText");
        Intrinsics.checkNotNullParameter(negativeClickListener, "negativeClickListener");
        Intrinsics.checkNotNullParameter(cancelClickListener, "cancelClickListener");
    }

    @Override
    public void onRoomNotCurrentlyJoinable(RoomPath roomPath) {
        Intrinsics.checkNotNullParameter(roomPath, "roomPath");
        // Re-registers the item listeners, refreshes the send button, disables the input, and
        // closes the emoticon keyboard. The idle-kick, joining, client-error and not-joined
        // handlers below run the same steps.
        withResumed(() -> {
            setupRoomItemListeners();
            getChatInputView().updateSendButtonState();
            getChatInputView().setEnabled(false);
            // The emoticon keyboard is closed only when it shows without the soft keyboard.
            if (getEmoKeyboardView().isEmoKeyboardShowing() && !getEmoKeyboardView().isKeyboardUp()) {
                getEmoKeyboardView().dismissEmoKeyboard();
            }
        });
    }

    @Override
    public void onIdleKickedFromRoom(RoomPath roomPath) {
        Intrinsics.checkNotNullParameter(roomPath, "roomPath");
        withResumed(() -> {
            setupRoomItemListeners();
            getChatInputView().updateSendButtonState();
            getChatInputView().setEnabled(false);
            if (getEmoKeyboardView().isEmoKeyboardShowing() && !getEmoKeyboardView().isKeyboardUp()) {
                getEmoKeyboardView().dismissEmoKeyboard();
            }
        });
    }

    @Override
    public void onRoomJoined(RoomPath roomPath, String roomName, VersionedRoomId roomId, ShareLinkData shareLinkData, TipInformation tipInfo, boolean requestCameraPermissions) {
        Intrinsics.checkNotNullParameter(roomPath, "roomPath");
        Intrinsics.checkNotNullParameter(roomName, "roomName");
        Intrinsics.checkNotNullParameter(roomId, "roomId");
        Intrinsics.checkNotNullParameter(tipInfo, "tipInformation");
        // The tip data and live flag are stored at once, outside withResumed, so a send or
        // keyboard event before resume already sees this room's mode.
        this.tipInformation = tipInfo;
        this.isLiveChat = requestCameraPermissions;
        withResumed(() -> {
            if (requestCameraPermissions) {
                // Live room: only permission is requested, with no grant action. The camera itself
                // starts later, on keyboard up. Non-live room: any running camera is stopped.
                requestCameraPermissions(new DefaultPermissionsRequestFlowCallbacks(null, StringResources.permission_liveRoom_preExplainer, StringResources.permission_liveRoom_postExplainer, StringResources.permission_snackbar_liveRoom));
            } else {
                ErrorLogger.log("Stopping the camera from onRoomJoined (it may crash).");
                stopCamera();
            }
            // Runs after the camera branch on every join.
            setupRoomItemListeners();
        });
    }

    @Override
    public void onRoomJoining(RoomPath roomPath) {
        Intrinsics.checkNotNullParameter(roomPath, "roomPath");
        withResumed(() -> {
            setupRoomItemListeners();
            getChatInputView().updateSendButtonState();
            getChatInputView().setEnabled(false);
            if (getEmoKeyboardView().isEmoKeyboardShowing() && !getEmoKeyboardView().isKeyboardUp()) {
                getEmoKeyboardView().dismissEmoKeyboard();
            }
        });
    }

    @Override
    public void onRoomJoiningInternalClientError(RoomPath roomPath, int errno, String message, String detail) {
        Intrinsics.checkNotNullParameter(roomPath, "roomPath");
        withResumed(() -> {
            setupRoomItemListeners();
            getChatInputView().updateSendButtonState();
            getChatInputView().setEnabled(false);
            if (getEmoKeyboardView().isEmoKeyboardShowing() && !getEmoKeyboardView().isKeyboardUp()) {
                getEmoKeyboardView().dismissEmoKeyboard();
            }
        });
    }

    public void onRoomNotJoined(RoomPath roomPath) {
        Intrinsics.checkNotNullParameter(roomPath, "roomPath");
        withResumed(() -> {
            setupRoomItemListeners();
            getChatInputView().updateSendButtonState();
            getChatInputView().setEnabled(false);
            if (getEmoKeyboardView().isEmoKeyboardShowing() && !getEmoKeyboardView().isKeyboardUp()) {
                getEmoKeyboardView().dismissEmoKeyboard();
            }
        });
    }

    @Override
    public void onTipInformationChanged(TipInformation tipInformation) {
        Intrinsics.checkNotNullParameter(tipInformation, "tipInformation");
        // Replaces the stored tip data. Nothing on screen is updated here.
        this.tipInformation = tipInformation;
    }

    @Override
    public void onToasts(List<RoomToast> toasts) {
        Intrinsics.checkNotNullParameter(toasts, "toasts");
        // Toasts are shown only once the screen is resumed, on the queue of this activity.
        withResumed(() -> {
            ToastQueue toastQueue = this.toast;
            if (toastQueue == null) {
                View viewFindViewById = findViewById(android.R.id.content);
                Intrinsics.checkNotNullExpressionValue(viewFindViewById, "findViewById(...)");
                // The toast queue is created on first use and tied to this lifecycle. Messages it
                // discards are put back into the room's pending toasts (onMentions) rather than lost.
                ToastQueue newQueue = new ToastQueue((ViewGroup) viewFindViewById, getLifecycle(), discardedMessages -> {
                    Intrinsics.checkNotNullParameter(discardedMessages, "discardedMessages");
                    // Discarded messages are handed back to RoomManager for this room.
                    RoomManager.getInstance().onMentions(getRoomPath(), discardedMessages);
                    return Unit.INSTANCE;
                });
                this.toast = newQueue;
                toastQueue = newQueue;
            }
            // The toasts are enqueued in the order received, and only their message text is used.
            for (RoomToast toast : toasts) {
                toastQueue.enqueue(toast.getMessage());
            }
        });
    }

    @Override
    public void onPresentVipPackage(String context) {
        Intrinsics.checkNotNullParameter(context, "context");
        withResumed(() -> {
            // The promotion opens with this activity as host, tagged with the given context
            // string.
            VipManager.showPromotion(this, context);
        });
    }

    @Override
    public void onPrivateRoomOwnershipGiven(RoomPath roomPath, Uri deepLinkUri) {
        Intrinsics.checkNotNullParameter(roomPath, "roomPath");
    }

    public final void openDrawer() {
        getDrawerLayout().openDrawer(GravityCompat.END);
    }

    /**
     * A one-shot restore. It returns false when there is no saved position. Otherwise it jumps
     * there and resets to -1, so a later call does nothing.
     */
    public final boolean restoreListPosition() {
        if (this.firstVisibleChatItemAdapterPosition < 0) {
            return false;
        }
        getListView().setSelection(this.firstVisibleChatItemAdapterPosition);
        this.firstVisibleChatItemAdapterPosition = -1;
        return true;
    }

    public final void hideJumpToBottomButton() {
        getJumpToBottomFab().hide(true);
    }

    public final void showJumpToBottomButton() {
        getJumpToBottomFab().show(true);
    }

    public final void scrollToBottom() {
        getListView().scrollToBottom();
    }

    /**
     * Does nothing if the member listing fragment has not been added.
     */
    public final void setPrivateRoomChatMemberInviteButtonEnabled(boolean enabled) {
        RoomMemberListingFragment roomMemberListingFragmentFindRoomMemberListingFragment = findRoomMemberListingFragment();
        if (roomMemberListingFragmentFindRoomMemberListingFragment != null) {
            roomMemberListingFragmentFindRoomMemberListingFragment.setPrivateRoomChatMemberInviteButtonEnabled(enabled);
        }
    }

    /**
     * finish runs at once. Closing the room, dropping the draft and hiding the keyboard happen
     * afterwards on a background thread.
     */
    public final void leaveAndFinish() {
        ThreadUtils.runInBackground(() -> {
            RoomManager.getInstance().closeRoom(getRoomPath(), ServerRequests.ViewSource.ROOM_CHAT_WINDOW);
            // Drafts are keyed by the room path's string form, here and in sendMessage.
            ChatModel.getInstance().removeDraft(getRoomPath().toString());
            ActivityTracker.hideKeyboard(this);
        });
        finish();
    }

    @Override
    public void onOpenMemberList(RoomPath roomPath) {
        Intrinsics.checkNotNullParameter(roomPath, "roomPath");
        withResumed(() -> {
            openDrawer();
        });
    }

    @Override
    public void onRoomMemberClicked(RoomListEntry member) {
        Intrinsics.checkNotNullParameter(member, "member");
        // Placeholder entries have no contact, so a click on one does nothing.
        if (member.isPlaceholder()) {
            return;
        }
        RoomManager.getInstance().showMemberProfile(this, getRoomPath(), member.requireContact());
    }

    @Override
    public void onPhotoFromGalleryPressed() {
        // These attachment actions all delegate to ChatInputCallbacks with this activity.
        ChatInputCallbacks.onPhotoFromGalleryPressed(this);
    }

    @Override
    public void onPhotoFromCameraPressed() {
        ChatInputCallbacks.onPhotoFromCameraPressed(this);
    }

    @Override
    public void onSelfieVideoFromCameraPressed() {
        ChatInputCallbacks.onSelfieVideoFromCameraPressed(this);
    }

    @Override
    public void onVideoFromGalleryPressed() {
        ChatInputCallbacks.onVideoFromGalleryPressed(this);
    }

    @Override
    public void onVideoFromCameraPressed() {
        ChatInputCallbacks.onVideoFromCameraPressed(this);
    }

    @Override
    public void onShareFilePressed() {
        ChatInputCallbacks.onShareFilePressed(this);
    }

    @Override
    public void onShareFriendPressed() {
        ChatInputCallbacks.onShareFriendPressed(this);
    }

    @Override
    public void onShareAudioPressed() {
        ChatInputCallbacks.onShareAudioPressed(this);
    }

    @Override
    public void onShareCreditsPressed() {
        ChatInputCallbacks.onShareCreditsPressed(this);
    }

    @Override
    public void onSendMessage(CharSequence text, ChatInputView.MessageSentListener sentListener) {
        Intrinsics.checkNotNullParameter(text, "text");
        Intrinsics.checkNotNullParameter(sentListener, "sentListener");
        // The live flag decides whether the text is sent alone or only after a photo capture.
        takePhotoAndSendMessage(this.isLiveChat, text, sentListener);
    }

    /**
     * On a background thread: emoticon tokens in the text are resolved, the pending reply is
     * taken, and the text, optional file and reply go to RoomManager. sentListener gets the
     * result, and the draft is removed only on success.
     */
    private final void sendMessage(final CharSequence text, final ChatInputView.MessageSentListener sentListener, final FileHandle fileHandle) {
        ThreadUtils.runInBackground(() -> {
            String formattedText = ViewUtils.resolveTokens(EmoticonModel.getInstance(), text.toString());
            Intrinsics.checkNotNullExpressionValue(formattedText, "resolveTokens(...)");
            // Capture pending reply before clearing
            final ChatMessage replyMsg = pendingReplyMessage;
            // dismissReplyBanner changes a view, so it is posted to the main thread. It runs after
            // the reply has been copied.
            ThreadUtils.runOnMainThread(() -> dismissReplyBanner());
            RoomManager.getInstance().sendMessage(getRoomPath(), formattedText, fileHandle, success -> {
                sentListener.onMessageSent(success);
                if (success) {
                    ChatModel.getInstance().removeDraft(getRoomPath().toString());
                }
            }, replyMsg);
        });
    }

    /** Dismiss the pending reply banner and clear reply state. */
    public final void dismissReplyBanner() {
        // Clears the reply state even when the layout has no reply bar.
        pendingReplyMessage = null;
        View bar = findViewById(ViewIds.reply_preview_bar);
        if (bar != null) bar.setVisibility(View.GONE);
    }

    /** Show the reply banner for the given message and open the soft keyboard. */
    public final void showReplyBanner(ChatMessage message) {
        Intrinsics.checkNotNullParameter(message, "message");
        // The reply is armed before the bar lookup, so a layout without the bar still sends the
        // next message as a reply.
        pendingReplyMessage = message;
        View bar = findViewById(ViewIds.reply_preview_bar);
        if (bar == null) {
            return;
        }
        TextView senderName = (TextView) findViewById(ViewIds.reply_bar_sender_name);
        TextView messagePreview = (TextView) findViewById(ViewIds.reply_bar_message_preview);
        ImageView gifPreview = (ImageView) findViewById(ViewIds.reply_bar_gif_preview);
        View closeButton = findViewById(ViewIds.reply_bar_close);
        DisplayNick name = message.getName();
        if (senderName != null) {
            String senderText;
            // A message without a name shows an empty sender line.
            if (name == null || (senderText = name.toString()) == null) {
                senderText = "";
            }
            senderName.setText(senderText);
        }
        // A message with an index is previewed as a GIF loaded from its index and label. Otherwise
        // its text is shown.
        if (message.hasIndex()) {
            if (messagePreview != null) {
                messagePreview.setVisibility(View.GONE);
            }
            if (gifPreview != null) {
                gifPreview.setVisibility(View.VISIBLE);
                GifItem.loadGifByType(this, gifPreview, message.getIndex(), message.getLabel(), false);
            }
        } else {
            if (messagePreview != null) {
                messagePreview.setVisibility(View.VISIBLE);
            }
            if (gifPreview != null) {
                gifPreview.setVisibility(View.GONE);
            }
            String previewText = message.getText();
            // Long text is cut to its first 80 characters plus "...", so 100 characters become 83.
            // A null text shows "Message".
            if (previewText != null && previewText.length() > 80) {
                previewText = previewText.substring(0, 80) + "...";
            } else if (previewText == null) {
                previewText = "Message";
            }
            if (messagePreview != null) {
                messagePreview.setText(ViewUtils.formatText(previewText));
            }
        }
        bar.setVisibility(View.VISIBLE);
        if (closeButton != null) {
            // The close button cancels the reply through dismissReplyBanner.
            closeButton.setOnClickListener(v -> dismissReplyBanner());
        }
        getChatInputView().requestFocus();
        // Posted so the soft-input request runs after the focus change has taken effect.
        getChatInputView().post(() -> {
            Object systemService = getSystemService(Context.INPUT_METHOD_SERVICE);
            InputMethodManager inputMethodManager = systemService instanceof InputMethodManager
                    ? (InputMethodManager) systemService : null;
            if (inputMethodManager != null) {
                inputMethodManager.showSoftInput(getChatInputView().getEditText(), 0);
            }
        });
    }

    /** Minimum travel in pixels before a touch counts as a swipe or a scroll */
    private static final float SWIPE_TOUCH_SLOP_DP = 25f;

    /** Swipe ratio to recognize horizontal swipe vs vertical scroll */
    private static final float SWIPE_RATIO = 1.5f;

    /** Wire up the swipe-left gesture on room messages that starts a reply. */
    @android.annotation.SuppressLint("ClickableViewAccessibility")
    private void setupSwipeToReply() {
        // All sizes scale with density. At density 2 the threshold is 160 px, the maximum slide
        // 240 px, and the icon 56 px.
        final float density = getResources().getDisplayMetrics().density;
        final int swipeThreshold = (int) (80 * density);
        final int maxSwipeDistance = (int) (120 * density);
        final int replyIconSize = (int) (28 * density);

        // Create a reply icon that will appear behind the swiped message
        final ImageView replyIcon = new ImageView(this);
        // Starts fully transparent at zero scale and grows as the swipe progresses.
        replyIcon.setImageResource(DrawableIds.action_reply);
        replyIcon.setAlpha(0f);
        replyIcon.setScaleX(0f);
        replyIcon.setScaleY(0f);

        // Add reply icon to the parent of the list view (relative layout)
        ViewParent listParent = getListView().getParent();
        // The icon is only attached when the list's parent is a ViewGroup.
        if (listParent instanceof android.view.ViewGroup) {
            android.widget.RelativeLayout.LayoutParams rlp = new android.widget.RelativeLayout.LayoutParams(
                    replyIconSize, replyIconSize);
            ((android.view.ViewGroup) listParent).addView(replyIcon, rlp);
        }

        // Track swipe gesture
        final float[] touchStartX = new float[1];
        final float[] touchStartY = new float[1];
        final View[] swipedView = new View[1];
        final boolean[] isSwiping = new boolean[1];
        final boolean[] swipeConfirmed = new boolean[1];
        final int[] swipedPosition = new int[1];
        swipedPosition[0] = -1;

        // Returns false except while a swipe is in progress, so ordinary scrolling, clicks and
        // long presses reach the list.
        getListView().setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Every new touch resets the gesture state. Returning false keeps long press
                    // and scrolling working.
                    touchStartX[0] = event.getX();
                    touchStartY[0] = event.getY();
                    swipedView[0] = null;
                    isSwiping[0] = false;
                    swipeConfirmed[0] = false;
                    swipedPosition[0] = -1;
                    return false; // don't consume, let long-press work

                case MotionEvent.ACTION_MOVE:
                    // The gesture is classified once, at the first move past the slop in either
                    // direction. After that, a non-swipe stays a non-swipe until the finger lifts.
                    if (!swipeConfirmed[0]) {
                        float moveX = touchStartX[0] - event.getX();
                        float tempDy = Math.abs(event.getY() - touchStartY[0]);
                        // moveX is positive when the finger has moved left. Only leftward motion
                        // can start a swipe.
                        if (moveX > SWIPE_TOUCH_SLOP_DP || tempDy > SWIPE_TOUCH_SLOP_DP) {
                            swipeConfirmed[0] = true;
                            if (moveX > SWIPE_TOUCH_SLOP_DP && moveX > tempDy * SWIPE_RATIO) {
                                // Find child view and check swipe eligibility
                                View child = getListView().findChildViewUnder(touchStartX[0], touchStartY[0]);
                                if (child != null) {
                                    int pos = getListView().getChildAdapterPosition(child);
                                    if (pos >= 0 && pos < getAdapter().getDataCount()) {
                                        Object adapterItem = getAdapter().getItem(pos);
                                        ChatItem item = adapterItem instanceof ChatItem
                                                ? (ChatItem) adapterItem : null;
                                        // Only items holding a room message can be swiped. Other
                                        // item types scroll as usual.
                                        if (item != null && extractRoomMessage(item) != null) {
                                            swipedView[0] = child;
                                            isSwiping[0] = true;
                                            swipedPosition[0] = pos;
                                            swipeToReplyInProgress = true;
                                            // Cancel any pending long-press on the list and the swiped child
                                            getListView().cancelLongPress();
                                            swipedView[0].cancelLongPress();
                                            // Stops parents from taking over the touch stream as a
                                            // scroll while the row is dragged.
                                            getListView().requestDisallowInterceptTouchEvent(true);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (isSwiping[0] && swipedView[0] != null) {
                        float swipeDist = touchStartX[0] - event.getX();
                        // The slide is capped at maxSwipeDistance and never moves right. At
                        // density 2, a 300 px drag slides 240 px and a rightward drag slides 0.
                        float clamped = kotlin.ranges.RangesKt.coerceIn(swipeDist, 0, maxSwipeDistance);
                        swipedView[0].setTranslationX(-clamped);
                        // The icon grows with the drag up to the threshold. At density 2, an 80 px
                        // drag gives 80/160 = 0.5.
                        float progress = kotlin.ranges.RangesKt.coerceIn(clamped / swipeThreshold, 0f, 1f);
                        replyIcon.setAlpha(progress);
                        replyIcon.setScaleX(progress);
                        replyIcon.setScaleY(progress);
                        // The icon sits 12 dp in from the list's right edge, centred on the swiped
                        // row.
                        int viewTopAbs = swipedView[0].getTop() + getListView().getTop();
                        replyIcon.setX(getListView().getRight() - replyIconSize - 12 * density);
                        replyIcon.setY(viewTopAbs + (swipedView[0].getHeight() - replyIconSize) / 2f);
                        return true;
                    }
                    return false;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (isSwiping[0] && swipedView[0] != null) {
                        float totalDist = touchStartX[0] - event.getX();
                        View animView = swipedView[0];
                        // A cancelled gesture never arms a reply, however far it travelled.
                        boolean completed = (event.getActionMasked() == MotionEvent.ACTION_UP)
                                && (totalDist >= swipeThreshold);

                        // The position is checked again because the adapter's data may have
                        // changed during the drag.
                        if (completed && swipedPosition[0] >= 0 && swipedPosition[0] < getAdapter().getDataCount()) {
                            Object adapterItem = getAdapter().getItem(swipedPosition[0]);
                            ChatItem chatItem = adapterItem instanceof ChatItem
                                    ? (ChatItem) adapterItem : null;
                            ChatMessage chatMsg = chatItem != null ? extractRoomMessage(chatItem) : null;
                            if (chatMsg != null) {
                                showReplyBanner(chatMsg);
                            }
                        }

                        // The row slides back and the icon fades out whether or not the reply was
                        // armed.
                        animView.animate().translationX(0).setDuration(150).start();
                        replyIcon.animate().alpha(0f).scaleX(0f).scaleY(0f).setDuration(150).start();
                        swipedView[0] = null;
                        isSwiping[0] = false;
                        swipeConfirmed[0] = false;
                        swipedPosition[0] = -1;
                        // The flag stays set for 200 ms after the lift, so handlers that run right
                        // after the gesture still see that a swipe just happened.
                        getListView().postDelayed(() -> swipeToReplyInProgress = false, 200);
                        getListView().requestDisallowInterceptTouchEvent(false);
                        return true;
                    }
                    // A non-swipe gesture resets its state and passes the event on.
                    swipedView[0] = null;
                    isSwiping[0] = false;
                    swipeConfirmed[0] = false;
                    swipedPosition[0] = -1;
                    swipeToReplyInProgress = false;
                    return false;
            }
            return false;
        });
    }

    /** Returns the room message held by a message item, or null for other items. */
    public final ChatMessage extractRoomMessage(ChatItem view) {
        Intrinsics.checkNotNullParameter(view, "view");
        if (view instanceof UserProfileMessageItem) {
            return ((UserProfileMessageItem) view).getMessageData();
        }
        if (view instanceof MessageItem) {
            return ((MessageItem) view).getMessage();
        }
        if (view instanceof GifMessageItem) {
            return ((GifMessageItem) view).getMessage();
        }
        if (view instanceof GifItem) {
            return ((GifItem) view).getMessage();
        }
        // Only the message-bearing item types return a message; every other path (an
        // AnnouncementItem too: it holds no message) returns null.
        return null;
    }

    /**
     * Returns the item's message row id, or -1 when the item type has none.
     */
    public final long extractDatabaseRowId(ChatItem view) {
        Intrinsics.checkNotNullParameter(view, "view");
        if (view instanceof UserProfileMessageItem) return ((UserProfileMessageItem) view).getMessageData().getId();
        if (view instanceof MessageItem) return ((MessageItem) view).getMessageId();
        if (view instanceof GifMessageItem) return ((GifMessageItem) view).getMessage().getId();
        if (view instanceof GifItem) return ((GifItem) view).getMessageId();
        // An AnnouncementItem has no database row of its own (announcements are stored by batch
        // time). -1 means the item has no database row. Delete and report rely on this value.
        return -1L;
    }

    /**
     * Collects the selected items in ascending adapter position, since SparseBooleanArray keys are
     * kept sorted. Positions that do not hold a ChatItem are skipped.
     */
    private List<ChatItem> selectedRoomItems() {
        List<ChatItem> result = new ArrayList<>();
        SparseBooleanArray selection = getAdapter().getSelection();
        int size = selection.size();
        for (int i = 0; i < size; i++) {
            int adapterPosition = selection.keyAt(i);
            Object item = getAdapter().getItem(adapterPosition);
            ChatItem chatItem = item instanceof ChatItem ? (ChatItem) item : null;
            if (chatItem != null) {
                result.add(chatItem);
            }
        }
        return result;
    }

    /**
     * True when at least one selected item has a title with text to copy.
     */
    private boolean hasSelectedCopyableRoomMessages() {
        Iterable<ChatItem> items = selectedRoomItems();
        if (!((Collection<?>) items).isEmpty()) {
            for (ChatItem chatItem : items) {
                if (ViewUtils.hasText(chatItem.getTitle())) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * True when at least one selected item has a database row that can be deleted.
     */
    private boolean canDeleteSelectedRoomMessages() {
        List<ChatItem> items = selectedRoomItems();
        if (items.isEmpty()) {
            return false;
        }

        for (ChatItem chatItem : items) {
            if (extractDatabaseRowId(chatItem) != -1L) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when at least one selected item holds a message that is no longer pending.
     */
    private boolean canReportSelectedRoomMessages() {
        Iterable<ChatItem> items = selectedRoomItems();
        if (((Collection) items).isEmpty()) return false;
        for (ChatItem selectedItem : items) {
            ChatMessage roomMessage = extractRoomMessage(selectedItem);
            if (roomMessage != null && !roomMessage.isPending()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a report entry for each selected message that is not pending and has a sender
     * ControlNick. Other items are skipped, and nothing opens when no entry is left.
     */
    private void reportSelectedRoomMessages() {
        List selectedItems = selectedRoomItems();
        if (selectedItems.isEmpty()) return;
        Collection reportableMessages = new ArrayList();
        for (Object obj : selectedItems) {
            ChatItem selectedItem = (ChatItem) obj;
            ChatMessage roomMessage = extractRoomMessage(selectedItem);
            ReportableRoomMessage reportableRoomMessage = null;
            if (roomMessage != null && !roomMessage.isPending()) {
                ControlNick senderNickname = roomMessage.getType();
                if (senderNickname != null) {
                    long databaseRowId = extractDatabaseRowId(selectedItem);
                    RoomUserKey roomUserKey = new RoomUserKey(getRoomPath(), senderNickname);
                    String nickname = roomMessage.getNickname();
                    DisplayNick name = roomMessage.getName();

                    // The row id may be -1 here. The entry is keyed to the sender in this room.
                    reportableRoomMessage = new ReportableRoomMessage(databaseRowId, roomUserKey,
                        nickname, name != null ? name.toString() : null, roomMessage.getText(), roomMessage.getTimestamp());
                }
            }
            if (reportableRoomMessage != null) {
                reportableMessages.add(reportableRoomMessage);
            }
        }
        ReportableRoomMessage[] reportableRoomMessageArr = (ReportableRoomMessage[]) reportableMessages.toArray(new ReportableRoomMessage[0]);
        if (reportableRoomMessageArr.length == 0) return;
        // The report screen opens with the collected entries.
        ReportRoomMessagesActivity.startActivity(this, reportableRoomMessageArr, 0);
    }

    /**
     * Joins the titles of the selected items with newlines, skipping items without text. For
     * example, titles A, B and C become "A\nB\nC".
     */
    private void copySelectedRoomMessages() {
         List selectedItems = selectedRoomItems();
        if (selectedItems.isEmpty()) {
            return;
        }

        StringBuilder builder = new StringBuilder();
        int index = 0;
        for (Object obj : selectedItems) {
            int i = index + 1;
            // This guard could only trip if the counter wrapped past Integer.MAX_VALUE.
            if (index < 0) {
                kotlin.collections.CollectionsKt.throwIndexOverflow();
            }
            CharSequence copiedMessage = ((ChatItem) obj).getTitle();
            if (ViewUtils.hasText(copiedMessage)) {
                builder.append(copiedMessage);
                if (index < kotlin.collections.CollectionsKt.getLastIndex(selectedItems)) {
                    builder.append("\n");
                }
            }
            index = i;
        }

        String label = getString(StringResources.general_copy_message_label);
        // The clipboard entry is labelled with the general copy-message string.
        ViewUtils.copyToClipboard(this, builder, label);
    }

    /**
     * Collects the row ids of the selected items, dropping -1. If any remain, RoomManager deletes
     * them on a background thread.
     */
    private void deleteSelectedRoomMessages() {
        Iterable items = selectedRoomItems();

        Collection result = new ArrayList();
        for (Object o : items) {
           long databaseRowId = extractDatabaseRowId((ChatItem) o);
            Long l = null;
            if (databaseRowId != -1) {
                l = databaseRowId;
            }
            if (l != null) {
                result.add(l);
            }
        }

        long[] ids = kotlin.collections.CollectionsKt.toLongArray(result);
        if (ids.length == 0) {
            return;
        }
        ThreadUtils.runInBackground(() -> {
            RoomManager.getInstance().deleteMessages(getRoomPath(), ids);
        });
    }

    /**
     * Refreshes the mode for the current selection. With zero items selected, it finishes the
     * mode, which clears the selection. Otherwise the title shows the count, for example "3", and
     * each action is shown only if it applies to at least one selected item.
     */
    private boolean syncRoomMessageSelectionActionMode(ActionMode mode, Menu menu) {
         int selectedMessagesCount = getAdapter().getSelectedCount();
        if (selectedMessagesCount == 0) {
           mode.finish();
            return true;
        }
        mode.setTitle(String.valueOf(selectedMessagesCount));
        MenuItem copyItem = menu.findItem(ViewIds.menu_chat_copy_message);
        if (copyItem != null) {
            copyItem.setVisible(hasSelectedCopyableRoomMessages());
        }
        MenuItem deleteItem = menu.findItem(ViewIds.menu_chat_delete_message);
        if (deleteItem != null) {
            deleteItem.setVisible(canDeleteSelectedRoomMessages());
        }
        MenuItem reportItem = menu.findItem(ViewIds.menu_chat_report_messages);
        if (reportItem != null) {
            reportItem.setVisible(canReportSelectedRoomMessages());
        }
        return true;
    }

    /**
     * Toggles one position. The first selection opens the action mode, later changes refresh its
     * menu, and deselecting the last item finishes it. Out-of-range positions and items that
     * cannot be selected are ignored.
     */
    private void toggleRoomMessageSelection(int position) {
        if (getAdapter().isOutOfRange(position)) {
            return;
        }

        Object item = getAdapter().getItem(position);
        ChatItem chatItem = item instanceof ChatItem ? (ChatItem) item : null;
        if (chatItem != null) {
            if (chatItem.isSelectable()) {
                getAdapter().toggleSelection(position);
                ActionMode actionMode = roomMessageSelectionActionMode;
                if (getAdapter().getSelectedCount() != 0) {
                    if (actionMode == null) {
                        // startSupportActionMode calls onCreateActionMode, which also stores the
                        // mode and enables the back callback.
                        roomMessageSelectionActionMode = startSupportActionMode(roomMessageSelectionActionModeCallback);
                        selectionBackCallback.setEnabled(true);
                    } else {
                        selectionBackCallback.setEnabled(true);
                        Menu menu = actionMode.getMenu();
                        Intrinsics.checkNotNullExpressionValue(menu, "getMenu(...)");
                        syncRoomMessageSelectionActionMode(actionMode, menu);
                    }
                } else if (actionMode != null) {
                    actionMode.finish();
                }
            }
        }
    }

    /**
     * Begins selection from an item, usually on long press. Returns false when the item cannot be
     * selected or is not in the adapter.
     */
    public final boolean startRoomMessageSelection(ChatItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        if (!item.isSelectable()) {
            return false;
        }
        int adapterIndex = getAdapter().indexOfItem(item);
        if (getAdapter().isOutOfRange(adapterIndex)) {
            return false;
        }
        toggleRoomMessageSelection(adapterIndex);
        return true;
    }

    /**
     * Outside selection mode, returns false so the tap is handled normally. Inside it, the tap is
     * always consumed, even when the item cannot be toggled.
     */
    public final boolean handleRoomItemSelectionTap(ChatItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        if (!isRoomMessageSelectionModeActive()) {
            return false;
        }
        int indexOfItem = getAdapter().indexOfItem(item);
        if (getAdapter().isOutOfRange(indexOfItem) || !item.isSelectable()) {
            return true;
        }
        toggleRoomMessageSelection(indexOfItem);
        return true;
    }

    /**
     * Same as the tap path, but by adapter position. In selection mode the long press is consumed
     * even when nothing toggles.
     */
    public final boolean handleRoomItemSelectionLongPress(int adapterIndex) {
        if (!isRoomMessageSelectionModeActive()) {
            return false;
        }
        if (getAdapter().isOutOfRange(adapterIndex)) {
            return true;
        }
        Object item = getAdapter().getItem(adapterIndex);
        ChatItem chatItem = item instanceof ChatItem ? (ChatItem) item : null;
        if (chatItem == null || !chatItem.isSelectable()) {
            return true;
        }
        toggleRoomMessageSelection(adapterIndex);
        return true;
    }

    /**
     * In selection mode, a long press on an item acts like a tap on it.
     */
    public final boolean handleRoomItemSelectionLongPress(ChatItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        if (!isRoomMessageSelectionModeActive()) {
            return false;
        }
        return handleRoomItemSelectionTap(item);
    }

    public final boolean isRoomMessageSelectionModeActive() {
        return this.roomMessageSelectionActionMode != null;
    }

    /**
     * Installs the adapter click handlers. Long clicks go to the subclass. Plain clicks toggle
     * selection only while selection mode is active.
     */
    public final void setupRoomItemListeners() {
        getAdapter().setItemLongClickListener((view, adapterIndex) -> {
            Intrinsics.checkNotNull(view);
            return onRoomItemLongClick(view, adapterIndex);
        });
        getAdapter().setItemClickListener((view, adapterIndex) -> {
            if (isRoomMessageSelectionModeActive()) {
                toggleRoomMessageSelection(adapterIndex);
            }
        });
    }

    @Override
    public void showPrivateRoomInvite(RoomPath roomPath, String title, String message, String positiveButtonText, View.OnClickListener positiveClickListener, String negativeButtonText, View.OnClickListener negativeClickListener) {
        Intrinsics.checkNotNullParameter(roomPath, "roomPath");
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(message, "message");
        Intrinsics.checkNotNullParameter(positiveButtonText, "positiveButtonText");
        Intrinsics.checkNotNullParameter(positiveClickListener, "positiveClickListener");
        Intrinsics.checkNotNullParameter(negativeButtonText, "negativeButtonText");
        Intrinsics.checkNotNullParameter(negativeClickListener, "negativeClickListener");
    }

    /**
     * The fragment is told whether the room is private and is tagged, so
     * findRoomMemberListingFragment can locate it.
     */
    private final void commitRoomMemberListingFragment() {
        RoomMemberListingFragment roomMemberListingFragmentNewInstance = RoomMemberListingFragment.newInstance(getRoomPath().isPrivateRoom());
        Intrinsics.checkNotNullExpressionValue(roomMemberListingFragmentNewInstance, "newInstance(...)");
        getSupportFragmentManager().beginTransaction().add(ViewIds.member_listing_fragment_container, roomMemberListingFragmentNewInstance, RoomMemberListingFragment.FRAGMENT_TAG).commit();
    }

    private final RoomMemberListingFragment findRoomMemberListingFragment() {
        return (RoomMemberListingFragment) getSupportFragmentManager().findFragmentByTag(RoomMemberListingFragment.FRAGMENT_TAG);
    }

    /**
     * Does nothing if the fragment is missing.
     */
    private final void refreshRoomMemberListingFragment() {
        RoomMemberListingFragment roomMemberListingFragmentFindRoomMemberListingFragment = findRoomMemberListingFragment();
        if (roomMemberListingFragmentFindRoomMemberListingFragment != null) {
            roomMemberListingFragmentFindRoomMemberListingFragment.refreshMemberListing();
        }
    }

    // Close the drawer when the touch lies left of the navigation view
    public final void dismissDrawerIfTouchEventOutside(MotionEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        Rect drawerBounds = new Rect();

        getNavigationView().getGlobalVisibleRect(drawerBounds);

        // Compares the touch's screen x with the left edge of the navigation view's visible
        // rectangle, both in screen coordinates.
        if (drawerBounds.left > event.getRawX()) {
            getDrawerLayout().closeDrawers();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        // In selection mode, Back ends the mode and is consumed.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && isRoomMessageSelectionModeActive()) {
            // Finishing the mode deselects all items and disables the back callback.
            ActionMode actionMode = roomMessageSelectionActionMode;
            if (actionMode != null) {
                actionMode.finish();
            }

            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {
        // Once the action mode bar exists, its parent is painted with the theme's colorPrimary.
        Intrinsics.checkNotNullParameter(mode, "mode");
        super.onSupportActionModeStarted(mode);
        View findViewById = getWindow().getDecorView().findViewById(androidx.appcompat.R.id.action_mode_bar);
        if (findViewById != null) {
            ViewParent parent = findViewById.getParent();
            if (parent instanceof View) {
                TypedValue outValue = new TypedValue();
                getTheme().resolveAttribute(AttrIds.colorPrimary, outValue, true);
                ((View) parent).setBackgroundColor(outValue.data);
            }
        }
    }

    /**
     * Has no fields or methods, and only the instance in the Companion field exists.
     */
    public static final class Companion {
        private Companion() {
        }
    }
}
