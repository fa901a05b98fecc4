/*
 * Keeps an ordered list of host and port pairs plus a cursor, so a caller can try currentAddress,
 * step with nextAddress and use isLastAddress to know when every entry has been tried. The
 * preferences server_ip and server_port hold the chosen address: buildDefaultAddresses, addAddress
 * and reset write them, and the constructor reads them to decide whether the list is the defaults
 * or only the stored address.
 */
package app.auth;

import android.util.Pair;

import app.db.AppPrefs;
import app.db.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public final class ServerAddressPool {

    public List addresses;
    /**
     * Position in addresses; the constructor, addAddress and reset set it back to 0, and
     * nextAddress wraps it so it stays within the list.
     */
    public int index;
    public static final Integer DEFAULT_PORT = 6595;

    public ServerAddressPool() {
        List<Pair<String, Integer>> initial;
        if (AppPrefs.getBooleanPref("address_cycling_enabled", true)) {
            initial = buildDefaultAddresses();
        } else {
            // Without cycling only the stored address is used, if there is one
            String storedIp = AppPrefs.getStringPref("server_ip", "");
            int storedPort = AppPrefs.getIntPref("server_port", 0);

            List<Pair<String, Integer>> list = new ArrayList<>();
            if (ViewUtils.hasLength(storedIp) && storedPort > 0) {
                Pair<String, Integer> stored = Pair.create(storedIp, storedPort);
                list.add(0, stored);
            } else {
                list = buildDefaultAddresses();
            }
            initial = list;
        }
        addresses = initial;
        index = 0;
    }

    public Pair currentAddress() {
        return (Pair)addresses.get(index);
    }

    public boolean isLastAddress() {
        return index == addresses.size() - 1;
    }

    public void nextAddress() {
        // Wraps around: with seven entries, index 6 becomes (6 + 1) % 7 = 0, so cycling starts
        // again from the first address.
        index = (index + 1) % addresses.size();
    }

    public void addAddress(Pair address) {
        // Ignored unless the host is non-empty and the port positive; a valid address is also
        // saved to preferences and becomes the current one.
        if (ViewUtils.hasLength((CharSequence)address.first) && (Integer)address.second > 0) {
            AppPrefs.setStringPref("server_ip", (String)address.first);
            AppPrefs.setIntPref("server_port", (Integer)address.second);
            addresses.add(0, address);
            index = 0;
        }
    }

    public void reset() {
        AppPrefs.setStringPref("server_ip", "");
        AppPrefs.setIntPref("server_port", 0);
        addresses = buildDefaultAddresses();
        index = 0;
    }

    public final List<Pair<String, Integer>> buildDefaultAddresses() {
        List<Pair<String, Integer>> list = new ArrayList<>();
        list.add(Pair.create("s1.server.example", DEFAULT_PORT));
        list.add(Pair.create("s1.server.example", 443));
        list.add(Pair.create("s2.server.example", DEFAULT_PORT));
        list.add(Pair.create("s2.server.example", 443));

        list.add(Pair.create("203.0.113.10", 443));
        list.add(Pair.create("203.0.113.20", 443));
        list.add(Pair.create("203.0.113.30", 443));

        String storedIp = AppPrefs.getStringPref("server_ip", "");
        int storedPort = AppPrefs.getIntPref("server_port", 0);

        if (!ViewUtils.hasLength(storedIp) || storedPort <= 0) {
            AppPrefs.setStringPref("server_ip", "s1.server.example");
            AppPrefs.setIntPref("server_port", DEFAULT_PORT);
            return list;
        }

        // The stored address goes first so it is tried before the defaults
        Pair stored = Pair.create(storedIp, storedPort);
        // Pair equality compares both host and port, so a stored ("s2.server.example", 443)
        // matches index 3 and is moved to the front, while an unknown pair is simply prepended.
        if (!list.contains(stored)) {
            list.add(0, stored);
            return list;
        }

        int idx = list.indexOf(stored);
        if (idx > 0) {
            list.remove(idx);
            list.add(0, stored);
        }
        return list;
    }
}
