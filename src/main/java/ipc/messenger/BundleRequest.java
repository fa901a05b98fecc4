/*
 * Two-way request that completes with the reply's nested "data" bundle, or with Bundle.EMPTY when
 * the reply has none, so its result is never null.
 */
package ipc.messenger;

import android.os.Bundle;

public final class BundleRequest extends IpcRequest {

  public BundleRequest(int requestId, int what, Bundle payload) {
    super(requestId, what, payload);
  }

  @Override
  public final boolean isOneWay() {
    return false;
  }

  @Override
  public final void handleResponse(Bundle data) {
    Bundle bundle = data.getBundle("data");
    succeed(bundle != null ? bundle : Bundle.EMPTY);
  }
}
