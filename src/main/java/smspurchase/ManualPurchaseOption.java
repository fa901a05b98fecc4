package smspurchase;

import java.util.Objects;

import W8.SmsCode;

import app.billing.SmsCodeRequest;
import app.icons.IconSource;

/**
 * A credit SMS code ("COO") offered as a store option. It has no details screen: after the server
 * accepts the code the user is asked to send the SMS.
 */
public final class ManualPurchaseOption extends SmsOption {
    private final String title;
    private final SmsCode smsCode;

    public ManualPurchaseOption(int id, String title, SmsCode smsCode, IconSource icon) {
        super(id, icon);
        this.title = title;
        this.smsCode = smsCode;
    }

    public SmsCode getSmsCode() {
        return smsCode;
    }

    @Override
    public String getCode() {
        return smsCode.getNumber();
    }

    @Override
    public String getPhoneNumber() {
        return smsCode.getNumber();
    }

    @Override
    public String getSmsText() {
        return smsCode.getSmsText();
    }

    public String getCreditAmount() {
        return smsCode.getCredits();
    }

    /** The cost of the SMS, shown beside the code. */
    public String getShortCode() {
        return smsCode.getCost();
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getSubtitle() {
        return null;
    }

    @Override
    public SmsCodeRequest getRequest() {
        return null;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ManualPurchaseOption)) {
            return false;
        }
        ManualPurchaseOption o = (ManualPurchaseOption) other;
        return getId() == o.getId() && Objects.equals(title, o.title) && smsCode.equals(o.smsCode)
                && Objects.equals(getIcon(), o.getIcon());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), title, smsCode, getIcon());
    }

    @Override
    public String toString() {
        return "ManualPurchaseOption(id=" + getId() + ", title=" + title + ", smsCode=" + smsCode + ")";
    }
}
