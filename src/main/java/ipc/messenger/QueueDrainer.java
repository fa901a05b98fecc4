/*
 * Drains the client's queue in a loop. Under the client lock it takes the next request, files it
 * in pending by its id and schedules a TimeoutTask that expires it after 30 seconds. It then sends
 * the request outside the lock. The loop ends when the client state is anything other than 2, or
 * after maybeStop once the queue is empty. ReplyHandler matches replies back through pending.
 */
package ipc.messenger;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.concurrent.TimeUnit;

/** Sends requests from the queue to the service. */
public final class QueueDrainer implements Runnable {
  public final MessengerIpcClient client;

  public QueueDrainer(MessengerIpcClient client) {
    this.client = client;
  }

  @Override
  public final void run() {
    while (true) {
      IpcRequest request;
      synchronized (client) {
        if (client.state != 2) {
          return;
        }
        if (client.queue.isEmpty()) {
          client.maybeStop();
          return;
        }
        request = (IpcRequest) client.queue.poll();
        // The request is registered before it is sent, because ReplyHandler drops any reply whose
        // id is not yet in pending.
        client.pending.put(request.requestId, request);

        ClientEnvironment.getScheduler(client.environment)
            .schedule(
                new TimeoutTask(client, request),
                30L,
                TimeUnit.SECONDS);
      }
      if (Log.isLoggable("MessengerIpcClient", 3)) {
        "Sending ".concat(String.valueOf(request));
      }
      sendRequest(request);
    }
  }

  private void sendRequest(IpcRequest request) {
    ClientEnvironment environment = client.environment;
    Messenger replyTo = client.messenger;

    int what = request.messageType;
    Context context = ClientEnvironment.getContext(environment);
    Message msg = Message.obtain();
    msg.what = what;
    msg.arg1 = request.requestId;
    msg.replyTo = replyTo;
    Bundle data = new Bundle();
    data.putBoolean("oneWay", request.isOneWay());
    data.putString("pkg", context.getPackageName());
    data.putBundle("data", request.payload);
    msg.setData(data);

    try {
      client.sender.send(msg);
    } catch (RemoteException e) {
      client.shutdown(2, e.getMessage());
    }
  }
}
