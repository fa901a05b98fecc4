package app.contacts;

import android.app.Activity;
import android.provider.Settings;

import androidx.core.util.Pair;

import app.db.AppPrefs;
import app.db.ChatDatabase;
import app.db.Triple;
import app.resources.AppStateMonitor;

import im.twogo.godroid.GoApp;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * The banner ad slots: each slot's configuration from the server (AUCGR), whether it is switched
 * on for this account (ASSU, or the slot flags of the groups it is assigned to: ASSGRD, ASSGR),
 * the screen that shows it (BannerSlotHandler) and how many ads it showed today (BannerAdCounts).
 * AdsInitializer is the one instance; it also starts the ads library.
 */
public abstract class AdManager {

    private static final String TAG = "AdManager";
    private static final String PREF_EXPLAINER_SHOWN = "ad_explainer_shown";

    public enum AdProvider {
        ADMOB, PUBLISHER
    }

    public enum InitState {
        INITIALISED
    }

    public interface InitListener {
        void onInitState(InitState state);
    }

    /** A screen holding a banner slot; it is handed the slot's ad unit once the slot is on. */
    public interface BannerSlotHandler {
        void initialiseBannerAdSlot(int slotId, String adUnitCode, List<Pair> targeting, long refreshPeriodMillis, AdProvider provider);
    }

    /** One slot as AUCGR describes it. */
    private static final class SlotConfig {
        final String adUnitCode;
        final long refreshPeriodMillis;
        final float initialProbability;
        final float probability;
        final int maxPerDay;
        final List<Pair> targeting;
        final AdProvider provider;

        SlotConfig(String adUnitCode, long refreshPeriodMillis, float initialProbability, float probability,
                   int maxPerDay, List<Pair> targeting, AdProvider provider) {
            this.adUnitCode = adUnitCode;
            this.refreshPeriodMillis = refreshPeriodMillis;
            this.initialProbability = initialProbability;
            this.probability = probability;
            this.maxPerDay = maxPerDay;
            this.targeting = targeting;
            this.provider = provider;
        }
    }

    private final Object lock = new Object();
    private final Map<Integer, SlotConfig> configs = new HashMap<>();
    private final Map<Integer, Boolean> slotFlags = new HashMap<>();
    private final Map<String, Map<Integer, Boolean>> groupSlotFlags = new HashMap<>();
    private final Set<String> assignedGroups = new HashSet<>();
    private final Map<Integer, BannerSlotHandler> handlers = new HashMap<>();
    private final Random random = new Random();

    /** The name of an ad load result code, for the log. */
    public abstract String getSlotId(int resultCode);

    public abstract void initSdk(Activity context, InitListener listener);

    /** The ads library's test device id of this device: MD5 of ANDROID_ID in upper-case hex, or null. */
    public static String getDeviceIdHash() {
        String androidId = Settings.Secure.getString(GoApp.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) {
            return null;
        }
        try {
            StringBuilder hash = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(androidId.getBytes())) {
                hash.append(String.format(Locale.US, "%02X", b));
            }
            return hash.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /** ASSGRD: the groups (separated by \u0002) this account belongs to; their slot flags apply. */
    public void onAssignGroupsResponse(String groups) {
        synchronized (lock) {
            assignedGroups.clear();
            if (groups != null) {
                Collections.addAll(assignedGroups, groups.split(String.valueOf('\u0002')));
            }
        }
        deliverAll();
    }

    /** ASSGR: a group's flag for a slot (1 on, else off). */
    public void enableSlotWithFlag(String group, int slotId, int flag) {
        synchronized (lock) {
            Map<Integer, Boolean> flags = groupSlotFlags.get(group);
            if (flags == null) {
                flags = new HashMap<>();
                groupSlotFlags.put(group, flags);
            }
            flags.put(slotId, flag == 1);
        }
        deliver(slotId);
    }

    /** ASSU: this account's own flag for a slot (1 on, else off); it outranks the groups'. */
    public void enableSlot(int slotId, int flag) {
        synchronized (lock) {
            slotFlags.put(slotId, flag == 1);
        }
        deliver(slotId);
    }

    /** ASD: forgets every slot's configuration and flags, so no slot shows ads until they come again. */
    public void resetAds() {
        synchronized (lock) {
            configs.clear();
            slotFlags.clear();
            groupSlotFlags.clear();
            assignedGroups.clear();
        }
    }

    /** AUCGR: a slot's ad unit, refresh period, chances of an ad, daily cap, targeting and provider. */
    public void updateSlot(String slotName, int slotId, String adUnitCode, long refreshPeriodMillis, float initialProbability,
                           float probability, int maxPerDay, List<Pair> targeting, AdProvider provider) {
        synchronized (lock) {
            configs.put(slotId, new SlotConfig(adUnitCode, refreshPeriodMillis, initialProbability, probability, maxPerDay, targeting, provider));
        }
        AppStateMonitor.getInstance().log(TAG, "slot " + slotId + " (" + slotName + ") configured");
        deliver(slotId);
    }

    public void registerBannerSlotHandler(int slotId, BannerSlotHandler handler) {
        synchronized (lock) {
            handlers.put(slotId, handler);
        }
        deliver(slotId);
    }

    public void onSlotRegistered(int slotId, BannerSlotHandler handler) {
        registerBannerSlotHandler(slotId, handler);
    }

    public void unregisterBannerSlotHandler(int slotId, BannerSlotHandler handler) {
        synchronized (lock) {
            if (handlers.get(slotId) == handler) {
                handlers.remove(slotId);
            }
        }
    }

    public void unregisterSlot(int slotId, BannerSlotHandler handler) {
        unregisterBannerSlotHandler(slotId, handler);
    }

    private boolean isEnabled(int slotId) {
        Boolean own = slotFlags.get(slotId);
        if (own != null) {
            return own;
        }
        for (String group : assignedGroups) {
            Map<Integer, Boolean> flags = groupSlotFlags.get(group);
            if (flags != null && Boolean.TRUE.equals(flags.get(slotId))) {
                return true;
            }
        }
        return false;
    }

    private void deliverAll() {
        Set<Integer> slots;
        synchronized (lock) {
            slots = new HashSet<>(handlers.keySet());
        }
        for (int slotId : slots) {
            deliver(slotId);
        }
    }

    /** Hands the slot's ad unit to its screen when the slot is configured and on. */
    private void deliver(int slotId) {
        BannerSlotHandler handler;
        SlotConfig config;
        synchronized (lock) {
            handler = handlers.get(slotId);
            config = configs.get(slotId);
            if (handler == null || config == null || !isEnabled(slotId)) {
                return;
            }
        }
        handler.initialiseBannerAdSlot(slotId, config.adUnitCode, config.targeting, config.refreshPeriodMillis, config.provider);
    }

    private static boolean isToday(long timestamp) {
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(timestamp);
        Calendar now = Calendar.getInstance();
        return then.get(Calendar.YEAR) == now.get(Calendar.YEAR) && then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
    }

    /** True when the slot showed its daily cap today: the next ad waits for midnight. */
    public boolean shouldRefresh(int slotId) {
        SlotConfig config;
        synchronized (lock) {
            config = configs.get(slotId);
        }
        Triple<Integer, Long, Boolean> counts = ChatDatabase.getBannerAdCount(slotId);
        return config != null && counts != null && isToday(counts.second) && counts.first >= config.maxPerDay;
    }

    /**
     * Whether this cycle shows an ad: the slot must be configured and on, and a draw must fall
     * under its chance (the initial chance for the day's first ad, the other one after it).
     */
    public boolean shouldShowAd(int slotId) {
        SlotConfig config;
        synchronized (lock) {
            config = configs.get(slotId);
            if (config == null || !isEnabled(slotId)) {
                return false;
            }
        }
        Triple<Integer, Long, Boolean> counts = ChatDatabase.getBannerAdCount(slotId);
        boolean initialUsed = counts != null && isToday(counts.second) && counts.third;
        return random.nextFloat() < (initialUsed ? config.probability : config.initialProbability);
    }

    /** Counts an ad shown in the slot; the count starts again on a new day. */
    public void recordImpression(int slotId) {
        long now = System.currentTimeMillis();
        Triple<Integer, Long, Boolean> counts = ChatDatabase.getBannerAdCount(slotId);
        if (counts == null || !isToday(counts.second)) {
            ChatDatabase.saveBannerAdCount(slotId, 1, now, true);
        } else {
            ChatDatabase.incrementBannerAdCount(slotId, now, true);
        }
    }

    /** Logs a load result of the slot (-1 loaded, -2 skipped, else the library's error code). */
    public void onSlotChanged(int slotId, String adUnitCode, int resultCode) {
        AppStateMonitor.getInstance().log(TAG, "slot " + slotId + " " + adUnitCode + ": " + getSlotId(resultCode));
    }

    /** Logs that the ad in the slot was opened. */
    public void notifySlotEvent(int slotId) {
        AppStateMonitor.getInstance().log(TAG, "slot " + slotId + " opened");
    }

    /** The note under a banner shows until the user has followed its link once. */
    public boolean shouldShowExplainer() {
        return !AppPrefs.getBooleanPref(PREF_EXPLAINER_SHOWN, false);
    }

    public void onAdExplainerShown(Activity activity) {
        AppPrefs.setBooleanPref(PREF_EXPLAINER_SHOWN, true);
    }
}
