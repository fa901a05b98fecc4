package app.roster;

import b8.Intrinsics;

import java.util.List;

import l7.SingleEmitter;

import o7.Consumer;

public final class PagesSuccessListener implements Consumer {
    public final SingleEmitter emitter;

    public PagesSuccessListener(SingleEmitter singleEmitter) {
        this.emitter = singleEmitter;
    }

    @Override
    public void accept(Object obj) {
        accept((List) obj);
    }

    /**
     * Skips delivery when emitter.c() is true. Otherwise the pages become the fetch's single
     * result.
     */
    public final void accept(List list) {
        Intrinsics.e(list, "pages");
        if (this.emitter.c()) {
            return;
        }
        this.emitter.onSuccess(list);
    }
}
