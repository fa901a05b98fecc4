/*
 * Models the stages of an edit as immutable value objects: an abstract base with five final
 * subclasses for loading, ready source media, processing progress, a processed output and an
 * error. Each subclass rejects null for every non-primitive field when it is built. It defines
 * equals, hashCode and toString over all of its fields, so two states with equal fields compare
 * equal and hash alike. Every subclass constructor calls super(null), which selects the marker
 * overload; that overload only forwards to the no-argument constructor.
 */
package app.transcode;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import utils.file.FileHandle;

import android.graphics.Bitmap;

import java.io.File;
import java.util.List;

public abstract class EditState {
   public EditState() {
   }

   /**
    * The marker is never read and callers pass null; the parameter only gives subclasses a
    * one-argument overload to target with super(null).
    */
   public EditState(DefaultConstructorMarker $constructor_marker) {
      this();
   }

   /**
    * Wraps a failure; equality delegates to the Throwable's own equals, which Throwable inherits
    * from Object, so two separately created exceptions with the same message are not equal unless
    * their class overrides equals.
    */
   public static final class ErrorState extends EditState {
      public final Throwable error;

      public ErrorState(Throwable error) {
         super(null);
         // Fails at once on a null error, which lets equals, hashCode and toString use the field
         // without null checks.
         Intrinsics.checkNotNullParameter(error, "error");
         this.error = error;
      }

      @Override
      public boolean equals(Object o) {
         if (this == o) {
            return true;
         } else if (!(o instanceof EditState.ErrorState)) {
            return false;
         } else {
            EditState.ErrorState other = (EditState.ErrorState)o;
            return Intrinsics.areEqual(this.error, other.error);
         }
      }

      @Override
      public int hashCode() {
         return this.error.hashCode();
      }

      @Override
      public String toString() {
         return "Error(error=" + this.error + ")";
      }
   }

   public static final class LoadingState extends EditState {
      public final String message;

      public LoadingState(String message) {
         super(null);
         Intrinsics.checkNotNullParameter(message, "message");
         this.message = message;
      }

      // Default-argument constructor: bit 0 of the mask selects the empty message.
      public LoadingState(String message, int mask, DefaultConstructorMarker marker) {
         // When bit 0 is clear the given message is forwarded unchanged, so a null message still
         // fails the check in the one-argument constructor; for example mask 1 with message "x"
         // yields an empty message, and the marker is ignored.
         this((mask & 1) != 0 ? "" : message);
      }

      @Override
      public boolean equals(Object o) {
         if (this == o) {
            return true;
         } else if (!(o instanceof EditState.LoadingState)) {
            return false;
         } else {
            EditState.LoadingState other = (EditState.LoadingState)o;
            return Intrinsics.areEqual(this.message, other.message);
         }
      }

      @Override
      public int hashCode() {
         // Uses the message alone, matching equals, so two loading states with the same text hash
         // alike.
         return this.message.hashCode();
      }

      @Override
      public String toString() {
         return "Loading(message=" + this.message + ")";
      }
   }

   /**
    * Describes a finished output; two instances are equal only when the handles are equal by
    * FileHandle's equals and both the duration and the byte size match exactly.
    */
   public static final class ProcessedState extends EditState {
      public final long durationMs;
      public final FileHandle outputFileHandle;
      public final long fileSizeBytes;

      public ProcessedState(FileHandle outputFileHandle, long durationMs, long fileSizeBytes) {
         super(null);
         Intrinsics.checkNotNullParameter(outputFileHandle, "outputFileHandle");
         this.outputFileHandle = outputFileHandle;
         this.durationMs = durationMs;
         this.fileSizeBytes = fileSizeBytes;
      }

      public final FileHandle getOutputFileHandle() {
         return this.outputFileHandle;
      }

      @Override
      public boolean equals(Object o) {
         if (this == o) {
            return true;
         } else if (!(o instanceof EditState.ProcessedState)) {
            return false;
         } else {
            EditState.ProcessedState other = (EditState.ProcessedState)o;
            if (!Intrinsics.areEqual(this.outputFileHandle, other.outputFileHandle)) {
               return false;
            } else if (this.durationMs != other.durationMs) {
               return false;
            } else {
               return this.fileSizeBytes == other.fileSizeBytes;
            }
         }
      }

      @Override
      public int hashCode() {
         // Fields fold left with multiplier 31 and int wrap-around: a handle hash h, duration 1000
         // and size 0 give (h*31 + 1000)*31 + 0, since Long.hashCode of a small non-negative long
         // is the value itself.
         return (this.outputFileHandle.hashCode() * 31 + Long.hashCode(this.durationMs)) * 31 + Long.hashCode(this.fileSizeBytes);
      }

      @Override
      public String toString() {
         return "Processed(outputFileHandle="
            + this.outputFileHandle
            + ", durationMs="
            + this.durationMs
            + ", fileSizeBytes="
            + this.fileSizeBytes
            + ")";
      }
   }

   public static final class ProcessingState extends EditState {
      public final String description;
      public final float progress;

      /**
       * Stores progress as given; no range is enforced here, so any bounds on it come from the
       * code that builds the state.
       */
      public ProcessingState(float progress, String description) {
         super(null);
         Intrinsics.checkNotNullParameter(description, "description");
         this.progress = progress;
         this.description = description;
      }

      public final String getDescription() {
         return this.description;
      }

      public final float getProgress() {
         return this.progress;
      }

      @Override
      public boolean equals(Object o) {
         if (this == o) {
            return true;
         } else if (!(o instanceof EditState.ProcessingState)) {
            return false;
         } else {
            EditState.ProcessingState other = (EditState.ProcessingState)o;
            // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, matching
            // floatToIntBits in hashCode, so states that are equal always produce the same hash.
            if (Float.compare(this.progress, other.progress) != 0) {
               return false;
            } else {
               return Intrinsics.areEqual(this.description, other.description);
            }
         }
      }

      @Override
      public int hashCode() {
         return Float.floatToIntBits(this.progress) * 31 + this.description.hashCode();
      }

      @Override
      public String toString() {
         return "Processing(progress=" + this.progress + ", description=" + this.description + ")";
      }
   }

   /**
    * Holds probed source media: duration, dimensions, audio presence, byte size, thumbnail bitmaps
    * and a temporary file; the list reference is kept as passed in, with no copy made.
    */
   public static final class ReadyState extends EditState {
      public final long durationMs;
      public final int height;
      public final boolean hasAudio;
      public final long fileSizeBytes;
      public final List<? extends Bitmap> thumbnails;
      public final File tempFile;
      public final int width;

      public ReadyState(long durationMs, int width, int height, boolean hasAudio, long fileSizeBytes, List<? extends Bitmap> thumbnails, File tempFile) {
         super(null);
         Intrinsics.checkNotNullParameter(thumbnails, "thumbnails");
         Intrinsics.checkNotNullParameter(tempFile, "tempFile");
         this.durationMs = durationMs;
         this.width = width;
         this.height = height;
         this.hasAudio = hasAudio;
         this.fileSizeBytes = fileSizeBytes;
         this.thumbnails = thumbnails;
         this.tempFile = tempFile;
      }

      public final long getDurationMs() {
         return this.durationMs;
      }

      public final boolean getHasAudio() {
         return this.hasAudio;
      }

      public final List<? extends Bitmap> getThumbnails() {
         return this.thumbnails;
      }

      @Override
      public boolean equals(Object o) {
         if (this == o) {
            return true;
         } else if (!(o instanceof EditState.ReadyState)) {
            return false;
         } else {
            EditState.ReadyState other = (EditState.ReadyState)o;
            if (this.durationMs != other.durationMs) {
               return false;
            } else if (this.width != other.width) {
               return false;
            } else if (this.height != other.height) {
               return false;
            } else if (this.hasAudio != other.hasAudio) {
               return false;
            } else if (this.fileSizeBytes != other.fileSizeBytes) {
               return false;
            } else if (!Intrinsics.areEqual(this.thumbnails, other.thumbnails)) {
               return false;
            } else {
               return Intrinsics.areEqual(this.tempFile, other.tempFile);
            }
         }
      }

      @Override
      public int hashCode() {
         // Each field joins as acc*31 + hash in the same order equals checks them; for example
         // duration 0, width 2 and height 3 give (0*31 + 2)*31 + 3 = 65 before the remaining
         // fields fold in.
         return (((((Long.hashCode(this.durationMs) * 31 + this.width) * 31 + this.height) * 31 + Boolean.hashCode(this.hasAudio))
                     * 31
                  + Long.hashCode(this.fileSizeBytes))
               * 31
            + this.thumbnails.hashCode())
         * 31
         + this.tempFile.hashCode();
      }

      @Override
      public String toString() {
         return "Ready(durationMs="
            + this.durationMs
            + ", width="
            + this.width
            + ", height="
            + this.height
            + ", hasAudio="
            + this.hasAudio
            + ", fileSizeBytes="
            + this.fileSizeBytes
            + ", thumbnails="
            + this.thumbnails
            + ", tempFile="
            + this.tempFile
            + ")";
      }
   }
}
