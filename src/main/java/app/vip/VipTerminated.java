/*
 * Holds a previous VIP status, a star level, six text fields and an optional product id as an
 * immutable Parcelable value. equals, hashCode and toString all walk the fields in constructor
 * order. writeToParcel and the nested creator must use one identical sequence so that a parcel
 * round trip rebuilds an equal object.
 */
package app.vip;

import android.os.Parcel;
import android.os.Parcelable;

import app.model.vip.VipStatus;

import app.db.StarLevel;

/**
 * Parcelable payload of a "VIPT" command. Every constructor argument except productIdToPurchase
 * goes through kotlin.jvm.internal.Intrinsics.e, and equals, hashCode and writeToParcel all allow productIdToPurchase to
 * be null.
 */
public final class VipTerminated implements Parcelable {
    /**
     * Android finds this static field by name when unparcelling; it delegates to
     * VipTerminatedCreator.
     */
    public static final Parcelable.Creator<VipTerminated> CREATOR = new VipTerminatedCreator();
    public final String bannerText;
    public final String billingMethod;
    public final String explainerAffirmativeButtonText;
    public final String explainerBody;
    public final String explainerNegativeButtonText;
    public final String explainerTitle;
    /**
     * The one field the constructor allows to be null.
     */
    public final String productIdToPurchase;
    public final VipStatus previousVip;
    public final StarLevel starLevel;

    /**
     * Argument order matches both the write order in writeToParcel and the read order in
     * createFromParcel. Reordering any one of the three without the others would silently swap
     * fields after a round trip.
     */
    public VipTerminated(VipStatus previousVip, StarLevel starLevel, String bannerText, String explainerTitle, String explainerBody, String explainerAffirmativeButtonText, String explainerNegativeButtonText, String billingMethod, String productIdToPurchase) {
        // Every check runs before any field is assigned, so a null in any of these eight arguments
        // throws and no partly built object escapes.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(previousVip, "previousVip");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(starLevel, "starLevel");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(bannerText, "bannerText");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(explainerTitle, "explainerTitle");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(explainerBody, "explainerBody");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(explainerAffirmativeButtonText, "explainerAffirmativeButtonText");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(explainerNegativeButtonText, "explainerNegativeButtonText");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(billingMethod, "billingMethod");
        this.previousVip = previousVip;
        this.starLevel = starLevel;
        this.bannerText = bannerText;
        this.explainerTitle = explainerTitle;
        this.explainerBody = explainerBody;
        this.explainerAffirmativeButtonText = explainerAffirmativeButtonText;
        this.explainerNegativeButtonText = explainerNegativeButtonText;
        this.billingMethod = billingMethod;
        this.productIdToPurchase = productIdToPurchase;
    }

    public final String getBannerText() {
        return this.bannerText;
    }

    public final String getBillingMethod() {
        return this.billingMethod;
    }

    public final String getExplainerAffirmativeButtonText() {
        return this.explainerAffirmativeButtonText;
    }

    public final String getExplainerBody() {
        return this.explainerBody;
    }

    public final String getExplainerNegativeButtonText() {
        return this.explainerNegativeButtonText;
    }

    public final String getExplainerTitle() {
        return this.explainerTitle;
    }

    public final String getProductIdToPurchase() {
        return this.productIdToPurchase;
    }

    public final VipStatus getPreviousVip() {
        return this.previousVip;
    }

    public final StarLevel getStarLevel() {
        return this.starLevel;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof VipTerminated)) {
            return false;
        }
        VipTerminated terminated = (VipTerminated) other;
        // previousVip is compared by reference rather than by equals.
        if (this.previousVip != terminated.previousVip) {
            return false;
        }
        // The remaining fields use null-tolerant equality, which only changes the outcome for the
        // nullable productIdToPurchase.
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.starLevel, terminated.starLevel)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.bannerText, terminated.bannerText)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.explainerTitle, terminated.explainerTitle)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.explainerBody, terminated.explainerBody)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.explainerAffirmativeButtonText, terminated.explainerAffirmativeButtonText)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.explainerNegativeButtonText, terminated.explainerNegativeButtonText)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.billingMethod, terminated.billingMethod)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.productIdToPurchase, terminated.productIdToPurchase)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Folds the fields in equals order with h = h * 31 + fieldHash, starting from previousVip;
        // int overflow wraps silently. The final * 31 leaves room for the product id term.
        int iHashCode = ((((((((((((((this.previousVip.hashCode() * 31) + this.starLevel.hashCode()) * 31) + this.bannerText.hashCode()) * 31) + this.explainerTitle.hashCode()) * 31) + this.explainerBody.hashCode()) * 31) + this.explainerAffirmativeButtonText.hashCode()) * 31) + this.explainerNegativeButtonText.hashCode()) * 31) + this.billingMethod.hashCode()) * 31;
        String productIdToPurchase = this.productIdToPurchase;
        // A null product id adds 0, so the hash stays consistent with equals, which treats two
        // null ids as equal.
        return iHashCode + (productIdToPurchase == null ? 0 : productIdToPurchase.hashCode());
    }

    @Override
    public String toString() {
        VipStatus vipStatus = this.previousVip;
        StarLevel starLevel = this.starLevel;
        String bannerText = this.bannerText;
        String explainerTitle = this.explainerTitle;
        String explainerBody = this.explainerBody;
        String explainerAffirmativeButtonText = this.explainerAffirmativeButtonText;
        String explainerNegativeButtonText = this.explainerNegativeButtonText;
        String billingMethod = this.billingMethod;
        String productIdToPurchase = this.productIdToPurchase;
        StringBuilder sb = new StringBuilder();
        sb.append("VipTerminated(previousVip=");
        sb.append(vipStatus);
        sb.append(", starLevel=");
        sb.append(starLevel);
        sb.append(", bannerText=");
        sb.append(bannerText);
        sb.append(", explainerTitle=");
        sb.append(explainerTitle);
        sb.append(", explainerBody=");
        sb.append(explainerBody);
        sb.append(", explainerAffirmativeButtonText=");
        sb.append(explainerAffirmativeButtonText);
        sb.append(", explainerNegativeButtonText=");
        sb.append(explainerNegativeButtonText);
        sb.append(", billingMethod=");
        sb.append(billingMethod);
        sb.append(", productIdToPurchase=");
        sb.append(productIdToPurchase);
        sb.append(")");
        return sb.toString();
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // The write order defines the parcel layout: status, star level, then seven strings ending
        // with the nullable product id. createFromParcel must read in exactly this order.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(out, "dest");
        // The layout of the two nested objects is whatever their own writeToParcel produces, and
        // it must match what VipStatus.CREATOR and StarLevel.CREATOR read back.
        this.previousVip.writeToParcel(out, flags);
        this.starLevel.writeToParcel(out, flags);
        out.writeString(this.bannerText);
        out.writeString(this.explainerTitle);
        out.writeString(this.explainerBody);
        out.writeString(this.explainerAffirmativeButtonText);
        out.writeString(this.explainerNegativeButtonText);
        out.writeString(this.billingMethod);
        // writeString accepts null, which lets an absent product id survive the round trip.
        out.writeString(this.productIdToPurchase);
    }

    @Override
    public final int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    public static final class VipTerminatedCreator implements Parcelable.Creator<VipTerminated> {
        @Override
        public final VipTerminated createFromParcel(Parcel parcel) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(parcel, "parcel");
            // Java evaluates arguments left to right, so the reads follow the order writeToParcel
            // wrote them. If readString returns null for any of the first six strings, the
            // constructor's null check throws; a null last string becomes a null product id.
            return new VipTerminated(VipStatus.CREATOR.createFromParcel(parcel), StarLevel.CREATOR.createFromParcel(parcel),
                    parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
                    parcel.readString(), parcel.readString(), parcel.readString());
        }

        @Override
        public final VipTerminated[] newArray(int size) {
            // Returns an array of nulls for the framework to fill.
            return new VipTerminated[size];
        }
    }
}
