/*
 * Processes the response to a resend of a stored local message. Code 0 with a second argument
 * stores that argument as the remote id, marks the message OUTGOING_SENT and refreshes the chat
 * notification if the chat is open. A nonzero code or a request failure calls retryLocalMessage
 * and posts a send-failed toast to the main thread.
 */
package app.contacts;

import app.chat.MessageState;
import app.command.Request;
import app.command.RequestException;
import app.db.ChatDatabase;
import app.db.Jid;
import app.db.ThreadUtils;
import app.resources.StringResources;

import android.content.Context;
import android.widget.Toast;

import im.twogo.godroid.GoApp;

class ResendCallbackAlt extends Request.DefaultCallback {
    final AppManager appManager;
    final String chatId;
    final long localId;
    final Jid jid;
    public ResendCallbackAlt(AppManager appManager, String chatId, long localId, Jid jid) {
        this.appManager = appManager;
        this.chatId = chatId;
        this.localId = localId;
        this.jid = jid;
    }
    @Override
    public void onRequestFailed(RequestException e) {
      super.onRequestFailed(e);
      appManager.retryLocalMessage(chatId, localId);
      ThreadUtils.postToMain(() -> {
        Context ctx = GoApp.getInstance();
        Toast.makeText(ctx, StringResources.send_failed, Toast.LENGTH_SHORT).show();
      });
    }
    @Override
    public boolean onResponse(String cmd, String[] args) {
      try {
        if (args != null && args.length > 0) {
          int code = Integer.parseInt(args[0]);
          if (code == 0 && args.length >= 2) {
            long remoteId = Long.parseLong(args[1]);
            ChatDatabase.markMessageSent(chatId, jid, localId, remoteId);
            AppManager.updateMessageStateFor(appManager, chatId, jid, localId, MessageState.ChatItemListener.OUTGOING_SENT);
            if (AppManager.isChatActive(appManager, chatId)) appManager.refreshChatNotification(chatId, 3);
          } else if (code != 0) {
            appManager.retryLocalMessage(chatId, localId);
            ThreadUtils.postToMain(() -> {
              Context ctx = GoApp.getInstance();
              Toast.makeText(ctx, StringResources.send_failed, Toast.LENGTH_SHORT).show();
            });
          }
        }
      } catch (NumberFormatException e) {
        // malformed responses are ignored
      }
      return true;
    }
}
