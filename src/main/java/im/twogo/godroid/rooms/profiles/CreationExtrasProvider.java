/*
 * Supplies the CreationExtras for creating a fragment's view model. It uses the producer's extras
 * when it yields any, and otherwise the host activity's default extras, which match the
 * activity-scoped store.
 */
package im.twogo.godroid.rooms.profiles;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.viewmodel.CreationExtras;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

public final class CreationExtrasProvider extends Lambda implements Function0 {
    public final Function0 extrasProducer;
    public final Fragment fragment;

    public CreationExtrasProvider(Function0 extrasProducer, Fragment fragment) {
        super(0);
        this.extrasProducer = extrasProducer;
        this.fragment = fragment;
    }

    @Override
    public final CreationExtras invoke() {
        CreationExtras defaultViewModelCreationExtras;
        Function0 producer = this.extrasProducer;
        // A null producer, or one that returns null, falls through to the activity.
        // RoomMemberProfilesFragment passes null, so for it the activity's extras are always used.
        if (producer != null && (defaultViewModelCreationExtras = (CreationExtras) producer.invoke()) != null) {
            return defaultViewModelCreationExtras;
        }
        return this.fragment.requireActivity().getDefaultViewModelCreationExtras();
    }
}
