package app.model.vip;

import kotlin.jvm.internal.Intrinsics;

/**
 * Hold reward information.
 *
 * @property rewardDisplayBalance the reward display balance
 * @property rewardBalance the numeric reward balance
 */
public final class Reward {

    private final String rewardDisplayBalance;
    /**
     * The numeric balance is held as a string exactly as supplied; nothing here parses or
     * validates it.
     */
    private final String rewardBalance;

    /**
     * Instantiates a new reward.
     *
     * @param rewardDisplayBalance the reward display balance
     * @param rewardBalance the reward balance
     */
    public Reward(String rewardDisplayBalance, String rewardBalance) {
        this.rewardDisplayBalance = rewardDisplayBalance;
        this.rewardBalance = rewardBalance;
    }

    /**
     * Gets the numeric reward balance.
     *
     * @return the reward balance
     */
    public final String getRewardBalance() {
        return rewardBalance;
    }

    /**
     * Gets the reward display balance.
     *
     * @return the reward display balance
     */
    public final String getRewardDisplayBalance() {
        return rewardDisplayBalance;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;

        if (!(other instanceof Reward)) return false;

        Reward thatReward = (Reward) other;

        if (!Intrinsics.areEqual(this.rewardDisplayBalance, thatReward.rewardDisplayBalance)) return false;

        if (!Intrinsics.areEqual(this.rewardBalance, thatReward.rewardBalance)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Either balance may be null; a null field contributes 0, so Reward(null, null) hashes to
        // 0*31+0 = 0.
        return ((this.rewardDisplayBalance == null ? 0 : this.rewardDisplayBalance.hashCode()) * 31) + (this.rewardBalance == null ? 0 : this.rewardBalance.hashCode());
    }

    @Override
    public String toString() {
        return "Reward(rewardDisplayBalance=" + this.rewardDisplayBalance + ", " +
                       "rewardBalance=" + this.rewardBalance + ")";
    }

}
