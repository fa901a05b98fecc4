package app.share;

import android.net.Uri;

import app.command.CommandRegistry;
import app.command.Request;
import app.command.RequestException;
import app.db.Jid;
import app.db.ViewUtils;

/**
 * Asks the server for a robot contact's share link (RSLG with the robot's username); the reply
 * (RSLGR) holds a result code (0 for success), the link and the text that goes before it.
 * Subclasses get onResult or onFailure.
 */
public abstract class ShareLinkRequest {
    private final CommandRegistry requestHandler;
    private final Jid user;

    public ShareLinkRequest(CommandRegistry requestHandler, Jid user) {
        this.requestHandler = requestHandler;
        this.user = user;
    }

    public abstract void onResult(ShareLinkData data);

    public abstract void onFailure();

    public void execute() {
        requestHandler.createRequestFor(CommandRegistry.rslgCommand).addStringArg(user.getLocalPart())
                .setListener(new Request.DefaultCallback() {
                    @Override
                    public void onRequestFailed(RequestException error) {
                        super.onRequestFailed(error);
                        onFailure();
                    }

                    @Override
                    public boolean onResponse(String responseCommand, String[] data) {
                        if (data != null && data.length >= 2 && "0".equals(data[0])) {
                            String link = data[1].trim();
                            onResult(new ShareLinkData(ViewUtils.hasLength(link) ? Uri.parse(link) : null,
                                    data.length > 2 ? data[2] : null));
                        } else {
                            onFailure();
                        }
                        return true;
                    }
                }).send();
    }
}
