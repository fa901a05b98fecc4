/*
 * Adapts the member-list combining rule to RxJava's BiFunction so BaseRosterPresenter can pass it
 * to combineLatest; the untyped apply casts its arguments and delegates to
 * MemberListState.FACTORY.combine.
 */
package app.roster;

import app.members.OnlineMembersState;

import app.members2.OfflineMembersState;

import kotlin.jvm.internal.Intrinsics;

import io.reactivex.rxjava3.functions.BiFunction;

/**
 * Combines the online and the offline state into one MemberListState.
 */
public final class CombineStatesFunction implements BiFunction {
    /**
     * Stateless, so one shared instance serves every presenter.
     */
    public static final CombineStatesFunction INSTANCE = new CombineStatesFunction();

    public CombineStatesFunction() {
    }

    @Override
    public Object apply(Object obj, Object obj2) {
        return apply((OnlineMembersState) obj, (OfflineMembersState) obj2);
    }

    public final MemberListState apply(OnlineMembersState onlineMembersState, OfflineMembersState offlineMembersState) {
        Intrinsics.checkNotNullParameter(onlineMembersState, "onlineState");
        Intrinsics.checkNotNullParameter(offlineMembersState, "offlineState");
        return app.roster.MemberListState.FACTORY.combine(onlineMembersState, offlineMembersState);
    }
}
