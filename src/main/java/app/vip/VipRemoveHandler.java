package app.vip;

import M7.x_2;

import app.command.CommandRegistry;

import I7.d_2;

import l7.n_2;

/**
 * Turns each "VIPREI" command from the registry into a value passed to subject.d; all other
 * commands are ignored.
 */
public final class VipRemoveHandler {
    public final d_2 subject;

    public VipRemoveHandler(CommandRegistry requestHandler) {
        b8.m_2.e(requestHandler, "requestHandler");
        final d_2 newSubject = d_2.Y();
        b8.m_2.d(newSubject, "create(...)");
        subject = newSubject;
        final VipRemoveHandler handler = this;
        // The listener receives every command the registry dispatches, so filtering by name
        // happens in handleCommand.
        requestHandler.addListener((command, arguments) -> {
            handleCommand(handler, command, arguments);
            return x_2.a;
        });
    }

    public static final void handleCommand(VipRemoveHandler handler, String command, String[] arguments) {
        b8.m_2.e(command, "command");

        if (b8.m_2.a(command, "VIPREI")) {
            if (arguments != null) {
                // Only the first argument is read; an empty array throws
                // ArrayIndexOutOfBoundsException.
                String value = arguments[0];
                // Pushes and observe() lock the same object, so they never run at once.
                synchronized (handler.subject) {
                    handler.subject.d(value);
                    x_2 unit = x_2.a;
                    return;
                }
            }
            // Reached only when a "VIPREI" command arrives with null arguments.
            throw new IllegalArgumentException("Required value was null.");
        }
    }

    public final n_2 observe() {
        synchronized (subject) {
            n_2 hide = subject.y();
            b8.m_2.d(hide, "hide(...)");
            return hide;
        }
    }
}
