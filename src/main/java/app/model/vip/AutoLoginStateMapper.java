/*
 * Rewrites a state that is logging in or reconnecting into one whose login state is AUTO_LOGIN,
 * and passes any other state through unchanged.
 */
package app.model.vip;

import kotlin.jvm.internal.Intrinsics;

import app.auth.AccountState;
import app.auth.ConnectionManager;

import io.reactivex.rxjava3.functions.Function;

final class AutoLoginStateMapper<T, R> implements Function {
    public static final AutoLoginStateMapper INSTANCE = new AutoLoginStateMapper<>();
    @Override
    public Object apply(Object state) {
        AccountState accountState = (AccountState) state;
        Intrinsics.checkNotNullParameter(accountState, "state");
        if (!accountState.isLoggingIn() && !accountState.isReconnecting()) {
            return accountState;
        }
        // Under Kotlin's copy$default convention the mask 13 (binary 1101) leaves only bit 1
        // clear, so only the second field takes the AUTO_LOGIN argument.
        return AccountState.copy$default(accountState, null, ConnectionManager.LoginState.AUTO_LOGIN, null, null, 13, null);
    }
}
