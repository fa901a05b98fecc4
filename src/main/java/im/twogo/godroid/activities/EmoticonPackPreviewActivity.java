package im.twogo.godroid.activities;

import app.loaders.EmoticonLoader;
import androidx.loader.content.Loader;
import androidx.loader.app.LoaderManager;
import app.loader.BaseLoader;

import app.auth.ConnectionManager;

import app.command.ServerRequests;

import app.contacts.EmoticonBitmap;
import app.contacts.EmoticonModel;
import app.contacts.EmoticonPackEntry;
import app.contacts.EmoticonPackManager;
import app.contacts.PurchasableItem;

import app.db.ViewUtils;
import app.db.ThemeUtils;

import app.resources.Dimens;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.StringResources;
import app.resources.StyleIds;
import app.resources.ViewIds;

import purchase.store.StoreConfiguration;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import fragments.AlertDialogFragment;
import fragments.LoadingDialogFragment;

import im.twogo.godroid.store.ui.StoreActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays an emoticon pack, its description and the cost to buy it, and lets the user
 * purchase it.
 */
public class EmoticonPackPreviewActivity extends GoActivity implements
        AlertDialogFragment.AlertDialogListener,
        EmoticonPackManager.PackListener,
        BaseLoader.LoaderCallbacks<List<EmoticonBitmap>>,
        LoadingDialogFragment.LoadingDialogListener {
    /**
     * Backs the preview grid. The adapter keeps its own list, so the grid only changes when
     * setData is called.
     */
    public class EmoticonAdapter extends BaseAdapter {
        private final List<EmoticonBitmap> emoticonList = new ArrayList<EmoticonBitmap>();

        @Override
        public int getCount() {
            return emoticonList.size();
        }

        @Override
        public Object getItem(int position) {
            return emoticonList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0, so nothing should rely on item ids from this adapter.
            return 0;
        }

        @Override
        @SuppressLint("NewApi")
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView emoticonView;
            // Views are created once and then reused by the grid. Padding and scale type are only
            // set at creation, and a recycled view keeps them.
            if (convertView == null) {
                emoticonView = new ImageView(EmoticonPackPreviewActivity.this);
                emoticonView.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                int paddingLeft = getResources().getDimensionPixelSize(
                        Dimens.EmoticonKeyboardGridItemPaddingLeft);
                int paddingRight = getResources().getDimensionPixelSize(
                        Dimens.EmoticonKeyboardGridItemPaddingRight);
                int paddingTop = getResources().getDimensionPixelSize(
                        Dimens.EmoticonKeyboardGridItemPaddingTop);
                int paddingBottom = getResources().getDimensionPixelSize(
                        Dimens.EmoticonKeyboardGridItemPaddingBottom);
                emoticonView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                emoticonView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                emoticonView = (ImageView) convertView;
            }

            // The image is set on every call because a recycled view may still show another
            // emoticon. The placeholder covers bitmaps that have not loaded yet.
            if (emoticonList.get(position).getBitmap() != null) {
                emoticonView.setImageBitmap(emoticonList.get(position).getBitmap());
            } else {
                emoticonView.setImageResource(DrawableIds.emoticon_picker_placeholder);
            }

            return emoticonView;
        }

        /**
         * Passing null empties the grid.
         */
        public void setData(List<EmoticonBitmap> data) {
            emoticonList.clear();
            if (data != null) {
                emoticonList.addAll(data);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * This starts the preview for a result with request code 113. A purchase ends with result 97.
     * Finishing without setResult gives the caller RESULT_CANCELED.
     */
    public static void showEmoticonPackPreview(Activity activity, int packId, int intentFlags) {
        Intent previewIntent = new Intent(activity, EmoticonPackPreviewActivity.class);
        previewIntent.putExtra(EmoticonPackPreviewActivity.EXTRA_PACK_ID, packId);
        previewIntent.setFlags(intentFlags);
        activity.startActivityForResult(previewIntent, 113);
    }

    /**
     * With CLEAR_TOP, activities above an existing preview in the task are closed instead of
     * stacking another copy.
     */
    public static void showEmoticonPackPreview(Activity activity, int packId) {
        showEmoticonPackPreview(activity, packId, Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Override
    public int getPackId() {
        return packId;
    }

    // If we are loading a preview, we want to keep track of its loading
    // state so we can resume it if the system interrupts the activity.
    private boolean previewRequested = false;

    // The ID of the emoticon pack. required to get pack name / description / price.
    private int packId;

    // The view elements
    private TextView cost;
    private EmoticonPackEntry currentPack;
    private TextView description;
    private volatile EmoticonAdapter emoticonAdapter;
    private GridView emoticonGrid;
    private ProgressBar loadingProgress;
    private LinearLayout previewContainer;
    private Button purchaseButton;
    private TextView title;

    // The dialog IDs
    private static final String CONFIRMATION_DIALOG_ID = "confirmationDialog";
    private static final String NOT_ENOUGH_GOCREDITS_DIALOG_ID = "notEnoughGoCreditsDialog";
    private static final String PURCHASE_INTERRUPTED_DIALOG_ID = "interruptedDialog";
    private static final String SUCCESS_DIALOG_ID = "successDialog";
    private static final String UNKNOWN_ERROR_DIALOG_ID = "unknownDialog";

    /**
     * Set in onPause and cleared in onResumeFragments. While it is true, dialogs are neither shown
     * nor dismissed, because committing a fragment transaction after the state is saved throws.
     */
    private boolean isActivityPaused = false;

    // The activity arguments
    private static final String EXTRA_PACK_ID = "packId";

    // Log tag
    private static final String LOG_TAG = "EmoPreviewActivity";

    /**
     * Is the preview data already requested from the server
     */
    private static final String EXTRA_PREVIEW_REQUESTED = "previewRequested";

    /**
     * Swaps the loading progress indicator for the preview container.
     */
    private void cancelLoadingProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewUtils.swapViews(previewContainer, loadingProgress);
                if (currentPack.getState() != PurchasableItem.PurchaseState.ALREADY_OWNED &&
                    currentPack.getState() != PurchasableItem.PurchaseState.PURCHASE_SUCCESSFUL) {
                    // The purchase button is only shown for packs that are not owned yet.
                    ViewUtils.fadeOut(purchaseButton);
                }
            }
        });
    }

    /**
     * Dismisses the current loading dialog, unless the activity is paused.
     */
    private void dismissLoadingDialog() {
        // A dialog left up here is only removed by a later call made after resume.
        if (isActivityPaused) {
            return;
        }

        LoadingDialogFragment loadingDialog = (LoadingDialogFragment) getSupportFragmentManager()
                .findFragmentByTag("LoadingDialogFragment");
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * @return true if the loading dialog is showing.
     */
    private boolean isLoadingDialogShowing() {
        LoadingDialogFragment loadingDialog = (LoadingDialogFragment) getSupportFragmentManager()
                .findFragmentByTag("LoadingDialogFragment");
        // The fragment can be found by its tag before its dialog exists. It only counts as showing
        // when both are present.
        return loadingDialog != null && loadingDialog.getDialog() != null;
    }

    /**
     * Shows the dialog that asks the user to confirm the purchase of the pack.
     */
    private void showConfirmationDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isActivityPaused) {
                    AlertDialogFragment.newInstance(
                            getString(StringResources.purchase_emo_pack_confirmation_title,
                                      currentPack.getItemId()),
                            getString(StringResources.purchase_emo_pack_confirmation_text,
                                      currentPack.getQuantity()),
                            true,
                            true,
                            CONFIRMATION_DIALOG_ID).show(getSupportFragmentManager(),
                                                         "AlertDialogFragment");
                }
            }
        });
    }

    /**
     * Shows a non-cancelable loading dialog while the purchase is in progress.
     */
    private void showLoadingDialog() {
        // This prevents a second loading dialog when PURCHASING is reported more than once.
        if (isActivityPaused || isLoadingDialogShowing()) {
            return;
        }

        DialogFragment loadingDialog =
                LoadingDialogFragment.newInstance(this, -1,
                                                  StringResources.purchase_emo_pack_purchasing);
        // The user cannot dismiss this dialog. Only dismissLoadingDialog removes it, once a result
        // state arrives.
        loadingDialog.setCancelable(false);
        loadingDialog.show(getSupportFragmentManager(),
                           "LoadingDialogFragment");
    }

    /**
     * Shows the loading progress bar and hides the preview container as well as the purchase
     * button.
     */
    private void showLoadingProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                purchaseButton.setVisibility(View.GONE);
                previewContainer.setVisibility(View.GONE);
                loadingProgress.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Displays the dialog telling the user that they don't have enough credits to buy
     * the emoticon pack they chose.
     */
    private void showNotEnoughCreditsDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isActivityPaused) {
                    AlertDialogFragment.newInstance(
                                getString(StringResources.
                                        purchase_emo_pack_not_enough_gocredits_title),
                            getString(StringResources.purchase_emo_pack_not_enough_gocredits_text),
                            true,
                            true,
                            NOT_ENOUGH_GOCREDITS_DIALOG_ID).show(getSupportFragmentManager(),
                                                                 "AlertDialogFragment");
                }
            }
        });
    }

    /**
     * Shows the dialog telling the user that the purchase was interrupted.
     */
    private void showPurchaseInterruptedDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isActivityPaused) {
                    AlertDialogFragment.newInstance(
                            getString(StringResources.purchase_emo_pack_interrupted_title),
                            getString(StringResources.purchase_emo_pack_interrupted_text),
                            true,
                            false,
                            PURCHASE_INTERRUPTED_DIALOG_ID).show(getSupportFragmentManager(),
                                                                 "AlertDialogFragment");
                }
            }
        });
    }

    /**
     * Shows the dialog telling the user that the emoticon pack was bought.
     */
    private void showSuccessDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isActivityPaused) {
                    AlertDialogFragment.newInstance(
                            getString(StringResources.purchase_emo_pack_success_title),
                            getString(StringResources.purchase_emo_pack_success_text,
                                      currentPack.getItemId()),
                            true,
                            false,
                            SUCCESS_DIALOG_ID).show(getSupportFragmentManager(),
                                                "AlertDialogFragment");
                }
            }
        });
    }

    /**
     * Shows the dialog for an unknown purchase error.
     */
    private void showUnknownErrorDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isActivityPaused) {
                    AlertDialogFragment.newInstance(
                            getString(StringResources.purchase_emo_pack_unknown_error_title),
                            getString(StringResources.purchase_emo_pack_unknown_error_text),
                            true,
                            false,
                            UNKNOWN_ERROR_DIALOG_ID).show(getSupportFragmentManager(),
                                                          "AlertDialogFragment");
                }
            }
        });
    }

    /**
     * Handles the different states the application can be in. The user needs to be logged in
     * to request the preview and to purchase the pack.
     *
     * @param appState the current application state
     */
    public void handleApplicationState(final ConnectionManager.LoginState appState) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (appState) {
                    case LOGGED_IN:
                        // The preview requests go out once per login. The flag is cleared on every
                        // logged-out state and saved across recreation, so a rotation while logged
                        // in does not send them again.
                        if (!previewRequested) {
                            previewRequested = true;

                            ServerRequests.sendSessionLoadCount(0,
                                    "EMOTICON", null, null);
                            ServerRequests.sendPrivacyValue(0,
                                                            "EMOTICON",
                                                            getPackId(),
                                                            null,
                                                            null);
                        }
                        break;
                    case LOGGED_OUT:
                    case LOGGING_IN:
                    case SIGNUP:
                    case PRE_LOGIN:
                    case AUTO_LOGIN:
                        // Cleared so that the preview is requested again after the next login.
                        previewRequested = false;
                        // A purchase still in flight when the session drops is marked interrupted
                        // through the manager rather than being left in PURCHASING.
                        switch (currentPack.getState()) {
                            case PURCHASING:
                                EmoticonPackManager.getInstance().
                                setPackState(getPackId(),
                                        PurchasableItem.PurchaseState.PURCHASE_INTERRUPTED);
                                break;
                            default:
                                break;
                        }

                        // Because we want the user to be logged in to buy a pack, disable the
                        // purchase button when they aren't.
                        purchaseButton.setEnabled(false);
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Updates the views and dialogs for the given purchase state of the pack.
     */
    public void handleTransactionStateChange(final PurchasableItem.PurchaseState transactionState) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each error state shows its dialog and then resets the pack to UNPURCHASED, so
                // the purchase button works again afterwards.
                switch (transactionState) {
                    case PURCHASE_INTERRUPTED:
                        onPurchaseInterrupted();
                        break;
                    case NOT_ENOUGH_GO_CREDITS:
                        onNotEnoughCreditsEvent();
                        break;
                    case UNKNOWN:
                        onUnknownResponseReceived();
                        break;
                    case UNPURCHASED:
                        dismissLoadingDialog();

                        // Only show the purchase button once there are emoticons to preview
                        // and the pack is valid.
                        if (!emoticonAdapter.isEmpty() && currentPack.isValid()) {
                            purchaseButton.setVisibility(View.VISIBLE);
                            // The button can be visible but disabled when logged out;
                            // handleApplicationState disables it on every logged-out state.
                            if (ConnectionManager.getInstance().getLoginState() ==
                                    ConnectionManager.LoginState.LOGGED_IN) {
                                purchaseButton.setEnabled(true);
                            }
                        }
                        break;
                    case PURCHASING:
                        onPurchaseBegun();
                        break;
                    case PURCHASE_SUCCESSFUL:
                        onPurchaseSuccessful();
                        break;
                    case ALREADY_OWNED:
                        // If the pack has been purchased before, hide the button and show
                        // that the pack is already owned.
                        dismissLoadingDialog();
                        purchaseButton.setVisibility(View.GONE);
                        cost.setText(getString(StringResources.purchase_emo_pack_already_owned));
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Called when the positive button of one of this activity's dialogs is pressed.
     */
    @Override
    public void onAlertDialogPositiveButtonClicked(String dialogId, String dialogBody) {
        // The dialog id tells which dialog was answered. Confirming spends credits on the pack.
        // The interrupted dialog needs no action.
        if (dialogId.equals(CONFIRMATION_DIALOG_ID)) {
            EmoticonPackManager.getInstance().purchase(packId);
        } else if (dialogId.equals(NOT_ENOUGH_GOCREDITS_DIALOG_ID)) {
            // Open the store so the user can get more credits.
            StoreActivity.launch(this, StoreConfiguration.createDefault());
        } else if (dialogId.equals(SUCCESS_DIALOG_ID)) {
            // The pack is owned now, so report success to the caller and leave the activity.
            setResult(97);
            finish();
        } else if (dialogId.equals(UNKNOWN_ERROR_DIALOG_ID)) {
            finish();
        }
    }

    /**
     * Called when the negative button of one of this activity's dialogs is pressed.
     */
    @Override
    public void onAlertDialogNegativeButtonClicked(String dialogId, String dialogBody) {
    }

    /**
     * This listener is not necessarily called on the UI thread, so to make sure any UI event is
     * being executed on the UI thread, we always run on the UI thread.
     */
    @Override
    public void onApplicationStateChange(ConnectionManager.ConnectionState connectionState,
                                         final ConnectionManager.LoginState applicationState) {
        super.onApplicationStateChange(connectionState, applicationState);

        // The handler posts to the UI thread itself as well, so a call from any thread is handled
        // on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleApplicationState(applicationState);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedState) {
        // The theme has to be set before super.onCreate and setContentView so that the layout
        // inflates with it.
        if (ThemeUtils.isLightTheme()) {
            setTheme(StyleIds.LightTheme);
        } else {
            setTheme(StyleIds.DarkTheme);
        }

        super.onCreate(savedState);

        setContentView(LayoutIds.emoticon_pack_preview_view);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Read the ID of the pack to preview.
        packId = getIntent().getIntExtra(EXTRA_PACK_ID, -1);

        // The flag is restored so that a recreated activity does not send the preview requests
        // again.
        if (savedState != null) {
            previewRequested = savedState.getBoolean(EXTRA_PREVIEW_REQUESTED);
        }

        // Associate the views.
        loadingProgress = (ProgressBar) findViewById(ViewIds.emo_pack_preview_progress);
        previewContainer = (LinearLayout) findViewById(ViewIds.emo_pack_preview_container);
        title = (TextView) findViewById(ViewIds.emo_pack_title_text);
        description = (TextView) findViewById(ViewIds.emo_pack_description_text);
        cost = (TextView) findViewById(ViewIds.emo_pack_cost_text);
        emoticonGrid = (GridView) findViewById(ViewIds.emo_pack_preview_gridview);

        // Wire up the purchase button.
        purchaseButton = (Button) findViewById(ViewIds.emo_pack_preview_purchase_button);
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps during PURCHASING do nothing, so a second tap cannot send another purchase
                // request.
                switch (currentPack.getState()) {
                    case PURCHASE_INTERRUPTED:
                    case NOT_ENOUGH_GO_CREDITS:
                    case UNKNOWN:
                    case UNPURCHASED:
                        // The quantity is shown as the pack's cost, and 0 is shown as free.
                        if (currentPack.getQuantity() == 0) {
                            // The pack is free, so we just send a request to purchase it but don't
                            // bother showing a dialog.
                            EmoticonPackManager.getInstance().purchase(getPackId());
                        } else {
                            // The pack costs credits, so we pop up the dialog just to make sure
                            // the user meant to do this.
                            showConfirmationDialog();
                        }
                        break;
                    case PURCHASING:
                        break;
                    // This is the same exit as the success dialog's positive button.
                    case PURCHASE_SUCCESSFUL:
                        // Report success to the caller and close the activity.
                        setResult(97);
                        finish();
                        break;
                    case ALREADY_OWNED:
                    default:
                        break;
                }
            }
        });

        emoticonAdapter = new EmoticonAdapter();
        emoticonGrid.setAdapter(emoticonAdapter);
    }

    @Override
    public Loader<List<EmoticonBitmap>> onCreateLoader(int loaderId) {
        // This reads currentPack, so it must only run after onEmoticonPackLoaded has set it.
        return new EmoticonLoader(loaderId, this, getPackId(), currentPack.getIndex());
    }

    @Override
    public void onEmoticonPackLoaded(EmoticonPackEntry pack) {
        currentPack = pack;

        // If the pack is null, we want a valid object to deal with rather than having to
        // check for null everywhere.
        if (currentPack == null) {
            // A default entry stands in for a null pack so that later calls do not need null
            // checks.
            currentPack = new EmoticonPackEntry();
        }

        // We only update the views if the emoticon pack model is actually valid.
        if (currentPack.isValid()) {
            // The views are filled, the current state is applied, and only then is the activity
            // registered with EmoticonModel. All of this happens on the UI thread and only for a
            // valid pack.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateViews();
                    handleTransactionStateChange(currentPack.getState());

                    // Register this activity for loading the pack's emoticons.
                    EmoticonModel.getInstance().initLoader(0, EmoticonPackPreviewActivity.this);
                }
            });
        }
    }

    /**
     * Called when the purchase failed because the user doesn't have enough credits.
     */
    public void onNotEnoughCreditsEvent() {
        dismissLoadingDialog();
        showNotEnoughCreditsDialog();
        // Reset to UNPURCHASED after the dialog is shown, so the pack can be bought again.
        EmoticonPackManager.getInstance().setPackState(getPackId(),
                PurchasableItem.PurchaseState.UNPURCHASED);
    }

    @Override
    public void onPause() {
        super.onPause();
        isActivityPaused = true;
    }

    /**
     * Called when a purchase has begun.
     */
    public void onPurchaseBegun() {
        // The button stays disabled until the UNPURCHASED handling enables it again while logged
        // in.
        showLoadingDialog();
        purchaseButton.setEnabled(false);
    }

    /**
     * Called when a purchase has been interrupted.
     */
    public void onPurchaseInterrupted() {
        dismissLoadingDialog();
        showPurchaseInterruptedDialog();
        EmoticonPackManager.getInstance().setPackState(getPackId(),
                PurchasableItem.PurchaseState.UNPURCHASED);
    }

    /**
     * Called when a purchase has completed successfully.
     */
    public void onPurchaseSuccessful() {
        dismissLoadingDialog();
        showSuccessDialog();
        // After success the pack is marked owned, which hides the button and shows the owned text.
        EmoticonPackManager.getInstance().setPackState(getPackId(),
                PurchasableItem.PurchaseState.ALREADY_OWNED);
    }

    @Override
    public void onResumeFragments() {
        super.onResumeFragments();
        isActivityPaused = false;
        // The listener is attached on every resume and detached in onStop. The login state is
        // re-read so that the button and the preview request match the state on return.
        EmoticonPackManager.getInstance().attachListener(this);
        handleApplicationState(ConnectionManager.getInstance().getLoginState());
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean(EXTRA_PREVIEW_REQUESTED, previewRequested);
    }

    @Override
    public void onStop() {
        super.onStop();
        // This undoes the listener registrations from onResumeFragments and onEmoticonPackLoaded.
        EmoticonPackManager.getInstance().detachListener();
        EmoticonModel.getInstance().destroyLoader(0);
    }

    /**
     * Called when the purchase ended with an unknown response.
     */
    public void onUnknownResponseReceived() {
        dismissLoadingDialog();
        showUnknownErrorDialog();
        EmoticonPackManager.getInstance().setPackState(getPackId(),
                PurchasableItem.PurchaseState.UNPURCHASED);
    }

    /**
     * Fills the views with the title, description and cost of the current pack, if it is valid.
     */
    public void updateViews() {
        // currentPack is null until the first pack has loaded.
        if (currentPack == null || currentPack.isValid() == false) {
            return;
        }

        title.setText(currentPack.getItemId());
        description.setText(currentPack.getTitle());

        // Display the cost of the pack. If the pack is free, we display that instead.
        if (currentPack.getQuantity() == 0) {
            cost.setText(getString(StringResources.purchase_emo_pack_free));
        } else {
            cost.setText(getString(StringResources.purchase_emo_pack_cost,
                                   currentPack.getQuantity()));
        }
    }

    @Override
    public void onLoaderFinished(int loader, List<EmoticonBitmap> data, int packIndex) {
        // An empty result keeps the progress bar up. A non-empty one swaps the grid in.
        emoticonAdapter.setData(data);
        if (!data.isEmpty()) {
            cancelLoadingProgress();
        } else {
            showLoadingProgress();
        }
    }

    @Override
    public void onLoadingDialogBackPressed() {
    }
}
