/*
 * Supplies FileViewModel instances to a ViewModelProvider, carrying the application and file
 * handle that the view model's constructor needs.
 */
package app.file;

import android.app.Application;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;


import androidx.lifecycle.viewmodel.CreationExtras;

import utils.file.FileHandle;

public final class FileViewModelFactory implements ViewModelProvider.Factory {
    public final Application application;
    public final FileHandle fileHandle;

    public FileViewModelFactory(Application application, FileHandle fileHandle) {
        this.application = application;
        this.fileHandle = fileHandle;
    }

    /**
     * The requested class is ignored; every call builds a new FileViewModel.
     */
    @Override
    public ViewModel create(Class modelClass) {
        return new FileViewModel(this.application, this.fileHandle);
    }


    /**
     * The interface default forwards to create(Class), so this path also ends in the method above.
     */
    @Override
    public ViewModel create(Class cls, CreationExtras extras) {
        return ViewModelProvider.Factory.super.create(cls, extras);
    }
}
