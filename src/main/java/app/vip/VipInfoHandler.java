package app.vip;

import M7.x_2;

import app.command.CommandRegistry;

import I7.d_2;

import im.twogo.godroid.vip.info.VipInfoMessage;

import l7.n_2;

import app.model.vip.VipStatus;

import app.db.StarLevel;

/**
 * Builds a VipInfoMessage from each "VIPI" command and passes it to subject.d; other commands are
 * ignored.
 */
public final class VipInfoHandler {
    public final d_2 subject;

    public VipInfoHandler(CommandRegistry requestHandler) {
        b8.m_2.e(requestHandler, "requestHandler");
        final d_2 newSubject = d_2.Y();
        b8.m_2.d(newSubject, "create(...)");
        subject = newSubject;
        final VipInfoHandler handler = this;
        requestHandler.addListener((command, arguments) -> {
            handleCommand(handler, command, arguments);
            return x_2.a;
        });
    }

    public static final void handleCommand(VipInfoHandler handler, String command, String[] arguments) {
        b8.m_2.e(command, "command");

        if (b8.m_2.a(command, "VIPI")) {
            // A "VIPI" command with null arguments throws instead of publishing.
            if (arguments == null) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            // Needs at least six fields in this fixed order; fewer throws
            // ArrayIndexOutOfBoundsException, and extra fields are ignored.
            String firstField = arguments[0];
            String secondField = arguments[1];
            VipStatus vipStatusFromCode = VipStatus.Companion.fromCode(arguments[2]);
            StarLevel starLevelFromString = StarLevel.Companion.fromString(arguments[3]);
            // Each flag comes from comparing its field with "1".
            boolean firstFlag = b8.m_2.a("1", arguments[4]);
            boolean secondFlag = b8.m_2.a("1", arguments[5]);
            synchronized (handler.subject) {
                handler.subject.d(new VipInfoMessage(firstField, secondField, vipStatusFromCode, starLevelFromString, firstFlag, secondFlag));
                x_2 unit = x_2.a;
                return;
            }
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
