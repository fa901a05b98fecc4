package smspurchase;

import java.util.Objects;

import app.billing.SmsCodeRequest;
import app.icons.IconSource;

/**
 * A VIP package paid by SMS ("VOO"), with the details screen its request describes. Its title is
 * the price.
 */
public final class SmsSendRequest extends SmsOption {
    private final String payloadId;
    private final String code;
    private final String phoneNumber;
    private final String smsText;
    private final String price;
    private final SmsCodeRequest request;

    public SmsSendRequest(int id, String payloadId, String code, String phoneNumber, String smsText, String price,
                          SmsCodeRequest request, IconSource icon) {
        super(id, icon);
        this.payloadId = payloadId;
        this.code = code;
        this.phoneNumber = phoneNumber;
        this.smsText = smsText;
        this.price = price;
        this.request = request;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public String getSmsText() {
        return smsText;
    }

    @Override
    public String getTitle() {
        return price;
    }

    @Override
    public String getSubtitle() {
        return null;
    }

    @Override
    public SmsCodeRequest getRequest() {
        return request;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SmsSendRequest)) {
            return false;
        }
        SmsSendRequest o = (SmsSendRequest) other;
        return getId() == o.getId() && Objects.equals(payloadId, o.payloadId) && Objects.equals(code, o.code)
                && Objects.equals(phoneNumber, o.phoneNumber) && Objects.equals(smsText, o.smsText)
                && Objects.equals(price, o.price) && Objects.equals(request, o.request) && Objects.equals(getIcon(), o.getIcon());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), payloadId, code, phoneNumber, smsText, price, request, getIcon());
    }

    @Override
    public String toString() {
        return "SmsSendRequest(id=" + getId() + ", payloadId=" + payloadId + ", price=" + price + ")";
    }
}
