/*
 * Rx consumer that closes the held image-prompting dialog once a downloaded FileHandle is emitted.
 * accept casts the emitted value and forwards it to finishActivity.
 */
package im.twogo.godroid.imageprompting;

import kotlin.jvm.internal.Intrinsics;

import io.reactivex.rxjava3.functions.Consumer;

import utils.file.FileHandle;

public final class FinishActivityConsumer implements Consumer {
    public final ImagePromptingDialogActivity activity;

    public final void finishActivity(FileHandle it) {
        // The handle is only checked for null and is otherwise unused; its arrival alone triggers
        // finish.
        Intrinsics.checkNotNullParameter(it, "it");
        this.activity.finish();
    }

    @Override
    public void accept(Object value) {
        this.finishActivity((FileHandle)value);
    }

    public FinishActivityConsumer(final ImagePromptingDialogActivity activity) {
        super();
        this.activity = activity;
    }
}
