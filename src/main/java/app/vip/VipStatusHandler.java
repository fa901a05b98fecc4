package app.vip;

import M7.x_2;

import app.command.CommandRegistry;

import I7.d_2;

import l7.n_2;

import app.model.vip.Duration;
import app.model.vip.VipStatus;
import app.model.vip.BadgeState;
import app.model.vip.VipInformation;

/**
 * Maps each "VIP" command to a VipInformation with a status, a badge state and an optional
 * Duration.
 */
public final class VipStatusHandler {
    public final d_2 subject;

    public VipStatusHandler(CommandRegistry requestHandler) {
        b8.m_2.e(requestHandler, "requestHandler");
        final d_2 newSubject = d_2.Y();
        b8.m_2.d(newSubject, "create(...)");
        subject = newSubject;
        final VipStatusHandler handler = this;
        requestHandler.addListener((command, arguments) -> {
            handleCommand(handler, command, arguments);
            return x_2.a;
        });
    }

    public static final void handleCommand(VipStatusHandler handler, String command, String[] arguments) {
        BadgeState badgeState;
        b8.m_2.e(command, "command");

        if (b8.m_2.a(command, "VIP")) {
            if (arguments == null) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            VipStatus vipStatusFromCode = VipStatus.Companion.fromCode(arguments[0]);
            // A non-VIP status or a lone status field publishes a DISABLED badge with no duration,
            // and later fields are never read.
            if (vipStatusFromCode.isNotVip() || arguments.length == 1) {
                synchronized (handler.subject) {
                    handler.subject.d(new VipInformation(vipStatusFromCode, BadgeState.DISABLED, null));
                    x_2 unit = x_2.a;
                    return;
                }
            }

            // Badge codes "0", "1" and "2" each pick a state; any other code falls back to
            // DISABLED.
            if (b8.m_2.a(arguments[1], "0")) {
                badgeState = BadgeState.DISABLED_VERIFICATION;
            } else if (b8.m_2.a(arguments[1], "1")) {
                badgeState = BadgeState.ENABLED;
            } else if (b8.m_2.a(arguments[1], "2")) {
                badgeState = BadgeState.DISABLED_REVIEW;
            } else {
                badgeState = BadgeState.DISABLED;
            }

            if (!vipStatusFromCode.isNotVip()) {
                // Reads fields 2 and 3, so a VIP status with a badge code but fewer than four
                // fields throws ArrayIndexOutOfBoundsException.
                String firstPart = j8.t_2.P(arguments[2]) ? null : j8.t_2.n0(arguments[2]).toString();
                String secondPart = j8.t_2.P(arguments[3]) ? null : j8.t_2.n0(arguments[3]).toString();
                // Both parts or neither: if one part is missing, the whole Duration is dropped.
                if (firstPart == null || secondPart == null) {
                    secondPart = null;
                    firstPart = null;
                }
                synchronized (handler.subject) {
                    handler.subject.d(new VipInformation(vipStatusFromCode, badgeState, (firstPart == null || secondPart == null) ? null : new Duration(firstPart, secondPart)));
                    x_2 unit2 = x_2.a;
                    return;
                }
            }

            synchronized (handler.subject) {
                handler.subject.d(new VipInformation(vipStatusFromCode, badgeState, null));
                x_2 unit3 = x_2.a;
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
