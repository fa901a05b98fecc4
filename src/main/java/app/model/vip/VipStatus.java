/*
 * A three-level VIP status that can be written to an Android Parcel and serialized with
 * kotlinx.serialization. It can also be parsed from a numeric code string. Parcels carry the
 * constant's name, so renaming a constant breaks parcels written under the old name.
 */
package app.model.vip;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.internal.EnumsKt;

public enum VipStatus implements Parcelable {
	IS_NOT_VIP,
	IS_VIP,
	IS_VIP_LEVEL_2;
	
	public static final Parcelable.Creator<VipStatus> CREATOR =
		new Parcelable.Creator<VipStatus>() {
			@Override
			public VipStatus createFromParcel(Parcel parcel) {
				// valueOf throws if the string read is null or is not a constant name.
				return VipStatus.valueOf(parcel.readString());
			}
			@Override
			public VipStatus[] newArray(int size) {
				return new VipStatus[size];
			}
		};
	
	public boolean isAnyVip() {
		return isVip() || isVipLevel2();
	}
	
	public boolean isVip() {
		return this == IS_VIP;
	}
	
	public boolean isVipLevel2() {
		return this == IS_VIP_LEVEL_2;
	}
	
	public boolean isNotVip() {
		return this == IS_NOT_VIP;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name());
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Delegates to the companion, so a null code throws NullPointerException from the string
	 * switch there.
	 */
	public static VipStatus fromCode(String code) {
		return Companion.parseCode(code);
	}
	
	public static final Companion Companion = new Companion();
	
	public static final class Companion {
		
		/**
		 * PUBLICATION mode lets several threads run the initializer at once, and the first result
		 * stored is the one every caller gets.
		 */
		private static final Lazy<KSerializer<VipStatus>> serializerLazy =
			LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, () -> {
				return EnumsKt.createSimpleEnumSerializer(
					"models.user.profile.Vip", VipStatus.values()
				);
			});
		
		/**
		 * The first call builds the serializer, and later calls reuse it.
		 */
		private KSerializer<VipStatus> getDescriptor() {
			return serializerLazy.getValue();
		}

		public final KSerializer<VipStatus> serializer() {
			return getDescriptor();
		}
		
		private Companion() {
		}
		
		public VipStatus parseCode(String code) {
			/*
			 * Unknown status codes fall back to IS_NOT_VIP.
			 */
			return switch (code) {
				case "0" -> IS_NOT_VIP;
				case "1" -> IS_VIP;
				case "2" -> IS_VIP_LEVEL_2;
				default -> IS_NOT_VIP;
			};
		}
	}
}
