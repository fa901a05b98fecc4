/*
 * Supplies CreationExtras to ViewModelLazy: an optional producer is asked first, and a null
 * producer or a null result from it falls back to the activity's default extras. StoreActivity
 * passes no producer, so in that use this always returns the defaults.
 */
package im.twogo.godroid.store.ui;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.viewmodel.CreationExtras;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ViewModelCreationExtrasProvider extends Lambda implements Function0 {
    public final Function0 extrasProducer;
    public final ComponentActivity activity;

    public ViewModelCreationExtrasProvider(Function0 noArgFunction, ComponentActivity componentActivity) {
        super(0);
        this.extrasProducer = noArgFunction;
        this.activity = componentActivity;
    }

    @Override
    public final CreationExtras invoke() {
        Function0 noArgFunction = this.extrasProducer;
        if (noArgFunction != null) {
            CreationExtras creationExtras = (CreationExtras) noArgFunction.invoke();
            if (creationExtras != null) {
                return creationExtras;
            }
        }
        return this.activity.getDefaultViewModelCreationExtras();
    }

}
