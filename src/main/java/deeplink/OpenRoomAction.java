/*
 * Carries a room-chat target as a Parcelable intent extra: the room path, a profile image id and
 * the listing set the join came from. The parcel layout is fixed by writeToParcel and must be read
 * back by CREATOR in the same order. roomPath and joinOrigin are written as nested Parcelables
 * around profileImageId as a string.
 */
package deeplink;

import android.os.Parcel;
import android.os.Parcelable;

import app.chat.room.RoomListingSet;
import app.chat.room.RoomPath;

import kotlin.jvm.internal.Intrinsics;

public final class OpenRoomAction implements Parcelable {
	public final RoomPath roomPath;
	public final String profileImageId;
	public final RoomListingSet joinOrigin;

	public final RoomPath getRoomPath() { return roomPath; }
	public final String getProfileImageId() { return profileImageId; }
	public final RoomListingSet getJoinOrigin() { return joinOrigin; }

	public static final Parcelable.Creator<OpenRoomAction> CREATOR = new Parcelable.Creator<OpenRoomAction>() {
		@Override
		public OpenRoomAction createFromParcel(Parcel parcel) {
			Intrinsics.checkNotNullParameter(parcel, "parcel");
			// Reads roomPath, profileImageId and joinOrigin in write order using this class's
			// loader; a null read from the parcel is rejected by the constructor.
			return new OpenRoomAction((RoomPath)parcel.readParcelable(OpenRoomAction.class.getClassLoader()),
					parcel.readString(), (RoomListingSet)parcel.readParcelable(OpenRoomAction.class.getClassLoader()));
		}

		@Override
		public OpenRoomAction[] newArray(int size) { return new OpenRoomAction[size]; }
	};

	/**
	 * Rejects null for every field, so equals and hashCode can treat all three as present.
	 */
	public OpenRoomAction(final RoomPath roomPath, final String profileImageId, final RoomListingSet joinOrigin) {
		Intrinsics.checkNotNullParameter(roomPath, "roomPath");
		Intrinsics.checkNotNullParameter(profileImageId, "profileImageId");
		Intrinsics.checkNotNullParameter(joinOrigin, "joinOrigin");
		this.roomPath = roomPath;
		this.profileImageId = profileImageId;
		this.joinOrigin = joinOrigin;
	}
	
	@Override
	public int describeContents() { return 0; }
	
	@Override
	public void writeToParcel(final Parcel dest, final int n) {
		Intrinsics.checkNotNullParameter(dest, "dest");
		dest.writeParcelable(roomPath, n);
		dest.writeString(this.profileImageId);
		// joinOrigin must come after profileImageId here because createFromParcel reads it last.
		dest.writeParcelable(this.joinOrigin, n);
	}
	
	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof OpenRoomAction)) {
			return false;
		}
		final OpenRoomAction openRoomAction = (OpenRoomAction)o;
		return Intrinsics.areEqual(roomPath, openRoomAction.roomPath)
		  && Intrinsics.areEqual(this.profileImageId, openRoomAction.profileImageId)
		  && Intrinsics.areEqual(this.joinOrigin, openRoomAction.joinOrigin);
	}
	
	@Override
	public int hashCode() {
		// Combines the three fields that equals compares with multiplier 31, so equal actions
		// produce equal hashes.
		return (roomPath.hashCode() * 31 + this.profileImageId.hashCode()) * 31 + joinOrigin.hashCode();
	}
	
	@Override
	public String toString() {
		return "OpenRoomAction(roomPath=" + this.roomPath + ", profileImageId=" + this.profileImageId + ", joinOrigin=" + this.joinOrigin + ")";
	}
}
