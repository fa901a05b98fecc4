package app.chat;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import account.AccountManager2;
import app.db.ChatDatabase;
import app.db.Jid;

/**
 * Actions on the messages of private chats. onRemoteEvent keeps PrivateChatReactions in step with
 * the reactions the server reports (MRE); showReactions hands a tap on a message's reactions to
 * the chat screen that listens.
 */
public final class ChatActions {

    private static final ChatActions instance = new ChatActions();

    private volatile ReactionsListener reactionsListener;

    private ChatActions() {
    }

    /** The screen that shows a message's reactions when they are tapped. */
    public interface ReactionsListener {
        void onShowReactions(String peer, long messageId, String sender);
    }

    /** Sets (or, with null, removes) the screen that shows reactions. */
    public void setReactionsListener(ReactionsListener listener) {
        reactionsListener = listener;
    }

    /**
     * The reactions of the message messageId (sent by sender) in the chat with peer (its username)
     * were tapped: the listening screen shows them.
     */
    public void showReactions(String peer, long messageId, String sender) {
        ReactionsListener listener = reactionsListener;
        if (listener != null) {
            listener.onShowReactions(peer, messageId, sender);
        }
    }

    public static ChatActions getInstance() {
        return instance;
    }

    /**
     * A reaction in the chat with peer: reactor set emoji on the message reactedMessageId
     * (action 1) or took its reaction back (any other action).
     */
    public void onRemoteEvent(long reactedMessageId, long reactor, String peer, String emoji, int action, long timestamp) {
        Jid localUserId = AccountManager2.getLocalUserId();
        if (localUserId == null) {
            return;
        }
        String chatId = Jid.fromUsername(peer).toString();
        SQLiteDatabase db = ChatDatabase.getDatabase().get();
        String where = "localUserId = ? AND chatId = ? AND reactedMessageId = ? AND reactor = ?";
        String[] whereArgs = {localUserId.toString(), chatId, String.valueOf(reactedMessageId), String.valueOf(reactor)};
        if (action != 1) {
            db.delete("PrivateChatReactions", where, whereArgs);
            return;
        }
        ContentValues values = new ContentValues();
        values.put("localUserId", localUserId.toString());
        values.put("chatId", chatId);
        values.put("reactedMessageId", reactedMessageId);
        values.put("reactor", reactor);
        values.put("emoji", emoji);
        if (db.update("PrivateChatReactions", values, where, whereArgs) == 0) {
            db.insert("PrivateChatReactions", null, values);
        }
    }
}
