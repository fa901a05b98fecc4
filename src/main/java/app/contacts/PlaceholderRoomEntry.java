/*
 * Room list entry used as a placeholder row, marked as either the VIP or the non-VIP placeholder.
 */
package app.contacts;

import app.chat.room.ControlNick;
import app.chat.room.DisplayNick;
import app.db.StarLevel;
import app.model.vip.VipStatus;

public class PlaceholderRoomEntry extends RoomListEntry {
    private final String label;
    private final boolean recommended;
    private boolean vip;
    private boolean nonVip;

    /**
     * Label and recommended are always null and false, and both placeholder flags start false
     * whatever vip argument is passed to the parent; only the two factories set a flag.
     */
    public PlaceholderRoomEntry(ControlNick contact, StarLevel avatar, String name, boolean active, String subtitle, DisplayNick status, boolean vip, VipStatus vipLevel) {
        super(contact, avatar, name, active, subtitle, status, vip, vipLevel);
        this.label = null;
        this.recommended = false;
        this.vip = false;
        this.nonVip = false;
    }

    public static PlaceholderRoomEntry createVipPlaceholder(){
        // Null contact and status make RoomListEntry.isPlaceholder return true; the entry is
        // unranked and not VIP, and only isVipPlaceholder reports true.
        PlaceholderRoomEntry vipPlaceholder = new PlaceholderRoomEntry(
                null, StarLevel.Companion.getUnranked(), null, false,
                null, null, false, VipStatus.IS_NOT_VIP);
        vipPlaceholder.vip = true;
        vipPlaceholder.nonVip = false;
        return vipPlaceholder;
    }

    public static PlaceholderRoomEntry createNonVipPlaceholder(){
        // Same empty entry as the VIP factory, but only isNonVipPlaceholder reports true.
        PlaceholderRoomEntry placeholder = new PlaceholderRoomEntry(
                null, StarLevel.Companion.getUnranked(), null, false,
                null, null, false, VipStatus.IS_NOT_VIP);
        placeholder.vip = false;
        placeholder.nonVip = true;
        return placeholder;
    }

    public String getLabel() {
        return label;
    }

    public boolean isRecommended() {
        return recommended;
    }

    public boolean isVipPlaceholder() {
        return vip;
    }

    public boolean isNonVipPlaceholder() {
        return nonVip;
    }

}
