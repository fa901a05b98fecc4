package consumption;

import app.auth.ConnectionManager;
import app.command.CommandRegistry;
import app.command.PrioritizedTask;

/**
 * Tells the server which store context (the feature that led the user to the store) a completed
 * Play purchase came from ("PSPC context"), so the server can use up that context.
 */
public final class PurchaseConsumer {

    private PurchaseConsumer() {
    }

    public static void consume(CommandRegistry requestHandler, String purchaseContext) {
        requestHandler.createRequestFor(new CommandRegistry.Command("PSPC", ConnectionManager.LoginState.PRE_LOGIN,
                PrioritizedTask.Priority.LOW_PRIORITY)).addStringArg(purchaseContext).send();
    }
}
