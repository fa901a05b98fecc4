package imagepicker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OptionAdapterTest {

    @Test
    public void trailingCellFollowsTheOptionsUntilTheNextShow() {
        OptionAdapter adapter = new OptionAdapter(RuntimeEnvironment.getApplication());
        ImagePickerOption one = new ImagePickerOption(Uri.parse("https://example.test/1.png"));
        adapter.showOptions(Arrays.asList(one), false);
        assertEquals(1, adapter.getItemCount());

        adapter.showEmptyState();
        assertEquals(2, adapter.getItemCount());
        adapter.beginLoading();
        assertEquals(2, adapter.getItemCount());

        // The defaults form leaves the "more" tile off.
        OptionAdapter.showOptions$default(adapter, Arrays.asList(one, one), true, 2, null);
        assertEquals(2, adapter.getItemCount());
        assertNull(adapter.getSelectedOptions());
    }
}
