package im.twogo.godroid.activities;

import app.db.AppPrefs;
import app.db.ViewUtils;

import app.resources.StringResources;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.twogo.godroid.GoApp;

import androidx.core.content.ContextCompat;

/**
 * Activity that displays a dialog when a new version of the app is available.
 * If the device has an active Android Market account, then the device's
 * default application store application will be used to download the app upon
 * acceptance. Otherwise the download url is passed from the server.
 *
 */
public class NewVersionDialogActivity extends GoAlertDialogActivity {

    private static final String EXTRA_LATEST_VERSION = "extra_latest_version";
    private static final String EXTRA_DOWNLOAD_URL = "extra_download_url";

    private String downloadUrl;
    private String latestVersion;
    private boolean hasGoogleAccount;

    /**
     * Launches the dialog displaying that a new version is available.
     *
     * @param context the context used to start the dialog
     * @param messageFromServer the message to show, or empty for the default message
     * @param latestVersion the latest available version
     * @param aptoideUrl the download url used when no Google account is present
     */
    public static void startNewVersionDialogActivity(@NonNull Context context,
            @Nullable String messageFromServer, @Nullable String latestVersion,
            @Nullable String aptoideUrl) {
        String title = context.getString(StringResources.new_version_dialog_title);

        // Use default message if no message was sent from server
        String message = messageFromServer;
        // A null or empty server message falls back to the default text, formatted with
        // latestVersion.
        if (!ViewUtils.hasLength(message)) {
            message = context.getString(StringResources.new_version_dialog_message,
                        latestVersion);
        }

        String positiveButtonText = GoApp.getInstance().getString(
                StringResources.general_yes);
        String negativeButtonText = GoApp.getInstance().getString(
                StringResources.general_no);

        Intent intent = new Intent(context, NewVersionDialogActivity.class);
        intent.putExtra(EXTRA_LATEST_VERSION, latestVersion);
        intent.putExtra(EXTRA_DOWNLOAD_URL, aptoideUrl);
        setGoAlertDialogIntentExtras(intent, title, message, positiveButtonText,
                negativeButtonText, null, false);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Accounts are only checked when GET_ACCOUNTS is granted. Otherwise the device is treated
        // as having no account, and the server URL is used.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
            hasGoogleAccount = ViewUtils.hasGoogleAccount();
        } else {
            hasGoogleAccount = false;
        }

        // Saved state takes precedence over the launch intent, so values survive recreation.
        if (savedInstanceState != null) {
            latestVersion = savedInstanceState.getString(EXTRA_LATEST_VERSION);
            downloadUrl = savedInstanceState.getString(EXTRA_DOWNLOAD_URL);
        } else {
            latestVersion = getIntent().getStringExtra(EXTRA_LATEST_VERSION);
            downloadUrl = getIntent().getStringExtra(EXTRA_DOWNLOAD_URL);
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * im.twogo.godroid.activities.GoAlertDialogActivity#onNegativeButtonClicked
     * (android.view.View)
     */
    @Override
    public void onNegativeButtonClicked(View v) {
        // Remember the version the user was prompted about
        AppPrefs.setStringPref("latest_client_version",
                latestVersion);

        super.onNegativeButtonClicked(v);
    }

    /*
     * (non-Javadoc)
     * @see
     * im.twogo.godroid.activities.GoAlertDialogActivity#onPositiveButtonClicked
     * (android.view.View)
     */
    @Override
    public void onPositiveButtonClicked(View v) {
        // With an account, the store page for this package is opened. Without one, the
        // server-supplied URL is opened instead.
        if (hasGoogleAccount) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=im.twogo.godroid"));
            // This is a new view intent launched from this dialog. The flag starts the store or
            // browser as its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (ViewUtils.hasLength(downloadUrl)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(downloadUrl));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        // Remember the version the user was prompted about
        AppPrefs.setStringPref("latest_client_version",
                latestVersion);

        super.onPositiveButtonClicked(v);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are saved so a recreated dialog still knows which version to record and
        // which URL to open.
        outState.putCharSequence(EXTRA_LATEST_VERSION, latestVersion);
        outState.putString(EXTRA_DOWNLOAD_URL, downloadUrl);
    }

}
