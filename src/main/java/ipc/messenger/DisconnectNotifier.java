package ipc.messenger;

/**
 * Runnable used to shutdown the Messenger IPC Client service when the connection is
 * broken.
 */
public final class DisconnectNotifier implements Runnable {
  public final MessengerIpcClient client;

  public DisconnectNotifier(MessengerIpcClient client) {
    this.client = client;
  }

  @Override
  public final void run() {
    // Uses code 2, the same code as a failed send.
    client.shutdown(2, "Service disconnected");
  }
}
