/*
 * Converts "VIP" commands from a CommandRegistry into VipInformation events on a PublishSubject.
 * Each event combines a VipStatus, a BadgeState and an optional Duration. The constructor routes
 * every registry command to handleCommand, which does nothing for other names. observe hands out a
 * hidden view of the same subject, and emission and subscription both synchronize on that subject.
 */
package app.vip;


import app.command.CommandRegistry;

import io.reactivex.rxjava3.subjects.PublishSubject;

import io.reactivex.rxjava3.core.Observable;

import app.model.vip.Duration;
import app.model.vip.VipStatus;
import app.model.vip.BadgeState;
import app.model.vip.VipInformation;

public final class VipStatusHandler {
    public final PublishSubject subject;

    public VipStatusHandler(CommandRegistry requestHandler) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(requestHandler, "requestHandler");
        final PublishSubject newSubject = PublishSubject.create();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(newSubject, "create(...)");
        subject = newSubject;
        final VipStatusHandler handler = this;
        requestHandler.addListener((command, arguments) -> {
            handleCommand(handler, command, arguments);
        });
    }

    public static final void handleCommand(VipStatusHandler handler, String command, String[] arguments) {
        BadgeState badgeState;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(command, "command");

        if (kotlin.jvm.internal.Intrinsics.areEqual(command, "VIP")) {
            if (arguments == null) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            VipStatus vipStatusFromCode = VipStatus.fromCode(arguments[0]);
            // When the status is not VIP, or is sent with no further arguments, the method emits a
            // DISABLED badge with no duration and returns, so indexes 1 to 3 are never read. For
            // example, ["X"] alone takes this path whatever X is.
            if (vipStatusFromCode.isNotVip() || arguments.length == 1) {
                synchronized (handler.subject) {
                    handler.subject.onNext(new VipInformation(vipStatusFromCode, BadgeState.DISABLED, null));
                    return;
                }
            }

            // Maps badge codes as follows: "0" to DISABLED_VERIFICATION, "1" to ENABLED, "2" to
            // DISABLED_REVIEW, and any other string to DISABLED.
            if (kotlin.jvm.internal.Intrinsics.areEqual(arguments[1], "0")) {
                badgeState = BadgeState.DISABLED_VERIFICATION;
            } else if (kotlin.jvm.internal.Intrinsics.areEqual(arguments[1], "1")) {
                badgeState = BadgeState.ENABLED;
            } else if (kotlin.jvm.internal.Intrinsics.areEqual(arguments[1], "2")) {
                badgeState = BadgeState.DISABLED_REVIEW;
            } else {
                badgeState = BadgeState.DISABLED;
            }

            if (!vipStatusFromCode.isNotVip()) {
                // Blank fields become null and others are trimmed, so " 30 " becomes "30". Index 1
                // existing does not guarantee indexes 2 and 3 do; a two-element array throws
                // ArrayIndexOutOfBoundsException here.
                String firstPart = kotlin.text.StringsKt.isBlank(arguments[2]) ? null : kotlin.text.StringsKt.trim(arguments[2]).toString();
                String secondPart = kotlin.text.StringsKt.isBlank(arguments[3]) ? null : kotlin.text.StringsKt.trim(arguments[3]).toString();
                // A Duration needs both parts, so if either is blank both are dropped. For
                // example, ["30", " "] yields no duration at all.
                if (firstPart == null || secondPart == null) {
                    secondPart = null;
                    firstPart = null;
                }
                synchronized (handler.subject) {
                    handler.subject.onNext(new VipInformation(vipStatusFromCode, badgeState, (firstPart == null || secondPart == null) ? null : new Duration(firstPart, secondPart)));
                    return;
                }
            }

            // Reached when the second isNotVip call reports a non-VIP status; the parsed badge is
            // kept but no duration is attached.
            synchronized (handler.subject) {
                handler.subject.onNext(new VipInformation(vipStatusFromCode, badgeState, null));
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
