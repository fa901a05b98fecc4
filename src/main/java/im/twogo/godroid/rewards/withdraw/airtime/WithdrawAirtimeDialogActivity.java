/*
 * Dialog-style activity for withdrawing airtime. It reads a default mobile number, an
 * account-and-balance pair and a list of networks from its intent, lets the user pick a network
 * and edit the number, then sends an AirtimeWithdrawalRequest. Four containers act as panels:
 * form, progress, success and error, and each show method makes one of them visible. The
 * withdrawing flag is set when a withdrawal starts and cleared by the request callbacks, and it
 * blocks back presses in between. The nested Launcher builds the intent using the same extra keys
 * that onCreate reads.
 */
package im.twogo.godroid.rewards.withdraw.airtime;

import kotlin.Unit;

import tracking.ActivityTracker;

import app.resources.AttrIds;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.StringResources;
import app.resources.ViewIds;

import kotlin.jvm.functions.Function1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import kotlin.jvm.internal.Ref.IntRef;

import app.db.ViewUtils;
import app.db.CompatUtils;
import app.db.ThemeUtils;

import im.twogo.godroid.activities.GoDialogActivity;

import java.util.List;

import views.EmoticonUpdatingTextView;

import rewards.AmountPair;

final public class WithdrawAirtimeDialogActivity extends GoDialogActivity {
    /**
     * These four panels are always switched as a group, so only one is visible at a time.
     */
    public ViewGroup preWithdrawalContainer;
    public ViewGroup duringWithdrawalContainer;
    public ViewGroup postWithdrawalSuccessContainer;
    public ViewGroup postWithdrawalErrorContainer;
    public TextView noNetworkError;
    public EmoticonUpdatingTextView successMessage;
    public EmoticonUpdatingTextView errorMessage;

    /**
     * Network names from the intent, indexed both by the picker's choice and by the selected
     * index.
     */
    public String[] mobileNetworks;
    /**
     * True from startWithdrawal until the request reports success or failure.
     */
    public boolean withdrawing;

    /**
     * Static entry points that AirtimeWithdrawalRequest uses to reach this activity.
     */
    public static void reportSuccess(WithdrawAirtimeDialogActivity thisDialog, String message) {
        thisDialog.showSuccessMessage(message);
    }

    public static void reportError(WithdrawAirtimeDialogActivity thisDialog, String message) {
        thisDialog.showErrorMessage(message);
    }

    public static void setWithdrawing(WithdrawAirtimeDialogActivity thisDialog, boolean value) {
        thisDialog.withdrawing = value;
    }

    public void startWithdrawal(String withdrawalAccount, String mobileNumber, String mobileNetwork) {
        // Set before sending, so a back press during the request shows a toast instead of closing
        // the dialog.
        withdrawing = true;
        showProgress();
        // requestHandler is inherited from GoDialogActivity.
        new AirtimeWithdrawalRequest(withdrawalAccount, mobileNumber, mobileNetwork, this, requestHandler).send();
    }

    public void showProgress() {
        // Each container is null-checked here, while the show-message methods assume onCreate
        // found all four.
        if (preWithdrawalContainer != null) {
            preWithdrawalContainer.setVisibility(View.GONE);
        }

        if (duringWithdrawalContainer != null) {
            duringWithdrawalContainer.setVisibility(View.VISIBLE);
        }

        if (postWithdrawalSuccessContainer != null) {
            postWithdrawalSuccessContainer.setVisibility(View.GONE);
        }

        if (postWithdrawalErrorContainer != null) {
            postWithdrawalErrorContainer.setVisibility(View.GONE);
        }
    }

    public void showSuccessMessage(final String message) {
        // A message failing ViewUtils.hasLength falls back to the default success string.
        if (ViewUtils.hasLength(message)) {
            successMessage.setText(message);
        } else {
            successMessage.setText(getString(StringResources.withdraw_airtime_withdrawal_success));
        }

        // Hides the other three panels so only the success panel is shown.
        preWithdrawalContainer.setVisibility(View.GONE);
        duringWithdrawalContainer.setVisibility(View.GONE);
        postWithdrawalSuccessContainer.setVisibility(View.VISIBLE);
        postWithdrawalErrorContainer.setVisibility(View.GONE);
    }

    public void showErrorMessage(final String message) {
        // Same fallback as the success path, but using the default error string.
        if (ViewUtils.hasLength(message)) {
            errorMessage.setText(message);
        } else {
            errorMessage.setText(getString(StringResources.withdraw_airtime_withdrawal_error));
        }

        preWithdrawalContainer.setVisibility(View.GONE);
        duringWithdrawalContainer.setVisibility(View.GONE);
        postWithdrawalSuccessContainer.setVisibility(View.GONE);
        postWithdrawalErrorContainer.setVisibility(View.VISIBLE);
    }

    public void showNetworkPicker(final Function1 onSelected) {
        // The platform single-choice layout draws each network name as a radio row.
        final ArrayAdapter<String> networkAdapter = new ArrayAdapter<String>(
                this,
                android.R.layout.select_dialog_singlechoice,
                mobileNetworks);

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setNegativeButton(android.R.string.cancel,
                (dialog, which) -> dismissDialog(dialog, which));

        // A checked index of -1 means no row is preselected, even after an earlier choice.
        dialogBuilder.setSingleChoiceItems(networkAdapter,
                -1,
                (dialog, choice) -> onNetworkSelected(onSelected, dialog, choice));

        dialogBuilder.show();
    }

    @Override
    public void onBackPressed() {
        // While a request is in flight, back is swallowed and a toast is shown instead.
        if (!withdrawing) {
            super.onBackPressed();
        } else {
            Toast.makeText(this, getString(StringResources.withdraw_airtime_withdrawingToast), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        final View content = setScreenContent(LayoutIds.withdraw_airtime_dialog_view);

        preWithdrawalContainer = content.findViewById(ViewIds.withdrawAirtime_pre_withdrawal_container);
        duringWithdrawalContainer = content.findViewById(ViewIds.withdrawAirtime_during_withdrawal);
        postWithdrawalSuccessContainer = content.findViewById(ViewIds.withdrawAirtime_postWithdrawal_success);
        postWithdrawalErrorContainer = content.findViewById(ViewIds.withdrawAirtime_postWithdrawal_error);

        noNetworkError = content.findViewById(ViewIds.withdrawAirtime_noNetworkSelectedError);
        successMessage = content.findViewById(ViewIds.withdrawAirtime_successMessage);
        errorMessage = content.findViewById(ViewIds.withdrawAirtime_errorMessage);

        final EmoticonUpdatingTextView instructional = content.findViewById(ViewIds.withdrawAirtime_instructional);
        final EditText mobileNumberInput = content.findViewById(ViewIds.withdrawAirtime_mobileNumberInput);
        final Button mobileNetwork = content.findViewById(ViewIds.withdrawAirtime_mobileNetwork);
        final Button okay = content.findViewById(ViewIds.withdrawAirtime_okay);
        final Button cancel = content.findViewById(ViewIds.withdrawAirtime_cancel);

        final Intent intent = getIntent();
        // Each of the three extras is required, and a missing one throws IllegalArgumentException
        // from onCreate. Launcher.start sets all three.
        String defaultMobileNumber = intent.getStringExtra("intent_extra_default_mobile_number");
        if (defaultMobileNumber == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        final Parcelable balanceExtra = CompatUtils.getParcelableExtraCompat(intent, "intent_extra_airtime_balance", AmountPair.class);
        if (balanceExtra == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        final AmountPair airtimeBalance = (AmountPair) balanceExtra;

        final String[] supportedNetworks = intent.getStringArrayExtra("intent_extra_supported_networks");
        if (supportedNetworks == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        mobileNetworks = supportedNetworks;

        // The first value is the account sent with the withdrawal, and the second is the balance
        // text shown in the instructions.
        final String withdrawalAccount = airtimeBalance.getFirst();
        final String balanceString = airtimeBalance.getSecond();

        instructional.setText(getString(StringResources.withdraw_airtime_instructional, balanceString));
        mobileNumberInput.setText(defaultMobileNumber);

        final Drawable cellTowerDrawable = androidx.core.content.ContextCompat.getDrawable(this, DrawableIds.ic_cell_tower_16px);
        final Drawable networkArrowDrawable = ThemeUtils.resolveDrawable(this, AttrIds.groupArrowCollapse);

        final int iconSize = (int) ViewUtils.dipToPixels(getResources(), 16f);
        // setCompoundDrawables uses each drawable's current bounds, so both icons are sized here
        // first.
        cellTowerDrawable.setBounds(0, 0, iconSize, iconSize);
        networkArrowDrawable.setBounds(0, 0, iconSize, iconSize);
        mobileNetwork.setCompoundDrawables(cellTowerDrawable, null, networkArrowDrawable, null);

        // Index into mobileNetworks; -1 while no network has been chosen
        final IntRef selectedNetworkIndex = new IntRef();
        selectedNetworkIndex.element = -1;

        // The click handlers share one IntRef, so a network picked in the picker is visible to the
        // submit handler.
        mobileNetwork.setOnClickListener(v -> onNetworkButtonClick(this, selectedNetworkIndex, mobileNetwork, v));

        okay.setOnClickListener(v -> onSubmitClick(selectedNetworkIndex, this, withdrawalAccount, mobileNumberInput, v));

        cancel.setOnClickListener(v -> onCancelClick(this, v));

        // One local is reused for both result-panel buttons, and each button finishes the
        // activity.
        Button doneButton = content.findViewById(ViewIds.withdrawAirtime_postWithdrawalSuccess_okay);
        doneButton.setOnClickListener(v -> onSuccessOkayClick(this, v));

        doneButton = content.findViewById(ViewIds.withdrawAirtime_postWithdrawalError_okay);
        doneButton.setOnClickListener(v -> onErrorOkayClick(this, v));
    }

    public static void onNetworkButtonClick(WithdrawAirtimeDialogActivity thisDialog, IntRef chosenNetworkIndex, Button networkNameButton, View networkButtonView) {
        // The picker passes its choice through an untyped Function1, so it is cast back to int.
        thisDialog.showNetworkPicker(choice -> applyNetworkChoice(thisDialog, chosenNetworkIndex, networkNameButton, (int)(choice)));
    }

    public static Unit applyNetworkChoice(WithdrawAirtimeDialogActivity thisDialog, IntRef chosenNetworkIndex, Button networkNameButton, int networkIndex) {
        // INVISIBLE hides the hint but keeps its layout space.
        thisDialog.noNetworkError.setVisibility(View.INVISIBLE);

        chosenNetworkIndex.element = networkIndex;
        // Mask 4: the third argument takes its default value
        ActivityTracker.hideKeyboard(thisDialog);

        // Shows the chosen network's name on the button.
        networkNameButton.setText(thisDialog.mobileNetworks[chosenNetworkIndex.element]);
        // Returns Unit because the callback is typed as a Kotlin Function1.
        return Unit.INSTANCE;
    }

    public static void onSubmitClick(IntRef chosenNetworkIndex, WithdrawAirtimeDialogActivity thisDialog, String withdrawalAccount, EditText mobileNumberInput, View okayButton) {
        // With no network chosen, the hint is shown and nothing is sent.
        if (chosenNetworkIndex.element == -1) {
            thisDialog.noNetworkError.setVisibility(View.VISIBLE);
            return;
        }

        ActivityTracker.hideKeyboard(thisDialog);

        // The number is sent as typed and is not checked here.
        final String mobileNumber = mobileNumberInput.getText().toString();
        final String mobileNetwork = thisDialog.mobileNetworks[chosenNetworkIndex.element];
        thisDialog.startWithdrawal(withdrawalAccount, mobileNumber, mobileNetwork);
    }

    public static void onCancelClick(WithdrawAirtimeDialogActivity thisDialog, View cancelButton) {
        thisDialog.finish();
    }

    public static void onSuccessOkayClick(WithdrawAirtimeDialogActivity thisDialog, View okButton) {
        thisDialog.finish();
    }

    public static void onErrorOkayClick(WithdrawAirtimeDialogActivity thisDialog, View okButton) {
        thisDialog.finish();
    }

    /**
     * Cancelling the picker leaves the current selection unchanged.
     */
    public static void dismissDialog(DialogInterface dialog, int choice) {
        dialog.dismiss();
    }

    public static void onNetworkSelected(Function1 onSelected, DialogInterface dialog, int choice) {
        // The callback runs before dismiss, so the button text and index are updated first.
        onSelected.invoke(choice);
        dialog.dismiss();
    }

    public static final class Launcher {
        public Launcher() {
        }

        public void start(Activity hostActivity, String defaultMobileNumber, AmountPair airtimeBalance, List<String> supportedNetworks) {
            // Throws IllegalStateException on a null or empty number, which is stricter than the
            // null check in onCreate.
            if (TextUtils.isEmpty(defaultMobileNumber)) {
                throw new IllegalStateException("Check failed.");
            }
            final Intent startingIntent = new Intent(hostActivity, WithdrawAirtimeDialogActivity.class);
            startingIntent.putExtra("intent_extra_default_mobile_number", defaultMobileNumber);
            startingIntent.putExtra("intent_extra_airtime_balance", airtimeBalance);
            // The list is converted to an array because onCreate reads it with
            // getStringArrayExtra.
            startingIntent.putExtra("intent_extra_supported_networks", supportedNetworks.toArray(new String[0]));
            // Passes the dialog title through GoDialogActivity's own intent extras.
            GoDialogActivity.Companion.setGoDialogIntentExtras(startingIntent, hostActivity.getString(StringResources.withdraw_airtime_title));
            hostActivity.startActivity(startingIntent);
        }
    }

    public static final Launcher launcher = new Launcher();
}
