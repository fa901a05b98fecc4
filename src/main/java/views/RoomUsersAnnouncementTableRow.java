package views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.TableLayout;
import android.widget.TableRow;

import kotlin.jvm.internal.Intrinsics;

import app.db.ViewUtils;

/**
 * The row is built only from code with its cells, so there is no XML constructor.
 */
@SuppressLint({"ViewConstructor"})
public final class RoomUsersAnnouncementTableRow extends TableRow {
    public RoomUsersAnnouncementTableRow(Context context, RoomAnnouncedUsersTextView leftView, RoomAnnouncedUsersTextView rightView) {
        super(context, null);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(leftView, "leftView");
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the row spans the table width.
        setLayoutParams(new TableLayout.LayoutParams(-1, -2));
        setWeightSum(1.0f);
        addView(setLayoutParameters(leftView));
        if (rightView != null) {
            addView(setLayoutParameters(rightView));
        }
    }

    // Each cell wraps its content with 4 dp on both sides.
    private final RoomAnnouncedUsersTextView setLayoutParameters(RoomAnnouncedUsersTextView view) {
        TableRow.LayoutParams lparams = new TableRow.LayoutParams(-2, -2);
        lparams.setMargins(
                (int) ViewUtils.dipToPixels(getResources(), 4.0f),
                0,
                (int) ViewUtils.dipToPixels(getResources(), 4.0f),
                0);
        view.setLayoutParams(lparams);
        // 16 is Gravity.CENTER_VERTICAL.
        view.setGravity(16);
        return view;
    }
}
