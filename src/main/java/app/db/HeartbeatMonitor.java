/*
 * Streams a file to the server in 1020-byte pieces, each Base64-encoded and sent under a session
 * id from UploadManager, in one of three modes set by the factory methods: mode 0 (createCropped)
 * carries bounds and ends with sendProfileImageUpdate, mode 1 (createDirect) sends a header to a
 * target first and tracks a chat share state, and mode 2 (createUpload) ends with a completion
 * request whose outcome is published through getOutput. run reads and sends the pieces, while
 * FailTask and CompleteTask are the per-request callbacks that feed failure or progress back into
 * the monitor. fail and onUploadComplete end the transfer, and the volatile flags are the state
 * shared between run and those callbacks.
 */
package app.db;

import app.command.CommandQueue;
import app.command.ServerRequests;
import app.contacts.ChatModel;
import app.contacts.ChatShareItem;
import app.contacts.UploadManager;
import app.image.ImageCacheManager;
import logging.ErrorLogger;
import app.requests.ServerRequestUtil;
import app.upload.UploadResult;
import utils.file.FileHandle;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.util.Base64;

import im.twogo.godroid.GoApp;

import java.util.Objects;

import java.io.IOException;
import java.io.InputStream;

public class HeartbeatMonitor extends BackgroundTask {
  /**
   * Failure reasons passed to fail: run chooses IO_ERROR or FILE_NOT_FOUND by exception type and
   * FILE_EMPTY for a zero-length file, and FailTask uses PACKET_FAILED_TO_SEND.
   */
  public enum SendError {
    FILE_NOT_FOUND, FILE_EMPTY, IO_ERROR, PACKET_FAILED_TO_SEND;
  }

  /**
   * Set from the deleteFile argument of every factory; when true, onUploadComplete deletes the
   * source file after a successful transfer.
   */
  private final boolean refreshIndex;
  private final Jid target;
  private final FileHandle fileSource;
  private final Rect bounds;
  /**
   * Taken once per monitor and passed as a string to every request this monitor makes: header,
   * pieces and completion.
   */
  private final int sessionId;
  private final int sendType;
  private final String peerId;
  private final String callingTag;
  /**
   * Receives the upload result or an error; within this class only mode 2 ever terminates it, so
   * getOutput only ends for monitors made by createUpload.
   */
  private final io.reactivex.rxjava3.subjects.SingleSubject emitter;

  /**
   * Last percentage that got a CompleteTask; these fields are volatile so writes made by the
   * callbacks are seen by run, and the other way round.
   */
  private volatile int lastPercent;
  private volatile boolean finished, succeeded, running;
  /**
   * Completion signal of the most recently sent piece; run waits on it after the last read before
   * finishing.
   */
  private io.reactivex.rxjava3.core.Completable currentRequest;

  private HeartbeatMonitor(final String callingTag, final FileHandle fileSource, final int sendType,
            final Jid target, final String peerId, final boolean refreshIndex, final Rect bounds) {
    super();
    this.callingTag = callingTag;
    this.fileSource = fileSource;
    this.target = target;
    this.sendType = sendType;
    this.peerId = peerId;
    this.sessionId = UploadManager.getInstance().nextId();
    this.refreshIndex = refreshIndex;
    this.bounds = bounds;
    this.emitter = io.reactivex.rxjava3.subjects.SingleSubject.create();
    this.lastPercent = 0;
    this.finished = false;
    this.succeeded = false;
    this.running = false;
  }

  /**
   * Read by CompleteTask so that progress arriving after failure or success is ignored.
   */
  public static boolean isSucceeded(HeartbeatMonitor object) {
    return object.succeeded;
  }

  public static boolean isRunning(HeartbeatMonitor object) {
    return object.running;
  }

  /**
   * Marks success, which makes later CompleteTasks do nothing; mode 0 dispatches the final 100,
   * and when deletion was requested the call blocks on the io scheduler until the source file is
   * deleted.
   */
  @SuppressLint("CheckResult")
  private void onUploadComplete() {
    succeeded = true;
    running = false;
    if (sendType == 0) {
      CommandQueue.getInstance().dispatch("PPPU", new String[] { "100" });
    }
    if (refreshIndex) {
      fileSource.deleteJvm(GoApp.getAppInstance().getContentResolver()).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).blockingGet();
    }
  }

  public static HeartbeatMonitor createUpload(final String callingTag,
      final FileHandle fileSend, final boolean deleteFile) {
    return new HeartbeatMonitor(callingTag, fileSend, 2, null, null,
        deleteFile, null);
  }

  public static HeartbeatMonitor createCropped(final String callingTag, final FileHandle fileSend,
      final boolean deleteFile, final Rect bounds) {
    return new HeartbeatMonitor(callingTag, fileSend, 0, null, null,
        deleteFile, bounds);
  }

  /**
   * Mode 1: target must be non-null because sendHeader requires it, and peerId keys the
   * share-state updates.
   */
  public static HeartbeatMonitor createDirect(final String callingTag,
      final FileHandle fileSend, final Jid target, final String peerId,
      final boolean deleteFile) {
    return new HeartbeatMonitor(callingTag, fileSend, 1, target, peerId,
        deleteFile, null);
  }

  /**
   * Only the first terminal signal reaches the subject; holding the lock makes the check and the
   * emit one step against deliverError and fail, which use the same guard.
   */
  private void deliverResult(final UploadResult result) throws Throwable {
    synchronized (emitter) {
      if (!emitter.hasValue() && !emitter.hasThrowable()) {
        emitter.onSuccess(result);
      }
    }
  }

  private void deliverError(final Throwable e) throws Throwable {
    synchronized (emitter) {
      if (!emitter.hasValue() && !emitter.hasThrowable()) {
        emitter.onError(e);
      }
    }
  }

  private void sendHeader(final long numPackets, final String filename) {
    // Only mode 1 sends a header, giving the session id, packet count and file name before any
    // piece; if it fails, a FailTask with no subject cancels and fails the monitor.
    if (sendType == 1) {
      final FailTask task = new FailTask(null, this);
      ServerRequests.sendSuspendFile(String.valueOf(sessionId), String.valueOf(numPackets),
          Objects.requireNonNull(target), filename, null, task);
    }
  }

  private boolean sendChunk(final byte[] dataBytes, final long chunkNum, final long numPackets) {
    // An empty piece or an empty encoding counts as a send failure, and run then fails with
    // IO_ERROR.
    if (dataBytes.length == 0) {
      return false;
    }
    final String encodedString = new String(Base64.encode(dataBytes, Base64.NO_WRAP));
    if (ViewUtils.isBlank(encodedString)) {
      return false;
    }
    // Send it off to the server.
    final int percent = (int) ((chunkNum + 1L) * 100L / numPackets);
    final CompleteTask callback;
    final io.reactivex.rxjava3.subjects.CompletableSubject success = io.reactivex.rxjava3.subjects.CompletableSubject.create();
    // Progress is reported only on a jump of more than 10 points or at 100, so other pieces get no
    // CompleteTask and their subject can only end through FailTask; with 3 pieces every step
    // qualifies (33 > 10, 66 > 43, 100), while with 50 pieces the first report is at 12 and the
    // next at 24.
    if (percent > lastPercent + 10 || percent >= 100) {
      callback = new CompleteTask(success, this, percent);
      lastPercent = percent;
    } else {
      callback = null;
    }
    final FailTask fail = new FailTask(success, this);
    // Overwritten for every piece, so after the loop it holds the last piece's subject, which
    // always has a CompleteTask because its percent is 100.
    currentRequest = success.hide();
    switch (sendType) {
      // Modes 0 and 2 send each piece with the packet count; mode 1 sends it without the count,
      // which its header already carried.
      case 0, 2 -> {
        ServerRequests.sendInviteSend(String.valueOf(sessionId), String.valueOf(numPackets),
            String.valueOf(chunkNum), encodedString, callback, fail);
      }
      case 1 -> {
        ServerRequests.sendFileLoadPage(String.valueOf(sessionId), String.valueOf(chunkNum),
            encodedString, callback, fail);
      }
      default -> {
      }
    }
    return true;
  }

  private void setRunning(final boolean running) {
    this.running = running;
  }

  /**
   * Keeps reading until the buffer is full or the stream ends, since one read may return fewer
   * bytes; returns -1 only when nothing was read, so a 460-byte tail comes back as 460 and the
   * following call as -1.
   */
  private static int readChunk(final InputStream in, final byte[] buf) throws IOException {
    int total = 0;
    while (total < buf.length) {
      final int n = in.read(buf, total, buf.length - total);
      if (n < 0) {
        break;
      }
      total += n;
    }
    return total == 0 ? -1 : total;
  }

  public int getSessionId() {
    return sessionId;
  }

  /**
   * hide keeps callers from pushing their own signals into the subject.
   */
  public io.reactivex.rxjava3.core.Single getOutput() {
    return emitter.hide();
  }

  public Rect getBounds() {
    return bounds;
  }

  public int getSendType() {
    return sendType;
  }

  public String getPeerId() {
    return peerId;
  }

  @Override
  public void run() {
    super.run();
    long dataLength;
    long numPackets;
    // Mode 0 calls setVisible(true) here, and fail calls setVisible(false).
    if (sendType == 0) {
      ImageCacheManager.getInstance().setVisible(true);
    }
    this.setRunning(true);
    try {
      // blockingGet rethrows errors as RuntimeExceptions, so the second catch covers a missing or
      // unreadable file; SecurityException is itself a RuntimeException, so it must be caught
      // first to map to IO_ERROR.
      dataLength = fileSource.lengthJvm(GoApp.getAppInstance().getContentResolver()).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).blockingGet();
    } catch (final SecurityException e) {
      ErrorLogger.report(new Throwable("1 - sendType: " + sendType + " - callingTag: " + callingTag, e));
      this.fail(SendError.IO_ERROR);
      return;
    } catch (final RuntimeException e) {
      ErrorLogger.report(new Throwable("1 - sendType: " + sendType + " - callingTag: " + callingTag, e));
      this.fail(SendError.FILE_NOT_FOUND);
      return;
    }
    final String filename;
    try {
      filename = fileSource.nameJvm(GoApp.getAppInstance().getContentResolver()).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).blockingGet();
    } catch (final RuntimeException e) {
      final Throwable t = new Throwable("FileSender - 198 - callingTag: " + callingTag, e);
      t.setStackTrace(Thread.currentThread().getStackTrace());
      ErrorLogger.report(t);
      this.fail(SendError.IO_ERROR);
      return;
    }
    // Ceiling division by the piece size: 2500 bytes gives 2 full pieces with 460 left over, so 3
    // packets; a zero-length file gives 0 and fails as FILE_EMPTY before any request is made.
    numPackets = dataLength / 1020L;
    if (dataLength % 1020L > 0) {
      numPackets++;
    }
    if (numPackets < 1) {
      this.fail(SendError.FILE_EMPTY);
      return;
    }
    // The header goes out before the stream is opened, so in mode 1 it is sent even if opening the
    // stream then fails.
    sendHeader(numPackets, filename);
    try (final InputStream inputStream = fileSource.inputStreamJvm(GoApp.getAppInstance().getContentResolver()).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).blockingGet()) {
      final byte[] dataBytes = new byte[1020];
      // Counts pieces sent; the loop also ends if the thread is interrupted.
      long chunkNum = 0;
      // Read into the data bytes.
      while (!Thread.currentThread().isInterrupted()) {
        final int amountRead = readChunk(inputStream, dataBytes);
        if (amountRead <= -1) {
          // Waits for the last piece to be acknowledged before finishing; if a FailTask errored
          // the subject instead, blockingAwait throws, the catch below swallows it, and fail has
          // already recorded the failure.
          if (currentRequest != null) {
            try {
              currentRequest.blockingAwait();
              // Mode 1 completes at once and marks the share SENT at 100; mode 0 completes only
              // when the profile update request calls back; mode 2 marks success straight away,
              // and the completion request delivers its result to getOutput when it answers.
              switch (sendType) {
                case 1 -> {
                  onUploadComplete();
                  ChatModel.getInstance().updateShareState(getPeerId(),
                      ChatShareItem.ShareState.SENT, 100);
                }
                case 0 -> {
                  final FailTask fail = new FailTask(null, this);
                  ServerRequests.sendProfileImageUpdate(String.valueOf(getSessionId()), getBounds(),
                      () -> onUploadComplete(), fail);
                }
                case 2 -> {
                  ServerRequestUtil.completeUpload(CommandQueue.getInstance().defaultHandler,
                      String.valueOf(getSessionId())).subscribe(
                      object -> deliverResult(object),
                      error -> deliverError(error));
                  onUploadComplete();
                }
                default -> {
                }
              }
            } catch (final RuntimeException e) {
              // noop
            }
          }
          break;
        }
        // Only the bytes read are sent: the buffer is filled unless the stream ends, so only the
        // last piece may be shorter than the buffer.
        if (!this.sendChunk(java.util.Arrays.copyOf(dataBytes, amountRead), chunkNum, numPackets)) {
          this.fail(SendError.IO_ERROR);
          break;
        }
        chunkNum++;
      }
    } catch (final IOException e) {
      // An IOException from reading or closing the stream is IO_ERROR; a RuntimeException, such as
      // a failed blockingGet while opening it, is FILE_NOT_FOUND.
      this.fail(SendError.IO_ERROR);
    } catch (final RuntimeException e) {
      this.fail(SendError.FILE_NOT_FOUND);
    }
  }

  /**
   * Can be reached more than once, from run and from FailTask: clearing running stops later
   * progress, the emitter guard lets only the first error through, and finished makes the mode 1
   * share update and the mode 0 dispatch happen once.
   */
  public void fail(final SendError error) {
    this.setRunning(false);
    if (sendType == 2) {
      synchronized (emitter) {
        if (!emitter.hasValue() && !emitter.hasThrowable()) {
          emitter.onError(new Throwable(error.name()));
        }
      }
    }
    if (!this.finished) {
      this.finished = true;
      Objects.toString(error);
      switch (sendType) {
        case 1 -> {
          ChatModel.getInstance().updateShareState(peerId, ChatShareItem.ShareState.SEND_FAILED,
              0);
        }
        case 0 -> {
          CommandQueue.getInstance().dispatch("PPPU", new String[] { "-1" });
        }
        default -> {
        }
      }
    }
    // Runs on every call, matching the setVisible(true) at the start of run.
    if (sendType == 0) {
      ImageCacheManager.getInstance().setVisible(false);
    }
  }

  /**
   * Runs when a request fails; it acts only while the task is not cancelled and cancels it before
   * calling fail, and its callback is the piece's subject (null for the header and the profile
   * update), whose error releases run if it is waiting on that piece.
   */
  public static class FailTask implements Runnable {
    private final io.reactivex.rxjava3.subjects.CompletableSubject callback;
    private final HeartbeatMonitor sender;

    public FailTask(final io.reactivex.rxjava3.subjects.CompletableSubject callback, final HeartbeatMonitor sender) {
      super();
      this.callback = callback;
      this.sender = sender;
    }

    @Override
    public void run() {
      if (!sender.isCancelled()) {
        sender.cancel();
        sender.fail(SendError.PACKET_FAILED_TO_SEND);
        if (callback != null) {
          callback.onError(new Throwable(SendError.PACKET_FAILED_TO_SEND.name()));
        }

      }
    }
  }

  /**
   * Runs when a piece that got a progress report is acknowledged; it publishes progress and
   * completes the subject only while the transfer is running, not succeeded and not cancelled, and
   * leaves 100 to onUploadComplete and to the SENT update in run.
   */
  public static class CompleteTask implements Runnable {
    private final int percent;
    private final io.reactivex.rxjava3.subjects.CompletableSubject callback;
    private final HeartbeatMonitor sender;

    public CompleteTask(final io.reactivex.rxjava3.subjects.CompletableSubject callback, final HeartbeatMonitor sender,
        final int percent) {
      super();
      this.callback = callback;
      this.sender = sender;
      this.percent = percent;
    }

    @Override
    public void run() {
      if (!sender.isCancelled() && isRunning(sender) && !isSucceeded(sender)) {
        sender.getSendType();
        sender.getPeerId();
        switch (sender.getSendType()) {
          case 1 -> {
            if (percent < 100) {
              ChatModel.getInstance().updateShareState(sender.getPeerId(),
                  ChatShareItem.ShareState.SENDING, percent);
            }
          }
          case 0 -> {
            if (percent < 100) {
              CommandQueue.getInstance().dispatch("PPPU",
                  new String[] { String.valueOf(percent) });
            }
          }
          default -> {
          }
        }
        callback.onComplete();
      }
    }
  }
}
