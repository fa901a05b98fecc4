/*
 * Represents the merged roster as one of five states (uninitialised, loading, paging, success,
 * error), each carrying the combined member list. The factory's combine method picks the state
 * from an online and an offline source state by a fixed priority and concatenates their members,
 * online first.
 */
package app.roster;

import app.members.OnlineMembersState;

import app.members2.OfflineMembersState;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.CollectionsKt;

import java.util.List;

public abstract class MemberListState {
    /**
     * Shared factory used by the presenters and CombineStatesFunction to build states.
     */
    public static final MemberListStateFactory FACTORY = new MemberListStateFactory(null);
    public final List members;

    public static final class LoadingState extends MemberListState {
        public LoadingState(List list) {
            super(list);
            Intrinsics.checkNotNullParameter(list, "members");
        }

        @Override
        public String toString() {
            // Each state's toString shows its kind and member count, plus the throwable for
            // ErrorState.
            return "Loading: " + getMembers().size();
        }
    }

    public MemberListState(List list) {
        Intrinsics.checkNotNullParameter(list, "members");
        this.members = list;
    }

    public final List getMembers() {
        return this.members;
    }

    public static final class SuccessState extends MemberListState {
        /**
         * Taken from the offline state's nextPageAvailable, and false when the offline side is not
         * loaded.
         */
        public final boolean morePagesAvailable;

        public final boolean getMorePagesAvailable() {
            return this.morePagesAvailable;
        }

        public SuccessState(List members, boolean morePagesAvailable) {
            super(members);
            Intrinsics.checkNotNullParameter(members, "members");
            this.morePagesAvailable = morePagesAvailable;
        }

        @Override
        public String toString() {
            return "Success: " + getMembers().size();
        }
    }

    public static final class UninitialisedState extends MemberListState {
        public UninitialisedState(List list) {
            super(list);
            Intrinsics.checkNotNullParameter(list, "members");
        }

        @Override
        public String toString() {
            return "Uninitialised: " + getMembers().size();
        }
    }

    public static final class ErrorState extends MemberListState {
        public final Throwable throwable;

        public ErrorState(List list, Throwable th) {
            super(list);
            Intrinsics.checkNotNullParameter(list, "members");
            Intrinsics.checkNotNullParameter(th, "throwable");
            this.throwable = th;
        }

        @Override
        public String toString() {
            return "Error: " + getMembers().size() + " - " + this.throwable;
        }
    }

    public static final class PagingState extends MemberListState {
        public PagingState(List list) {
            super(list);
            Intrinsics.checkNotNullParameter(list, "members");
        }

        @Override
        public String toString() {
            return "Paging: " + getMembers().size();
        }
    }



    public static final class MemberListStateFactory {
        public MemberListStateFactory() {
        }


        /**
         * Rules are checked top to bottom and the first match wins: matching pairs first, then any
         * uninitialised or idle side, then an offline next-page load, then any loading side, then
         * any success side, else an error.
         */
        public final MemberListState combine(OnlineMembersState online, OfflineMembersState offline) {
            Intrinsics.checkNotNullParameter(online, "online");
            Intrinsics.checkNotNullParameter(offline, "offline");
            if ((online instanceof OnlineMembersState.UninitialisedState) && (offline instanceof OfflineMembersState.Idle)) {
                return new UninitialisedState(combineMembers(online, offline));
            }
            if ((online instanceof OnlineMembersState.LoadingState) && (offline instanceof OfflineMembersState.LoadingFirstPage)) {
                return new LoadingState(combineMembers(online, offline));
            }
            if ((online instanceof OnlineMembersState.SuccessState) && (offline instanceof OfflineMembersState.Loaded)) {
                return new SuccessState(combineMembers(online, offline), ((OfflineMembersState.Loaded) offline).getNextPageAvailable());
            }
            if ((online instanceof OnlineMembersState.ErrorState) && (offline instanceof OfflineMembersState.Error)) {
                // Only the online error becomes the cause here.
                return new ErrorState(combineMembers(online, offline), new Throwable("Failed to load online and offline member list!", ((OnlineMembersState.ErrorState) online).getError()));
            }
            // Example: online success with offline idle gives Uninitialised, because this test
            // comes before the success checks.
            if ((online instanceof OnlineMembersState.UninitialisedState) || (offline instanceof OfflineMembersState.Idle)) {
                return new UninitialisedState(combineMembers(online, offline));
            }
            // Online success with offline loading its next page becomes Paging.
            if (offline instanceof OfflineMembersState.LoadingNextPage) {
                return new PagingState(combineMembers(online, offline));
            }
            // Online loading with offline loaded gives Loading, since loading is tested before
            // success.
            if ((online instanceof OnlineMembersState.LoadingState) || (offline instanceof OfflineMembersState.LoadingFirstPage)) {
                return new LoadingState(combineMembers(online, offline));
            }
            if ((online instanceof OnlineMembersState.SuccessState) || (offline instanceof OfflineMembersState.Loaded)) {
                // Reached for mixes such as online error with offline loaded; the more-pages flag
                // then comes from the offline side, while online success with offline error gives
                // false.
                return new SuccessState(combineMembers(online, offline), offline instanceof OfflineMembersState.Loaded ? ((OfflineMembersState.Loaded) offline).getNextPageAvailable() : false);
            }
            // The cause prefers the online error, then the offline one, then a new throwable
            // naming both states.
            return new ErrorState(combineMembers(online, offline), new Throwable("Failed to load online and offline member list!", online instanceof OnlineMembersState.ErrorState ? ((OnlineMembersState.ErrorState) online).getError() : offline instanceof OfflineMembersState.Error ? ((OfflineMembersState.Error) offline).getError() : new Throwable("Unknown error, could not combine states " + online + ", and " + offline)));
        }

        public final List combineMembers(OnlineMembersState online, OfflineMembersState offline) {
            // Online members come first, then offline members, in a new mutable list; duplicates
            // are not removed.
            return mergeLists(online.getMembers(), offline.getMembers());
        }

        public final List mergeLists(List online, List offline) {
            List listF0 = CollectionsKt.toMutableList(online);
            listF0.addAll(offline);
            CollectionsKt.toList(listF0);
            return listF0;
        }

        /**
         * Kotlin-style constructor used by the FACTORY initializer; the marker argument is
         * ignored.
         */
        public MemberListStateFactory(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
