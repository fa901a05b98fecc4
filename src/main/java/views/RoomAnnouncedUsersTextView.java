/*
 * Renders one announced room user as a single clickable spanned line: an optional rank, a badge
 * image, optionally the user's tiny profile image, then the display nick. Attaching registers the
 * view with the image cache, seeds the displayed drawables with the placeholder, requests the
 * profile image with kind 3 and starts a load. setImageWrappers supplies the image sources and
 * onImageReady signals new images. Each getAndSetImages pass fetches drawables off the main
 * thread, swaps them into currentDrawables under LOCK and rebuilds the text on the main thread.
 * Every drawable stored raises a cache count, lowered again when it is replaced or the view
 * detaches.
 */
package views;

import app.badge.VipStatusDrawable;
import app.db.CompatUtils;
import app.db.StarLevel;
import app.db.ThemeUtils;
import app.db.ThreadUtils;
import app.db.ViewUtils;
import app.image.ImageCacheManager;
import app.image.ImageOwner;
import app.image.ImageSourceBase;
import app.chat.room.AnnouncedUser;
import app.chat.room.ControlNick;
import app.chat.room.DisplayNick;
import app.chat.room.RoomPath;
import app.image2.RecyclingBitmapDrawable;
import app.model.vip.VipStatus;
import app.resources.AttrIds;
import app.resources.StyleIds;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Gravity;
import android.view.View;

import kotlin.jvm.internal.DefaultConstructorMarker;

import loading.Identifiable;

import java.util.Objects;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.collections.CollectionsKt;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Displays an announced room user in the format:
 * [rank. ][badge icon][ profile image ]nick
 */
@SuppressLint("ViewConstructor")
public final class RoomAnnouncedUsersTextView extends AppCompatTextView implements ImageOwner {
    public static final Companion Companion = new Companion(null);
    private static final long HANDLER_DELAY_TIME = 1000L;
    private final RecyclingBitmapDrawable placeHolderDrawable;
    private final List<ImageSourceBase> imageWrappers;
    private final List<String> profileImageIds;
    private final List<RecyclingBitmapDrawable> currentDrawables;
    private final AnnouncedUser announcedUser;
    private final int rank;
    private final boolean profilePicturesEnabled;
    private final boolean showIndexes;
    private final RoomPath roomPath;
    private final WeakReference<ClickListener> weakListener;
    /**
     * Keys this view's registration in the image cache's listener list. uniqueId takes a separate
     * number from the same counter.
     */
    private final int viewIdentifier = Identifiable.idCounter.getAndIncrement();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int touchEventX;
    private int touchEventY;
    /**
     * Volatile because it is read outside LOCK by retries and image-ready callbacks.
     */
    private volatile String callbackIdentifier;
    private final String uniqueId = RoomAnnouncedUsersTextView.class.getSimpleName() + "_" + Identifiable.idCounter.getAndIncrement();
    /**
     * Guards the image sources with their identifier, the currentDrawables swap and the attached
     * flag.
     */
    private final Object LOCK = new Object();
    /**
     * Set on attach and cleared on detach. A background pass that finishes after detach releases
     * its drawables instead of storing them.
     */
    private boolean attached;

    public interface ClickListener {
        void onAnnouncedUserClicked(RoomPath roomPath, ControlNick controlNick, DisplayNick displayNick, String profileImageId, int offsetX, int screenY);
    }

    public RoomAnnouncedUsersTextView(Context context, RoomPath roomPath, AnnouncedUser announcedUser, int rank, boolean profilePicturesEnabled, boolean showIndexes, WeakReference<ClickListener> listenerWeakReference, RecyclingBitmapDrawable placeHolderDrawable) {
        // Mask value 2 makes the next constructor pass null as the attribute set.
        this(context, null, roomPath, announcedUser, rank, profilePicturesEnabled, showIndexes, listenerWeakReference, placeHolderDrawable, 2, null);
    }

    public RoomAnnouncedUsersTextView(Context context, AttributeSet attributeSet, RoomPath roomPath, AnnouncedUser announcedUser, int rank, boolean profilePicturesEnabled, boolean showIndexes, WeakReference weakReference, RecyclingBitmapDrawable placeHolderDrawable, int defaultsMask, DefaultConstructorMarker defaultConstructorMarker) {
        // Only bit 2 of the mask is read; when it is set, the given attribute set is replaced with
        // null.
        this(context, (defaultsMask & 2) != 0 ? null : attributeSet, roomPath, announcedUser, rank, profilePicturesEnabled, showIndexes, weakReference, placeHolderDrawable);
    }

    public RoomAnnouncedUsersTextView(Context context, AttributeSet attributeSet, RoomPath roomPath, AnnouncedUser announcedUser, int rank, boolean profilePicturesEnabled, boolean showIndexes, WeakReference<ClickListener> listenerWeakReference, RecyclingBitmapDrawable placeHolderDrawable) {
        super(context, attributeSet);
        this.roomPath = roomPath;
        this.announcedUser = announcedUser;
        this.rank = rank;
        this.profilePicturesEnabled = profilePicturesEnabled;
        this.showIndexes = showIndexes;
        this.weakListener = listenerWeakReference;
        this.placeHolderDrawable = placeHolderDrawable;
        this.imageWrappers = new CopyOnWriteArrayList();
        this.profileImageIds = new CopyOnWriteArrayList();
        this.currentDrawables = new CopyOnWriteArrayList();
        // LinkMovementMethod routes taps to the ClickableSpan; onTouchEvent records the touch
        // point first.
        setMovementMethod(new LinkMovementMethod());
        setFocusable(false);
        CompatUtils.setTextAppearanceCompat(this, context, StyleIds.RoomServerMessage);
        setGravity(Gravity.START);
        setEllipsize(TextUtils.TruncateAt.END);
    }

    private final void getAndSetImages() {
        // Cancels any pending retry, so only the newest pass can schedule another.
        mainHandler.removeCallbacksAndMessages(null);
        ThreadUtils.runOffMainThread(() -> {
                    ArrayList list;
                    String callbackIdentifier;
                    synchronized (RoomAnnouncedUsersTextView.this.LOCK) {
                        // With no sources or identifier nothing is fetched, and the drawables
                        // already shown stay.
                        if (imageWrappers.isEmpty() || RoomAnnouncedUsersTextView.this.callbackIdentifier == null) {
                            return;
                        }
                        // Copied under the lock so the slow fetch loop runs without holding it.
                        list = new ArrayList<>(imageWrappers);
                        callbackIdentifier = RoomAnnouncedUsersTextView.this.callbackIdentifier;
                    }
                    List drawables = new ArrayList();
                    Iterator it = list.iterator();
                    boolean showPlaceHolders = false;
                    while (it.hasNext()) {
                        // Kind 3 is the same value passed to setTinyProfileImages in onAttachedToWindow.
                        RecyclingBitmapDrawable image = ((ImageSourceBase) it.next()).getImageForKind(RoomAnnouncedUsersTextView.this, 3);
                        // Each found image gets intrinsic bounds, which an ImageSpan needs to
                        // draw, is rounded, and has its cache count raised. A missing image is
                        // replaced by the shared placeholder, whose count is raised once per use.
                        if (image != null) {
                            image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
                            image.roundFully(0);
                            drawables.add(image);
                            image.updateCacheCount(true);
                        } else {
                            drawables.add(placeHolderDrawable);
                            placeHolderDrawable.updateCacheCount(true);
                            showPlaceHolders = true;
                        }
                    }
                    synchronized (RoomAnnouncedUsersTextView.this.LOCK) {
                        // If the view detached during the fetch, the counts raised above are
                        // lowered again and nothing is stored, so raises and lowers stay paired.
                        if (!attached) {
                            for (Object drawable : drawables) {
                                ((RecyclingBitmapDrawable) drawable).updateCacheCount(false);
                            }
                            return;
                        }
                        // The old drawables' counts are lowered before the new list replaces them.
                        markCurrentRecyclingDrawableAsNotDisplayed();
                        currentDrawables.clear();
                        currentDrawables.addAll((Collection) drawables);
                    }
                    // While any placeholder is shown, the pass repeats after one second, but only
                    // if the captured identifier is still current.
                    if (showPlaceHolders) {
                        // Retry later while placeholders are shown
                        mainHandler.postDelayed(() -> {
                            if (Objects.equals(callbackIdentifier, getCallbackIdentifier())) {
                                getAndSetImages();
                            }

                        }, HANDLER_DELAY_TIME);
                    }
                    // The text is rebuilt on the main thread, where the spans pick up the new
                    // currentDrawables.
                    ThreadUtils.runOnMainThread(() -> {
                        formatText();

                        invalidate();

                    });
                }
        );
    }

    private final void formatText() {
        RoomPath roomPath = this.roomPath;
        if (roomPath == null) {
            // roomPath, announcedUser and the badge drawable are all required; a null one throws
            // IllegalArgumentException.
            throw new IllegalArgumentException("Required value was null.");
        }
        AnnouncedUser data = this.announcedUser;
        if (data == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        DisplayNick displayNick = data.getDisplayNick();
        ControlNick controlNick = data.getControlNick();
        String profileImageId = data.getProfileImageId();
        StarLevel starLevel = data.getStarLevel();
        boolean showProfileImage = data.getShowProfileImage();
        VipStatus vipStatus = data.getVip();
        float dipSize = ViewUtils.pxToDip(getResources(), getTextSize());
        Context context = getContext();
        Drawable drawable = new VipStatusDrawable(context, starLevel, vipStatus, true, false, dipSize, 1.0f).getDrawable();
        if (drawable != null) {
            int sdkVersion = Build.VERSION.SDK_INT;
            // On Android Q and later the spans use ImageSpan.ALIGN_CENTER (2); earlier versions
            // use ALIGN_BOTTOM (0).
            int alignment = sdkVersion >= Build.VERSION_CODES.Q ? 2 : 0;
            ImageSpan badgeIcon = new ImageSpan(drawable, alignment);
            SpannableStringBuilder fullSpannable = new SpannableStringBuilder();
            if (showIndexes) {
                fullSpannable.append((CharSequence) String.valueOf(rank));
                fullSpannable.append((CharSequence) ". ");
            }
            // The badge span covers only this last "x". Example: rank 3 with indexes shown gives
            // "3. x", with the badge on index 3.
            fullSpannable.append((CharSequence) "x");
            int spanStartIndex = fullSpannable.length() - 1;
            fullSpannable.setSpan(badgeIcon, spanStartIndex, fullSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            List recyclingDrawables;
            synchronized (LOCK) {
                recyclingDrawables = CollectionsKt.toList((Iterable) currentDrawables);
            }
            // Only the first current drawable is used, and only when both the user and this view
            // allow profile images.
            if (showProfileImage && this.profilePicturesEnabled && !((Collection) recyclingDrawables).isEmpty()) {
                Drawable profileDrawable = (Drawable) recyclingDrawables.get(0);
                if (profileDrawable != null) {
                    ImageSpan profileImageSpan = new ImageSpan(profileDrawable, alignment);
                    // The span covers the middle character of " x ", leaving a space on each side.
                    // Continuing the example, "3. x" becomes "3. x x " and the profile image
                    // covers index 5.
                    fullSpannable.append(" x ");
                    spanStartIndex = fullSpannable.length() - 2;
                    fullSpannable.setSpan(profileImageSpan, spanStartIndex, fullSpannable.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            fullSpannable.append((CharSequence) displayNick.toString());

            // The click span starts at the last image character, which is the profile image when
            // shown and otherwise the badge, and runs to the end of the nick. Tapping the image or
            // the nick gives the same callback.
            fullSpannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    ClickListener listener = weakListener != null ?
                            RoomAnnouncedUsersTextView.this.weakListener.get()
                            : null;
                    if (listener != null) {
                        int[] location = new int[2];
                        widget.getLocationOnScreen(location);
                        // The profile image id is passed whenever the user shows one, whether or
                        // not this view displays pictures.
                        String imageId = showProfileImage ? profileImageId : null;
                        // offsetX is the distance from the touch point to the view's right edge;
                        // screenY is the view's top on screen plus the touch y.
                        listener.onAnnouncedUserClicked(roomPath,
                                controlNick,
                                displayNick,
                                imageId,
                                widget.getWidth() - touchEventX,
                                location[1] + touchEventY);
                    }
                }

                @Override
                public void updateDrawState(TextPaint paintText) {
                    // Drawn without an underline, in the theme's secondary accent colour.
                    paintText.setUnderlineText(false);
                    paintText.setColor(ThemeUtils.resolveAttr(RoomAnnouncedUsersTextView.this.getContext(),
                            AttrIds.colorAccentSecondary));
                }
            }, spanStartIndex, fullSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            setText(fullSpannable);

            return;
        }
        throw new IllegalArgumentException("Required value was null.");
    }

    /**
     * Lowers the count of each current drawable; callers clear the list afterwards.
     */
    private final void markCurrentRecyclingDrawableAsNotDisplayed() {
        synchronized (LOCK) {
            for (RecyclingBitmapDrawable drawable : currentDrawables) {
                drawable.updateCacheCount(false);
            }
        }
    }

    public String getCallbackIdentifier() {
        return callbackIdentifier;
    }

    @Override
    public String getUniqueStringId() {
        return uniqueId;
    }

    @Override
    public void onAttachedToWindow() {
        ImageCacheManager.getInstance().addImageListener(viewIdentifier, this);
        synchronized (LOCK) {
            // Starts from a single counted placeholder, so the line has an image before any load
            // finishes.
            currentDrawables.clear();
            profileImageIds.clear();
            List<RecyclingBitmapDrawable> list = currentDrawables;
            RecyclingBitmapDrawable recyclingBitmapDrawable = placeHolderDrawable;
            Objects.requireNonNull(recyclingBitmapDrawable);
            list.add(recyclingBitmapDrawable);
            recyclingBitmapDrawable.updateCacheCount(true);
            attached = true;

            // Only a non-null profile id is requested; with none, setTinyProfileImages receives an
            // empty list.
            String profileImage = announcedUser.getProfileImageId();
            if (profileImage != null) {
                profileImageIds.add(profileImage);
            }
        }
        mainHandler.removeCallbacksAndMessages(null);
        ImageCacheManager.getInstance().setTinyProfileImages(CollectionsKt.toList((Iterable) profileImageIds), this, 3);
        mainHandler.removeCallbacksAndMessages(null);
        // Returns early until setImageWrappers has supplied sources and an identifier.
        getAndSetImages();
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        // Unregisters from the cache and cancels retries before releasing the drawables under the
        // lock.
        ImageCacheManager.getInstance().removeImageListener(viewIdentifier, this);
        mainHandler.removeCallbacksAndMessages(null);
        synchronized (LOCK) {
            attached = false;
            markCurrentRecyclingDrawableAsNotDisplayed();
            currentDrawables.clear();
        }
        // Clearing the text drops the spans that still point at the released drawables.
        setText(null);
        super.onDetachedFromWindow();
    }

    @Override
    public void onImageReady(String callbackIdentifier) {
        // post moves to the main thread; images reload only for the identifier currently set.
        post(() -> {
                    if (Objects.equals(callbackIdentifier, getCallbackIdentifier())) {
                        getAndSetImages();
                    }
                }
        );
    }

    @SuppressLint({"ClickableViewAccessibility"})
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Stored for the click callback, which cannot read the touch position itself.
        touchEventX = (int) event.getX();
        touchEventY = (int) event.getY();
        return super.onTouchEvent(event);
    }

    @Override
    public void setImageWrapper(ImageSourceBase imageSource, String callbackIdentifier, int sizeType) {
        // Single image sources are not used by this view
    }

    @Override
    public void setImageWrappers(List<ImageSourceBase> imageSources, String callbackIdentifier, int sizeType) {
        // Sources and identifier are replaced together under the lock, so a background pass always
        // copies a matching pair.
        synchronized (LOCK) {
            imageWrappers.clear();
            imageWrappers.addAll((Collection) imageSources);
            this.callbackIdentifier = callbackIdentifier;
        }
        getAndSetImages();
    }

    public void setOnImageLoadedListener(Identifiable.ImageLoadListener imageLoadListener) {
        // Image loaded callbacks are not used by this view
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
