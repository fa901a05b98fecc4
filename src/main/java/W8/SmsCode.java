package W8;

import java.util.Objects;

/**
 * A credit SMS code from the server ("COO" number credits text cost): send the text to the number
 * to get the credits, at the given cost.
 */
public final class SmsCode {
    private final String number;
    private final String credits;
    private final String smsText;
    private final String cost;

    public SmsCode(String number, String credits, String smsText, String cost) {
        this.number = number;
        this.credits = credits;
        this.smsText = smsText;
        this.cost = cost;
    }

    public String getNumber() {
        return number;
    }

    public String getCredits() {
        return credits;
    }

    public String getSmsText() {
        return smsText;
    }

    public String getCost() {
        return cost;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SmsCode)) {
            return false;
        }
        SmsCode o = (SmsCode) other;
        return Objects.equals(number, o.number) && Objects.equals(credits, o.credits)
                && Objects.equals(smsText, o.smsText) && Objects.equals(cost, o.cost);
    }

    @Override
    public int hashCode() {
        return Objects.hash(number, credits, smsText, cost);
    }

    @Override
    public String toString() {
        return "SmsCode(number=" + number + ", credits=" + credits + ", cost=" + cost + ")";
    }
}
