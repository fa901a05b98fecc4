/*
 * Hosts VideoSharePreviewFragment for one FileHandle passed as a parcelable extra, and turns the
 * fragment's result into this activity's result. Callers start it through startActivityForResult,
 * which stores the handle under the extra key; the lazy delegate reads it back when getFileHandle
 * is first called. onCreate registers a listener for the fragment result key, then adds the
 * fragment only on a fresh start, so a recreated activity reuses the restored fragment. An OK
 * result is forwarded as RESULT_OK with an intent built from it, anything else becomes
 * RESULT_CANCELED, and either way the activity finishes.
 */
package im.twogo.godroid.activities;

import app.transcode.VideoSharePreviewFragment;

import kotlin.Lazy;

import app.resources.LayoutIds;
import app.resources.ViewIds;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import fragments.GoFragment;

import app.db.ThemeUtils;

import utils.file.FileHandle;

public final class VideoSharePreviewActivity extends GoActivity {

    /**
     * The lazy delegate and Companion use the same string as a literal, so all three must stay
     * equal.
     */
    private static final String EXTRA_FILE_HANDLE = "extra_file_handle";
    public static final Companion Companion = new Companion(null);
    private final Lazy fileHandleDelegate = lazyRequireParcelableArgument(
            "extra_file_handle",
            FileHandle.class
    );

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyThemeNoActionBar(this);
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_video_share_preview);

        // Registered before the fragment is added, with this activity as the lifecycle owner of
        // the listener.
        getSupportFragmentManager().setFragmentResultListener(
                "video_share_preview_request_key",
                this,
                (requestKey, bundle) -> {
                    Intrinsics.checkNotNullParameter(requestKey, "<unused var>");
                    Intrinsics.checkNotNullParameter(bundle, "bundle");
                    if (GoFragment.Companion.isResultOk(bundle)) {
                        VideoSharePreviewFragment.Result result =
                                GoFragment.Companion.requireParcelableResult(
                                        bundle,
                                        VideoSharePreviewFragment.Result.class
                                );
                        setResult(RESULT_OK, ResultIntent.forResult(result));
                    } else {
                        setResult(RESULT_CANCELED);
                    }
                    finish();
                }
        );

        // On recreation the fragment manager restores the existing fragment, and adding it again
        // would create a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(
                            ViewIds.video_share_preview_fragment_container,
                            VideoSharePreviewFragment.Companion.newInstance(getFileHandle()),
                            VideoSharePreviewFragment.TAG
                    )
                    .commit();
        }
    }

    public static final void startActivityForResult(Activity activity, int requestCode, FileHandle fileHandle) {
        Companion.startActivityForResult(activity, requestCode, fileHandle);
    }

    public final FileHandle getFileHandle() {
        return (FileHandle) fileHandleDelegate.getValue();
    }

    public static final class Companion {
        private Companion() {}

        public final void startActivityForResult(
                Activity activity,
                int requestCode,
                FileHandle fileHandle
        ) {
            Intrinsics.checkNotNullParameter(activity, "activity");
            Intrinsics.checkNotNullParameter(fileHandle, "fileHandle");
            Intent intent = new Intent(activity, VideoSharePreviewActivity.class);
            intent.putExtra("extra_file_handle", fileHandle);
            activity.startActivityForResult(intent, requestCode);
        }

        public /* synthetic */ Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
