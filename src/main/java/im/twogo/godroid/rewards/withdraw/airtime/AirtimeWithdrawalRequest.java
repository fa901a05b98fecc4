/*
 * Withdrawal request bound to the airtime dialog. On either outcome it clears the dialog's
 * withdrawing flag, refreshes the profile and shows the server message. Only success also
 * refreshes the balance.
 */
package im.twogo.godroid.rewards.withdraw.airtime;

import app.command.CommandRegistry;

import app.model.vip.ProfileRepository;

import support.BalanceRefresher;

import withdrawal.WithdrawalRequest;

public final class AirtimeWithdrawalRequest extends WithdrawalRequest {
    public final WithdrawAirtimeDialogActivity activity;
    public AirtimeWithdrawalRequest(String withdrawalAccount,
                                    String mobileNumber,
                                    String network,
                                    WithdrawAirtimeDialogActivity context,
                                    CommandRegistry registry) {
        super(registry, withdrawalAccount, mobileNumber, network);
        this.activity = context;
    }

    @Override
    public void onFailure(String message) {
        // Clearing the flag first lets back presses close the dialog again once the result panel
        // is shown.
        WithdrawAirtimeDialogActivity.setWithdrawing(activity, false);
        ProfileRepository.INSTANCE.refreshProfile();
        WithdrawAirtimeDialogActivity.reportError(activity, message);
    }

    @Override
    public void onSuccess(String message) {
        WithdrawAirtimeDialogActivity.setWithdrawing(activity, false);
        ProfileRepository.INSTANCE.refreshProfile();
        BalanceRefresher.refresh(activity.getApplicationContext());
        WithdrawAirtimeDialogActivity.reportSuccess(activity, message);
    }
}
