package app.requests;

import app.auth.ConnectionManager;
import app.command.CommandQueue;
import app.command.CommandRegistry;
import app.command.Request;
import app.command.RequestException;
import app.upload.UploadResult;

import io.reactivex.rxjava3.core.Single;

/**
 * Requests that finish an upload session: the end of the upload (FUE) is sent and the server's
 * answer (FUER id status [code fileId size]) gives the stored file's id.
 */
public final class ServerRequestUtil {

    private ServerRequestUtil() {
    }

    /**
     * Ends the upload with the given session id. The Single succeeds with the file id when the
     * server reports status 0, and fails with the status otherwise.
     */
    public static Single<UploadResult> completeUpload(final CommandRegistry requestHandler, final String sessionId) {
        return Single.create(emitter -> CommandQueue.getInstance().createRequest(requestHandler)
                .setCommandName("FUE")
                .addArg("FUER")
                .setRequiredState(ConnectionManager.LoginState.LOGGED_IN)
                .setMatcher((command, values) -> values != null && values.length > 0 && sessionId.equals(values[0]))
                .setPrefixed(false)
                .setListener(new Request.DefaultCallback() {
                    @Override
                    public void onRequestFailed(RequestException error) {
                        super.onRequestFailed(error);
                        emitter.tryOnError(error);
                    }

                    @Override
                    public boolean onResponse(String responseCommand, String[] values) {
                        if (values.length > 3 && "0".equals(values[1])) {
                            emitter.onSuccess(new UploadResult(values[3]));
                        } else {
                            emitter.tryOnError(new IllegalStateException("Upload " + sessionId + " failed with status "
                                    + (values.length > 1 ? values[1] : "none")));
                        }
                        return true;
                    }
                })
                .addStringArg(sessionId)
                .send());
    }
}
