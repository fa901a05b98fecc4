/*
 * Models the four states of the online-member list (Uninitialised, Loading, Error and Success),
 * each carrying the members to show. withMembers swaps the list while keeping the kind of state,
 * and for Error the error as well, which is how MembersPresenter edits a member without changing
 * the state kind.
 */
package app.members;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public abstract class OnlineMembersState {
    public final List members;

    public final List getMembers() {
        return this.members;
    }

    /**
     * Subclasses return a new instance of their own type; the receiver is not changed.
     */
    public abstract OnlineMembersState withMembers(List with);

    public OnlineMembersState(List members) {
        Intrinsics.checkNotNullParameter(members, "members");
        this.members = members;
    }

    public static final class UninitialisedState extends OnlineMembersState {
        /**
         * toString names only the state, not the members, so logging a state does not print the
         * member list.
         */
        public String toString() {
            return "OnlineMembersState.Uninitialised";
        }

        @Override
        public OnlineMembersState withMembers(List with) {
            Intrinsics.checkNotNullParameter(with, "with");
            return new OnlineMembersState.UninitialisedState(with);
        }

        public UninitialisedState(List members) {
            super(members);
            Intrinsics.checkNotNullParameter(members, "members");
        }

        // Bit 1 of the mask starts with an empty member list
        public UninitialisedState(List members, int mask, DefaultConstructorMarker marker) {
            // MembersPresenter passes null with mask 1, which this turns into an empty list before
            // the null check in the main constructor.
            this((mask & 1) != 0 ? CollectionsKt.emptyList() : members);
        }
    }

    public static final class LoadingState extends OnlineMembersState {
        public String toString() {
            return "OnlineMembersState.Loading";
        }

        @Override
        public OnlineMembersState withMembers(List with) {
            Intrinsics.checkNotNullParameter(with, "with");
            return new OnlineMembersState.LoadingState(with);
        }

        public LoadingState(List members) {
            super(members);
            Intrinsics.checkNotNullParameter(members, "members");
        }
    }

    public static final class ErrorState extends OnlineMembersState {
        /**
         * Kept by withMembers, so a member edit during an error does not lose the failure.
         */
        public final Throwable error;

        public final Throwable getError() {
            return this.error;
        }

        public String toString() {
            return "OnlineMembersState.Error";
        }

        @Override
        public OnlineMembersState withMembers(List with) {
            Intrinsics.checkNotNullParameter(with, "with");
            return new OnlineMembersState.ErrorState(with, this.error);
        }

        public ErrorState(List members, Throwable throwable) {
            super(members);
            Intrinsics.checkNotNullParameter(members, "members");
            Intrinsics.checkNotNullParameter(throwable, "throwable");

            this.error = throwable;
        }
    }

    public static final class SuccessState extends OnlineMembersState {
        public String toString() {
            return "OnlineMembersState.Success";
        }

        @Override
        public OnlineMembersState withMembers(List with) {
            Intrinsics.checkNotNullParameter(with, "with");
            // Success is built only from a freshly fetched page; later member edits carry it
            // forward through this method.
            return new OnlineMembersState.SuccessState(with);
        }

        public SuccessState(List members) {
            super(members);
            Intrinsics.checkNotNullParameter(members, "members");
        }
    }
}
