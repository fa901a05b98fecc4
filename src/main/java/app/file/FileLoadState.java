/*
 * Models the three states of loading a file as an abstract base with three final subclasses.
 * LoadingState holds a flag, ErrorState holds the Throwable that ended the load, and SuccessState
 * holds the resulting FileHandle. Each subclass has value-style equals, hashCode and toString over
 * its single field, so two states with equal contents compare equal. This matters when they are
 * published through a state flow, which drops a new value equal to the current one.
 */
package app.file;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import utils.file.FileHandle;

public abstract class FileLoadState {
    public FileLoadState() {
    }

    /**
     * Marker-taking constructor used by the subclasses, which all call super(null); it only
     * delegates to the no-argument constructor.
     */
    public /* synthetic */ FileLoadState(DefaultConstructorMarker defaultConstructorMarker) {
        this();
    }

    public static final class LoadingState extends FileLoadState {
        public final boolean loading;

        // Default-argument constructor: bit 0 of the mask selects the default value (true).
        public /* synthetic */ LoadingState(boolean loading, int mask, DefaultConstructorMarker defaultConstructorMarker) {
            // Bit 0 of the mask replaces the passed value with true, so new LoadingState(false, 1,
            // null) yields loading=true, while a mask of 0 keeps the given value.
            this((mask & 1) != 0 ? true : loading);
        }

        public LoadingState(boolean loading) {
            super(null);
            this.loading = loading;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            return (obj instanceof LoadingState) && this.loading == ((LoadingState) obj).loading;
        }

        @Override
        public int hashCode() {
            return Boolean.hashCode(this.loading);
        }

        @Override
        public String toString() {
            return "Loading(loading=" + this.loading + ")";
        }
    }

    public static final class ErrorState extends FileLoadState {
        public final Throwable error;

        public ErrorState(Throwable error) {
            super(null);
            this.error = error;
        }

        public final Throwable getError() {
            return this.error;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            // Intrinsics.areEqual compares null-safely, so two ErrorStates with null errors are
            // equal; otherwise Throwable.equals decides, which falls back to identity unless the
            // throwable class overrides it.
            return (obj instanceof ErrorState) && Intrinsics.areEqual(this.error, ((ErrorState) obj).error);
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

    public static final class SuccessState extends FileLoadState {
        public final FileHandle fileHandle;

        public SuccessState(FileHandle fileHandle) {
            super(null);
            this.fileHandle = fileHandle;
        }

        public final FileHandle getFileHandle() {
            return this.fileHandle;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            return (obj instanceof SuccessState) && Intrinsics.areEqual(this.fileHandle, ((SuccessState) obj).fileHandle);
        }

        @Override
        public int hashCode() {
            return this.fileHandle.hashCode();
        }

        @Override
        public String toString() {
            return "Success(fileHandle=" + this.fileHandle + ")";
        }
    }
}
