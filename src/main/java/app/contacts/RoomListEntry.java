/*
 * Parcelable list row for a room member, built from MemberData or directly, that renders as one
 * text row with a VIP status drawable. Identity rests on the ControlNick contact, since equals and
 * hashCode delegate to it. The parcel format writes fields in a fixed order that the private
 * Parcel constructor reads back, with the VIP level stored by enum name. Entries with neither
 * contact nor status count as placeholders.
 */
package app.contacts;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.badge.VipStatusDrawable;
import app.chat.room.ControlNick;
import app.chat.room.DisplayNick;
import app.db.StarLevel;
import app.list.ListEntry;
import app.model.vip.VipStatus;
import app.resources.LayoutIds;
import app.resources.ViewIds;
import app.roster.MemberData;

import java.util.Objects;

@Deprecated
public class RoomListEntry implements ListEntry, Parcelable {
    public static final Parcelable.Creator<RoomListEntry> CREATOR = new Parcelable.Creator<RoomListEntry>() {
        public RoomListEntry createFromParcel(Parcel in) {
            return new RoomListEntry(in);
        }

        public RoomListEntry[] newArray(int size) {
            return new RoomListEntry[size];
        }
    };

    private final ControlNick contact;
    private final StarLevel avatar;
    private final String name;
    private final DisplayNick status;
    private final boolean vip;
    private final VipStatus vipLevel;
    private boolean active;
    private String subtitle;

    /**
     * The vip flag is derived by negating isNonVip; the other fields are copied straight from the
     * member data.
     */
    public static RoomListEntry fromRoom(MemberData roomData) {
        return new RoomListEntry(
                roomData.getControlNick(),
                roomData.getStarLevel(),
                roomData.getName(),
                roomData.isActive(),
                roomData.getSubtitle(),
                roomData.getDisplayNick(),
                !roomData.isNonVip(),
                roomData.getVipStatus()
                );
    }

    public RoomListEntry(ControlNick contact, StarLevel avatar, String name, boolean active, String subtitle, DisplayNick status, boolean vip, VipStatus vipLevel) {
        this.contact = contact;
        this.avatar = avatar;
        this.name = name;
        this.active = active;
        this.subtitle = subtitle;
        this.status = status;
        this.vip = vip;
        this.vipLevel = vipLevel;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getName() {
        return name;
    }

    public StarLevel getAvatar() {
        return avatar;
    }

    public VipStatus getVipLevel() {
        return vipLevel;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isVip() {
        return vip;
    }

    public boolean isPlaceholder() {
        return contact == null && status == null;
    }

    /**
     * Throws NullPointerException for placeholders, whose contact is null; getContact is the call
     * to use where null is expected.
     */
    public ControlNick requireContact() {
        return Objects.requireNonNull(contact);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if(o == this) {
            return true;
        } else if(!(o instanceof RoomListEntry)) {
            return false;
        }
        final RoomListEntry other = (RoomListEntry) o;
        // Equality compares contacts only, so two entries for the same contact with different
        // names or subtitles are equal.
        return contact.equals(other.getContact());
    }

    @Override
    public View getView(View convertView, LayoutInflater inflater, ViewGroup parent) {

        RoomListViewHolder holder;
        // A new row is inflated and tagged with its holder once, and later calls reuse that tag; a
        // convertView passed in must come from this layout for the cast to hold.
        if(convertView == null) {
            convertView = inflater.inflate(LayoutIds.contact_room_entry_view, parent, false);

            holder = new RoomListViewHolder();

            holder.nameView = convertView.findViewById(ViewIds.contact_room_entry_name);

            convertView.setTag(holder);
        } else {
            holder = (RoomListViewHolder) convertView.getTag();
        }

        // The row text is the status nick's string, not the name or subtitle.
        holder.nameView.setText(status.toString());

        final Context context = holder.nameView.getContext();
        // The drawable combines the star level and VIP level and is set in the left compound slot.
        VipStatusDrawable rightDrawable = new VipStatusDrawable(context, avatar, vipLevel, true, false, 16f, 2f);
        holder.nameView.setCompoundDrawables(rightDrawable.getDrawable(), null, null, null);

        return convertView;
    }

    @Override
    public int getViewType() {
        return 0;
    }

    public ControlNick getContact() {
        return contact;
    }

    @Override
    public int hashCode() {
        return contact.hashCode();
    }

    public DisplayNick getStatus() {
        return status;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(contact, flags);
        out.writeParcelable(avatar, flags);
        out.writeString(name);
        out.writeInt(active ? 1 : 0);
        out.writeString(subtitle);
        out.writeParcelable(status, flags);
        out.writeInt(vip ? 1 : 0);
        // vipLevel is stored by enum name and must not be null here; renaming a VipStatus constant
        // stops older parcels from being read back with valueOf.
        out.writeString(vipLevel.name());
    }

    /**
     * Holds the views of a room entry row so they can be reused.
     */
    public static final class RoomListViewHolder {
        TextView nameView;
    }

    private RoomListEntry(Parcel in) {
        // Reads must follow the write order exactly: contact, avatar, name, active, subtitle,
        // status, vip, vipLevel; contact and status may come back null, avatar may not.
        contact = in.readParcelable(getClass().getClassLoader());
        avatar = Objects.requireNonNull(in.readParcelable(getClass().getClassLoader()));
        name = in.readString();
        active = in.readInt() == 1;
        subtitle = in.readString();
        status = in.readParcelable(getClass().getClassLoader());
        vip = in.readInt() == 1;
        // valueOf throws IllegalArgumentException for a name that matches no constant.
        vipLevel = Objects.requireNonNull(VipStatus.valueOf(in.readString()));
    }
}
