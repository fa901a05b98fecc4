package support;

import android.content.Context;

import app.model.vip.ProfileRepository;

/**
 * Brings the balances the app shows up to date after they changed on the server (e.g. after an
 * airtime withdrawal). The credit and reward balances come with the user's profile.
 */
public final class BalanceRefresher {

    private BalanceRefresher() {
    }

    public static void refresh(Context context) {
        ProfileRepository.INSTANCE.refreshProfile();
    }
}
