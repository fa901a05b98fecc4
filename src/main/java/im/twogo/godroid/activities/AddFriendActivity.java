/*
 * Runs the add-a-friend flow. It starts with the options fragment as the root. On the user's
 * choice it replaces that with the mobile or username form, or, once READ_CONTACTS is granted, the
 * phonebook picker, each pushed on the back stack. Submitting a form or picking contacts shows a
 * loading dialog and sends a ServerRequests call whose callback closes it. Server replies arriving
 * through onUnsolicitedCommand show or queue an alert and set popFragmentOnResume, which
 * onPostResume consumes to close the dialog and pop back to the options.
 */
package im.twogo.godroid.activities;

import app.contacts.ContactManager;
import app.contacts.InfoMessageQueue;
import app.contacts.PhonebookContact;

import app.resources.LayoutIds;
import app.resources.ViewIds;
import app.resources.StringResources;

import app.command.ServerRequests;

import app.db.AlertAction;
import app.db.Jid;
import app.db.StoragePermissions;
import app.db.ThemeUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;

import fragments.AddFriendFragment;
import fragments.AddFriendOptionsFragment;
import fragments.LoadingDialogFragment;
import fragments.PhonebookPickerFragment;

import java.util.List;

public class AddFriendActivity
    extends GoActivity
    implements PhonebookPickerFragment.PhonebookPickerListener, AddFriendFragment.AddFriendListener,
               AddFriendOptionsFragment.AddFriendOptionSelectedListener,
               LoadingDialogFragment.LoadingDialogListener {

    /**
     * Separates name and number inside each contact string that contactsSelected sends.
     */
    public static final char CONTACT_DELIMITER = '\3';

    private static final String LOG_TAG = "AddFriendActivity";

    /**
     * Request code that ties the READ_CONTACTS prompt to its branch in onRequestPermissionsResult.
     */
    private static final int REQUEST_READ_CONTACTS = 131;

    /**
     * Set by onUnsolicitedCommand when a server reply arrives. onPostResume clears it, then closes
     * the dialog and pops the form or picker.
     */
    private boolean popFragmentOnResume;
    /**
     * True while a picker display is pending. It is set when permission is held or granted, and
     * cleared once the picker is committed or permission is denied.
     */
    private boolean readContactsPermissionGranted;

    /**
     * Looks the dialog up by its simple class name, the same tag showLoadingDialog uses, and does
     * nothing if none is found.
     */
    private void dismissLoadingDialog() {
        final LoadingDialogFragment loadingDialog =
            (LoadingDialogFragment)getSupportFragmentManager().findFragmentByTag(
                LoadingDialogFragment.class.getSimpleName());
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    private boolean isAddFriendFragmentShowing() {
        final AddFriendFragment addFriendFragment =
            (AddFriendFragment)getSupportFragmentManager().findFragmentByTag(
                AddFriendFragment.class.getSimpleName());

        return addFriendFragment != null && addFriendFragment.isAdded()
            && !addFriendFragment.isRemoving();
    }

    /**
     * Unlike the fragment checks, the dialog also needs a live Dialog object to count as showing.
     */
    private boolean isLoadingDialogShowing() {
        final LoadingDialogFragment loadingDialog =
            (LoadingDialogFragment)getSupportFragmentManager().findFragmentByTag(
                LoadingDialogFragment.class.getSimpleName());

        return loadingDialog != null && loadingDialog.isAdded() && !loadingDialog.isRemoving()
            && loadingDialog.getDialog() != null;
    }

    private boolean isPhonebookPickerFragmentShowing() {
        final PhonebookPickerFragment phonebookPicker =
            (PhonebookPickerFragment)getSupportFragmentManager().findFragmentByTag(
                PhonebookPickerFragment.class.getSimpleName());
        return phonebookPicker != null && phonebookPicker.isAdded() && !phonebookPicker.isRemoving();
    }

    /**
     * Resets the title to this activity's manifest label. If the component cannot be found, the
     * title is left unchanged.
     */
    private void restoreActivityTitle() {
        try {
            ActivityInfo activityInfo = getPackageManager().getActivityInfo(getComponentName(), 0);
            setTitle(activityInfo.labelRes);
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    /**
     * view is 0 from the mobile-number option and 1 from the username option. The fragment
     * replaces the current one and goes on the back stack, so a pop brings the options fragment
     * back.
     */
    private void showAddFriendFragment(int view) {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(ViewIds.fragment_container_layout,
            AddFriendFragment.newInstance(view), AddFriendFragment.class.getSimpleName());
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Added without a back stack entry, so it is the root that popLastFragment returns to and
     * never removes.
     */
    private void showAddFriendOptionsFragment() {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        final AddFriendOptionsFragment addFriendOptionsFragment = AddFriendOptionsFragment.newInstance();
        fragmentTransaction.add(ViewIds.fragment_container_layout, addFriendOptionsFragment,
            AddFriendOptionsFragment.class.getSimpleName());
        fragmentTransaction.commit();
    }

    private void showLoadingDialog(final int titleRId, final int messageRId) {
        final LoadingDialogFragment loadingDialog =
            LoadingDialogFragment.newInstance(this, titleRId, messageRId);
        loadingDialog.show(getSupportFragmentManager(), LoadingDialogFragment.class.getSimpleName());
    }

    /**
     * Proceeds only when a display is pending and the activity is resumed, because committing a
     * transaction after state is saved throws IllegalStateException. Otherwise the flag stays set
     * and onPostResume tries again. The flag is cleared before the commit so the picker is shown
     * only once.
     */
    private void showPhonebookPickerFragment() {
        if (!readContactsPermissionGranted || !isActivityResumed()) {
            return;
        }

        readContactsPermissionGranted = false;

        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        final PhonebookPickerFragment phonebookPickerFragment = PhonebookPickerFragment.newInstance(
            PhonebookPickerFragment.class.getSimpleName(), true);

        fragmentTransaction.replace(ViewIds.fragment_container_layout,
            phonebookPickerFragment, PhonebookPickerFragment.class.getSimpleName());
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    private void showPhonebookPickerFragmentWithPermission() {
        // Check if the READ_CONTACTS permission has been granted, otherwise request it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
            != PackageManager.PERMISSION_GRANTED) {
            // Cleared so no earlier pending display fires while the permission prompt is open.
            readContactsPermissionGranted = false;
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.READ_CONTACTS)) {
                // Show an explanation if the user has previously denied the READ_CONTACTS
                // permission. In this case inform them how the application intends to use
                // the permission.
                final String explanation = getString(
                    StringResources.permission_readContacts_preExplainer);
                final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setTitle(null).setMessage(explanation);
                alertBuilder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // The permission request is made only when the user taps OK;
                            // dismissing the explanation any other way sends no request.
                            ActivityCompat.requestPermissions(AddFriendActivity.this, new String[]
                                { Manifest.permission.READ_CONTACTS }, REQUEST_READ_CONTACTS);
                        }
                    });
                // Show the dialog.
                alertBuilder.show();
            } else {
                // Request the READ_CONTACTS permission directly.
                ActivityCompat.requestPermissions(
                    this, new String[] { Manifest.permission.READ_CONTACTS }, REQUEST_READ_CONTACTS);
            }
        } else {
            // Show the picker if the permission has been granted previously.
            readContactsPermissionGranted = true;
            // The picker opens after 500 ms. If the activity is not resumed by then,
            // showPhonebookPickerFragment returns early and the still-set flag lets onPostResume
            // show it.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    showPhonebookPickerFragment();
                }
            }, 500);
        }
    }

    public static void startActivity(Activity caller) {
        final Intent intent = new Intent(caller, AddFriendActivity.class);
        caller.startActivity(intent);
    }

    @Override
    public void contactsSelected(List<PhonebookContact> contactList) {
        // A null or empty selection sends nothing and returns to the options fragment.
        if (contactList == null || contactList.size() <= 0) {
            popLastFragment();
            return;
        }

        // The dialog is shown only if it is not already up, so repeated submits do not stack
        // dialogs.
        if (!isLoadingDialogShowing()) {
            showLoadingDialog(StringResources.add_friend_loadingdialog_title_multiple,
                StringResources.add_friend_loadingdialog_message);
        }

        final String[] contacts = new String[contactList.size()];
        int i = 0;
        for (PhonebookContact contact : contactList) {
            // Example: two contacts give a two-element array in list order, each element being the
            // name, CONTACT_DELIMITER and the number joined into one string.
            contacts[i++] = contact.name + CONTACT_DELIMITER + contact.number;
        }

        // The completion callback runs through withResumedOnUiThread and closes the dialog only if
        // it is still showing.
        ServerRequests.sendUserInfoPage(
            null, () -> withResumedOnUiThread(() -> {
                if (isLoadingDialogShowing()) {
                    dismissLoadingDialog();
                }
            }), contacts);
    }

    @Override
    public void friendMobileEntered(final String mobileNumber) {
        if (!isLoadingDialogShowing()) {
            showLoadingDialog(StringResources.add_friend_loadingdialog_title,
                StringResources.add_friend_loadingdialog_message);
        }
        // The entered number goes to sendRandomChat, and the callback closes the dialog through
        // withResumed.
        ServerRequests.sendRandomChat(mobileNumber, null, () -> withResumed(() -> {
            if (isLoadingDialogShowing()) {
                dismissLoadingDialog();
            }
        }));
    }

    @Override
    public void friendUsernameEntered(final Jid friendUsername) {
        // The request is sent with an empty message, client id 0 and ContactManager's default
        // group name.
        final String message = "";
        final String clientId = "0";

        if (!isLoadingDialogShowing()) {
            showLoadingDialog(StringResources.add_friend_loadingdialog_title,
                StringResources.add_friend_loadingdialog_message);
        }
        ServerRequests.sendRoomAdd(friendUsername, message,
            ContactManager.defaultGroupName, clientId, null, () -> withResumed(() -> {
                if (isLoadingDialogShowing()) {
                    dismissLoadingDialog();
                }
            }));
    }

    @Override
    public EdgeToEdgeInsets needsAdjustedInsetsForEdgeToEdge() {
        return EdgeToEdgeInsets.ONLY_NAVIGATION_BAR;
    }

    @Override
    public void onAddByAddressBookPressed() {
        showPhonebookPickerFragmentWithPermission();
    }

    @Override
    public void onAddByMobileNumberPressed() {
        showAddFriendFragment(0);
    }

    @Override
    public void onAddByUsernamePressed() {
        showAddFriendFragment(1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so it is in effect when the window and views
        // are created.
        ThemeUtils.applyTheme(this);

        super.onCreate(savedInstanceState);

        this.setContentView(LayoutIds.activity_add_friend);

        applyTopMarginToProtectActionBar(ViewIds.fragment_container_layout);

        // Runs only on a fresh start. After recreation the FragmentManager restores the existing
        // fragments, and adding the root again would duplicate it.
        if (savedInstanceState == null) {
            showAddFriendOptionsFragment();
        }
    }

    @Override
    public void onLoadingDialogBackPressed() {
        // Backing out of the loading dialog closes the whole activity, not just the dialog.
        this.finish();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();

        // A pending server reply takes priority: the dialog is closed and, if the form or picker
        // is on top, the stack pops to the options. Otherwise a picker display left pending by the
        // permission flow is retried here.
        if (popFragmentOnResume) {
            popFragmentOnResume = false;
            if (isLoadingDialogShowing()) {
                dismissLoadingDialog();
            }
            if (isAddFriendFragmentShowing() || isPhonebookPickerFragmentShowing()) {
                popLastFragment();
            }
        } else if (readContactsPermissionGranted) {
            showPhonebookPickerFragment();
        }
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_READ_CONTACTS) {
            // An empty grantResults, which the platform delivers when the prompt is interrupted,
            // counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // If the READ_CONTACTS permission has been granted, immediately display
                // the phonebook picker.
                readContactsPermissionGranted = true;
                showPhonebookPickerFragment();
            } else {
                // The user denied the READ_CONTACTS request.
                readContactsPermissionGranted = false;
                // A denial with no rationale to show means the system will not prompt again, so
                // the snackbar action offers the app settings as the only route left.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.READ_CONTACTS)) {
                    // Display a snackbar to display a shortcut to the system settings.
                    final Snackbar snackbar = Snackbar.make(findViewById(
                            ViewIds.fragment_container_layout),
                        getString(StringResources.permission_snackbar_readContacts),
                        Snackbar.LENGTH_LONG);
                    snackbar.setAction(StringResources.permission_snackbar_settings,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                StoragePermissions.openAppSettings(AddFriendActivity.this);
                            }
                        });
                    snackbar.show();
                } else {
                    // Show another explanatory dialog.
                    final String explanation = getString(
                        StringResources.permission_readContacts_postExplainer);
                    // Here the user can still be asked again later, so only an explanation is
                    // shown, with an OK button that does nothing further.
                    final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                    alertBuilder.setTitle(null).setMessage(explanation);
                    alertBuilder.setPositiveButton(android.R.string.ok, null);
                    // Show the dialog.
                    alertBuilder.show();
                }
            }
        }
    }

    @Override
    public void onShowPhoneBook() {
        showPhonebookPickerFragmentWithPermission();
    }

    @Override
    @Deprecated
    public void onUnsolicitedCommand(String command, String[] parameters) {
        super.onUnsolicitedCommand(command, parameters);

        // RAR and RANR take the title and text from indexes 2 and 3, and show an alert only when
        // exactly four parameters arrive; UIPR uses indexes 0 and 1. Every branch sets
        // popFragmentOnResume, so the form or picker is popped on the next onPostResume.
        if (command.equals("RAR") ||
            command.equals("RANR")) {
            // Runs on the UI thread because fragment and dialog state is touched. A resumed
            // activity performs the alert at once; otherwise the alert is queued in
            // InfoMessageQueue.
            runOnUiThread(() -> {
                if (isActivityResumed()) {
                    // we are currently displaying an Activity, so we can display an
                    // alert immediately
                    popFragmentOnResume = true;
                    if (parameters.length == 4) {
                        // server included custom texts
                        final String title = parameters[2];
                        final String text = parameters[3];
                        AlertAction action = new AlertAction(title, text);
                        action.perform(this);
                    }
                } else {
                    // we are not currently visible, add this alert to the queue
                    popFragmentOnResume = true;
                    if (parameters.length == 4) {
                        // server included custom texts
                        final String title = parameters[2];
                        final String text = parameters[3];
                        AlertAction action = new AlertAction(title, text);
                        InfoMessageQueue.getInstance().enqueue(action);
                    }
                }
            });
        } else if (command.equals("UIPR")) {
            runOnUiThread(() -> {
                if (isActivityResumed()) {
                    // we are currently visible, display the alert immediately
                    popFragmentOnResume = true;
                    final String title = parameters[0];
                    final String text = parameters[1];
                    AlertAction action = new AlertAction(title, text);
                    action.perform(this);
                } else {
                    // we are not currently visible, add this alert to the queue
                    popFragmentOnResume = true;
                    final String title = parameters[0];
                    final String text = parameters[1];
                    AlertAction action = new AlertAction(title, text);
                    InfoMessageQueue.getInstance().enqueue(action);
                }
            });
        }
    }

    /**
     * popBackStack is asynchronous, so the pop happens after this returns, while the title is
     * reset at once. When only the root options fragment is left, there is no entry to pop.
     */
    public void popLastFragment() {
        // return to the Add friend options fragment
        final FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStack();
        restoreActivityTitle();
    }
}
