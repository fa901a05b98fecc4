/*
 * Supplies CreationExtras when ViewModelLazy creates a view model. It uses the producer's result
 * if the producer exists and returns non-null; otherwise it falls back to the activity's default
 * creation extras.
 */
package im.twogo.godroid.vip.promotion;

import kotlin.jvm.internal.Lambda;

import kotlin.jvm.functions.Function0;

import androidx.activity.ComponentActivity;

import androidx.lifecycle.viewmodel.CreationExtras;

public final class CreationExtrasGetter extends Lambda implements Function0 {
    public final Function0 extrasProducer;
    public final ComponentActivity activity;

    public CreationExtrasGetter(Function0 producer, ComponentActivity activity) {
        super(0);
        this.extrasProducer = producer;
        this.activity = activity;
    }

    @Override
    public final CreationExtras invoke() {
        // VipContextualPresentationDialog passes a null producer, so it always gets the activity
        // defaults.
        if (this.extrasProducer != null) {
            CreationExtras extras = (CreationExtras) this.extrasProducer.invoke();
            if (extras != null) {
                return extras;
            }
        }
        return this.activity.getDefaultViewModelCreationExtras();
    }
}
