/*
 * Shows a progress dialog with an optional title and message and reports back presses to the
 * hosting context. The factories put any non-null title and message into the argument bundle,
 * onCreateDialog reads them back to build the dialog, and onCancel forwards to the listener taken
 * in onAttach, so the host must implement LoadingDialogListener.
 */
package fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import app.db.ViewUtils;

public class LoadingDialogFragment extends DialogFragment {

    public static final String FRAGMENT_TAG = "LoadingDialogFragment";

    public static final String DIALOG_MESSAGE = "message";
    public static final String DIALOG_TITLE = "title";

    private LoadingDialogListener listener;
    private ProgressDialog progressDialog;

    public interface LoadingDialogListener {
        /**
         * Gets called if the user presses the back button.
         */
        void onLoadingDialogBackPressed();
    }

    /**
     * A resource id of -1 means no text for that part; for example titleResId -1 with a valid
     * messageResId gives a null title and only a message.
     */
    public static LoadingDialogFragment newInstance(Context resources,
                                                    int titleResId,
                                                    int messageResId) {
        String title = null;
        if (titleResId != -1) {
            title = resources.getString(titleResId);
        }
        String message = null;
        if (messageResId != -1) {
            message = resources.getString(messageResId);
        }
        // The string factory then leaves any null value out of the bundle.
        return newInstance(title, message);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context without the listener fails at once with ClassCastException, so
        // onCancel can call listener without a null check.
        if (context instanceof LoadingDialogListener) {
            listener = (LoadingDialogListener) context;
        } else {
            throw new ClassCastException(
                    context + " must implement LoadingDialogListener interface.");
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        listener.onLoadingDialogBackPressed();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A key the factory left out reads back as null here, and ViewUtils.hasText decides
        // whether each part is set.
        Bundle args = getArguments();
        String title = args.getString(DIALOG_TITLE);
        String message = args.getString(DIALOG_MESSAGE);

        // build the loading dialog
        progressDialog = new ProgressDialog(getActivity());
        if (ViewUtils.hasText(title)) {
            progressDialog.setTitle(title);
        }
        if (ViewUtils.hasText(message)) {
            progressDialog.setMessage(message);
        }
        // Touching outside does not cancel, but the back button still does and reaches onCancel.
        progressDialog.setCanceledOnTouchOutside(false);
        return progressDialog;
    }

    /**
     * Creates a loading dialog with the given title and message; a null value is left out.
     *
     * @param title   Title text
     * @param message Message text
     */
    public static LoadingDialogFragment newInstance(String title, String message) {
        LoadingDialogFragment dialog = new LoadingDialogFragment();
        Bundle args = new Bundle();
        if (title != null) {
            args.putString(DIALOG_TITLE, title);
        }
        if (message != null) {
            args.putString(DIALOG_MESSAGE, message);
        }
        dialog.setArguments(args);
        return dialog;
    }

}
