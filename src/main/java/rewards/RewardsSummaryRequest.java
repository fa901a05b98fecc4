package rewards;

import java.util.List;

import app.command.CommandRegistry;
import app.command.Request;
import app.command.RequestException;

import withdrawal.ListParser;

/**
 * Asks the server for the user's airtime rewards ("REWLG"). The reply REWLGR holds the same fields
 * as a rewards push: balance, its display text, the explaining text, the minimum and its display
 * text, the networks and the rewards list, then optionally the zero-balance message. A reply
 * without them means the user has no rewards.
 */
public abstract class RewardsSummaryRequest {
    private final CommandRegistry registry;

    public RewardsSummaryRequest(CommandRegistry registry) {
        this.registry = registry;
    }

    public abstract void onConnectionError();

    public abstract void onNoRewards();

    public abstract void onSummaryLoaded(WithdrawalInfo summary);

    public final void send() {
        registry.createRequestFor(CommandRegistry.rewLoginCommand).setListener(new Request.DefaultCallback() {
            @Override
            public void onRequestFailed(RequestException error) {
                super.onRequestFailed(error);
                onConnectionError();
            }

            @Override
            public boolean onResponse(String responseCommand, String[] args) {
                WithdrawalInfo summary = parse(args);
                if (summary == null) {
                    onNoRewards();
                } else {
                    onSummaryLoaded(summary);
                }
                return true;
            }
        }).send();
    }

    /** The summary of a REWLGR reply, or null when it holds none. */
    static WithdrawalInfo parse(String[] args) {
        if (args == null || args.length < 7) {
            return null;
        }
        List<String> networks = ListParser.INSTANCE.parseNetworks(args[5]);
        List<WithdrawalInfo.LineItem> items = ListParser.INSTANCE.parseRewards(args[6]);
        return new WithdrawalInfo(new AmountPair(args[0], args[1]), new AmountPair(args[3], args[4]), args[2],
                networks, items, args.length > 7 ? args[7] : null);
    }
}
