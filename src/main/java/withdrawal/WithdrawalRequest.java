package withdrawal;

import android.os.Handler;
import android.os.Looper;

import app.command.CommandRegistry;
import app.command.Request;
import app.command.RequestException;

/**
 * Asks the server to pay out rewards as airtime ("REWW amount mobileNumber network"). The reply
 * REWWR carries a result ("0" paid) and the message to show; a failed request reports failure
 * with no message. Both are reported on the main thread, since they update the screen.
 */
public abstract class WithdrawalRequest {
    private final CommandRegistry registry;
    private final String amount;
    private final String mobileNumber;
    private final String network;

    public WithdrawalRequest(CommandRegistry registry, String amount, String mobileNumber, String network) {
        this.registry = registry;
        this.amount = amount;
        this.mobileNumber = mobileNumber;
        this.network = network;
    }

    public abstract void onSuccess(String message);

    public abstract void onFailure(String message);

    public final void send() {
        registry.createRequestFor(CommandRegistry.rewwCommand)
                .addStringArg(amount)
                .addStringArg(mobileNumber)
                .addStringArg(network)
                .setListener(new Request.DefaultCallback() {
                    @Override
                    public void onRequestFailed(RequestException error) {
                        super.onRequestFailed(error);
                        new Handler(Looper.getMainLooper()).post(() -> onFailure(null));
                    }

                    @Override
                    public boolean onResponse(String responseCommand, String[] args) {
                        String message = args != null && args.length > 1 ? args[1] : null;
                        boolean paid = args != null && args.length > 0 && "0".equals(args[0]);
                        new Handler(Looper.getMainLooper()).post(() -> {
                            if (paid) {
                                onSuccess(message);
                            } else {
                                onFailure(message);
                            }
                        });
                        return true;
                    }
                }).send();
    }
}
