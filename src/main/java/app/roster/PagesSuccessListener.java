/*
 * Delivers a fetched pages list to a Single emitter, skipping delivery when the emitter is already
 * disposed; createFetchSingle pairs it with PagesErrorListener.
 */
package app.roster;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

import io.reactivex.rxjava3.core.SingleEmitter;

import io.reactivex.rxjava3.functions.Consumer;

public final class PagesSuccessListener implements Consumer {
    public final SingleEmitter emitter;

    public PagesSuccessListener(SingleEmitter singleEmitter) {
        this.emitter = singleEmitter;
    }

    @Override
    public void accept(Object obj) {
        accept((List) obj);
    }

    public final void accept(List list) {
        Intrinsics.checkNotNullParameter(list, "pages");
        if (this.emitter.isDisposed()) {
            return;
        }
        this.emitter.onSuccess(list);
    }
}
