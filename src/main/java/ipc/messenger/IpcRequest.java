/*
 * Base class for one Messenger request. It holds the id, message type and payload that
 * QueueDrainer puts on the wire. It also holds a TaskCompletionSource, which subclasses finish
 * through succeed or fail once handleResponse has read the reply.
 */
package ipc.messenger;

import android.os.Bundle;
import android.util.Log;

public abstract class IpcRequest {
  public final int requestId;
  public final int messageType;
  public final Bundle payload;
  public final com.google.android.gms.tasks.TaskCompletionSource completion = new com.google.android.gms.tasks.TaskCompletionSource();

  public IpcRequest(int requestId, int requestType, Bundle payload) {
    this.requestId = requestId;
    this.messageType = requestType;
    this.payload = payload;
  }

  public abstract boolean isOneWay();

  public abstract void handleResponse(Bundle data);

  public final void fail(RequestException e) {
    if (Log.isLoggable("MessengerIpcClient", 3)) {
      toString();
      e.toString();
    }
    // The Tasks API's setException throws if the task is already complete, so a request must end
    // through only one of fail or succeed.
    completion.setException(e);
  }

  public final void succeed(Object data) {
    if (Log.isLoggable("MessengerIpcClient", 3)) {
      toString();
      String.valueOf(data);
    }
    completion.setResult(data);
  }

  @Override
  public final String toString() {
    return "Request { what=" + messageType + " id=" + requestId + " oneWay=" + isOneWay() + "}";
  }
}
