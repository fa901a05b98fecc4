/*
 * Handles the server reply to sending one chat message, identified by chatId, jid and localId. If
 * the first argument parses to 0 and a second argument is present, the message is marked sent in
 * ChatDatabase under that remote id, its state becomes OUTGOING_SENT and, if the chat is open, the
 * send state is updated. A nonzero code or a request failure shows a short send-failed toast on
 * the main thread.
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

import java.util.Objects;

import java.util.Arrays;

class LoggingSendCallback extends Request.DefaultCallback {
    final AppManager appManager;
    final String chatId;
    final Jid jid;
    final long localId;
    public LoggingSendCallback(AppManager appManager, String chatId, Jid jid, long localId) {
        this.appManager = appManager;
        this.chatId = chatId;
        this.jid = jid;
        this.localId = localId;
    }
    @Override
    public void onRequestFailed(RequestException e) {
      Objects.toString(e);
      super.onRequestFailed(e);
      // Toasts must be shown from the UI thread, so the toast is posted there instead of being
      // shown on the callback's thread.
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
          String serverId = (args.length >= 2) ? args[1] : null;
          if (code != 0) {
            ThreadUtils.postToMain(() -> {
              Context ctx = GoApp.getInstance();
              Toast.makeText(ctx, StringResources.send_failed, Toast.LENGTH_SHORT).show();
            });
          } else if (args.length >= 2) {
            long remoteId = Long.parseLong(args[1]);
            ChatDatabase.markMessageSent(chatId, jid, localId, remoteId);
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
