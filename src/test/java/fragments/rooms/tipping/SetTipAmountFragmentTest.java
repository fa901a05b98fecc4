package fragments.rooms.tipping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import app.resources.ViewIds;
import app.room.join.TipInformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SetTipAmountFragmentTest {

    @Test
    public void anAmountAboveTheMaximumIsRefusedAndAnAllowedOneIsTheResult() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Bundle[] result = new Bundle[1];
        activity.getSupportFragmentManager().setFragmentResultListener(SetTipAmountFragment.REQUEST_KEY, activity,
                (key, bundle) -> result[0] = bundle);
        SetTipAmountFragment dialog = SetTipAmountFragment.newInstance(new TipInformation(5, 20));
        dialog.show(activity.getSupportFragmentManager(), SetTipAmountFragment.getFRAGMENT_TAG());
        shadowOf(Looper.getMainLooper()).idle();

        View view = dialog.requireView();
        EditText input = view.findViewById(ViewIds.set_tip_amount_input);
        assertEquals("5", input.getText().toString());

        input.setText("25");
        view.findViewById(ViewIds.set_tip_amount_actions_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(result[0]);
        assertEquals(View.VISIBLE, view.findViewById(ViewIds.set_tip_amount_maximum).getVisibility());

        input.setText("12.5");
        view.findViewById(ViewIds.set_tip_amount_actions_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SetTipAmountFragment.resultOk(result[0]));
        assertEquals(12.5, SetTipAmountFragment.result(result[0]).getDefaultOrCurrent(), 0);
        assertEquals(20, SetTipAmountFragment.result(result[0]).getMaximum(), 0);
    }
}
