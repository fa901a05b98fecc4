/*
 * Asks the user to turn on location services in a dialog that the back key and outside taps cannot
 * close. OK opens the system location settings, with a fallback to the general settings screen,
 * and NOT NOW only closes the dialog.
 */
package fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.db.ViewUtils;

public class EnableLocationDialogFragment extends DialogFragment {

    public final static String FRAGMENT_TAG = "EnableLocationDialogFragment";

    public static EnableLocationDialogFragment newInstance() {
        return new EnableLocationDialogFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle("Enable location services.");
        builder.setMessage("Your GPS seems to be disabled, do you want to enable it? At the next screen please enable your location services and GPS.\n\nYou can disable this permanently in Settings.");
        builder.setPositiveButton(android.R.string.ok, (DialogInterface.OnClickListener) (dialog, which) -> {
            // The activity is read before dismiss() so the settings screen can still be started
            // from it. If the fragment is already detached, nothing is launched.
            Activity activity = getActivity();

            dismiss();

            if (activity == null) {
                return;
            }

            Intent chat = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

            // The lambda is passed as the fallback for startActivitySafely and opens
            // Settings.ACTION_SETTINGS instead.
            ViewUtils.startActivitySafely(activity, chat, true, () -> activity.startActivity(new Intent(Settings.ACTION_SETTINGS)));
        });

        builder.setNegativeButton("NOT NOW", (dialog, which) -> {
            dismiss();
        });

        // Without this, back or an outside tap would close the dialog without either button
        // running.
        setCancelable(false);

        return builder.create();
    }
}
