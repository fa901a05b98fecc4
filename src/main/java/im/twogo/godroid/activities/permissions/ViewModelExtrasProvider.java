/*
 * Zero-argument function that supplies ViewModel creation extras to a ViewModelLazy, using the
 * extras from an optional producer when present and otherwise the owning activity's default
 * extras.
 */
package im.twogo.godroid.activities.permissions;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.viewmodel.CreationExtras;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.NotNull;

public final class ViewModelExtrasProvider extends Lambda implements Function0 {
    final Function0 extrasProducer;
    final ComponentActivity owner;

    public ViewModelExtrasProvider(Function0 extrasProducer, ComponentActivity owner) {
        super(0);
        this.extrasProducer = extrasProducer;
        this.owner = owner;
    }

    @Override
    @NotNull
    public CreationExtras invoke() {
        CreationExtras extras;
        Function0 producer = this.extrasProducer;
        // Falls back in both cases, either when the producer is null, as GoPermissionsActivity
        // passes it, or when the producer returns null; only a non-null result from the producer
        // is used.
        return (producer == null || (extras = (CreationExtras) producer.invoke()) == null) ? this.owner.getDefaultViewModelCreationExtras() : extras;
    }
}
