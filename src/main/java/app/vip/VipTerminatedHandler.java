/*
 * Builds a VipTerminated object from each "VIPT" command received through a CommandRegistry and
 * emits it on a PublishSubject; other commands are ignored. The constructor registers the
 * listener, and handleCommand parses the positional arguments. observe returns a hidden view of
 * the subject, and emission and observe both lock on it.
 */
package app.vip;


import app.command.CommandRegistry;

import io.reactivex.rxjava3.subjects.PublishSubject;

import io.reactivex.rxjava3.core.Observable;

import app.model.vip.VipStatus;

import app.db.StarLevel;

public final class VipTerminatedHandler {
    public final PublishSubject subject;

    public VipTerminatedHandler(CommandRegistry requestHandler) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(requestHandler, "requestHandler");
        final PublishSubject newSubject = PublishSubject.create();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(newSubject, "create(...)");
        subject = newSubject;
        final VipTerminatedHandler handler = this;
        requestHandler.addListener((command, arguments) -> {
            handleCommand(handler, command, arguments);
        });
    }

    public static final void handleCommand(VipTerminatedHandler handler, String command, String[] arguments) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(command, "command");

        if (kotlin.jvm.internal.Intrinsics.areEqual(command, "VIPT")) {
            if (arguments != null) {
                // Indexes 0 to 7 are always read, so a shorter array throws
                // ArrayIndexOutOfBoundsException and nothing is emitted.
                VipStatus vipStatusFromCode = VipStatus.fromCode(arguments[0]);
                StarLevel starLevelFromString = StarLevel.Companion.parse(arguments[1]);
                String bannerText = arguments[2];
                String explainerTitle = arguments[3];
                String explainerBody = arguments[4];
                String explainerAffirmativeButtonText = arguments[5];
                String explainerNegativeButtonText = arguments[6];
                String billingMethod = arguments[7];
                // Index 8 is read only when the billing method is exactly "0". With "1", an
                // eight-element array is enough and the product id is null; with "0", nine
                // elements are needed.
                String productIdToPurchase = kotlin.jvm.internal.Intrinsics.areEqual(billingMethod, "0") ? arguments[8] : null;
                synchronized (handler.subject) {
                    handler.subject.onNext(new VipTerminated(vipStatusFromCode, starLevelFromString, bannerText, explainerTitle, explainerBody, explainerAffirmativeButtonText, explainerNegativeButtonText, billingMethod, productIdToPurchase));
                    return;
                }
            }
            // Reached only when the command name matches but the argument array is null.
            throw new IllegalArgumentException("Required value was null.");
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
