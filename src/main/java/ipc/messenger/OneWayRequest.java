/*
 * One-way request. A reply whose "ack" flag is true completes the task with null, and any reply
 * without that flag fails it with a RequestException.
 */
package ipc.messenger;

import android.os.Bundle;

public final class OneWayRequest extends IpcRequest {

  public OneWayRequest(int requestId, int what, Bundle payload) {
    super(requestId, what, payload);
  }

  @Override
  public final boolean isOneWay() {
    return true;
  }

  @Override
  public final void handleResponse(Bundle data) {
    if (data.getBoolean("ack", false)) {
      succeed(null);
    } else {
      fail(new RequestException(4, "Invalid response to one way request", null));
    }
  }
}
