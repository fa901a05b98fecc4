package app.contacts;

import java.util.ArrayList;
import java.util.List;

import app.auth.ConnectionManager;
import app.db.HeartbeatMonitor;

/**
 * Holds the file sends asked for while the app is not logged in, and starts them once the next
 * login completes.
 */
public final class UploadScheduler implements ConnectionManager.StateListener {

    private static UploadScheduler instance;

    private final List<HeartbeatMonitor> pending = new ArrayList<>();

    private UploadScheduler() {
        ConnectionManager.getInstance().addStateListener(this);
    }

    public static synchronized UploadScheduler getInstance() {
        if (instance == null) {
            instance = new UploadScheduler();
        }
        return instance;
    }

    /**
     * Starts the send now when logged in, else at the next login.
     */
    public void enqueue(HeartbeatMonitor upload) {
        synchronized (pending) {
            if (!ConnectionManager.getInstance().isLoggedIn()) {
                pending.add(upload);
                return;
            }
        }
        upload.start();
    }

    @Override
    public void onConnectionStateChanged(ConnectionManager.ConnectionState connectionState, ConnectionManager.LoginState loginState) {
    }

    @Override
    public void onLoginStateChanged(ConnectionManager.ConnectionState connectionState, ConnectionManager.LoginState loginState) {
        if (loginState != ConnectionManager.LoginState.LOGGED_IN) {
            return;
        }
        List<HeartbeatMonitor> ready;
        synchronized (pending) {
            ready = new ArrayList<>(pending);
            pending.clear();
        }
        for (HeartbeatMonitor upload : ready) {
            upload.start();
        }
    }
}
