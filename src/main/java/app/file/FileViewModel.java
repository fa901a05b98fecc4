/*
 * Loads one file in the background and exposes the outcome as a flow of FileLoadState values. The
 * constructor publishes a loading state, then hands loadFile to ThreadUtils.runOffMainThread.
 * loadFile calls resolveHandle, which blocks on RxJava calls while it either copies the file to a
 * new share image or writes a scaled JPEG, then replaces the state with a success or an error.
 * FileViewModelFactory builds instances with the application and the handle to load.
 */
package app.file;

import android.app.Application;
import android.content.ContentResolver;

import androidx.lifecycle.AndroidViewModel;

import kotlin.jvm.internal.DefaultConstructorMarker;

import app.image2.ImageUtils;

import im.twogo.godroid.GoApp;

import java.util.Objects;

import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

import app.db.ThreadUtils;

import utils.file.FileHandle;

/**
 * Each instance loads one file once, starting in the constructor. The state field is the same flow
 * object as mutableState, published through the StateFlow type.
 */
public final class FileViewModel extends AndroidViewModel {
    public static final Companion Companion = new Companion(null);
    public final Application application;
    public final FileHandle fileHandle;
    public final StateFlow<FileLoadState> state;
    /**
     * Field initializers run after super(application) and before the constructor body, so this
     * flow already exists when the body assigns it to state and starts the load; its first value
     * is LoadingState with loading=true, chosen through the default-argument mask.
     */
    public final MutableStateFlow mutableState = StateFlowKt.MutableStateFlow(new FileLoadState.LoadingState(false, 1, null));

    public static final class Companion {
        public Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    public FileViewModel(Application application, FileHandle fileHandle) {
        super(application);
        this.application = application;
        this.fileHandle = fileHandle;
        this.state = this.mutableState;
        // The load must leave the main thread because resolveHandle waits on blockingGet and
        // blockingAwait.
        ThreadUtils.runOffMainThread(new Runnable() {
            @Override
            public final void run() {
                FileViewModel.loadFile(FileViewModel.this);
            }
        });
    }

    // Creates a new share file from the given handle and returns its handle.
    public final FileHandle resolveHandle(ContentResolver contentResolver, FileHandle fileHandle) throws Throwable {
        ContentResolver appResolver = GoApp.getAppInstance().getContentResolver();
        // Image metadata is read with the application-wide resolver rather than the parameter, on
        // the io scheduler, and this call waits for the result.
        Object metaData = fileHandle.imageMetaDataJvm(appResolver).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).blockingGet();
        // When no transform is needed, the bytes are copied unchanged into a share image that
        // keeps the original name; otherwise an unnamed share image receives a scaled JPEG
        // rendering.
        if (!ImageUtils.needsTransform((ImageUtils.ExtendedImageInfo) metaData)) {
            Object name = fileHandle.nameJvm(contentResolver).blockingGet();
            Object created = FileHandle.Companion.forShareImageJvm(contentResolver, (String) name).blockingGet();
            FileHandle target = (FileHandle) created;
            FileHandle.Companion.copyJvm(contentResolver, fileHandle, target).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).blockingAwait();
            return target;
        }
        Object created = FileHandle.Companion.forShareImageJvm(contentResolver, null).blockingGet();
        FileHandle converted = (FileHandle) created;
        ImageUtils.saveScaledJpeg(GoApp.getAppInstance().getContentResolver(), fileHandle, converted);
        return converted;
    }

    public final StateFlow<FileLoadState> getState() {
        return this.state;
    }

    public static final void loadFile(FileViewModel viewModel) {
        try {
            System.currentTimeMillis();
            FileHandle fileHandle = viewModel.fileHandle;
            Objects.toString(fileHandle);
            ContentResolver contentResolver = viewModel.application.getContentResolver();
            FileHandle resolved = viewModel.resolveHandle(contentResolver, fileHandle);
            FileHandle original = viewModel.fileHandle;
            System.currentTimeMillis();
            Objects.toString(original);
            Objects.toString(resolved);
            viewModel.mutableState.setValue(new FileLoadState.SuccessState(resolved));
            return;
        } catch (Throwable error) {
            Objects.toString(viewModel.fileHandle);
            viewModel.mutableState.setValue(new FileLoadState.ErrorState(error));
        }
    }
}
