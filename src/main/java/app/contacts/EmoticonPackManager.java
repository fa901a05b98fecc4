package app.contacts;

import app.loader.BaseLoader;

import android.os.Handler;
import android.os.Looper;

import app.command.ServerRequests;
import app.db.ViewUtils;

import app.content.ContentChangeEvent;
import app.content.ContentChangeListener;

import im.twogo.godroid.GoApp;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EmoticonPackManager extends BaseLoader<List<EmoticonPackEntry>> implements ContentChangeListener {
    private static final String SEPARATOR = String.valueOf('\u0002');
    private static final EmoticonPackManager INSTANCE = new EmoticonPackManager();
    private final android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
    private PackListener listener;
    private String query = "";
    private final Map<Integer, EmoticonPackEntry> packs = new ConcurrentHashMap<>(8, 0.9F, 2);

    public interface PackListener {
        int getPackId();

        void onEmoticonPackLoaded(EmoticonPackEntry emoticonPackEntry);
    }

    public static Handler getHandler(EmoticonPackManager emoticonPackManager) {
        return emoticonPackManager.handler;
    }

    public static EmoticonPackManager getInstance() {
        return INSTANCE;
    }

    private EmoticonPackManager() {
    }

    public void attachListener(PackListener packListener) {
        packListener.getPackId();
        this.listener = packListener;
        this.listener.onEmoticonPackLoaded(this.packs.get(Integer.valueOf(packListener.getPackId())));
    }

    @Override
    public void onContentChanged(ContentChangeEvent<?> event) {
        switch (event.getType()) {
            case EMOTICON:
                if (this.packs.containsKey(Integer.valueOf((String) event.getValue()))) {
                    notifyDataChanged(-1, 6);
                }
                break;
            default:
                break;
        }
    }

    public void reset() {
        this.handler.removeCallbacksAndMessages(null);
        this.packs.clear();
        this.query = "";
        notifyDataChanged(-1, 6);
        PackListener packListener = this.listener;
        if (packListener != null) {
            packListener.onEmoticonPackLoaded(null);
        }
    }

    public void detachListener() {
        this.listener = null;
    }

    public void subscribe() {
        EmoticonModel.getInstance().addContentListener(this);
    }

    public void updatePack(int packId, int index, String itemId, String title, int quantity) {
        EmoticonPackEntry emoticonPackEntry = this.packs.get(Integer.valueOf(packId));
        if (emoticonPackEntry != null) {
            emoticonPackEntry.setIndex(index);
            emoticonPackEntry.setItemId(itemId);
            emoticonPackEntry.setTitle(title);
            emoticonPackEntry.setQuantity(quantity);
        } else {
            ServerRequests.sendSessionLoadCount(0, "EMOTICON", null, null);
        }
        PackListener packListener = this.listener;
        if (packListener != null && packId == packListener.getPackId()) {
            this.listener.onEmoticonPackLoaded(emoticonPackEntry);
        }
    }

    public List<EmoticonPackEntry> getPacks() {
        ArrayList arrayList = new ArrayList();
        for (Integer packId : this.packs.keySet()) {
            int intValue = packId.intValue();
            arrayList.add(this.packs.get(Integer.valueOf(intValue)));
        }
        return arrayList;
    }

    public void setPackState(final int i, PurchasableItem.PurchaseState state) {
        PurchasableItem.PurchaseState previous = this.packs.get(Integer.valueOf(i)).getState();
        if (previous != state) {
            Objects.toString(previous);
            Objects.toString(state);
            this.packs.get(Integer.valueOf(i)).setState(state);
            if (state == PurchasableItem.PurchaseState.PURCHASE_INTERRUPTED) {
                this.handler.removeCallbacksAndMessages(null);
            }
            PackListener packListener = this.listener;
            if (packListener != null && i == packListener.getPackId()) {
                this.listener.onEmoticonPackLoaded(this.packs.get(Integer.valueOf(i)));
            }
            notifyDataChanged(-1, 6);
        }
    }

    public void onPurchaseResult(int i, int i2, String str) {
        this.handler.removeCallbacksAndMessages(null);
        if (i2 == 0) {
            EmoticonModel.getInstance().updateEmoticon(0, i, this.packs.get(Integer.valueOf(i)).getIndex());
            setPackState(i, PurchasableItem.PurchaseState.PURCHASE_SUCCESSFUL);
        } else if (i2 == 1) {
            setPackState(i, PurchasableItem.PurchaseState.PURCHASE_SUCCESSFUL);
        } else if (i2 == 2) {
            setPackState(i, PurchasableItem.PurchaseState.NOT_ENOUGH_GO_CREDITS);
        } else if (i2 == 3) {
            setPackState(i, PurchasableItem.PurchaseState.UNKNOWN);
        }
        NotificationHelper.getInstance().showEmoticonStore(GoApp.getInstance(), str, null);
    }

    public void parseEntries(String str, String... strArr) {
        this.query = str;
        for (String str2 : strArr) {
            if (ViewUtils.hasLength(str2)) {
                String[] split = str2.split(SEPARATOR);
                str2.replace(String.valueOf('\u0002'), " (0x02) ");
                int intValue = Integer.valueOf(split[0]).intValue();
                String str3 = split[1];
                String str4 = split[2];
                int intValue2 = Integer.valueOf(split[4]).intValue();
                boolean z = split[5].equals("1");
                if (this.packs.containsKey(Integer.valueOf(intValue))) {
                    EmoticonPackEntry emoticonPackEntry = this.packs.get(Integer.valueOf(intValue));
                    emoticonPackEntry.setItemId(str4);
                    emoticonPackEntry.setQuantity(intValue2);
                    emoticonPackEntry.setDescription(str3);
                    emoticonPackEntry.setState(z ? PurchasableItem.PurchaseState.ALREADY_OWNED : PurchasableItem.PurchaseState.UNPURCHASED);
                } else {
                    this.packs.put(Integer.valueOf(intValue), new EmoticonPackEntry("EMOTICON", str4, "", intValue, str3, intValue2, z));
                }
            }
        }
        notifyDataChanged(-1, 6);
    }

    public void purchase(int i) {
        ServerRequests.sendBuyItem(0, "EMOTICON", i, new PurchasingStarter(this, i), new Runnable() {
            @Override
            public void run() {
                EmoticonPackManager.this.setPackState(i, PurchasableItem.PurchaseState.UNKNOWN);
            }
        });
    }
}
