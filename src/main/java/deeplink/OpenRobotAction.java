/*
 * Carries a robot-chat target, built from a deep link's cjid, ciid and ctitle parameters, across
 * activities as a Parcelable intent extra. writeToParcel and CREATOR must keep the same field
 * order: the Jid as a nested Parcelable, then profileImageId, then displayName.
 */
package deeplink;

import android.os.Parcel;
import android.os.Parcelable;

import app.db.Jid;

import kotlin.jvm.internal.Intrinsics;

public final class OpenRobotAction implements Parcelable {
	public final Jid jid;
	public final String profileImageId;
	public final String displayName;

	public Jid getJid() { return jid; }
	public String getDisplayName() { return displayName; }

	public static final Parcelable.Creator<OpenRobotAction> CREATOR = new Parcelable.Creator<OpenRobotAction>() {
		@Override
		public OpenRobotAction createFromParcel(Parcel parcel) {
			Intrinsics.checkNotNullParameter(parcel, "parcel");
			// Reads the fields in the order writeToParcel wrote them; a null string read back
			// makes the constructor throw, since it rejects nulls.
			return new OpenRobotAction((Jid)parcel.readParcelable(OpenRobotAction.class.getClassLoader()),
					parcel.readString(), parcel.readString());
		}

		@Override
		public OpenRobotAction[] newArray(int size) { return new OpenRobotAction[size]; }
	};
	
	/**
	 * All three fields must be non-null, which lets hashCode call hashCode on each without checks.
	 */
	public OpenRobotAction(final Jid jid, final String profileImageId, final String displayName) {
		Intrinsics.checkNotNullParameter(jid, "jid");
		Intrinsics.checkNotNullParameter(profileImageId, "profileImageId");
		Intrinsics.checkNotNullParameter(displayName, "displayName");
		this.jid = jid;
		this.profileImageId = profileImageId;
		this.displayName = displayName;
	}
	
	@Override
	public int describeContents() { return 0; }
	
	@Override
	public void writeToParcel(final Parcel dest, final int n) {
		Intrinsics.checkNotNullParameter(dest, "dest");
		dest.writeParcelable(this.jid, n);
		dest.writeString(this.profileImageId);
		dest.writeString(this.displayName);
	}
	
	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof OpenRobotAction)) {
			return false;
		}
		final OpenRobotAction openRobotAction = (OpenRobotAction)o;
		return Intrinsics.areEqual(this.jid, openRobotAction.jid) && Intrinsics.areEqual(this.profileImageId, openRobotAction.profileImageId) && Intrinsics.areEqual(this.displayName, openRobotAction.displayName);
	}
	
	@Override
	public int hashCode() {
		// Combines the same three fields that equals compares with multiplier 31, so equal actions
		// hash equally.
		return (this.jid.hashCode() * 31 + this.profileImageId.hashCode()) * 31 + this.displayName.hashCode();
	}
	
	@Override
	public String toString() {
		return "OpenRobotAction(jid=" + this.jid + ", profileImageId=" + this.profileImageId + ", displayName=" + this.displayName + ")";
	}
}
