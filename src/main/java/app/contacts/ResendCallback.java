/*
 * Handles the reply to a resent message. On success, meaning code 0 plus a numeric remote id, the
 * message is marked sent in ChatDatabase and set to OUTGOING_SENT, and the chat notification is
 * refreshed if the chat is open. On a nonzero code or a failed request, the local message is
 * handed back to retryLocalMessage and a send-failed toast is posted to the main thread.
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

import java.util.Arrays;

class ResendCallback extends Request.DefaultCallback {
    final AppManager appManager;
    final String chatId;
    final long localId;
    final Jid jid;
    public ResendCallback(AppManager appManager, String chatId, long localId, Jid jid) {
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
      if (args != null) {
        Arrays.toString(args);
      }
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
