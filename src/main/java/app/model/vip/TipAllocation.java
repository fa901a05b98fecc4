package app.model.vip;

import kotlin.jvm.internal.Intrinsics;

/**
 * A record of the current allocation of tips, and when they'll expire.
 *
 * @property amount the amount
 * @property expiration the expiration
 */
public final class TipAllocation {

    private final double amount;
    private final String expiration;

    public TipAllocation(double amount, String expiration) {
        this.amount = amount;
        this.expiration = expiration;
    }

    /**
     * Gets the amount.
     *
     * @return the amount
     */
    public final double getAmount() {
        return this.amount;
    }

    /**
     * Gets the expiration.
     *
     * @return the expiration
     */
    public final String getExpiration() {
        return this.expiration;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;

        if (!(other instanceof TipAllocation)) return false;

        TipAllocation thatTipAllocation = (TipAllocation) other;

        // Double.compare rather than == makes NaN equal to NaN and 0.0 unequal to -0.0, which
        // matches Double.hashCode.
        if (Double.compare(this.amount, thatTipAllocation.amount) != 0) return false;

        if (!Intrinsics.areEqual(this.expiration, thatTipAllocation.expiration)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // expiration is dereferenced, so it must be non-null for the record to be hashed.
        return (Double.hashCode(this.amount) * 31) + this.expiration.hashCode();
    }

    @Override
    public String toString() {
        return "TipAllocation(amount=" + this.amount + ", expiration=" + this.expiration + ")";
    }
}
