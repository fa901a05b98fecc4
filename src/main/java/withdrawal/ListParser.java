package withdrawal;

import java.util.ArrayList;
import java.util.List;

import rewards.WithdrawalInfo;

/**
 * Reads the lists of a rewards summary: entries are separated by \u0002, the fields of an entry
 * by \u0003. Empty text gives an empty list.
 */
public final class ListParser {

    public static final ListParser INSTANCE = new ListParser();

    private ListParser() {
    }

    /** "MTN\u0002Vodacom" gives [MTN, Vodacom]. */
    public List<String> parseNetworks(String text) {
        List<String> networks = new ArrayList<>();
        if (text.isEmpty()) {
            return networks;
        }
        for (String network : text.split("\u0002", -1)) {
            networks.add(network);
        }
        return networks;
    }

    /**
     * "Daily login\u0003R1.00\u0002Invite\u0003R5.00" gives two items; an entry without an amount
     * gets an empty one.
     */
    public List<WithdrawalInfo.LineItem> parseRewards(String text) {
        List<WithdrawalInfo.LineItem> items = new ArrayList<>();
        if (text.isEmpty()) {
            return items;
        }
        for (String entry : text.split("\u0002", -1)) {
            String[] fields = entry.split("\u0003", -1);
            items.add(new WithdrawalInfo.LineItem(fields[0], fields.length > 1 ? fields[1] : ""));
        }
        return items;
    }
}
