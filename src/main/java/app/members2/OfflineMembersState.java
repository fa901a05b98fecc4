package app.members2;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

/**
 * State of an OfflineMembersManager: idle, loading the first page, loading a further page, loaded
 * (with whether the server has more) or failed. Every state carries the members loaded so far, and
 * withMembers returns the same kind with a new list.
 */
public abstract class OfflineMembersState {
    public final List members;

    public OfflineMembersState(List members) {
        Intrinsics.checkNotNullParameter(members, "members");
        this.members = members;
    }

    public final List getMembers() {
        return this.members;
    }

    public abstract OfflineMembersState withMembers(List with);

    public static final class Idle extends OfflineMembersState {
        public Idle(List members) {
            super(members);
        }

        // Bit 1 of the mask starts with an empty member list.
        public Idle(List members, int mask, DefaultConstructorMarker marker) {
            this((mask & 1) != 0 ? CollectionsKt.emptyList() : members);
        }

        @Override
        public OfflineMembersState withMembers(List with) {
            return new Idle(with);
        }

        @Override
        public String toString() {
            return "OfflineMembersState.Idle";
        }
    }

    public static final class LoadingFirstPage extends OfflineMembersState {
        public LoadingFirstPage(List members) {
            super(members);
        }

        @Override
        public OfflineMembersState withMembers(List with) {
            return new LoadingFirstPage(with);
        }

        @Override
        public String toString() {
            return "OfflineMembersState.LoadingFirstPage";
        }
    }

    public static final class LoadingNextPage extends OfflineMembersState {
        public LoadingNextPage(List members) {
            super(members);
        }

        @Override
        public OfflineMembersState withMembers(List with) {
            return new LoadingNextPage(with);
        }

        @Override
        public String toString() {
            return "OfflineMembersState.LoadingNextPage";
        }
    }

    public static final class Loaded extends OfflineMembersState {
        public final boolean nextPageAvailable;

        public Loaded(List members, boolean nextPageAvailable) {
            super(members);
            this.nextPageAvailable = nextPageAvailable;
        }

        public final boolean getNextPageAvailable() {
            return this.nextPageAvailable;
        }

        @Override
        public OfflineMembersState withMembers(List with) {
            return new Loaded(with, this.nextPageAvailable);
        }

        @Override
        public String toString() {
            return "OfflineMembersState.Loaded";
        }
    }

    public static final class Error extends OfflineMembersState {
        public final Throwable error;

        public Error(List members, Throwable error) {
            super(members);
            Intrinsics.checkNotNullParameter(error, "error");
            this.error = error;
        }

        public final Throwable getError() {
            return this.error;
        }

        @Override
        public OfflineMembersState withMembers(List with) {
            // The error is kept, so editing a member while in error keeps the error shown.
            return new Error(with, this.error);
        }

        @Override
        public String toString() {
            return "OfflineMembersState.Error";
        }
    }
}
