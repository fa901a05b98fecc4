package app.contacts;

import static org.junit.Assert.assertEquals;

import app.contacts.ContactUpdates.UpdateType;
import app.resources.DrawableIds;

import org.junit.Test;

/** A contact row's indicator: a message outranks an unseen update, whose kind picks the icon. */
public class EmptyChatStateTest {
    @Test
    public void unreadMessageOutranksUpdate() {
        assertEquals(DrawableIds.chat_update_message_online, new EmptyChatState(true, false, true, UpdateType.STATUS).levelFor(true));
        assertEquals(DrawableIds.chat_update_message_offline, new EmptyChatState(false, true, false, null).levelFor(false));
    }

    @Test
    public void updateKindPicksIconAndClearingPendingRemovesIt() {
        EmptyChatState state = new EmptyChatState(false, false, true, UpdateType.PROFILE_ALBUM);
        assertEquals(DrawableIds.chat_update_profile_offline, state.levelFor(false));
        state.setPending(false, null);
        assertEquals(0, state.levelFor(true));
    }
}
