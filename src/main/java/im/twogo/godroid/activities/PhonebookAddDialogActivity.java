/*
 * Asks yes or no about uploading the phone's contacts. Yes disables the button and checks
 * READ_CONTACTS. If the permission is granted, PhonebookUploader starts and the activity finishes
 * with RESULT_OK. Otherwise it requests the permission, showing an explanation dialog first when
 * Android asks for one. onRequestPermissionsResult then either uploads and returns OK, or sends
 * sendUserAlbumPhotoDelete and returns CANCELED. No also sends sendUserAlbumPhotoDelete. The
 * uploader reads every phone entry's name and number off the main thread and sends them together
 * in one request.
 */
package im.twogo.godroid.activities;

import app.command.ServerRequests;
import app.resources.StringResources;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import im.twogo.godroid.GoApp;

import java.util.LinkedList;
import java.util.List;

public class PhonebookAddDialogActivity extends GoAlertDialogActivity {

	/**
	 * Fills the generic alert-dialog extras with localized title, message and Yes/No labels before
	 * launching.
	 */
	public static void startPhonebookAddDialogActivity(Context context) {
		final String title =
			GoApp.getInstance().getString(StringResources.add_phonebook_title);
		final String message =
			GoApp.getInstance().getString(StringResources.add_phonebook_message);
		final String positiveButonText =
			GoApp.getInstance().getString(StringResources.general_yes);
		final String negativeButtonText =
			GoApp.getInstance().getString(StringResources.general_no);
		
		final Intent intent = new Intent(context, PhonebookAddDialogActivity.class);
		GoAlertDialogActivity.setGoAlertDialogIntentExtras(
				intent, title, message,
				positiveButonText, negativeButtonText,
				null, false);
		context.startActivity(intent);
	}
	
	/**
	 * Three outcomes: upload now, show the explanation dialog, or request the permission directly.
	 * The last two leave the activity open until a result arrives.
	 */
	private void uploadPhonebookWithPermission() {
        // Checks if the READ_CONTACTS permission has been granted
        // and, if not, requests the permission from the user.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {


            // Android returns true here when the user has refused before without choosing not to
            // be asked again, so the reason is explained first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_CONTACTS)) {

                // show the dialog with permission_readContacts_preExplainer as text, and
				// positive answer to re-call the permission request.

                String message = getString(StringResources.permission_readContacts_preExplainer);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(null)
                        .setMessage(message);

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // Request code 131 must match the case in onRequestPermissionsResult, or
                        // the answer is ignored.
                        ActivityCompat.requestPermissions(PhonebookAddDialogActivity.this,
                                new String[]{Manifest.permission.READ_CONTACTS},
                                131);
                    }
                });

                // Cancelling the explanation re-enables Yes, which onPositiveButtonClicked
                // disabled, so the user can try again.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        positiveButton.setEnabled(true);
                    }
                });

                builder.show();
                return;
            }
            // No explanation needed, request the permission directly.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_CONTACTS},
                    131);

            return;
        }
        // The permission is already granted, upload the phonebook.

        PhonebookUploader uploader = new PhonebookUploader();
        // The uploader is a static class that queries through the GoApp instance rather than this
        // activity, so finishing right away does not cut off its work.
        uploader.execute();

        this.setResult(Activity.RESULT_OK);
        this.finish();
    }

	@Override
	public void onNegativeButtonClicked(View v) {
		ServerRequests.sendUserAlbumPhotoDelete();
		super.onNegativeButtonClicked(v);
	}

	@Override
	public void onPositiveButtonClicked(View v) {
		// Disabled so repeated taps cannot start a second permission request or upload while one
		// is in progress.
		positiveButton.setEnabled(false);
        uploadPhonebookWithPermission();
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {

            // An interrupted request yields an empty grantResults array; the length check sends
            // that case to the denied branch.
            case 131: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    PhonebookUploader uploader = new PhonebookUploader();
                    uploader.execute();

                    this.setResult(Activity.RESULT_OK);
                    this.finish();
                } else {
                    // permission denied
                    ServerRequests.sendUserAlbumPhotoDelete();

                    this.setResult(Activity.RESULT_CANCELED);
                    this.finish();
                }
                return;
            }
        }
    }

	public static class PhonebookUploader extends AsyncTask<Void, Void, Void> {
		/**
		 * Column order matters: doInBackground reads the name at index 1 and the number at index
		 * 2.
		 */
		private final String[] projection =
			new String[] {
				ContactsContract.CommonDataKinds.Phone._ID,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER
			};
		
		/**
		 * Private, so only the enclosing activity can create and start an upload.
		 */
		private PhonebookUploader() { }
		
		@Override
		public Void doInBackground(Void... params) {
			final List<String> list = new LinkedList<String>();

            // query the phone contacts
            Cursor cursor;
            // A null cursor ends the task without sending anything.
            if ((cursor = GoApp.getInstance().getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					projection, null, null, null)) == null) {
                    return null;
            }

            // collect each contact as name and number joined by the delimiter
            try {
                // moveToFirst returns false on an empty cursor, so the loop is skipped and an
                // empty array is still sent. A row with name "Ann" and number "555" becomes "Ann"
                // + CONTACT_DELIMITER + "555".
                for (boolean ok = cursor.moveToFirst(); ok == true;
                     ok = cursor.moveToNext()) {
                    list.add(cursor.getString(1) + AddFriendActivity.CONTACT_DELIMITER + cursor.getString(2));
                }
            } finally {
                // The finally block closes the cursor even if reading a row throws.
                cursor.close();
            }
			
			String[] array = new String[list.size()];
			list.toArray(array);
			
			ServerRequests.sendUserAddPhotos(array);
			
			return null;
		}
	}
}
