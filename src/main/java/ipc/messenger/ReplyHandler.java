/*
 * Handles replies to the client's reply Messenger. arg1 carries the request id, and the matching
 * pending entry is removed under the client lock. The request then fails if the reply is flagged
 * "unsupported", and otherwise gets its reply bundle through handleResponse.
 */
package ipc.messenger;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public final class ReplyHandler implements Handler.Callback {
  public final MessengerIpcClient client;

  public ReplyHandler(MessengerIpcClient client) {
    this.client = client;
  }

  @Override
  public final boolean handleMessage(Message message) {
    int requestId = message.arg1;

    final IpcRequest request;

    synchronized (client) {
      request = (IpcRequest) client.pending.get(requestId);
      // An id with no pending entry is consumed and ignored, so a late or repeated reply completes
      // nothing.
      if (request == null) {
        return true;
      }
      client.pending.remove(requestId);
      client.maybeStop();
    }

    Bundle data = message.getData();

    if (data.getBoolean("unsupported", false)) {
      request.fail(new RequestException(4, "Not supported by GmsCore", null));
    } else {
      request.handleResponse(data);
    }

    return true;
  }
}
