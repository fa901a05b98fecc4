/*
 * Zero-argument function that returns the owning activity's default ViewModel factory each time it
 * is invoked, serving as the factory supplier for a ViewModelLazy.
 */
package im.twogo.godroid.activities.permissions;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModelProvider;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.NotNull;

public final class DefaultViewModelFactoryProvider extends Lambda implements Function0 {
    final ComponentActivity owner;

    public DefaultViewModelFactoryProvider(ComponentActivity owner) {
        // Arity 0 matches Function0.
        super(0);
        this.owner = owner;
    }

    @Override
    @NotNull
    public ViewModelProvider.Factory invoke() {
        return this.owner.getDefaultViewModelProviderFactory();
    }
}
