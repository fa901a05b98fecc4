package ipc.messenger;

/** Runnable used to cancel a request that is too old. */
public final class TimeoutTask implements Runnable {
  public final MessengerIpcClient client;
  public final IpcRequest request;

  public TimeoutTask(MessengerIpcClient client, IpcRequest request) {
    this.client = client;
    this.request = request;
  }

  @Override
  public final void run() {
    // Runs 30 seconds after the drainer dequeued this request.
    client.expire(request.requestId);
  }
}
