package ui;

import java.util.Objects;

/**
 * One row of the rewards summary: what a reward was for and its amount, as shown text.
 */
public final class RewardLineItem {
    private final String description;
    private final String amount;

    public RewardLineItem(String description, String amount) {
        this.description = description;
        this.amount = amount;
    }

    public String getDescription() {
        return description;
    }

    public String getAmount() {
        return amount;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RewardLineItem && Objects.equals(description, ((RewardLineItem) other).description)
                && Objects.equals(amount, ((RewardLineItem) other).amount);
    }

    @Override
    public int hashCode() {
        return Objects.hash(description, amount);
    }
}
