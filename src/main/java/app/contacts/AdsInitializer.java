/*
 * Singleton ad manager that starts the mobile ads SDK and turns numeric ad result codes into
 * readable names. Once the SDK reports it is initialised, debuggable builds register a hashed
 * device id as a test device, and only then is the optional listener told the state is
 * INITIALISED.
 */
package app.contacts;

import com.google.android.gms.ads.RequestConfiguration;

import android.app.Activity;

import app.db.ViewUtils;
import app.db.DebugBuildChecker;

import com.google.android.gms.ads.MobileAds;

import java.util.Collections;
import java.util.List;

public final class AdsInitializer extends AdManager {
    private static final AdsInitializer INSTANCE = new AdsInitializer();

    private AdsInitializer() {
    }

    public static AdsInitializer getInstance() {
        return INSTANCE;
    }

    // map an ad result code to its name
    @Override
    public String getSlotId(int resultCode) {
        // Codes 0 to 3 are error names, Activity.RESULT_OK (-1) is success and -2 means the
        // request was skipped; any other code, for example 4, yields null, so callers must handle
        // a null name.
        switch(resultCode) {
            case 0:
                return "ERROR_CODE_INTERNAL_ERROR";
            case 1:
                return "ERROR_CODE_INVALID_REQUEST";
            case 2:
                return "ERROR_CODE_NETWORK_ERROR";
            case 3:
                return "ERROR_CODE_NO_FILL";
            case Activity.RESULT_OK:
                return "SUCCESS";
            case -2:
                return "REQUEST_SKIPPED";
            default:
                return null;
        }
    }

    @Override
    public void initSdk(Activity context, final InitListener listener) { // triggers the initial sdk preparation
        MobileAds.initialize(context, initializationStatus -> {
            if(DebugBuildChecker.getInstance().isDebuggable()) {
                // Register this device as a test device for debuggable builds.
                String id = AdManager.getDeviceIdHash();
                // When ViewUtils.hasLength rejects the hash, the test-device setup is skipped and
                // the default request configuration stays in place.
                if(ViewUtils.hasLength(id)) {
                    List<String> testDeviceIds = Collections.singletonList(id);
                    RequestConfiguration configuration = new RequestConfiguration.Builder()
                            .setTestDeviceIds(testDeviceIds)
                            .build();
                    MobileAds.setRequestConfiguration(configuration);
                }
            }

            if(listener!=null){
                listener.onInitState(InitState.INITIALISED);
            }
        });
    }
}
