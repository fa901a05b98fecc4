/*
 * Shows a read-only date field, plus a result icon, progress spinner and message line that the
 * ValidatorView overrides show or hide. Taps on the field never edit it; they go to a
 * DateFieldOnCickListener, and a date gets in only through setDate, which setText also calls.
 * setDate shows the date in the default locale format, hands a year-month-day string to
 * validateText and stores year, zero-based month and day. Until then defaultDate stays true, so
 * getText returns an empty string and forceValidate sets the NONE state instead of validating.
 */
package views;

import app.resources.LayoutIds;
import app.resources.ViewIds;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;

import app.db.ViewUtils;
import app.db.CompatUtils;

public class DateValidatorView extends ValidatorView {
	private ImageView resultImage;

	private ProgressBar progressBar;
	private TextView messageText;

	private TextView inputText;
	private DateFieldOnCickListener onClickListener;

	/**
	 * Month is zero-based, as Calendar.set takes it: setText subtracts one and getText adds one
	 * back.
	 */
	private int year;
	private int month;
	private int day;

	/**
	 * True until setDate runs; while true the year, month and day fields hold no chosen date.
	 */
	private boolean defaultDate;

	public interface DateFieldOnCickListener {
		public void onDateFieldClick();
	}

	public DateValidatorView(Context context) {
		this(context, null);
	}

	public DateValidatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(LayoutIds.validator_view_date, this);

		// setup images and message text view
		this.resultImage = (ImageView) this.findViewById(ViewIds.validation_result);
		// Resource 0 hides the icon with INVISIBLE, so its layout space stays reserved; the
		// message below uses GONE and takes no space.
		this.setResultImageResource(0);

		this.progressBar = (ProgressBar) this.findViewById(ViewIds.validation_loader);
		this.progressBar.setVisibility(View.INVISIBLE);

		this.messageText = (TextView) this.findViewById(ViewIds.validation_date_message_text);
		this.messageText.setVisibility(View.GONE);

		// setup input text field
		this.inputText = (TextView) this.findViewById(ViewIds.validation_date_input_date);
		if (this.inTextDrawable != null) {
			this.inputText.setCompoundDrawablesWithIntrinsicBounds(this.inTextDrawable, null, null, null);
			this.inputText.setCompoundDrawablePadding(this.inTextDrawablePadding);
		}
		this.inputText.setText("");
		if (ViewUtils.hasLength(this.hint)) {
			this.inputText.setHint(this.hint);
		}

		if (ViewUtils.hasLength(this.contentDescription)) {
			this.inputText.setContentDescription(this.contentDescription);
			// The content description stands in as hint only when no hint of its own is set.
			if (ViewUtils.hasLength(this.hint) == false) {
				this.inputText.setHint(this.contentDescription);
			}
		}

		// Without touch-mode focus a single tap reaches the click listener instead of being spent
		// on giving the field focus.
		this.inputText.setFocusableInTouchMode(false);
		this.inputText.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				getInputText(DateValidatorView.this).requestFocus();
				// Returning false leaves the touch unconsumed, so the click listener below still
				// runs.
				return false;
			}
		});

		this.inputText.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// With no listener set, a tap does nothing.
				if (getOnClickListener(DateValidatorView.this) != null) {
					getOnClickListener(DateValidatorView.this).onDateFieldClick();
				}
			}
		});

		this.defaultDate = true;
	}

	/**
	 * Static accessors let the anonymous listeners above reach private fields through the outer
	 * instance.
	 */
	public static TextView getInputText(DateValidatorView dateValidatorView) {
		return dateValidatorView.inputText;
	}

	public static DateFieldOnCickListener getOnClickListener(DateValidatorView dateValidatorView) {
		return dateValidatorView.onClickListener;
	}

	@Override
	public boolean isFieldFocused() {
		// Reports false even after the touch listener has requested focus on the field.
		return false;
	}

	@Override
	public void forceValidate() {
		if (this.defaultDate == false) {
			// Month goes out one-based and unpadded: month 2 and day 7 give year-3-7, unlike the
			// padded form from getText.
			String datestr = this.year + "-" + (this.month + 1) + "-" + this.day;
			this.validateText(datestr);
		} else {
			this.setValidationState(ValidationState.NONE, null);
		}

	}

	@Override
	public String getText() {
		if (!this.defaultDate) {
			// Pads to two digits: stored month 2 and day 7 become "03" and "07".
			String month = ((this.month + 1) < 10) ? "0" + (this.month + 1) : (this.month + 1) + "";
			String day = (this.day < 10) ? "0" + this.day : this.day + "";
			return this.year + "-" + month + "-" + day;
		} else {
			return "";
		}
	}

	public void setDate(int year, int month, int day) {
		DateFormat df = DateFormat.getDateInstance();
		Calendar cal = Calendar.getInstance();
		// The calendar keeps the current time of day, but the date-only format shows just the
		// date.
		cal.set(year, month, day);
		this.inputText.setText(df.format(cal.getTime()));

		String datestr = year + "-" + (month + 1) + "-" + day;
		// validateText runs before the fields below are stored, so anything reading getText during
		// that call still sees the previous date, or "" on the first set.
		this.validateText(datestr);

		this.year = year;
		this.month = month;
		this.day = day;
		this.defaultDate = false;
	}

	public void setDateFieldOnCickListener(DateFieldOnCickListener listener) {
		this.onClickListener = listener;
	}

	@Override
	public void setEnabled(boolean enable) {
		super.setEnabled(enable);
		this.inputText.setEnabled(enable);
	}

	@Override
	public void setMessageText(String message) {
		this.messageText.setText(message);
	}

	@Override
	public void setMessageTextAppearance(final int resourceId) {
		CompatUtils.setTextAppearanceCompat(this.messageText, this.getContext(), resourceId);
	}

	@Override
	public void setMessageTextVisibility(int visiblity) {
		this.messageText.setVisibility(visiblity);
	}

	@Override
	public void setProgressBarVisibility(int visibility) {
		this.progressBar.setVisibility(visibility);
	}

	@Override
	public void setResultImageOnClickListener(View.OnClickListener listener) {
		this.resultImage.setOnClickListener(listener);
	}

	@Override
	public void setResultImageResource(int resid) {
		if (resid == 0) {
			this.resultImage.setVisibility(View.INVISIBLE);
			this.resultImage.setImageResource(0);
		} else {
			this.resultImage.setVisibility(View.VISIBLE);
			this.resultImage.setImageResource(resid);
		}
	}

	@Override
	public void setText(String text) {
		// Text without length is ignored, leaving the current date and defaultDate unchanged.
		if (ViewUtils.hasLength(text) == false) {
			return;
		}

		// expected format: year-month-day, month 1-based
		String[] parts = text.split("-");
		// Fewer than three parts throw ArrayIndexOutOfBoundsException and a non-numeric part
		// throws NumberFormatException; values are not range-checked before setDate.
		int y = Integer.parseInt(parts[0]);
		// Converts back to the zero-based month setDate expects, e.g. "03" becomes 2.
		int m = Integer.parseInt(parts[1]) - 1;
		int d = Integer.parseInt(parts[2]);

		this.setDate(y, m, d);
	}
}
