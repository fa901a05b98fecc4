package app.roster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.members.OnlineMembersState;
import app.members2.OfflineMembersState;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The roster state combines the online and offline member states by its precedence rules. */
public class MemberListStateTest {
    private static final List<Object> ONLINE = Collections.singletonList("a");
    private static final List<Object> OFFLINE = Collections.singletonList("b");

    @Test
    public void bothLoadedGiveSuccessWithTheOfflineMoreFlagAndOnlineMembersFirst() {
        MemberListState state = MemberListState.FACTORY.combine(new OnlineMembersState.SuccessState(ONLINE), new OfflineMembersState.Loaded(OFFLINE, true));
        assertTrue(state instanceof MemberListState.SuccessState);
        assertTrue(((MemberListState.SuccessState) state).getMorePagesAvailable());
        assertEquals(Arrays.asList("a", "b"), state.getMembers());
    }

    @Test
    public void offlineNextPageOutranksOnlineStatesAndIdleOutranksAll() {
        assertTrue(MemberListState.FACTORY.combine(new OnlineMembersState.SuccessState(ONLINE), new OfflineMembersState.LoadingNextPage(OFFLINE)) instanceof MemberListState.PagingState);
        assertTrue(MemberListState.FACTORY.combine(new OnlineMembersState.SuccessState(ONLINE), new OfflineMembersState.Idle(null, 1, null)) instanceof MemberListState.UninitialisedState);
    }

    @Test
    public void onlySuccessOnTheOnlineSideReportsNoMorePagesAndErrorKeepsItsKindOnEdit() {
        MemberListState state = MemberListState.FACTORY.combine(new OnlineMembersState.SuccessState(ONLINE), new OfflineMembersState.Error(OFFLINE, new Throwable("x")));
        assertFalse(((MemberListState.SuccessState) state).getMorePagesAvailable());
        OfflineMembersState edited = new OfflineMembersState.Error(OFFLINE, new Throwable("x")).withMembers(ONLINE);
        assertTrue(edited instanceof OfflineMembersState.Error);
        assertEquals(ONLINE, edited.getMembers());
    }
}
