/*
 * Builds VideoEditViewModel instances bound to the Application and FileHandle given at
 * construction, so a ViewModelProvider can create them. create ignores the requested class, and
 * the extras overload defers to the interface's default, which calls the one-argument create.
 */
package app.transcode;

import utils.file.FileHandle;

import android.app.Application;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProvider.Factory;

import androidx.lifecycle.viewmodel.CreationExtras;

import kotlin.jvm.internal.Intrinsics;

public final class VideoEditViewModelFactory implements ViewModelProvider.Factory {
    public final Application application;
    public final FileHandle fileHandle;

    public VideoEditViewModelFactory(Application application, FileHandle fileHandle) {
        Intrinsics.checkNotNullParameter(application, "application");
        Intrinsics.checkNotNullParameter(fileHandle, "fileHandle");
        this.application = application;
        this.fileHandle = fileHandle;
    }

    @Override
    public ViewModel create(Class modelClass) {
        Intrinsics.checkNotNullParameter(modelClass, "modelClass");
        // Each call builds a new instance, which starts its own analysis of the file at once.
        return new VideoEditViewModel(this.application, this.fileHandle);
    }


    @Override
    public ViewModel create(Class modelClass, CreationExtras extras) {
        return ViewModelProvider.Factory.super.create(modelClass, extras);
    }
}
