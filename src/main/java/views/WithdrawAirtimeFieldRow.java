/*
 * A field row whose headline turns the field's key text into a single link. The link opens the
 * rewards summary screen for the mobile number carried in the field's payload. The payload must be
 * a Pair of that number and an AmountPair, and setField reads it after the superclass has set up
 * the row.
 */
package views;

import app.resources.AttrIds;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;

import im.twogo.godroid.rewards.summary.airtime.RewardsSummaryActivity;

import app.db.MessageSlot;
import app.db.ThemeUtils;

import rewards.AmountPair;

public class WithdrawAirtimeFieldRow extends FieldRow {

    public WithdrawAirtimeFieldRow(Context context) {
        super(context);
    }

    public WithdrawAirtimeFieldRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public Object getContent() {
        // Returns an empty string whatever the field holds.
        return "";
    }

    @Override
    public void setField(MessageSlot field) {
        super.setField(field);

        String originalText = field.getKey();
        SpannableStringBuilder spannable = new SpannableStringBuilder(originalText);
        // A payload of another type fails here with ClassCastException, and a null payload fails
        // on the next line.
        Pair<String, AmountPair> payload = (Pair<String, AmountPair>) field.getPayload();
        String mobileNumber = payload.first;
        AmountPair amountPair = payload.second;

        // The span covers the whole key text, and the click handler casts the headline view's
        // context to an Activity.
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                RewardsSummaryActivity.Launcher.start(
                        (Activity) WithdrawAirtimeFieldRow.this.headlineView.getContext(),
                        mobileNumber);
            }
        }, 0, originalText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        headlineView.setText(spannable);

        int linkColor = ThemeUtils.resolveAttr(getContext(), AttrIds.colorAccentSecondary);
        headlineView.setAutoLinkMask(Linkify.WEB_URLS);
        headlineView.setLinkTextColor(linkColor);
        // LinkMovementMethod is what lets the ClickableSpan respond to taps.
        headlineView.setMovementMethod(new LinkMovementMethod());
    }
}
