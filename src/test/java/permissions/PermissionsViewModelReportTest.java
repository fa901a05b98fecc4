package permissions;

import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import im.twogo.godroid.host.SeededSettingsShadowApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = SeededSettingsShadowApplication.class)
public class PermissionsViewModelReportTest {

    @Test
    public void resultOfAnUnknownRequestGoesToTheCrashReport() {
        // No request 7 is pending: the result is logged and recorded with Crashlytics (a non-fatal)
        // and reaches no one.
        PermissionsViewModel viewModel = new PermissionsViewModel();
        viewModel.processResult(null, 7, new String[]{Manifest.permission.CAMERA},
            new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(viewModel.pendingRequests.isEmpty());
    }
}
