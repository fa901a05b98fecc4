package app.contacts;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * An item of the store that can be bought with credits (an emoticon pack), shown as one list
 * row. It holds what the server's item list gives for it and where its purchase stands. A
 * default item has no name and a price and quantity of -1, so it is not valid.
 */
public abstract class PurchasableItem {

    /** Where the purchase of an item stands. */
    public enum PurchaseState {
        UNPURCHASED,
        PURCHASING,
        PURCHASE_SUCCESSFUL,
        PURCHASE_INTERRUPTED,
        NOT_ENOUGH_GO_CREDITS,
        ALREADY_OWNED,
        UNKNOWN
    }

    /** The kind of item, as the server names it ("EMOTICON"). */
    protected String type;
    protected String itemId;
    protected String title;
    /** The item's id in its store list; for an emoticon pack its pack id. */
    protected int price = -1;
    protected String description;
    protected int quantity = -1;
    protected PurchaseState state = PurchaseState.UNKNOWN;

    public PurchasableItem() {
    }

    public PurchasableItem(String type, String itemId, String title, int price, String description, int quantity,
                           boolean owned) {
        this.type = type;
        this.itemId = itemId;
        this.title = title;
        this.price = price;
        this.description = description;
        this.quantity = quantity;
        this.state = owned ? PurchaseState.ALREADY_OWNED : PurchaseState.UNPURCHASED;
    }

    public abstract View getView(View view, LayoutInflater layoutInflater, ViewGroup viewGroup);

    public abstract int getViewType();

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getPackId() {
        return price;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public PurchaseState getState() {
        return state;
    }

    public void setState(PurchaseState state) {
        this.state = state;
    }
}
