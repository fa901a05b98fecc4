/*
 * Zero-argument function that hands a ViewModelLazy the owning activity's ViewModelStore on each
 * call, so the lazily created view model is kept in that activity's store.
 */
package im.twogo.godroid.activities.permissions;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModelStore;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.NotNull;

public final class ViewModelStoreProvider extends Lambda implements Function0 {
    final ComponentActivity owner;

    public ViewModelStoreProvider(ComponentActivity owner) {
        super(0);
        this.owner = owner;
    }

    @Override
    @NotNull
    public ViewModelStore invoke() {
        return this.owner.getViewModelStore();
    }
}
