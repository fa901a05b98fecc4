package rewards;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A user's airtime rewards: the balance, the least that can be withdrawn, an explaining text, the
 * mobile networks it can be withdrawn to and the rewards that make up the balance. Comes with a
 * rewards push or the REWLG request.
 */
public final class WithdrawalInfo implements Parcelable {

    public static final Parcelable.Creator<WithdrawalInfo> CREATOR = new Parcelable.Creator<WithdrawalInfo>() {
        @Override
        public WithdrawalInfo createFromParcel(Parcel parcel) {
            AmountPair balance = parcel.readParcelable(AmountPair.class.getClassLoader());
            AmountPair minimum = parcel.readParcelable(AmountPair.class.getClassLoader());
            String explainer = parcel.readString();
            List<String> networks = new ArrayList<>();
            parcel.readStringList(networks);
            List<LineItem> items = new ArrayList<>();
            parcel.readTypedList(items, LineItem.CREATOR);
            return new WithdrawalInfo(balance, minimum, explainer, networks, items, parcel.readString());
        }

        @Override
        public WithdrawalInfo[] newArray(int size) {
            return new WithdrawalInfo[size];
        }
    };

    private final AmountPair balance;
    private final AmountPair minimumBalance;
    private final String explainer;
    private final List<String> withdrawalOptions;
    private final List<LineItem> lineItems;
    private final String zeroBalanceMessage;

    public WithdrawalInfo(AmountPair balance, AmountPair minimumBalance, String explainer, List<String> withdrawalOptions,
                          List<LineItem> lineItems, String zeroBalanceMessage) {
        this.balance = balance;
        this.minimumBalance = minimumBalance;
        this.explainer = explainer;
        this.withdrawalOptions = withdrawalOptions;
        this.lineItems = lineItems;
        this.zeroBalanceMessage = zeroBalanceMessage;
    }

    public AmountPair balance() {
        return balance;
    }

    public AmountPair minimumBalance() {
        return minimumBalance;
    }

    public String explainer() {
        return explainer;
    }

    /** The mobile networks airtime can be withdrawn to. */
    public List<String> withdrawalOptions() {
        return withdrawalOptions;
    }

    public List<LineItem> lineItems() {
        return lineItems;
    }

    /** Shown instead of the rewards list when the balance is zero; may be null otherwise. */
    public String zeroBalanceMessage() {
        return zeroBalanceMessage;
    }

    public boolean isZeroBalance() {
        return AmountPair.toNumber(balance.getFirst()).compareTo(BigDecimal.ZERO) == 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** Written in constructor order; CREATOR reads the same order. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(balance, flags);
        dest.writeParcelable(minimumBalance, flags);
        dest.writeString(explainer);
        dest.writeStringList(withdrawalOptions);
        dest.writeTypedList(lineItems);
        dest.writeString(zeroBalanceMessage);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof WithdrawalInfo)) {
            return false;
        }
        WithdrawalInfo o = (WithdrawalInfo) other;
        return Objects.equals(balance, o.balance) && Objects.equals(minimumBalance, o.minimumBalance)
                && Objects.equals(explainer, o.explainer) && Objects.equals(withdrawalOptions, o.withdrawalOptions)
                && Objects.equals(lineItems, o.lineItems) && Objects.equals(zeroBalanceMessage, o.zeroBalanceMessage);
    }

    @Override
    public int hashCode() {
        return Objects.hash(balance, minimumBalance, explainer, withdrawalOptions, lineItems, zeroBalanceMessage);
    }

    @Override
    public String toString() {
        return "WithdrawalInfo(balance=" + balance + ", minimum=" + minimumBalance + ", items=" + lineItems + ")";
    }

    /**
     * One reward in the balance: what it was for and how much it brought, as shown text.
     */
    public static final class LineItem implements Parcelable {

        public static final Parcelable.Creator<LineItem> CREATOR = new Parcelable.Creator<LineItem>() {
            @Override
            public LineItem createFromParcel(Parcel parcel) {
                return new LineItem(parcel.readString(), parcel.readString());
            }

            @Override
            public LineItem[] newArray(int size) {
                return new LineItem[size];
            }
        };

        private final String description;
        private final String amount;

        public LineItem(String description, String amount) {
            this.description = description;
            this.amount = amount;
        }

        public String description() {
            return description;
        }

        public String amount() {
            return amount;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(description);
            dest.writeString(amount);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof LineItem && Objects.equals(description, ((LineItem) other).description)
                    && Objects.equals(amount, ((LineItem) other).amount);
        }

        @Override
        public int hashCode() {
            return Objects.hash(description, amount);
        }

        @Override
        public String toString() {
            return "LineItem(" + description + ", " + amount + ")";
        }
    }
}
