/*
 * Hosts the card stack of room member profiles and shows the room cost explanation when the view
 * model asks for it. Its view model is resolved lazily from the host activity's store, extras and
 * factory, so it is the same instance the activity holds. On view creation it registers the cost
 * callback and, on first creation, adds RoomMemberProfileCardsFragment as a child.
 */
package im.twogo.godroid.rooms.profiles;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentViewModelLazyKt;

import rooms.profiles.RoomMemberProfilesViewModel;

import kotlin.Lazy;

import app.chat.room.RoomManager;
import app.db.ViewUtils;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.StringResources;
import app.resources.ViewIds;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

import fragments.GoLayoutFragment;

import im.twogo.godroid.activities.GoAlertDialogActivity;

public final class RoomMemberProfilesFragment extends GoLayoutFragment {
    public final Lazy viewModel$delegate;

    public RoomMemberProfilesFragment() {
        // The store, extras and factory all come from requireActivity, so the lazy must not be
        // read before the fragment is attached. The null producer makes CreationExtrasProvider
        // fall back to the activity.
        this.viewModel$delegate = FragmentViewModelLazyKt.createViewModelLazy(this, Reflection.getOrCreateKotlinClass(RoomMemberProfilesViewModel.class), new ViewModelStoreProvider(this), new CreationExtrasProvider(null, this), new ViewModelFactoryProvider(this));
    }

    public final RoomMemberProfilesViewModel getViewModel() {
        return (RoomMemberProfilesViewModel) this.viewModel$delegate.getValue();
    }

    @Override
    public int viewId() {
        return LayoutIds.fragment_room_member_profiles;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        RoomMemberProfilesViewModel viewModel = getViewModel();
        // The callback is set again on each view creation, which binds it to the current fragment
        // instance.
        viewModel.setOnCostDialogRequested((payForFirstSegment, payForSecondSegment) -> onCostDialogRequested(this, payForFirstSegment, payForSecondSegment));
        // The child stack is added only once, because after recreation the child fragment manager
        // restores it.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(ViewIds.room_member_profiles_stack_fragment_container, new RoomMemberProfileCardsFragment())
                    .commit();
        }
    }

    public static final void onCostDialogRequested(RoomMemberProfilesFragment fragment, int payForFirstSegment, int payForSecondSegment) {
        // Showing the dialog is routed through withResumed rather than run directly from the view
        // model callback.
        fragment.withResumed(() -> showCostDialog(fragment, payForFirstSegment, payForSecondSegment));
    }

    // Explains the cost of adding members, then stops the explanation from showing again.
    public static final void showCostDialog(RoomMemberProfilesFragment fragment, int payForFirstSegment, int payForSecondSegment) {
        String title = fragment.getString(StringResources.room_add_cost_title);
        Intrinsics.checkNotNullExpressionValue(title, "getString(...)");
        StringBuilder message = new StringBuilder();
        // The branch depends on which count is positive. For example, 0 and 3 give the free
        // first-segment text, a space and the paid second-segment text for 3. 2 and 0 give the
        // paid first-segment text for 2, the free second-segment text, four spaces and the free
        // third-segment text.
        if (payForFirstSegment == 0 && payForSecondSegment > 0) {
            message.append(fragment.getString(StringResources.room_add_cost_message_first_segment_free));
            message.append(" ");
            // getQuantityString picks the plural form by the count and also formats the count into
            // the text.
            message.append(fragment.getResources().getQuantityString(StringIds.room_add_cost_message_second_segment_paid, payForSecondSegment, Integer.valueOf(payForSecondSegment)));
        } else if (payForFirstSegment > 0 && payForSecondSegment == 0) {
            message.append(fragment.getResources().getQuantityString(StringIds.room_add_cost_message_first_segment_paid, payForFirstSegment, Integer.valueOf(payForFirstSegment)));
            message.append(" ");
            message.append(fragment.getString(StringResources.room_add_cost_message_second_segment_free));
            message.append("    ");
            message.append(fragment.getString(StringResources.room_add_cost_message_third_segment_free));
        } else if (payForFirstSegment > 0 && payForSecondSegment > 0) {
            message.append(fragment.getResources().getQuantityString(StringIds.room_add_cost_message_first_segment_paid, payForFirstSegment, Integer.valueOf(payForFirstSegment)));
            message.append(" ");
            message.append(fragment.getResources().getQuantityString(StringIds.room_add_cost_message_second_segment_paid, payForSecondSegment, Integer.valueOf(payForSecondSegment)));
            message.append("    ");
            message.append(fragment.getString(StringResources.room_add_cost_message_third_segment_free));
        }
        String messageStr = message.toString();
        Intrinsics.checkNotNullExpressionValue(messageStr, "toString(...)");
        // When no branch matches, such as when both counts are zero, the builder stays empty, and
        // the dialog is shown only when the text has length.
        if (ViewUtils.hasLength(messageStr)) {
            GoAlertDialogActivity.startGoAlertDialogActivity(fragment.requireActivity(), title, messageStr, true);
        }
        // Dismissal runs whether or not the dialog was shown.
        RoomManager.getInstance().dismissRoomCostExplanation();
    }

}
