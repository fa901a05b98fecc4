/*
 * Renders one line of room member names built from a list of RoomMemberEvent, ending in " left" or
 * " joined" according to the first event's kind. Names can be preceded by a VIP badge and an
 * avatar image, and join entries are clickable. setEvents stores the events, fills
 * currentDrawables with one placeholder per event and asks ImageCacheManager for tiny profile
 * images keyed by each event's text. The manager answers through setImageWrappers, which runs
 * getAndSetImages: drawables are fetched off the main thread, swapped into currentDrawables under
 * LOCK, and formatText then rebuilds the text on the main thread. Each drawable held in
 * currentDrawables has its cache count raised when added and lowered when replaced or detached.
 */
package views;

import app.resources.AttrIds;
import app.resources.Dimens;
import app.resources.DrawableIds;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.image.ImageCacheManager;
import app.image.ImageOwner;
import app.image.ImageSourceBase;

import app.chat.room.ControlNick;
import app.chat.room.DisplayNick;
import app.chat.room.RoomMemberEvent;
import app.chat.room.RoomPath;

import app.badge.VipStatusDrawable;

import app.image2.RecyclingBitmapDrawable;

import loading.Identifiable;

import im.twogo.godroid.GoApp;

import java.util.Objects;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import androidx.appcompat.widget.AppCompatTextView;

import app.db.BitmapUtils;
import app.db.ThemeUtils;
import app.db.ThreadUtils;
import app.db.ViewUtils;

/**
 * A {@link android.widget.TextView} that also renders an image at the beginning of the text
 * string.
 * Provides a case in which we need to show a profile pic for a couple of nicks at once
 * requiring multiple images to load asynchronously in order to render text.
 */
public class RoomJoinPartTextView extends AppCompatTextView implements ImageOwner {
    /**
     * Key under which this view registers with ImageCacheManager as an image listener; uniqueId is
     * what getUniqueStringId returns. Both take their values from the shared Identifiable counter,
     * so the two never share a number.
     */
    private final int viewIdentifier;
    private final String uniqueId;

    /**
     * events, profileImageIds and currentDrawables are parallel by index: entry i of each belongs
     * to the same event, and formatText pairs an event with the drawable at the same position.
     */
    private final List<RoomMemberEvent> events;
    private final List<String> profileImageIds;
    private final List<RecyclingBitmapDrawable> currentDrawables;
    /**
     * Guards events, currentDrawables, the placeholder and the imageWrappers/callbackIdentifier
     * pair across the main thread and the background loader.
     */
    private final Object LOCK;

    /**
     * Written by setImageWrappers and read on the background thread in getAndSetImages, hence
     * volatile in addition to LOCK.
     */
    private volatile List<ImageSourceBase> imageWrappers;
    private volatile String callbackIdentifier;
    private volatile boolean profilePicturesEnabled;

    /**
     * Last touch position inside the view, recorded in onTouchEvent and used by the click span to
     * place the listener callback.
     */
    private int touchEventX;
    private int touchEventY;

    /**
     * One placeholder drawable shared by every event that has no loaded image yet.
     */
    private RecyclingBitmapDrawable placeHolderDrawable = null;

    /*
     * Receives the clicks on the names of members who joined.
     */
    private WeakReference<ClickListener> weakListener;

    /**
     * Interface for handling profile link clicks.
     */
    public interface ClickListener {
        /**
         * Called when a join name is tapped, with the event's room, passcode and nick, the event
         * text for hidden events (otherwise null) and a position derived from the touch point.
         */
        void onRoomJoinClicked(RoomPath roomId,
                               ControlNick roomPasscode,
                               DisplayNick nick, String inviteText,
                               int xTouch, int yTouch);
    }

    public RoomJoinPartTextView(final Context context) {
        this(context, null);
    }

    public RoomJoinPartTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        viewIdentifier   = Identifiable.idCounter.getAndIncrement();
        placeHolderDrawable = null;
        uniqueId = "TinyImageLoadingTextView_" + Identifiable.idCounter.getAndIncrement();

        events = new CopyOnWriteArrayList<>();
        profileImageIds        = new CopyOnWriteArrayList<>();
        currentDrawables       = new CopyOnWriteArrayList<>();
        LOCK = new Object();

        // LinkMovementMethod is what delivers taps to the ClickableSpan objects set in formatText;
        // without it the names are not clickable.
        setMovementMethod(new LinkMovementMethod());
        setFocusable(false);
    }

    /**
     * Set the most recently passed in events.
     * @param events A non-null list of {@link RoomMemberEvent} to render.
     * @param profilePicturesEnabled Whether or not the user wants to display profile pictures.
     */
    public void setEvents(final List<RoomMemberEvent> events, final boolean profilePicturesEnabled) {
        synchronized (LOCK) {
            // An equal list returns early, so the flag, drawables and image request all stay as
            // they were.
            if (this.events.equals(events)) {
                return;
            }

            this.events.clear();
            this.events.addAll(events);

            this.profilePicturesEnabled = profilePicturesEnabled;
            // Cache counts of the old drawables are lowered before the list is cleared, since
            // after clearing they can no longer be reached to release them.
            markCurrentRecyclingDrawableAsNotDisplayed();
            currentDrawables.clear();
            profileImageIds.clear();

            for (final RoomMemberEvent e : events) {
                // The same placeholder object is added once per event and each addition raises its
                // cache count, so three events raise it by three;
                // markCurrentRecyclingDrawableAsNotDisplayed lowers it once per entry.
                final RecyclingBitmapDrawable placeHolder = getOrCreatePlaceHolderDrawable(getContext());
                placeHolder.updateCacheCount(true);
                currentDrawables.add(placeHolder);
                // The event's text is the image id requested for that event, kept at the same
                // index as its placeholder.
                profileImageIds.add(e.text);
            }
        }

        // A copy is handed over outside the lock so the request does not see later edits; the size
        // kind 3 matches the kind used in getImageForKind.
        final List<String> imageIds = new ArrayList<>(profileImageIds);
        final ImageCacheManager imageCacheManager = ImageCacheManager.getInstance();
        imageCacheManager.setTinyProfileImages(imageIds, this, 3);
    }

    /**
     * Build the text string and place the matching icon in front of each
     * name.
     */
    private void formatText() {
        synchronized (LOCK) {
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
            final List<RecyclingBitmapDrawable> currentDrawables = this.currentDrawables;
            final List<RoomMemberEvent> events = this.events;

            // Badges, avatars and click spans are built only when pictures are enabled and
            // drawables exist; otherwise the else branch lists plain names.
            if (profilePicturesEnabled && !currentDrawables.isEmpty()) {
                for (int count = 0; count < events.size(); count++) {
                    final RoomMemberEvent event = events.get(count);

                    // Events that are not pinned are skipped entirely, including their separating
                    // comma.
                    if (event.isPinned) {
                        if (spannableStringBuilder.length() != 0) {
                            spannableStringBuilder.append(", ");
                        }

                        int start = spannableStringBuilder.length();

                        // vip status
                        if (event.vipStatus.isVip() && event.kind == 0) {
                            // The " x" is a carrier for the badge: the span covers only the "x",
                            // and start moves onto it so the click span includes the badge. From
                            // an empty builder, " x" gives span 1..2 and start 1.
                            spannableStringBuilder.append(" x");
                            start = spannableStringBuilder.length() - 1;
                            final Drawable vipDrawable = new VipStatusDrawable(getContext(), event.role, event.vipStatus, true, true, ViewUtils.pxToDip(getResources(), getTextSize()), 2.0f).getDrawable();
                            spannableStringBuilder.setSpan(new ImageSpan(Objects.requireNonNull(vipDrawable), ImageSpan.ALIGN_BOTTOM), start, spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        // avatar image
                        if (event.isHidden && count < currentDrawables.size()) {
                            final Drawable drawable = currentDrawables.get(count);
                            if (drawable != null) {
                                final ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);

                                spannableStringBuilder.append(" x ");
                                // Move one step back to enclose avatar as actual span point instead of the space
                                start = spannableStringBuilder.length() - 2;
                                // The span covers the middle "x" of " x ", leaving a space on each
                                // side. With "a, " (length 3) the builder becomes "a,  x " (length
                                // 6) and the span is 4..5; start also becomes 4, moving the click
                                // span onto the avatar.
                                spannableStringBuilder.setSpan(span, spannableStringBuilder.length() - 2,
                                        spannableStringBuilder.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        }

                        // username
                        spannableStringBuilder.append(event.title.toString());

                        // if event kind is join then make text clickable
                        if (event.kind == 0) {
                            // Join entries get a click span from start (badge, avatar or name) to
                            // the end of the name.
                            spannableStringBuilder.setSpan(new ClickableSpan() {
                                @Override
                                public void onClick(final View widget) {
                                    // The listener is held weakly, so a collected listener makes
                                    // the tap do nothing.
                                    if (weakListener != null) {
                                        final WeakReference<ClickListener> weakRef = weakListener;
                                        final ClickListener listener = weakRef.get();
                                        if (listener != null) {
                                            final int[] xy = new int[2];
                                            widget.getLocationOnScreen(xy);

                                            final String inviteText = (event.isHidden ? event.text : null);
                                            RoomPath roomId = event.roomId;
                                            ControlNick roomPasscode = event.passcode;
                                            // The x passed is measured from the right edge of the
                                            // view (width minus touch x); the y is the view's
                                            // screen top plus the touch y.
                                            listener.onRoomJoinClicked(roomId, Objects.requireNonNull(roomPasscode), event.title,
                                                    inviteText, widget.getWidth() - touchEventX, xy[1] + touchEventY);
                                        }
                                    }
                                }

                                @Override
                                public void updateDrawState(final TextPaint ds) {
                                    // Link styling is overridden: no underline and the theme's
                                    // secondary accent colour.
                                    ds.setUnderlineText(false);
                                    ds.setColor(ThemeUtils.resolveAttr(RoomJoinPartTextView.this.getContext(), AttrIds.colorAccentSecondary));
                                }
                            }, start, spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
            } else {
                // Plain branch: pinned names joined by ", " with no images or click spans.
                for (int count = 0; count < events.size(); count++) {
                    final RoomMemberEvent event = events.get(count);

                    if (event.isPinned) {
                        if (spannableStringBuilder.length() != 0) {
                            spannableStringBuilder.append(", ");
                        }

                        spannableStringBuilder.append(event.title.toString());
                    }
                }
            }

            // add suffix based on event kind
            if (events.get(0).kind == 1) {
                spannableStringBuilder.append(" left");
            } else if (events.get(0).kind == 0) {
                spannableStringBuilder.append(" joined");
            }

            setText(spannableStringBuilder);
        }
    }

    private void getAndSetImages() {
        // Image fetching runs off the main thread; only the wrapper list is copied under the lock
        // so the lock is not held during fetching.
        ThreadUtils.runOffMainThread(() -> {
            List<ImageSourceBase> imageWrapperList;
            synchronized (LOCK) {
                // Nothing happens until setImageWrappers has supplied both wrappers and an
                // identifier.
                if (imageWrappers == null || callbackIdentifier == null) {
                    return;
                }
                //noinspection ConstantConditions
                imageWrapperList = new ArrayList<>(imageWrappers);
            }

            final List<RecyclingBitmapDrawable> drawables = new ArrayList<>();
            for (final ImageSourceBase imageWrapper : imageWrapperList) {
                // A null result is replaced by the shared placeholder, so drawables keeps one
                // entry per wrapper in the same order.
                final RecyclingBitmapDrawable recyclingBitmapDrawable = imageWrapper.getImageForKind(this, 3);
                if (recyclingBitmapDrawable != null) {
                    // Bounds are set to the intrinsic size because ImageSpan draws the drawable at
                    // its bounds.
                    recyclingBitmapDrawable.setBounds(0, 0, recyclingBitmapDrawable.getIntrinsicWidth(), recyclingBitmapDrawable.getIntrinsicHeight());
                    recyclingBitmapDrawable.roundFully(0);
                    drawables.add(recyclingBitmapDrawable);
                    recyclingBitmapDrawable.updateCacheCount(true);
                } else {
                    final RecyclingBitmapDrawable placeHolderDrawable = getOrCreatePlaceHolderDrawable(getContext());
                    drawables.add(placeHolderDrawable);
                    placeHolderDrawable.updateCacheCount(true);
                }
            }

            // Old cache counts are lowered and the new list swapped in as one locked step, so
            // formatText never sees a half-replaced list.
            synchronized (LOCK) {
                markCurrentRecyclingDrawableAsNotDisplayed();
                currentDrawables.clear();
                currentDrawables.addAll(drawables);
            }

            // formatText calls setText, so it is posted back to the main thread.
            ThreadUtils.runOnMainThread(() -> {
                formatText();
                invalidate();
            });
        });
    }

    private RecyclingBitmapDrawable getOrCreatePlaceHolderDrawable(final Context context) {
        synchronized (LOCK) {
        // A placeholder that was never made or is no longer alive is rebuilt; otherwise the
        // existing one is reused.
        if (placeHolderDrawable == null || !placeHolderDrawable.isAlive()) {
            final int avatarSize     = context.getResources().getDimensionPixelSize(Dimens.ImageSizeTypeTinyDimensions);
            Bitmap placeHolderBitmap = BitmapUtils.createBitmapFromResource(context, DrawableIds.genderless_avatar_thumbnail, 24f, 24f);
            // When the avatar resource yields no bitmap, a square grey bitmap of the tiny avatar
            // size is used instead.
            if (placeHolderBitmap == null) {
                placeHolderBitmap = Bitmap.createBitmap(avatarSize, avatarSize, Bitmap.Config.ARGB_8888);
                placeHolderBitmap.eraseColor(0xFFBDBDBD);
            }
            placeHolderDrawable = new RecyclingBitmapDrawable(GoApp.getInstance().getResources(), placeHolderBitmap, 0);
            placeHolderDrawable.setBounds(0, 0, avatarSize, avatarSize);
            placeHolderDrawable.roundFully(0);
            // The display count is raised once per creation and lowered once in
            // onDetachedFromWindow.
            placeHolderDrawable.updateDisplayCount(true);
        }
        return placeHolderDrawable;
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
        // The view registers for image callbacks before loading, so images that become ready
        // afterwards still reach onImageReady.
        ImageCacheManager.getInstance().addImageListener(viewIdentifier, this);
        getAndSetImages();
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        ImageCacheManager.getInstance().removeImageListener(viewIdentifier, this);

        if (placeHolderDrawable != null) {
            placeHolderDrawable.updateDisplayCount(false);
        }

        synchronized (LOCK) {
            markCurrentRecyclingDrawableAsNotDisplayed();
            currentDrawables.clear();
        }

        // Clearing the text drops the spans that refer to the released drawables.
        setText(null);

        super.onDetachedFromWindow();
    }

    @Override
    public void onImageReady(final String imageIdentifier) {
        final Context context = getContext();
        // The reload runs only when the context is an Activity; with any other context the
        // notification is ignored.
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(() -> {
                // Notifications for an older request are ignored; only the current
                // callbackIdentifier triggers a reload.
                if (imageIdentifier.equals(getCallbackIdentifier())) {
                    getAndSetImages();
                }
            });
        }
    }

    @Override
    public void setImageWrapper(final ImageSourceBase imageWrapper, final String callbackIdentifier, final int indexHint) {
        // intentionally empty
    }

    @Override
    public void setImageWrappers(final List<ImageSourceBase> imageWrappers, final String callbackIdentifier, final int indexHint) {
        synchronized (LOCK) {
            // Wrappers and identifier are set together under the lock so getAndSetImages reads a
            // matching pair.
            this.imageWrappers = imageWrappers;
            this.callbackIdentifier = callbackIdentifier;
        }

        getAndSetImages();
    }

    public void setOnImageLoadedListener(final Identifiable.ImageLoadListener onImageLoadedListener) {
        // Intentionally empty
    }

    /**
     * Set the {@link WeakReference} that will handle all the events dispatched by the {@link ClickableSpan}s
     * created in this object.
     */
    public void setRoomJoinPartListener(final WeakReference<ClickListener> listener) {
        weakListener = listener;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(final MotionEvent event) {
        // save adjusted coordinates to variables
        // before event is processed by ClickableSpan
        touchEventX = (int) event.getX();
        touchEventY = (int) event.getY();
        return super.onTouchEvent(event);
    }

    private void markCurrentRecyclingDrawableAsNotDisplayed() {
        synchronized (LOCK) {
            // Lowers the cache count once for every entry, including repeated placeholder entries;
            // callers clear the list afterwards.
            for (final RecyclingBitmapDrawable currentProfileImage : currentDrawables) {
                currentProfileImage.updateCacheCount(false);
            }
        }
    }
}
