/*
 * Supplies the activity's default ViewModelProvider.Factory to ViewModelLazy. The factory is read
 * from the activity each time this is invoked, not at construction.
 */
package im.twogo.godroid.vip.promotion;

import androidx.lifecycle.ViewModelProvider;

import kotlin.jvm.internal.Lambda;

import kotlin.jvm.functions.Function0;

import androidx.activity.ComponentActivity;

public final class DefaultFactoryGetter extends Lambda implements Function0 {
    public final ComponentActivity activity;

    public DefaultFactoryGetter(ComponentActivity activity) {
        super(0);
        this.activity = activity;
    }

    @Override
    public final ViewModelProvider.Factory invoke() {
        return activity.getDefaultViewModelProviderFactory();
    }
}
