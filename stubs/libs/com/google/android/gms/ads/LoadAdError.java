// Stand-in for com.google.android.gms.ads.LoadAdError (Google Mobile Ads SDK; not served at a version with this API).
package com.google.android.gms.ads;

/** Why an ad did not load: a code, a message and the domain that gave it. */
public class LoadAdError {
    private final int code;
    private final String message;
    private final String domain;

    public LoadAdError(int code, String message, String domain) {
        this.code = code;
        this.message = message;
        this.domain = domain;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "LoadAdError{code=" + code + ", message=" + message + ", domain=" + domain + "}";
    }
}
