package app.vip;

import M7.x_2;

import app.command.CommandRegistry;

import I7.d_2;

import l7.n_2;

import app.model.vip.VipStatus;

import app.db.StarLevel;

/**
 * Builds a VipTerminated from each "VIPT" command and passes it to subject.d; other commands are
 * ignored.
 */
public final class VipTerminatedHandler {
    public final d_2 subject;

    public VipTerminatedHandler(CommandRegistry requestHandler) {
        b8.m_2.e(requestHandler, "requestHandler");
        final d_2 newSubject = d_2.Y();
        b8.m_2.d(newSubject, "create(...)");
        subject = newSubject;
        final VipTerminatedHandler handler = this;
        requestHandler.addListener((command, arguments) -> {
            handleCommand(handler, command, arguments);
            return x_2.a;
        });
    }

    public static final void handleCommand(VipTerminatedHandler handler, String command, String[] arguments) {
        b8.m_2.e(command, "command");

        if (b8.m_2.a(command, "VIPT")) {
            if (arguments != null) {
                // Fields 0 to 7 are required; fewer throws ArrayIndexOutOfBoundsException.
                VipStatus vipStatusFromCode = VipStatus.Companion.fromCode(arguments[0]);
                StarLevel starLevelFromString = StarLevel.Companion.fromString(arguments[1]);
                String bannerText = arguments[2];
                String explainerTitle = arguments[3];
                String explainerBody = arguments[4];
                String explainerAffirmativeButtonText = arguments[5];
                String explainerNegativeButtonText = arguments[6];
                String billingMethod = arguments[7];
                // A product id is read from field 8 only when the billing method is "0". Any other
                // method leaves it null and ignores further fields. Method "0" with only eight
                // fields throws ArrayIndexOutOfBoundsException.
                String productIdToPurchase = b8.m_2.a(billingMethod, "0") ? arguments[8] : null;
                synchronized (handler.subject) {
                    handler.subject.d(new VipTerminated(vipStatusFromCode, starLevelFromString, bannerText, explainerTitle, explainerBody, explainerAffirmativeButtonText, explainerNegativeButtonText, billingMethod, productIdToPurchase));
                    x_2 unit = x_2.a;
                    return;
                }
            }
            // Reached only for a "VIPT" command with null arguments.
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
