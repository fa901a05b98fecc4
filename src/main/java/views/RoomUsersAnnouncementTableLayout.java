/*
 * Lays out announced users in a table, two per row. setUsers clears the table and turns the user
 * list into items marked left or right. It then pairs each left item with the right item after it
 * and wraps each pair in a RoomUsersAnnouncementTableRow. The attach and detach callbacks and
 * setUsers share one placeholder drawable, which every cell view receives.
 */
package views;

import kotlin.collections.CollectionsKt;

import app.resources.Dimens;
import app.resources.DrawableIds;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.TableLayout;

import kotlin.jvm.internal.Intrinsics;

import app.chat.room.AnnouncedUser;
import app.chat.room.RoomPath;

import app.image2.RecyclingBitmapDrawable;

import im.twogo.godroid.GoApp;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.db.BitmapUtils;

/**
 * Table of announced users, two per row. Every cell shares one placeholder drawable, whose display
 * count this view raises once when it creates it and on each attach, and lowers on each detach.
 */
public final class RoomUsersAnnouncementTableLayout extends TableLayout {
    /**
     * Null until the first attach or the first setUsers with a non-empty list.
     */
    private RecyclingBitmapDrawable placeHolderDrawable;

    public RoomUsersAnnouncementTableLayout(Context context) {
        this(context, null);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    /**
     * Falls back to a blank square of the tiny image size when the resource bitmap cannot be
     * created. The drawable's bounds are always that square, whatever size the bitmap has.
     */
    private final RecyclingBitmapDrawable createPlaceHolderDrawable() {
        int size = getResources().getDimensionPixelSize(Dimens.ImageSizeTypeTinyDimensions);
        Context context = getContext();
        Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
        Bitmap placeHolderBitmap = BitmapUtils.createBitmapFromResource(context, DrawableIds.genderless_avatar_thumbnail, 24.0f, 24.0f);
        if (placeHolderBitmap == null) {
            placeHolderBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }
        RecyclingBitmapDrawable drawable = new RecyclingBitmapDrawable(GoApp.getInstance().getResources(), placeHolderBitmap, 0);
        drawable.setBounds(0, 0, size, size);
        drawable.roundFully(0);
        return drawable;
    }

    @Override
    public void onAttachedToWindow() {
        // The placeholder is created on the first attach or the first setUsers, whichever comes
        // first, and the count is raised at that creation and again on every attach.
        if (this.placeHolderDrawable == null) {
            this.placeHolderDrawable = createPlaceHolderDrawable();
            RecyclingBitmapDrawable drawable = this.placeHolderDrawable;
            if (drawable == null) {
                throw new IllegalArgumentException("Required value was null.");
            }
            drawable.updateDisplayCount(true);
        }
        this.placeHolderDrawable.updateDisplayCount(true);
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        RecyclingBitmapDrawable drawable = this.placeHolderDrawable;
        if (drawable != null) {
            // Nothing is lowered when the view was never attached and never given users, because
            // then no drawable exists.
            drawable.updateDisplayCount(false);
        }
        super.onDetachedFromWindow();
    }

    /**
     * Replaces all rows. A null or empty list leaves the table empty and creates no placeholder.
     */
    public final void setUsers(
            WeakReference<RoomAnnouncedUsersTextView.ClickListener> weakClickListener,
            RoomPath roomPath,
            boolean isAnnouncement,
            boolean enableDetails,
            List<AnnouncedUser> users) {
        int rank;
        Intrinsics.checkNotNullParameter(roomPath, "roomPath");
        removeAllViews();
        // removeAllViews must have left no children before new rows are added.
        if (getChildCount() != 0) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
        if (users != null && !users.isEmpty()) {
            if (this.placeHolderDrawable == null) {
                this.placeHolderDrawable = createPlaceHolderDrawable();
                RecyclingBitmapDrawable drawable = this.placeHolderDrawable;
                if (drawable == null) {
                    throw new IllegalArgumentException("Required value was null.".toString());
                }
                drawable.updateDisplayCount(true);
            }
            Collection items = new ArrayList();
            int col = 0;
            int index = 0;
            // Users alternate between the left and the right column of each row
            for (Object element : users) {
                int nextIndex = index + 1;
                AnnouncedUser announcedUser = (AnnouncedUser) element;
                // Even positions are left cells and odd positions are right cells, and both cells
                // in a row get the row number as their rank. For users A, B, C the items are
                // (A,1,0,left), (B,2,0,right) and (C,3,1,left). The second value is the 1-based
                // position.
                if (index % 2 == 0) {
                    rank = index / 2;
                    items.add(new Item(announcedUser, nextIndex, rank, true));
                } else {
                    rank = col;
                    items.add(new Item(announcedUser, nextIndex, rank, false));
                    col++;
                }
                index = nextIndex;
            }
            List rows = (List) items;
            int current = 0;
            int hasNext = 0;
            // Each pass takes a left item and, while current is below CollectionsKt.getLastIndex(rows), the right item
            // after it. The loop stops once current equals CollectionsKt.getLastIndex(rows).
            while (hasNext == 0) {
                // Left and right items must strictly alternate starting with a left one, which the
                // loop above guarantees.
                Item leftItem = (Item) rows.get(current);
                if (!leftItem.isLeftSide()) {
                    throw new IllegalArgumentException("Failed requirement.".toString());
                }
                Context context = getContext();
                Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
                AnnouncedUser user = leftItem.getUser();
                int leftRank = leftItem.getRank();
                RecyclingBitmapDrawable leftPlaceHolder = this.placeHolderDrawable;
                if (leftPlaceHolder == null) {
                    throw new IllegalArgumentException("Required value was null.".toString());
                }
                // Every cell view gets the same placeholder instance.
                RoomAnnouncedUsersTextView leftView = new RoomAnnouncedUsersTextView(context, null, roomPath, user, leftRank, isAnnouncement, enableDetails, weakClickListener, leftPlaceHolder);
                RoomAnnouncedUsersTextView rightView = null;
                // For three items lastIndex is 2. The first pass takes 0 and 1 and then moves
                // current to 2. The second pass takes only item 2 and stops, so an odd count ends
                // with a row whose right cell is null.
                if (current < CollectionsKt.getLastIndex(rows)) {
                    current++;
                    Item rightItem = (Item) rows.get(current);
                    if (rightItem.isLeftSide()) {
                        throw new IllegalArgumentException("Failed requirement.".toString());
                    }
                    Context rightContext = getContext();
                    Intrinsics.checkNotNullExpressionValue(rightContext, "getContext(...)");
                    AnnouncedUser rightUser = rightItem.getUser();
                    int rightRank = rightItem.getRank();
                    RecyclingBitmapDrawable rightPlaceHolder = this.placeHolderDrawable;
                    if (rightPlaceHolder == null) {
                        throw new IllegalArgumentException("Required value was null.".toString());
                    }
                    rightView = new RoomAnnouncedUsersTextView(rightContext, null, roomPath, rightUser, rightRank, isAnnouncement, enableDetails, weakClickListener, rightPlaceHolder);
                }
                Context rowContext = getContext();
                Intrinsics.checkNotNullExpressionValue(rowContext, "getContext(...)");
                addView(new RoomUsersAnnouncementTableRow(rowContext, leftView, rightView));
                if (current == CollectionsKt.getLastIndex(rows)) {
                    hasNext = 1;
                } else {
                    current++;
                }
            }
        }
    }

    /**
     * This two-argument form is the one layout inflation uses. The one-argument constructor
     * delegates here with a null attribute set.
     */
    public RoomUsersAnnouncementTableLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        Intrinsics.checkNotNullParameter(context, "context");
    }
}
