/*
 * Builds one prefixed "CRM2" request for a versioned room at construction and, once sendRequest is
 * called, turns its reply into one of the abstract callbacks, each posted through
 * ThreadUtils.runOffMainThread. The second reply part picks the case: "0" and "2" carry a user
 * hash and also send a follow-up "CRM2RR" relay request, "1" carries a reason, "3" a message. A
 * reply whose first part differs from the request's prefix is reported as a reason callback with a
 * null reason. Failures of the main request reach onFailed and failures of the relay reach
 * onRelayFailed.
 */
package app.chat.room;

import app.command.CommandRegistry;
import app.command.Request;
import app.command.RequestException;
import app.db.ViewUtils;
import app.db.ThreadUtils;

import kotlin.text.StringsKt;

public abstract class RoomRequest {

    private final CommandRegistry requestHandler;

    /**
     * The room ID for this request. This should be the versioned ID, such as
     * "room-id-3".
     */
    private final VersionedRoomId roomId;

    private final Request request;
    
    public abstract void onResponseWithReason(String tag, VersionedRoomId roomId, String prefix, String reason);
    public abstract void onResponseWithDetails(String tag, VersionedRoomId roomId, String prefix, String detail, String message);
    public abstract void onResponseMessage(String tag, VersionedRoomId roomId, String message);
    public abstract void onFailed();
    public abstract void onRelayFailed();    
    
    public RoomRequest(CommandRegistry requestHandler,
    		final VersionedRoomId roomId, String message, String requestParam, String responseParam) {
        this.requestHandler = requestHandler;
        this.roomId = roomId;
        this.request = requestHandler.createRequest().setCommandName("CRM2").addArg("CRM2R").setPrefixed(true);
        // The prefix is sent as the first string argument and is later compared with the first
        // part of the reply.
        String prefix = request.requirePrefix();
        request.addStringArg(prefix)
               .addStringArg(roomId.toString())
               .addStringArg(message);
        // With a response parameter the request-parameter slot is always filled, with "" when it
        // has no text, so the response parameter keeps its position; e.g. (null, "r") sends "",
        // "r". Without one, a blank request parameter is left out.
        if (responseParam != null) {
            if (!ViewUtils.hasText(requestParam)) {
                request.addStringArg("");
            } else {
                request.addStringArg(requestParam);
            }
            request.addStringArg(responseParam);
        } else {
            if (ViewUtils.hasText(requestParam)) {
                request.addStringArg(requestParam);
            }
        }
        request.setListener(new Request.DefaultCallback() {
 
            @Override
            public void onRequestFailed(RequestException error) {
                // onFailed is posted before the default failure handling runs.
                ThreadUtils.runOffMainThread(()->{
                	onFailed();
                });
                super.onRequestFailed(error);
            }
 
            @Override
            public boolean onResponse(String command, String[] parts) {
                // A null parts array is rejected with IllegalArgumentException.
                if (parts == null) throw new IllegalArgumentException("Required value was null.");
                if (!prefix.equals(parts[0])) {
	                ThreadUtils.runOffMainThread(()->{
	                	onResponseWithReason(getRequestTag(), roomId, prefix, null);
	                });
	                return true;
                }
                String mainResponse = parts[1];
                // For "0", parts[2] is the user hash and the detail message is null.
                if ("0".equals(mainResponse)) {
                    String userHash = parts[2];
                    ThreadUtils.runOffMainThread(()->{
                    	onResponseWithDetails(getRequestTag(), roomId, prefix, userHash, null);
                    });
                	notifyRelay(prefix, userHash);
                    return true;
                } else if ("1".equals(mainResponse)) {
                    // For "1", parts[3] is the reason, and a blank one becomes null.
                    String ban = parts[3];
                    if (StringsKt.isBlank(ban)) {
                    	ban = null;
                    }
                    final String realBan = ban;
                    ThreadUtils.runOffMainThread(()->{
                    	onResponseWithReason(getRequestTag(), roomId, prefix, realBan);
                    });
                    return true;
                } else if ("2".equals(mainResponse)) {
                    // For "2", both the hash and the reason are passed, with the same
                    // blank-to-null rule.
                    String userHash = parts[2];
                    String ban = parts[3];
                    if (StringsKt.isBlank(ban)) {
                    	ban = null;
                    }
                    final String realUserHash = userHash;
                    final String realBan = ban;

                    ThreadUtils.runOffMainThread(()->{
                    	onResponseWithDetails(getRequestTag(), roomId, prefix, realUserHash, realBan);
                    });
                	notifyRelay(prefix, userHash);
                    return true;
                } else if ("3".equals(mainResponse)) {
                    String message = parts[2];
                    ThreadUtils.runOffMainThread(()->{
                    	onResponseMessage(getRequestTag(), roomId, message);
                    });
                }
                // Any other code is consumed without a callback.
                return true;
            }
        });
    }

    private void notifyRelay(String prefix, String userHash) {
    	sendRelayRequest(prefix, userHash);
    }

    /**
     * Sends the prefix and user hash; only failure is reported, success has no callback.
     */
    private void sendRelayRequest(String prefix, String userHash) {
    	requestHandler.createRequest().setCommandName("CRM2RR")
    	.addStringArg(prefix)
    	.addStringArg(userHash).setListener(new Request.DefaultCallback() {

			@Override
			public void onRequestFailed(RequestException error) {
                ThreadUtils.runOffMainThread(()->{
                	onRelayFailed();
                });
            	super.onRequestFailed(error);
			}
    	}).send();
    }

    /**
     * Throws when the request has no response prefix.
     */
    public final String getRequestTag() {
        String tag = request.getResponsePrefix();
        if (tag == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        return tag;
    }

    /**
     * Nothing goes out until this is called.
     */
    public final void sendRequest() {
        request.send();
    }

}
