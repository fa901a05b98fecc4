/*
 * An immutable chat action that carries a title, a body, a VIP status, a star level, and two
 * effect flags. When performed, it opens VipInfoDialog with itself as the payload. It is
 * Parcelable so it can travel as an Intent extra. writeToParcel and CREATOR must agree on field
 * order: title, body, vip, starLevel, playTone, vibrate. equals, hashCode and toString all cover
 * the same six fields.
 */
package im.twogo.godroid.vip.info;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.Intrinsics;

import app.model.vip.VipStatus;

import app.db.ChatAction;
import app.db.StarLevel;

public final class VipInfoMessage extends ChatAction implements Parcelable {

	/**
	 * Reads fields in exactly the order writeToParcel writes them; reordering either side would
	 * shift every later value.
	 */
	public static final Creator<VipInfoMessage> CREATOR = (Creator) new Creator<VipInfoMessage>() {
		public VipInfoMessage createFromParcel(Parcel parcel) {
			Intrinsics.checkNotNullParameter(parcel, "parcel");
			String title = parcel.readString();
			String body = parcel.readString();
			VipStatus vipStatus = (VipStatus) parcel.readParcelable(VipInfoMessage.class.getClassLoader());
			Parcelable readParcelable = parcel.readParcelable(VipInfoMessage.class.getClassLoader());
			// Booleans travel as ints, and any nonzero value reads as true. For example, 0 gives
			// false and 1 gives true.
			boolean playTone = true;
			if (parcel.readInt() == 0) {
				playTone = false;
			}
			// The second readInt runs after the first one, so it yields vibrate, the last value
			// written.
			return new VipInfoMessage(title, body, vipStatus, (StarLevel) readParcelable, playTone, parcel.readInt() != 0);
		}

		public VipInfoMessage[] newArray(int size) {
			return new VipInfoMessage[size];
		}
	};
	public final String body;
	public final boolean playTone;
	public final StarLevel starLevel;
	public final String title;
	public final boolean vibrate;
	public final VipStatus vip;

	/**
	 * Intrinsics.checkNotNullParameter throws when title, body, vip or starLevel is null. A parcel
	 * holding null strings therefore fails here during unparcelling.
	 */
	public VipInfoMessage(String title, String body, VipStatus vipStatus, StarLevel starLevel, boolean playTone, boolean vibrate) {
		Intrinsics.checkNotNullParameter(title, "title");
		Intrinsics.checkNotNullParameter(body, "body");
		Intrinsics.checkNotNullParameter(vipStatus, "vip");
		Intrinsics.checkNotNullParameter(starLevel, "starLevel");
		this.title = title;
		this.body = body;
		this.vip = vipStatus;
		this.starLevel = starLevel;
		this.playTone = playTone;
		this.vibrate = vibrate;
	}

	public final int describeContents() {
		return 0;
	}

	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof VipInfoMessage)) {
			return false;
		}
		VipInfoMessage vipInfoMessage = (VipInfoMessage) obj;
		// vip is compared by reference, while title, body and starLevel are compared with equals.
		return Intrinsics.areEqual(this.title, vipInfoMessage.title) && Intrinsics.areEqual(this.body, vipInfoMessage.body) && this.vip == vipInfoMessage.vip && Intrinsics.areEqual(this.starLevel, vipInfoMessage.starLevel) && this.playTone == vipInfoMessage.playTone && this.vibrate == vipInfoMessage.vibrate;
	}

	public final String getBody() {
		return this.body;
	}

	public final boolean getPlayTone() {
		return this.playTone;
	}

	public final StarLevel getStarLevel() {
		return this.starLevel;
	}

	public final String getTitle() {
		return this.title;
	}

	public final boolean getVibrate() {
		return this.vibrate;
	}

	public final VipStatus getVip() {
		return this.vip;
	}

	public int hashCode() {
		// Folds all six fields with the usual 31 multiplier, matching the fields compared in
		// equals.
		return (((((((((this.title.hashCode() * 31) + this.body.hashCode()) * 31) + this.vip.hashCode()) * 31) + this.starLevel.hashCode()) * 31) + Boolean.hashCode(this.playTone)) * 31) + Boolean.hashCode(this.vibrate);
	}

	@Override
	public boolean perform(Activity activity) {
		Intrinsics.checkNotNullParameter(activity, "hostActivity");
		VipInfoDialog.launcher.start(activity, this);
		return true;
	}

	public String toString() {
		String title = this.title;
		String body = this.body;
		VipStatus vipStatus = this.vip;
		StarLevel starLevel = this.starLevel;
		boolean playTone = this.playTone;
		boolean vibrate = this.vibrate;
		return "VipInfoMessage(title=" + title + ", body=" + body + ", vip=" + vipStatus + ", starLevel=" + starLevel + ", playTone=" + playTone + ", vibrate=" + vibrate + ")";
	}

	/**
	 * The write order must stay in step with CREATOR. Flags are written as 1 or 0.
	 */
	public final void writeToParcel(Parcel parcel, int flags) {
		Intrinsics.checkNotNullParameter(parcel, "dest");
		parcel.writeString(this.title);
		parcel.writeString(this.body);
		parcel.writeParcelable(this.vip, flags);
		parcel.writeParcelable(this.starLevel, flags);
		parcel.writeInt(this.playTone ? 1 : 0);
		parcel.writeInt(this.vibrate ? 1 : 0);
	}
}
