/*
 * Parcelable settings that tell the store screen what to present: an optional context string, an
 * optional product id, and flags for the SMS VIP package and for showing every available option.
 * Instances are usually built through the Companion factories, which go through the mask
 * constructor so that unused arguments fall back to defaults. They are then handed to
 * StoreViewModelFactory and read by StoreViewModel. writeToParcel and ConfigCreator must keep the
 * same field order.
 */
package purchase.store;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class StoreConfiguration implements Parcelable {
    public static final Companion Companion = new Companion(null);
    public static final Parcelable.Creator<StoreConfiguration> CREATOR = new ConfigCreator();

    public final String context;

    public final boolean presentAllAvailableOptions;

    public final String presentProductId;

    public final boolean presentSmsVipPackage;

    // Bits set in mask replace the matching argument with its default value.
    public StoreConfiguration(String context, String presentProductId, boolean presentSmsVipPackage, boolean presentAllAvailableOptions, int mask, DefaultConstructorMarker marker) {
        // Bit 1 sets context to null, bit 2 sets presentProductId to null, bit 4 forces
        // presentSmsVipPackage to false and bit 8 forces presentAllAvailableOptions to false. The
        // marker argument is ignored.
        this((mask & 1) != 0 ? null : context, (mask & 2) != 0 ? null : presentProductId, (mask & 4) != 0 ? false : presentSmsVipPackage, (mask & 8) != 0 ? false : presentAllAvailableOptions);
    }

    public static final StoreConfiguration createDefault() {
        return Companion.createDefault();
    }

    @Override // android.os.Parcelable
    public final int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof StoreConfiguration)) {
            return false;
        }
        StoreConfiguration it = (StoreConfiguration) other;
        if (!Intrinsics.areEqual(this.context, it.context)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.presentProductId, it.presentProductId)) {
            return false;
        }
        if (this.presentSmsVipPackage != it.presentSmsVipPackage) {
            return false;
        }
        return this.presentAllAvailableOptions == it.presentAllAvailableOptions;
    }

    @Override
    public int hashCode() {
        String context = this.context;
        int hashCode = 0;
        int result = (context == null ? 0 : context.hashCode()) * 31;
        String productId = this.presentProductId;
        if (productId != null) {
            hashCode = productId.hashCode();
        }
        // Booleans hash through Boolean.hashCode, giving 1231 for true and 1237 for false. Null
        // strings contribute 0.
        return ((((result + hashCode) * 31) + Boolean.hashCode(this.presentSmsVipPackage)) * 31) + Boolean.hashCode(this.presentAllAvailableOptions);
    }

    @Override
    public String toString() {
        String context = this.context;
        String productId = this.presentProductId;
        boolean smsVipPackage = this.presentSmsVipPackage;
        boolean allAvailableOptions = this.presentAllAvailableOptions;
        return "StoreConfiguration(context=" + context + ", presentProductId=" + productId + ", presentSmsVipPackage=" + smsVipPackage + ", presentAllAvailableOptions=" + allAvailableOptions + ")";
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel dest, int flags) {
        Intrinsics.checkNotNullParameter(dest, "dest");
        // Writes fields in the order context, productId, SMS flag, all-options flag. This order
        // must match ConfigCreator.createFromParcel, because Parcel reads are positional.
        dest.writeString(this.context);
        dest.writeString(this.presentProductId);
        // Booleans are written as int 1 or 0, and the reader treats any nonzero value as true.
        dest.writeInt(this.presentSmsVipPackage ? 1 : 0);
        dest.writeInt(this.presentAllAvailableOptions ? 1 : 0);
    }

    public StoreConfiguration(String context, String presentProductId, boolean presentSmsVipPackage, boolean presentAllAvailableOptions) {
        this.context = context;
        this.presentProductId = presentProductId;
        this.presentSmsVipPackage = presentSmsVipPackage;
        this.presentAllAvailableOptions = presentAllAvailableOptions;
    }

    public final String getContext() {
        return this.context;
    }

    public final String getPresentProductId() {
        return this.presentProductId;
    }

    public final boolean isPresentSmsVipPackage() {
        return this.presentSmsVipPackage;
    }

    public final boolean isPresentAllAvailableOptions() {
        return this.presentAllAvailableOptions;
    }

    public static final class Companion {
        public Companion() {
        }

        public final StoreConfiguration createDefault() {
            // Mask 7 defaults context, product id and the SMS flag, but leaves
            // presentAllAvailableOptions as true, so the result is (null, null, false, true).
            return new StoreConfiguration(null, null, false, true, 7, null);
        }

        public final StoreConfiguration createForProduct(String context, String productId) {
            Intrinsics.checkNotNullParameter(productId, "productId");
            // Mask 12 (4 + 8) forces both flags to false and keeps the given context and the
            // required productId. For example, (ctx, p1) gives (ctx, p1, false, false).
            return new StoreConfiguration(context, productId, false, false, 12, null);
        }

        public final StoreConfiguration createForSms(String context) {
            // Mask 10 (2 + 8) drops any product id and the all-options flag, and keeps the context
            // and the true SMS flag passed here.
            return new StoreConfiguration(context, null, true, false, 10, null);
        }

        /**
         * Overload used by the static Companion field; the marker is ignored.
         */
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    public static final class ConfigCreator implements Parcelable.Creator<StoreConfiguration> {
        @Override // android.os.Parcelable.Creator
        public final StoreConfiguration createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            // Reads values in the order writeToParcel wrote them: two nullable strings, then the
            // two int-encoded flags.
            String readString = parcel.readString();
            String readString2 = parcel.readString();
            // Starts as true and is cleared only when the fourth value read is 0. This matches the
            // nonzero-is-true decoding used for the SMS flag.
            boolean presentAllAvailableOptions = true;
            boolean presentSmsVipPackage = parcel.readInt() != 0;
            if (parcel.readInt() == 0) {
                presentAllAvailableOptions = false;
            }
            return new StoreConfiguration(readString, readString2, presentSmsVipPackage, presentAllAvailableOptions);
        }

        @Override // android.os.Parcelable.Creator
        public final StoreConfiguration[] newArray(int size) {
            // Required by Parcelable.Creator for unmarshalling arrays; every slot starts as null.
            return new StoreConfiguration[size];
        }
    }
}
