/*
 * A table row that shows a reward balance as text followed by a tinted info icon, and opens the
 * rewards summary screen for a discount when tapped. setField reads a Pair payload holding a
 * discount id and an AmountPair. It looks up and lays out the balance view once, then rebuilds the
 * styled text, click handler and link styling on every call. getContent always returns an empty
 * string.
 */
package views;

import app.db.ViewUtils;
import app.db.MessageSlot;
import app.db.ThemeUtils;
import app.resources.AttrIds;
import app.resources.DrawableIds;
import app.resources.ViewIds;
import rewards.AmountPair;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.Pair;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import im.twogo.godroid.rewards.summary.airtime.RewardsSummaryActivity;

import java.util.Objects;

public class AirtimeBalanceFieldRow extends FieldRow {
	private TextView balanceView;

	public AirtimeBalanceFieldRow(Context context) {
		super(context);
	}

	@Override
	public Object getContent() {
		return "";
	}

	@Override
	public void setField(MessageSlot field) {
		super.setField(field);
		// The payload must be a Pair whose first is a String discount id and whose second is an
		// AmountPair; other types throw ClassCastException.
		Pair value = (Pair) field.getPayload();
		String discountId = (String) value.first;
		AmountPair rewardBalance = (AmountPair) value.second;
		// The view lookup and layout params run only on the first call; later calls reuse the
		// cached view and its margins.
		if(balanceView==null){
		balanceView = (TextView) findViewById(ViewIds.airtime_balance);
		TableRow.LayoutParams params = new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 0.8f);
			params.setMargins(0, 0, (int) ViewUtils.dipToPixels(balanceView.getResources(), 14.7f), 0);
			balanceView.setLayoutParams(params);
		}
		// The trailing "*" is shown as a tinted info icon.
		String text = rewardBalance.getSecond() + " *";
		int color = ThemeUtils.resolveAttr(getContext(), AttrIds.colorAccentSecondary);
		SpannableStringBuilder ssb = new SpannableStringBuilder(text);
		Drawable d = ResourcesCompat.getDrawable(balanceView.getResources(), DrawableIds.ic_info_48px, balanceView.getContext().getTheme());
		// requireNonNull throws if the drawable can't be loaded; ImageSpan draws at the drawable's
		// bounds, so a 16dp square is set here.
		Objects.requireNonNull(d).setBounds(0, 0, (int) ViewUtils.dipToPixels(balanceView.getResources(), 16f), (int) ViewUtils.dipToPixels(balanceView.getResources(), 16f));
		DrawableCompat.setTint(d, color);
		// The span covers the first '*'; for a balance of "R5", text is "R5 *" and the span runs
		// from index 3 to 4.
		ssb.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BASELINE), text.indexOf("*"), text.indexOf("*") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		balanceView.setText(ssb);
		// The view's context is cast to Activity, so the row must be inflated with an Activity
		// context or a tap throws ClassCastException.
		balanceView.setOnClickListener(v -> RewardsSummaryActivity.Launcher.start((Activity) balanceView.getContext(), discountId));
		balanceView.setAutoLinkMask(Linkify.WEB_URLS);
		balanceView.setLinkTextColor(color);
		balanceView.setMovementMethod(new LinkMovementMethod());
	}

	public AirtimeBalanceFieldRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
