/*
 * Shows a spinner-style date picker in an alert dialog for choosing a birth date and reports the
 * choice to the hosting activity. onAttach stores that activity as the DatePickerDialogListener,
 * and onCreateDialog builds the picker and its buttons. OK sends the picked year, month and day
 * through onDateSelected, and Cancel calls onDatePickerCanceled.
 */
package fragments;

import app.resources.LayoutIds;
import app.resources.StringResources;
import app.resources.ViewIds;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class DatePickerDialogFragment extends DialogFragment {

	public interface DatePickerDialogListener {
		void onDateSelected(int year, int month, int day);

		void onDatePickerCanceled();
	}

	public final static String FRAGMENT_TAG = "DatePickerDialogFragment";

	/**
	 * The picker opens on 1 January 1990. MONTH is zero-based like DatePicker's own months, so 0
	 * is January.
	 */
	private final static int YEAR = 1990;

	private final static int MONTH = 0;
	private final static int DAY = 1;

	private DatePickerDialogListener listener;

	public DatePickerDialogFragment() { }

	public static DatePickerDialogFragment newInstance() {
		return new DatePickerDialogFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			listener = (DatePickerDialogListener) activity;
		} catch(ClassCastException e) {
			// Rethrows with a message naming the activity. A host that does not implement the
			// listener therefore fails as soon as the fragment attaches.
			throw new ClassCastException(activity + " must implement DatePickerDialogListener interface.");
		}
	}

	@SuppressLint("NewApi")
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String title = getString(StringResources.signup_pick_birthdate_title);
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View contentView = inflater.inflate(LayoutIds.date_picker_view, null);
		final DatePicker datePicker = contentView.findViewById(ViewIds.date_picker);
		datePicker.init(YEAR, MONTH, DAY, null);

		// Blocking descendant focus keeps the spinners' text fields from taking focus, so values
		// are changed by scrolling the spinners.
		datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);

		datePicker.setCalendarViewShown(false);
		datePicker.setSpinnersShown(true);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);

		builder.setView(contentView);

		String cancel = getString(android.R.string.cancel);
		String accept = getString(android.R.string.ok);

		builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The listener is checked for null because it is only set in onAttach.
                if(getListener(DatePickerDialogFragment.this) != null) {
                    getListener(DatePickerDialogFragment.this).onDatePickerCanceled();
                }
            }
		});

		builder.setPositiveButton(accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if(getListener(DatePickerDialogFragment.this) != null) {
                    // The month comes straight from DatePicker.getMonth, so it is zero-based, from
                    // 0 to 11.
                    getListener(DatePickerDialogFragment.this).onDateSelected(datePicker.getYear(),
                            datePicker.getMonth(),
                            datePicker.getDayOfMonth());
                }
            }
		});

		return builder.create();
	}

	/**
	 * Static accessor the button handlers use to read the listener stored in onAttach.
	 */
	public static DatePickerDialogListener getListener(DatePickerDialogFragment dialog) {
		return dialog.listener;
	}

}
