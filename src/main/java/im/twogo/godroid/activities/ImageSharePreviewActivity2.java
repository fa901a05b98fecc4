/*
 * Hosts ImageSharePreviewFragment and turns the fragment's result into this activity's result.
 * Callers start it through the companion's startActivityForResult, which stores a parcelable
 * FileHandle and an int source as extras. The lazy properties read those back, and onCreate hands
 * them to the fragment. When the fragment posts a result under the request key, an OK result
 * becomes RESULT_OK with the ShareResult wrapped by ResultIntent, anything else becomes
 * RESULT_CANCELED, and the activity finishes.
 */
package im.twogo.godroid.activities;

import kotlin.Lazy;

import app.resources.LayoutIds;
import app.resources.ViewIds;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import fragments.GoFragment;

import app.db.ThemeUtils;

import app.file.ImageSharePreviewFragment;

import utils.file.FileHandle;

public final class ImageSharePreviewActivity2 extends GoActivity {
    private static final String EXTRA_FILE_HANDLE = "extra_file_handle";
    private static final String EXTRA_SOURCE = "extra_source";
    public static final Companion Companion = new Companion();
    /**
     * Both values are read from the intent extras on first access. The handle extra is required,
     * while source falls back to 0 when it is absent.
     */
    private final Lazy fileHandleLazy = lazyRequireParcelableArgument(EXTRA_FILE_HANDLE, FileHandle.class);
    private final Lazy sourceLazy = lazyIntArgument(EXTRA_SOURCE, 0);

    public static final class Companion {
        private Companion() {
        }

        public final void startActivityForResult(Activity activity, int requestCode, FileHandle fileHandle, int source) {
            final Intent intent = new Intent(activity, ImageSharePreviewActivity2.class);
            intent.putExtra(ImageSharePreviewActivity2.EXTRA_FILE_HANDLE, fileHandle);
            intent.putExtra(ImageSharePreviewActivity2.EXTRA_SOURCE, source);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    public static final void startActivityForResult(Activity activity, int requestCode, FileHandle fileHandle, int source) {
        Companion.startActivityForResult(activity, requestCode, fileHandle, source);
    }

    public final FileHandle getFileHandle() {
        return (FileHandle) this.fileHandleLazy.getValue();
    }

    public final int getSource() {
        return ((Number) this.sourceLazy.getValue()).intValue();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyThemeNoActionBar(this);
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_image_share_preview);
        // With this activity as the lifecycle owner, results are delivered only while it is at
        // least started.
        getSupportFragmentManager().setFragmentResultListener("image_share_preview_request_key", this, (key, bundle) -> {
            GoFragment.Companion companion = GoFragment.Companion;
            if (companion.isResultOk(bundle)) {
                // -1 and 0 are the values of RESULT_OK and RESULT_CANCELED.
                setResult(-1, ResultIntent.forResult(companion.requireParcelableResult(bundle, ImageSharePreviewFragment.ShareResult.class)));
            } else {
                setResult(0);
            }
            finish();
        });
        // On recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(ViewIds.image_share_preview_fragment_container, ImageSharePreviewFragment.Companion.newInstance(getFileHandle(), getSource()), ImageSharePreviewFragment.TAG).commit();
        }
    }
}
