/*
 * Publishes the first argument of each "VIPREI" command received through a CommandRegistry as an
 * event on a PublishSubject and ignores every other command. The constructor wires the registry
 * listener to handleCommand. observe returns a hidden view of the same subject, and both sides
 * synchronize on it.
 */
package app.vip;


import app.command.CommandRegistry;

import io.reactivex.rxjava3.subjects.PublishSubject;

import io.reactivex.rxjava3.core.Observable;

public final class VipRemoveHandler {
    public final PublishSubject subject;

    public VipRemoveHandler(CommandRegistry requestHandler) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(requestHandler, "requestHandler");
        final PublishSubject newSubject = PublishSubject.create();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(newSubject, "create(...)");
        subject = newSubject;
        final VipRemoveHandler handler = this;
        requestHandler.addListener((command, arguments) -> {
            handleCommand(handler, command, arguments);
        });
    }

    public static final void handleCommand(VipRemoveHandler handler, String command, String[] arguments) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(command, "command");

        if (kotlin.jvm.internal.Intrinsics.areEqual(command, "VIPREI")) {
            if (arguments != null) {
                // Only element 0 is read, so extra arguments are ignored and an empty array throws
                // ArrayIndexOutOfBoundsException.
                String value = arguments[0];
                synchronized (handler.subject) {
                    handler.subject.onNext(value);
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
