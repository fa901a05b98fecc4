/*
 * Turns "VIPI" commands delivered through a CommandRegistry into VipInfoMessage events on an
 * RxJava PublishSubject. The constructor registers a listener that passes every command to
 * handleCommand. That method ignores other names, parses six positional arguments and emits one
 * message. observe exposes the same subject as a read-only Observable, and both emission and
 * observe lock on the subject.
 */
package app.vip;


import app.command.CommandRegistry;

import io.reactivex.rxjava3.subjects.PublishSubject;

import im.twogo.godroid.vip.info.VipInfoMessage;

import io.reactivex.rxjava3.core.Observable;

import app.model.vip.VipStatus;

import app.db.StarLevel;

public final class VipInfoHandler {
    /**
     * Shared by the registry listener and observe. A PublishSubject delivers only to observers
     * already subscribed when onNext runs, so earlier messages are not replayed.
     */
    public final PublishSubject subject;

    public VipInfoHandler(CommandRegistry requestHandler) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(requestHandler, "requestHandler");
        final PublishSubject newSubject = PublishSubject.create();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(newSubject, "create(...)");
        subject = newSubject;
        final VipInfoHandler handler = this;
        requestHandler.addListener((command, arguments) -> {
            handleCommand(handler, command, arguments);
        });
    }

    public static final void handleCommand(VipInfoHandler handler, String command, String[] arguments) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(command, "command");

        if (kotlin.jvm.internal.Intrinsics.areEqual(command, "VIPI")) {
            if (arguments == null) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            // The layout is fixed: indexes 0 and 1 pass through unchanged, 2 is a VIP status code,
            // 3 is a star level, and 4 and 5 are flags. An array shorter than six throws
            // ArrayIndexOutOfBoundsException before anything is emitted.
            String firstField = arguments[0];
            String secondField = arguments[1];
            VipStatus vipStatusFromCode = VipStatus.fromCode(arguments[2]);
            StarLevel starLevelFromString = StarLevel.Companion.parse(arguments[3]);
            // Only the exact string "1" gives true; "0", "true" or " 1" all give false.
            boolean firstFlag = kotlin.jvm.internal.Intrinsics.areEqual("1", arguments[4]);
            boolean secondFlag = kotlin.jvm.internal.Intrinsics.areEqual("1", arguments[5]);
            synchronized (handler.subject) {
                handler.subject.onNext(new VipInfoMessage(firstField, secondField, vipStatusFromCode, starLevelFromString, firstFlag, secondFlag));
                return;
            }
        }
    }

    public final Observable observe() {
        synchronized (subject) {
            Observable hide = subject.hide();
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(hide, "hide(...)");
            return hide;
        }
    }
}
