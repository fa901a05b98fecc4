/*
 * Holds one row of the announced-users table: a required left cell and an optional right cell. The
 * row spans its parent's width, and each cell wraps its content with small horizontal margins and
 * centres its text vertically.
 */
package views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.widget.TableLayout;
import android.widget.TableRow;

import kotlin.jvm.internal.Intrinsics;

import app.db.ViewUtils;

/**
 * The only constructor takes the cell views, so the row cannot be inflated from XML and is built
 * only in code.
 */
@SuppressLint({"ViewConstructor"})
public final class RoomUsersAnnouncementTableRow extends TableRow {
    public RoomUsersAnnouncementTableRow(Context context, RoomAnnouncedUsersTextView leftView, RoomAnnouncedUsersTextView rightView) {
        super(context, null);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(leftView, "leftView");
        setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
        setWeightSum(1.0f);
        addView(setLayoutParameters(leftView));
        // A null right view gives a one-cell row, which is what the table passes for the last user
        // of an odd count.
        if (rightView != null) {
            addView(setLayoutParameters(rightView));
        }
    }

    // Applies 4dp on each side, converted by ViewUtils.dipToPixels and truncated to int, with
    // wrap-content size. The same view is returned so the call can be nested in addView.
    private final RoomAnnouncedUsersTextView setLayoutParameters(RoomAnnouncedUsersTextView view) {
        TableRow.LayoutParams lparams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        lparams.setMargins(
                (int) ViewUtils.dipToPixels(getResources(), 4.0f),
                0,
                (int) ViewUtils.dipToPixels(getResources(), 4.0f),
                0);
        view.setLayoutParams(lparams);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }
}
