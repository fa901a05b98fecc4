/*
 * ViewModelProvider factory that builds a StoreViewModel from the configuration it was given,
 * whatever class is requested.
 */
package purchase.store;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.viewmodel.CreationExtras;

import kotlin.jvm.internal.Intrinsics;

public final class StoreViewModelFactory implements ViewModelProvider.Factory {
    public final StoreConfiguration configuration;

    public StoreViewModelFactory(StoreConfiguration configuration) {
        Intrinsics.checkNotNullParameter(configuration, "configuration");
        this.configuration = configuration;
    }

    @Override // androidx.lifecycle.ViewModelProvider.Factory
    public ViewModel create(Class modelClass) {
        Intrinsics.checkNotNullParameter(modelClass, "modelClass");
        // modelClass is only null-checked. The result is always a StoreViewModel, so callers must
        // request that type.
        return new StoreViewModel(this.configuration);
    }

    @Override // androidx.lifecycle.ViewModelProvider.Factory
    public ViewModel create(Class modelClass, CreationExtras extras) {
        // Defers to the interface default, which falls back to the single-argument create above.
        return ViewModelProvider.Factory.super.create(modelClass, extras);
    }
}
