/*
 * Immutable value that bundles the chosen purchase option with the user's star level, VIP status,
 * chat room nick and store context. StoreViewModel builds a new one whenever the selection, star
 * level or VIP status changes. Equality and hashing cover all five fields, so two separate
 * emissions with the same contents compare equal.
 */
package purchase.store;

import app.chat.room.DisplayNick;

import app.db.StarLevel;

import kotlin.jvm.internal.Intrinsics;

import purchase.options.PurchaseOption;

import app.model.vip.VipStatus;

public final class PurchaseOptionDetails {

    /**
     * Store context copied from StoreConfiguration. It may be null, unlike purchaseOption,
     * starLevel and vipStatus, which the constructor rejects when null.
     */
    public final String context;

    public final PurchaseOption purchaseOption;

    public final StarLevel starLevel;

    /**
     * Nick read from ChatRoomSettings when the details were built. It is nullable, so equals and
     * hashCode have to handle null here.
     */
    public final DisplayNick roomsNick;

    /**
     * Exposed only through isVip, which reduces the status to whether any VIP tier is active,
     * while equals still compares the full status.
     */
    public final VipStatus vipStatus;

    public PurchaseOptionDetails(String context, PurchaseOption purchaseOption, StarLevel starLevel, DisplayNick roomsNick, VipStatus vipStatus) {
        Intrinsics.checkNotNullParameter(purchaseOption, "purchaseOption");
        Intrinsics.checkNotNullParameter(starLevel, "starLevel");
        Intrinsics.checkNotNullParameter(vipStatus, "vipStatus");
        this.context = context;
        this.purchaseOption = purchaseOption;
        this.starLevel = starLevel;
        this.roomsNick = roomsNick;
        this.vipStatus = vipStatus;
    }

    public final String getContext() {
        return this.context;
    }

    public final PurchaseOption getPurchaseOption() {
        return this.purchaseOption;
    }

    public final DisplayNick getRoomsNick() {
        return this.roomsNick;
    }

    public final StarLevel getStarLevel() {
        return this.starLevel;
    }

    public final boolean isVip() {
        return this.vipStatus.isAnyVip();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PurchaseOptionDetails)) {
            return false;
        }
        PurchaseOptionDetails it = (PurchaseOptionDetails) other;
        if (!Intrinsics.areEqual(this.context, it.context)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.purchaseOption, it.purchaseOption)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.starLevel, it.starLevel)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.roomsNick, it.roomsNick)) {
            return false;
        }
        // vipStatus is compared with == rather than areEqual, unlike the other four fields.
        return this.vipStatus == it.vipStatus;
    }

    @Override
    public int hashCode() {
        String context = this.context;
        int hashCode = 0;
        // Standard multiply-by-31 chain over the fields in declaration order. A null context or a
        // null roomsNick contributes 0 instead of throwing.
        int result = (((((context == null ? 0 : context.hashCode()) * 31) + this.purchaseOption.hashCode()) * 31) + this.starLevel.hashCode()) * 31;
        DisplayNick displayNick = this.roomsNick;
        if (displayNick != null) {
            hashCode = displayNick.hashCode();
        }
        return ((result + hashCode) * 31) + this.vipStatus.hashCode();
    }

    @Override
    public String toString() {
        String context = this.context;
        PurchaseOption purchaseOption = this.purchaseOption;
        StarLevel starLevel = this.starLevel;
        DisplayNick displayNick = this.roomsNick;
        VipStatus vipStatus = this.vipStatus;
        return "PurchaseOptionDetails(context=" + context + ", purchaseOption=" + purchaseOption + ", starLevel=" + starLevel + ", roomsNick=" + displayNick + ", vipStatus=" + vipStatus + ")";
    }
}
