/*
 * Keeps one TLS connection to the chat server and turns the bytes it receives into commands.
 * connect3 starts a ConnectThread that, holding the ChatSocket lock, resolves the host, opens and
 * verifies the socket, and then starts a DispatchThread and a ReaderThread that share one queue.
 * The reader parses newline-ended text commands and length-prefixed binary frames into
 * ServerCommands objects, and the dispatcher takes and runs them one at a time in queue order.
 * Outgoing requests go through sendCommand as one name per line. handleError and handleFatalError
 * tear everything down through closeSocket before handing the report to the SocketListener.
 */
package app.auth;

import android.net.TrafficStats;
import android.os.Build;

import app.command.PrioritizedTask;
import app.command.ServerCommands;
import app.command.ServerRequests;

import app.db.CancellableThread;
import app.db.ThreadUtils;

import app.resources.AppStateMonitor;

import app.network.NetworkUsageTracker;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import com.google.android.gms.security.ProviderInstaller;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import im.twogo.godroid.GoApp;

import net.ralmero.TlsSocketFactory;

import java.util.Objects;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * Manages a tls socket connection between our server.
 */
public final class ChatSocket {

  /**
   * Counts connection sessions; each connection attempt takes the next value as its session id.
   */
  private static final AtomicInteger sessionCounter = new AtomicInteger();

  /**
   * @return The number of socket sessions that have been created in the application.
   */
  public static int getSessionCount() {
    // connect3 takes ids with getAndIncrement, so this value equals the id the next session will
    // get.
    return sessionCounter.get();
  }

  /**
   * Listens for socket events.
   */
  public interface SocketListener {
    /**
     * NO_SUCH_ALGORITHM is also reported for a KeyManagementException and for a null socket from
     * TlsSocketFactory, while a hostname mismatch arrives as IO_ERROR because
     * SSLHandshakeException is an IOException.
     */
    enum SocketError {
      IO_ERROR,
      UNKNOWN_HOST,
      PERMISSION_ERROR,
      SOCKET_TIMEOUT,
      NO_SUCH_ALGORITHM,
    }

    /**
     * Called when the connection is open.
     */
    void onConnected();

    /**
     * Called when connecting or reading from the connection fails.
     */
    void onError(SocketError error);

    /**
     * Called when reading fails after data has already been received.
     */
    void onFatalError(SocketError error);

    /**
     * Called when the connection closes.
     */
    void onDisconnected();
    
  } 

  /**
   * Receives every callback, and each callback is handed to ThreadUtils.runInBackground instead of
   * being called directly.
   */
  private final SocketListener listener;

  /**
   * Line-oriented writer over the socket output whose bytes are counted into NetworkUsageTracker;
   * sendCommand treats null as a dead connection.
   */
  private BufferedWriter writer;

  /**
   * Set by ConnectThread once the socket is verified and set to null by closeSocket; they are read
   * and written under the ChatSocket monitor.
   */
  private ReaderThread readerThread;
  private DispatchThread dispatchThread;
  private ConnectThread connectThread;

  /**
   * Assigned only by ConnectThread; closeSocket closes both and sets them to null.
   */
  private SSLSocket socket;
  private FrameReader reader;

  /**
   * A disconnect has been requested but we're still in the middle of connecting.
   */
  private volatile boolean closePending;

  /**
   * The socket is currently being closed.
   */
  private volatile boolean closing;

  /**
   * A connection is in progress.
   */
  private volatile boolean connecting;

  public ChatSocket(SocketListener listener) {
    this.listener = listener;
  }

  /**
   * Returns false without writing when there is no socket, it is not connected, or its output is
   * shut down. On an IOException it also returns false but closes nothing. Because the method is
   * synchronized it waits while a ConnectThread holds the lock.
   */
  public synchronized boolean sendCommand(PrioritizedTask request) {
    if (socket == null) {
      return false;
    } else if (!isConnected()) {
      return false;
    }
    if (writer == null || socket.isOutputShutdown()) {
      // Then the connection is dead...
      return false;
    }

    try {
      writer.write(request.getName());
      writer.newLine();
      writer.flush();
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Kills all threads and shuts down the socket to make sure we have a clean slate for the next
   * session.
   */
  private synchronized void closeSocket() {
    sessionCounter.get();
    // Guards against re-entry while teardown runs; the flag is cleared at the end, so a later call
    // tears down again.
    if (closing) {
      return;
    }
    closing = true;
    // Threads are cancelled first, then the reader, writer and socket are closed in that order.
    // Each field is set to null even when close throws, so the next connect3 starts from empty
    // fields.
    if (connectThread != null) {
      if (!connectThread.isCancelled()) {
        connectThread.cancel();
      }
      connectThread = null;
    }
    if (readerThread != null) {
      if (!readerThread.isCancelled()) {
        readerThread.cancel();
      }
      readerThread = null;
    }
    if (dispatchThread != null) {
      if (!dispatchThread.isCancelled()) {
        dispatchThread.cancel();
      }
      dispatchThread = null;
    }

    if (reader != null) {
      try {
        reader.close();
      } catch (IOException e) {
        // Eating the exception.
      } finally {
        reader = null;
      }
    }

    if (writer != null) {
      try {
        writer.close();
      } catch (IOException e) {
        // Eating the exception.
      } finally {
        writer = null;
      }
    }

    if (socket != null) {
      try {
        socket.close();
      } catch (IOException e) {
        // Eating the exception.
      } finally {
        socket = null;
      }
    }

    closing = false;
  }

  /**
   * Returns at once if already connected, if a connect is under way or if a disconnect is waiting.
   * Otherwise it takes the next session id and starts a ConnectThread: the first call gets id 0,
   * after which getSessionCount returns 1. The network work runs on that thread, so this call does
   * not wait for it.
   */
  public synchronized void connect3(String host, int port) {
    if (isConnected()) {
      return;
    } else if (connecting) {
      return;
    } else if (closePending) {
      return;
    }

    connecting = true;
    connectThread = new ConnectThread(host, port, sessionCounter.getAndIncrement());
    connectThread.start();
  }

  /**
   * While connecting, only closePending is set, and ConnectThread calls disconnect again once its
   * setup is done; a second call in that window stops at the first check. When connected it tears
   * down and posts onDisconnected. When neither, no callback fires.
   */
  public synchronized void disconnect() {
    if (closePending) {
      return;
    } else if (connecting) {
      closePending = true;
      return;
    } else if (!isConnected()) {
      return;
    }

    closeSocket();
    connecting = false;
    closePending = false;
    ThreadUtils.runInBackground(listener::onDisconnected);
  }

  /**
   * A socket counts as connected only when it exists, is not closed and reports isConnected; after
   * closeSocket the field is null, so the result is false.
   */
  public synchronized boolean isConnected() {
    if (socket == null) {
      return false;
    } else if (socket.isClosed()) {
      return false;
    } else {
      return socket.isConnected();
    }
  }

  /**
   * Returns false until ConnectThread has created the socket, even when the connecting flag is
   * already set.
   */
  public synchronized boolean isConnecting() {
    if (socket == null) {
      return false;
    } else {
      return connecting;
    }
  }

  /**
   * Collects bytes until one complete UTF-8 sequence can be decoded.
   */
  private static final class Utf8LineDecoder {
    /**
     * Has room for six bytes, though expectedLength never asks for more than five; length counts
     * the bytes collected for the current sequence.
     */
    private final byte[] buffer;
    private int length;

    Utf8LineDecoder() {
      this.buffer = new byte[6];
      this.length = 0;
    }

    /**
     * @return The length of the UTF-8 sequence started by the first buffered byte.
     */
    private int expectedLength() {
      // The length comes from the lead byte's value: below 128 gives 1, below 224 gives 2, below
      // 240 gives 3, below 248 gives 4, and anything else gives 5. For example, 0xE2 (226) gives
      // 3, so decodeByte returns null twice and a String on the third byte.
      int firstByte = this.buffer[0] & 0xFF;
      if (firstByte < 128) {
        return 1;
      } else if (firstByte < 224) {
        return 2;
      } else if (firstByte < 240) {
        return 3;
      } else if (firstByte < 248) {
        return 4;
      } else {
        return 5;
      }
    }

    /**
     * @param b The next byte of the data.
     * @return The decoded character if the sequence is complete, otherwise null.
     * @throws UnsupportedEncodingException If the decoding fails for whatever reason.
     */
    String decodeByte(byte b) throws UnsupportedEncodingException {
      // The length is compared again with each new byte. A sequence starting 0xC3 (195) yields its
      // character on the second call, and length returns to 0 for the next sequence.
      this.buffer[this.length++] = b;
      if (this.length == this.expectedLength()) {
        String line = new String(this.buffer, 0, this.length, "UTF-8");
        this.length = 0;
        return line;
      } else {
        return null;
      }
    }

  }

  /**
   * Turns one session's socket input into commands on the shared queue. A read failure ends the
   * thread, reported through handleError or handleFatalError unless the thread is interrupted.
   */
  private final class ReaderThread extends CancellableThread {
    private final FrameReader reader;
    /**
     * Shared with the same session's DispatchThread; the LinkedBlockingQueue it gets has no
     * capacity bound.
     */
    private final BlockingQueue queue;
    private final int sessionId;

    ReaderThread(FrameReader reader, BlockingQueue queue, int sessionId) {
      this.reader = reader;
      this.queue = queue;
      this.sessionId = sessionId;
    }

    /**
     * Joins two bytes into a 16-bit command number with the first byte high; for example, 0x01 and
     * 0x02 give 258, and two zero bytes give 0, which ends binary mode.
     */
    private short combineBytes(byte i, byte j) {
      return (short) ((i << 8) | j);
    }

    /** Reads one text command, terminated by ";" followed by a newline. */
    private String readLine(FrameReader reader) throws IOException {
      // Each round uses a fresh decoder and blocks in readByte until one whole character is
      // decoded, so a UTF-8 sequence never spans two rounds.
      Utf8LineDecoder decoder;
      StringBuffer outputBuffer = new StringBuffer();
      do {
        decoder = new Utf8LineDecoder();
        String nextByte = null;
        while (nextByte == null) {
          nextByte = decoder.decodeByte(reader.readByte());
        }
        // Input "\nPING;\n" returns "PING;": the leading newline is skipped, the ';' stays in the
        // result, and the final newline is not appended. A newline after text that does not end in
        // ';' is kept in the buffer, so a command can span lines.
        if ("\n".equals(nextByte) && outputBuffer.length() > 0 && outputBuffer.charAt(outputBuffer.length() - 1) == ';') {
          return outputBuffer.toString();
        } else if (!"\n".equals(nextByte) || outputBuffer.length() > 0) {
          // A newline that starts a line (an empty line) is skipped.
          outputBuffer.append(nextByte);
        }
      } while (outputBuffer.length() <= 10 * 1048576);
      // Reached once the buffer passes 10 * 1048576 = 10485760 characters without a terminator;
      // run treats this IOException like any other read failure.
      throw new IOException("ASCII command exceeds max line size (" + (10 * 1048576) + " bytes)");
    }

    @Override
    public void run() {
      super.run();

      // Errors before the first complete command are reported as ordinary errors.
      boolean isFirstBatch = true;

      // Handles one text command or one binary block per round. After the first round,
      // isFirstBatch is false, so later failures go to handleFatalError (onFatalError) instead of
      // handleError (onError).
      while (!Thread.currentThread().isInterrupted()) {

        String content;

        try {
          content = readLine(this.reader);
        } catch (IOException e) {
          if (!isInterrupted()) {
            if (isFirstBatch) {
              handleError(ChatSocket.SocketListener.SocketError.IO_ERROR);
            } else {
              handleFatalError(ChatSocket.SocketListener.SocketError.IO_ERROR);
            }
          }
          return;
        } catch (NullPointerException e) {
          if (!isInterrupted()) {
            if (isFirstBatch) {
              handleError(ChatSocket.SocketListener.SocketError.IO_ERROR);
            } else {
              handleFatalError(ChatSocket.SocketListener.SocketError.IO_ERROR);
            }
          }
          return;
        }
        // Binary mode: read length-prefixed payloads until one with command 0.
        if (content.equals("BM;")) {
          // Stays true while frames are read. It turns false only after a dropped frame; a
          // command-0 frame leaves through break, and an IOException leaves the thread.
          boolean shouldPing = true;
          do {
            try {
              // The size is a 4-byte big-endian int. Negative sizes and sizes above 20 * 1048576 =
              // 20971520 bytes throw an IOException, which the handler below reports before ending
              // the thread.
              int payloadSize = this.reader.readInt();
              if (payloadSize < 0) {
                throw new IOException("Payload size must be positive!");
              }

              // Reject binary payloads larger than 20 MiB.
              if (payloadSize > 20 * 1048576) {
                throw new IOException("Binary payload too large: " + payloadSize);
              }

              try {
                byte[] payload;
                payload = new byte[payloadSize];

                // Blocks until all payloadSize bytes have arrived. With a size of 0 or 1, reading
                // the two header bytes throws ArrayIndexOutOfBoundsException, and the catch below
                // drops the frame.
                this.reader.readFully(payload);

                short cmd = combineBytes(payload[0], payload[1]);
                if (cmd == 0) {
                  break;
                }

                // Each non-zero binary frame, like each text command, calls startHeartbeat before
                // it is queued.
                ConnectionManager.getInstance().startHeartbeat();
                try {
                  // The whole payload, header bytes included, goes into the BinaryCommand. An
                  // interrupt while putting ends the thread with no error report.
                  this.queue.put(new ServerCommands.BinaryCommand(payload));
                } catch (InterruptedException e) {
                  return;
                }
                // shouldPing is still true here, so the loop reads the next frame.
                continue;
              } catch (OutOfMemoryError e) {
                AppStateMonitor.getInstance().recordOutOfMemory(e, "SocketListenerThread, reading socket payload.");
                FirebaseCrashlytics.getInstance().recordException(e);
              } catch (StringIndexOutOfBoundsException | ArrayIndexOutOfBoundsException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
              }
              // Reached only after an OutOfMemoryError or an index out of bounds exception. The
              // frame is dropped, binary mode ends and the connection stays open.
              shouldPing = false;
            } catch (IOException e) {
              if (!isInterrupted()) {
                if (isFirstBatch) {
                  handleError(ChatSocket.SocketListener.SocketError.IO_ERROR);
                } else {
                  handleFatalError(ChatSocket.SocketListener.SocketError.IO_ERROR);
                }
              }

              return;
            }
          } while (shouldPing);
        } else {
          ConnectionManager.getInstance().startHeartbeat();

          try {
            // An interrupt here leaves the outer loop with break instead of return; either way,
            // run ends.
            this.queue.put(new ServerCommands.TextCommand(content));
          } catch (InterruptedException e) {
            break;
          }
        }
        isFirstBatch = false;
      }
    }
  }
  /**
   * Takes commands from the queue it shares with the ReaderThread and runs each on this thread in
   * the order they were queued. It stops when cancelled or when interrupted while waiting in take.
   */
  private static final class DispatchThread extends CancellableThread {
    private final BlockingQueue queue;
    private final int sessionId;

    DispatchThread(BlockingQueue queue, int sessionId) {
      this.queue = queue;
      this.sessionId = sessionId;
    }

    @Override
    public void run() {
      super.run();

      ThreadUtils.currentThreadId();

      while (!isCancelled()) {
        ServerCommands.Command command;
        try {
          command = (ServerCommands.Command) this.queue.take();
        } catch (InterruptedException e) {
          break;
        }

        command.run();
      }
    }
  }

  /**
   * Does all connection setup while holding the ChatSocket monitor, so sendCommand, disconnect,
   * isConnected and the error handlers wait until it finishes.
   */
  private final class ConnectThread extends CancellableThread {
    private final String host;
    private final int port;
    private final int sessionId;

    /**
     * Creates a thread that opens a socket connection but allows for interruption.
     *
     * @param host server host.
     * @param port server port.
     */
    ConnectThread(String host, int port, int sessionId) {
      this.host = host;
      this.port = port;
      this.sessionId = sessionId;
    }

    @Override
    public void run() {
      super.run();
      synchronized (ChatSocket.this) {
        if (Thread.currentThread().isInterrupted()) {
          return;
        }

        InetAddress address;
        try {
          // Lookup failures map to UNKNOWN_HOST and PERMISSION_ERROR; handleError clears the flags
          // and posts onError.
          address = InetAddress.getByName(host);
        } catch (UnknownHostException e) {
          handleError(ChatSocket.SocketListener.SocketError.UNKNOWN_HOST);
          return;
        } catch (SecurityException e) {
          handleError(ChatSocket.SocketListener.SocketError.PERMISSION_ERROR);
          return;
        }

        String.format("(Session %d) Connecting to %s:%d.", sessionId, address.getHostAddress(), port);

        try {
          // Checked again because the name lookup above can block.
          if (Thread.currentThread().isInterrupted()) {
            return;
          }

          // Try to update the security provider; failures are ignored.
          try {
            // Play services failures are ignored, so the connection goes ahead with the current
            // provider; clearSslContext runs only when installIfNeeded returns normally.
            ProviderInstaller.installIfNeeded(GoApp.getAppInstance());
            TlsSocketFactory.clearSslContext();
          } catch (GooglePlayServicesNotAvailableException e) {
          } catch (GooglePlayServicesRepairableException e) {
          }

          // Tags this thread's socket traffic in Android's per-tag network statistics.
          TrafficStats.setThreadStatsTag(1);

          SocketFactory socketFactory = new TlsSocketFactory();
          // Stored in the field at once, so from here isConnecting reports the connecting flag,
          // and a later failure lets closeSocket close this socket.
          socket = (SSLSocket) socketFactory.createSocket();
          if (socket == null) {
            throw new NoSuchAlgorithmException("Socket returned from " + TlsSocketFactory.class.getSimpleName() + " was null!");
          }

          socket.setKeepAlive(true);

          SSLParameters sslParams = socket.getSSLParameters();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                sslParams.setEndpointIdentificationAlgorithm("HTTPS");
            }

          FirebaseCrashlytics.getInstance().setCustomKey("ip", this.host + ":" + this.port);

          // Waits at most 10000 ms. A timeout is reported as SOCKET_TIMEOUT instead of IO_ERROR
          // because its catch comes before the IOException catch.
          socket.connect(new InetSocketAddress(address, port), 10000);

          String.format("(Session " + this.sessionId + ") Socket connected to %s", socket.getInetAddress());

          // Check that the server certificate matches the expected host.
          final HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
          // Calling getSession on an SSLSocket runs the handshake if it has not happened yet.
          final SSLSession session = socket.getSession();
          Objects.toString(session.getPeerPrincipal());
          // The default verifier checks the peer against the fixed name chatservice.example, not
          // the host argument. On a mismatch, the socket is closed and set to null before the
          // exception reaches the IO_ERROR handler.
          if (!verifier.verify("chatservice.example", session)) {
            socket.close();
            socket = null;
            throw new SSLHandshakeException("Expected chatservice.example, found " + session.getPeerPrincipal());
          }

          // From here, every byte read or written is counted into NetworkUsageTracker through
          // these two anonymous subclasses.
          reader = new FrameReader(new DataInputStream(socket.getInputStream())) {
            @Override
            protected void onBytesRead(int numBytes) {
              NetworkUsageTracker.recordBytesReceived(numBytes);
            }
          };
          writer = new BufferedWriter(new OutputStreamWriter(new CountingOutputStream(socket.getOutputStream()) {
            @Override
            protected void onBytesWritten(int numBytes) {
              NetworkUsageTracker.recordBytesSent(numBytes);
            }
          }));
          // One queue per session links the reader to the dispatcher.
          BlockingQueue commandQueue = new LinkedBlockingQueue<ServerCommands.Command>();
          dispatchThread = new DispatchThread(commandQueue, this.sessionId);
          ThreadUtils.setUiThread(dispatchThread);
          dispatchThread.start();

          readerThread = new ReaderThread(reader, commandQueue, this.sessionId);
          readerThread.start();
          // connecting is cleared before closePending is checked. Because closePending is also
          // reset first, the disconnect call below passes both checks and tears down the new
          // connection.
          connecting = false;

          if (closePending) {
            closePending = false;
            disconnect();
          } else {
            // The five startup requests are written in this order before onConnected is posted;
            // their results are not checked.
            sendCommand(ServerRequests.buildDeltaRequest());
            sendCommand(ServerRequests.buildTrackerRequest());
            sendCommand(ServerRequests.buildDeviceInfoRequest());
            sendCommand(ServerRequests.buildAppInfoRequest());
            sendCommand(ServerRequests.buildSessionInfoRequest());
            ThreadUtils.runInBackground(listener::onConnected);
          }
        } catch (SocketTimeoutException e) {
          e.getMessage();

          handleError(ChatSocket.SocketListener.SocketError.SOCKET_TIMEOUT);
        } catch (IOException e) {
          e.getMessage();

          handleError(ChatSocket.SocketListener.SocketError.IO_ERROR);

        } catch (NoSuchAlgorithmException | KeyManagementException e) {
          e.getMessage();

          handleError(ChatSocket.SocketListener.SocketError.NO_SUCH_ALGORITHM);
        }
      }
    }

  }

  /**
   * Wraps the socket's DataInputStream and reports each completed read's byte count to
   * onBytesRead: 1 for readByte, 4 for readInt and the array length for readFully. A read that
   * throws reports nothing.
   */
  private abstract static class FrameReader {
    private final DataInputStream input;

    FrameReader(DataInputStream inputStream) {
      this.input = inputStream;
    }

    void close() throws IOException {
      this.input.close();
    }

    byte readByte() throws IOException {
      byte result = this.input.readByte();
      onBytesRead(1);
      return result;
    }

    void readFully(byte[] bytes) throws IOException {
      this.input.readFully(bytes);
      onBytesRead(bytes.length);
    }

    int readInt() throws IOException {
      int result = this.input.readInt();
      onBytesRead(4);
      return result;
    }

    protected abstract void onBytesRead(int numBytes);
  }

  /**
   * write(byte[]) goes through the three-argument write, so each byte is counted once, and counts
   * are reported only after the wrapped write returns.
   */
  private abstract static class CountingOutputStream extends OutputStream {
    private final OutputStream out;

    CountingOutputStream(OutputStream out) {
      this.out = out;
    }

    @Override
    public void close() throws IOException {
      this.out.close();
    }

    @Override
    public void flush() throws IOException {
      this.out.flush();
    }

    @Override
    public void write(int oneByte) throws IOException {
      this.out.write(oneByte);
      onBytesWritten(1);
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
      this.out.write(buffer, offset, count);
      onBytesWritten(count);
    }

    @Override
    public void write(byte[] buffer) throws IOException {
      this.write(buffer, 0, buffer.length);
    }

    protected abstract void onBytesWritten(int numBytes);
  }

  private void notifyError(SocketListener.SocketError socketError) {
    this.listener.onError(socketError);
  }

  private void notifyFatalError(SocketListener.SocketError socketError) {
    this.listener.onFatalError(socketError);
  }

  /**
   * Called from ConnectThread and ReaderThread under the monitor. It tears everything down, clears
   * both flags so connect3 can start again, and then hands onError to ThreadUtils.runInBackground.
   */
  private synchronized void handleError(SocketListener.SocketError socketError) {
    socketError.name();
    closeSocket();
    connecting = false;
    closePending = false;
    ThreadUtils.runInBackground(() -> notifyError(socketError));
  }

  /**
   * Same teardown as handleError, but it reports onFatalError; ReaderThread uses it once at least
   * one command or binary block has been received.
   */
  private synchronized void handleFatalError(SocketListener.SocketError socketError) {
    closeSocket();
    connecting = false;
    closePending = false;
    ThreadUtils.runInBackground(() -> notifyFatalError(socketError));
  }
}
