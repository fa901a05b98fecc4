/*
 * Handles the reply to a message send request. If code 0 arrives together with a numeric second
 * argument, the message is recorded as sent under that server id and moved to OUTGOING_SENT, and
 * the send state is updated if its chat is open. Any nonzero code, like a failed request, only
 * shows a send-failed toast posted to the main thread. The failure path does not retry the
 * message.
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

class PlainSendCallback extends Request.DefaultCallback {
    final AppManager appManager;
    final String chatId;
    final Jid jid;
    final long localId;
    public PlainSendCallback(AppManager appManager, String chatId, Jid jid, long localId) {
        this.appManager = appManager;
        this.chatId = chatId;
        this.jid = jid;
        this.localId = localId;
    }
    @Override
    public void onRequestFailed(RequestException e) {
      super.onRequestFailed(e);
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
          if (code != 0) {
            ThreadUtils.postToMain(() -> {
              Context ctx = GoApp.getInstance();
              Toast.makeText(ctx, StringResources.send_failed, Toast.LENGTH_SHORT).show();
            });
          } else if (args.length >= 2) {
            long serverId = Long.parseLong(args[1]);
            ChatDatabase.markMessageSent(chatId, jid, localId, serverId);
            AppManager.updateMessageStateFor(appManager, chatId, jid, localId, MessageState.ChatItemListener.OUTGOING_SENT);
            if (AppManager.isChatActive(appManager, chatId)) appManager.updateSendState(1, 3);
          }
        }
      } catch (NumberFormatException e) {
        // malformed responses are ignored
      }
      return true;
    }
}
