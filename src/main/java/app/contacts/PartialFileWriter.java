/*
 * Writes a file into app-private storage from numbered chunks that arrive one call at a time, and
 * calls onComplete once the count of written chunks reaches the given total. chunkIndex holds the
 * index of the next chunk expected; any chunk with another index is dropped. abort closes the
 * stream, deletes an incomplete file and marks the writer cancelled, while reset clears the state
 * for a new attempt. State sits behind the instance monitor, and the file I/O runs outside it.
 */
package app.contacts;

import reporting.ErrorReporter;

import im.twogo.godroid.GoApp;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

abstract class PartialFileWriter {
   private FileOutputStream output;
   private int chunkIndex = 0;
   private boolean completed = false;
   private boolean active = false;
   private boolean cancelled = false;
   public final ImageRequestQueue.ImageSize listener;
   public final String key;
   public final String fileName;
   private int retryCount;

   public PartialFileWriter(String key, ImageRequestQueue.ImageSize listener, String localPath) {
      this.listener = listener;
      this.key = key;
      this.fileName = localPath;
   }

   private synchronized int getChunkCount() {
      return this.chunkIndex;
   }

   private synchronized int nextChunk() {
      return ++this.chunkIndex;
   }

   /**
    * The stream is opened only when nothing has been written yet and chunk 0 arrives; mode 0 is
    * private mode, which overwrites any earlier file.
    */
   public void writeChunk(int total, int chunkIndex, byte[] chunkData) {
      synchronized (this) {
         if (this.cancelled) {
            this.active = false;
            return;
         }
      }

      // A chunk that arrives after completion only repeats the onComplete call.
      if (this.isCompleted()) {
         synchronized (this) {
            this.active = false;
         }

         this.onComplete(this.key, this.fileName, this.listener);
      } else {
         FileOutputStream out;
         if (this.getChunkCount() == 0 && chunkIndex == 0) {
            try {
               out = GoApp.getInstance().openFileOutput(this.fileName, 0);
               synchronized (this) {
                  this.output = out;
               }
            } catch (FileNotFoundException e) {
               ErrorReporter.getInstance().report(e);
               this.abort();
               return;
            }
         } else {
            synchronized (this) {
               out = this.output;
            }
         }

         synchronized (this) {
            // A repeated or out-of-order chunk is dropped. For example, while chunk 2 is expected,
            // chunk 3 is ignored.
            if (this.chunkIndex != chunkIndex) {
               return;
            }
         }

         try {
            out.write(chunkData);
         } catch (IOException e) {
            ErrorReporter.getInstance().report(e);
            this.abort();
            return;
         }

         // The count advances only after a successful write.
         if (this.nextChunk() == total) {
            // With total 3, the third write makes nextChunk return 3, so the stream is flushed and
            // closed and the writer completes.
            try {
               out.flush();
            } catch (IOException e) {
               // A failed flush aborts, and the finally block still closes the stream.
               this.abort();
               return;
            } finally {
               try {
                  out.close();
                  synchronized (this) {
                     this.output = null;
                  }
               } catch (IOException e) {
               }
            }

            synchronized (this) {
               this.active = false;
               this.completed = true;
            }

            this.onComplete(this.key, this.fileName, this.listener);
         }
      }
   }

   public synchronized int getRetryCount() {
      return this.retryCount;
   }

   public synchronized boolean isActive() {
      return this.active;
   }

   public synchronized boolean isCompleted() {
      return this.completed;
   }

   public synchronized boolean isCancelled() {
      return this.cancelled;
   }

   /**
    * Three retries is the limit.
    */
   public synchronized boolean isRetryLimitReached() {
      return this.getRetryCount() >= 3;
   }

   public synchronized void reset() {
      this.completed = false;
      this.active = false;
      this.cancelled = false;
      this.chunkIndex = 0;
   }

   public synchronized void activate() {
      this.active = true;
   }

   public synchronized void setRetryCount(int retryCount) {
      this.retryCount = retryCount;
   }

   /**
    * A completed file is kept; only an incomplete one is marked cancelled and deleted, once the
    * stream is closed outside the lock.
    */
   public void abort() {
      boolean completed;
      FileOutputStream output;
      synchronized (this) {
         completed = this.completed;
         output = this.output;
         this.output = null;
         this.active = false;
         this.chunkIndex = 0;
         if (!completed) {
            this.cancelled = true;
         }
      }

      if (output != null) {
         try {
            output.close();
         } catch (IOException e) {
         }
      }

      if (!completed) {
         GoApp.getInstance().deleteFile(this.fileName);
      }
   }

   public abstract void onComplete(String key, String fileName, ImageRequestQueue.ImageSize listener);
}
