/*
 * Shows an OK/Cancel confirmation dialog whose checkbox state is saved, inverted, into the
 * show_share_warning_dialog preference. newInstance packs a dialog id and a share position into
 * the arguments. onAttach requires the host context to implement the nested listener.
 * onCreateDialog reads the arguments back, and each button press reports both values to that
 * listener.
 */
package fragments;

import app.resources.StringResources;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CheckBox;

import androidx.fragment.app.DialogFragment;

import im.twogo.godroid.GoApp;

import app.db.AppPrefs;

public class ShareConfirmationDialogFragment extends DialogFragment {

	public static final String FRAGMENT_TAG = "AlertDialogFragment";

	public static final String DIALOG_ID = "dialog_id";
	public static final String SHARE_ID = "share_id";

	/**
	 * Filled from the arguments only in onCreateDialog, so the button handlers depend on that
	 * method having run first.
	 */
	private String dialogId;
	private int sharePosition;

	private ShareConfirmationDialogListener listener;

	public interface ShareConfirmationDialogListener {
		void onAlertDialogPositiveButtonClicked(String id, int sharePosition);

		void onAlertDialogNegativeButtonClicked(String id, int sharePosition);
	}

	public static ShareConfirmationDialogFragment newInstance(String dialogId, int sharePosition) {
		ShareConfirmationDialogFragment fragment = new ShareConfirmationDialogFragment();

		Bundle args = new Bundle();
		args.putString(DIALOG_ID, dialogId);
		args.putInt(SHARE_ID, sharePosition);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// The cast fails if the host does not implement the interface; the exception is caught
			// only to rethrow it with a clearer message.
			listener = (ShareConfirmationDialogListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context
					+ " must implement ShareConfirmationDialogListener interface.");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		String title = GoApp.getInstance().getString(
				StringResources.share_download_confirmation_dialog_title);
		String text = GoApp.getInstance().getString(
				StringResources.share_download_confirmation_dialog_text);

		dialogId = args.getString(DIALOG_ID);
		sharePosition = args.getInt(SHARE_ID);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setMessage(text);

		final CheckBox blockUser = new CheckBox(getActivity());
		// The box is checked exactly when the preference is false; an unset preference defaults to
		// true, so the box starts unchecked.
		blockUser.setChecked(!AppPrefs.getBooleanPref("show_share_warning_dialog", true));
		blockUser.setText(StringResources.general_show_message_again);
		builder.setView(blockUser);

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				listener.onAlertDialogPositiveButtonClicked(dialogId, sharePosition);
				// Runs after the listener call and only on OK, so Cancel or dismissing the dialog
				// leaves the preference unchanged; OK stores true when the box is unchecked.
				AppPrefs.setBooleanPref("show_share_warning_dialog", !blockUser.isChecked());
			}
		});

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onAlertDialogNegativeButtonClicked(dialogId, sharePosition);
			}
		});

		return builder.create();
	}
}
