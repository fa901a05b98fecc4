package views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ListView;

import app.db.ViewUtils;

import logging.ErrorLogger;

import reporting.ErrorReporter;

/**
 * ListView that reports exceptions thrown while setting up accessibility info for its items,
 * and that does not allow header or footer views.
 */
public class ExceptionCatchingListView extends ListView {

    private String logTag = null;

    public ExceptionCatchingListView(Context context) {
        super(context);
    }

    public ExceptionCatchingListView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public ExceptionCatchingListView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    public ExceptionCatchingListView(Context context, AttributeSet attributeSet, int defStyleAttr,
                                     int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
    }

    /**
     * Reports an {@link IndexOutOfBoundsException} thrown here together with the log tag,
     * then throws it again.
     */
    @Override
    public void onInitializeAccessibilityNodeInfoForItem(View view, int i, AccessibilityNodeInfo accessibilityNodeInfo) {
        // With a log tag set, the failure goes to ErrorLogger along with the tag. Without one,
        // ErrorReporter receives "logTag: null". In both cases the exception is thrown again, so
        // callers still see it.
        try {
            super.onInitializeAccessibilityNodeInfoForItem(view, i, accessibilityNodeInfo);
        } catch (IndexOutOfBoundsException ie) {
            if (ViewUtils.hasLength(logTag)) {
                ErrorLogger.log("logTag: " + this.logTag);
                ErrorLogger.logException(ie);
            } else {
                ErrorReporter.getInstance().reportMessage("logTag: null");
                ErrorReporter.getInstance().reportException(ie);
            }

            throw ie;
        }

    }

    /**
     * Allow a log tag to be set for this view.  Can be useful to determine what context the
     * exception occurs in if it's being thrown
     */
    public void setLogTag(final String logTag) {
        this.logTag = logTag;
    }

    /**
     * Header views are always refused with a RuntimeException.
     */
    @Override
    public void addHeaderView(View v) {
        throw new RuntimeException("No. Don't do this.");
    }

    /**
     * Footer views are always refused with a RuntimeException.
     */
    @Override
    public void addFooterView(View v) {
        throw new RuntimeException("No. Don't do this.");
    }
}
