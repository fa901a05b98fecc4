package ui;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import im.twogo.godroid.rewards.summary.airtime.AirtimeSummaryViewModel;

import rewards.WithdrawalInfo;

/**
 * Builds the rewards summary's view model with the summary the screen was started with, if any.
 */
public final class AirtimeSummaryViewModelFactory implements ViewModelProvider.Factory {
    private final WithdrawalInfo summary;

    public AirtimeSummaryViewModelFactory(WithdrawalInfo summary) {
        this.summary = summary;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(Class<T> modelClass) {
        return (T) new AirtimeSummaryViewModel(summary);
    }
}
