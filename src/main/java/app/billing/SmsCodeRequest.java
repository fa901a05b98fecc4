package app.billing;

import java.util.Objects;

/**
 * The details a store offer shows before it is bought: an introduction, a body with its benefits,
 * the small print and the action that buys (or opens, copies, texts) it. Server offers (PSBOC2,
 * PSBOST2, PSBORUP, PSBORUPSU) and SMS VIP offers (VOO) carry one; options without one are bought
 * straight from the list.
 */
public final class SmsCodeRequest {
    private final String title;
    private final Body details;
    private final String footer;
    private final Action action;

    public SmsCodeRequest(String title, Body details, String footer, Action action) {
        this.title = title;
        this.details = details;
        this.footer = footer;
        this.action = action;
    }

    public String getTitle() {
        return title;
    }

    public Body getDetails() {
        return details;
    }

    public String getFooter() {
        return footer;
    }

    public Action getAction() {
        return action;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SmsCodeRequest)) {
            return false;
        }
        SmsCodeRequest o = (SmsCodeRequest) other;
        return Objects.equals(title, o.title) && Objects.equals(details, o.details)
                && Objects.equals(footer, o.footer) && Objects.equals(action, o.action);
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, details, footer, action);
    }

    @Override
    public String toString() {
        return "SmsCodeRequest(title=" + title + ", details=" + details + ", footer=" + footer + ", action=" + action + ")";
    }
}
