/*
 * Creates FriendRequestViewModel instances for ViewModelProvider, passing along the starting
 * contact given at construction.
 */
package friendrequest;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import kotlin.jvm.internal.Intrinsics;

import app.db.Jid;

public final class FriendRequestViewModelFactory implements ViewModelProvider.Factory {
    public final Jid beginWith;

    public FriendRequestViewModelFactory(Jid beginWith) {
        Intrinsics.checkNotNullParameter(beginWith, "beginWith");
        this.beginWith = beginWith;
    }

    @Override
    public ViewModel create(Class modelClass) {
        Intrinsics.checkNotNullParameter(modelClass, "modelClass");
        // modelClass is ignored, so any requested class receives a FriendRequestViewModel.
        return new FriendRequestViewModel(this.beginWith);
    }
}
