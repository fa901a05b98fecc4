package sms;

import android.os.Handler;
import android.os.Looper;

/**
 * Waits for the SMS that carries a reset password. The wait lasts five minutes, as the platform's
 * SMS retriever does. This build has no access to the device's SMS, so no message arrives and the
 * wait ends with onTimedOut; onPasswordRetrieved is there for a retriever that receives one.
 */
public abstract class PasswordRetriever {

    private static final long TIMEOUT_MILLIS = 5 * 60 * 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public abstract void onReadyToReceiveSms();

    public abstract void onPasswordRetrieved(String username, String password);

    public abstract void onTimedOut();

    public void prepareToReceivePasswordResetSms() {
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(this::onTimedOut, TIMEOUT_MILLIS);
        onReadyToReceiveSms();
    }
}
