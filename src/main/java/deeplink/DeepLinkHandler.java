/*
 * Turns an incoming intent into a deep-link decision and opens the matching chat screen.
 * handleIntent asks Firebase Dynamic Links for the pending link. A failure ends in
 * callback.onNothing, and a success passes the data through deliverResult to parseDeepLink.
 * parseDeepLink sets up a create-attachment request for the link once the account is connected and
 * logged in. It then reads the cid query parameter and reports a room action, a robot action or
 * nothing to the callback. openRoomChat and openRobotChat then relaunch MainActivity carrying the
 * chosen action as an extra.
 */
package deeplink;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.auth.AccountState;
import app.auth.ConnectionManager;
import app.auth.StateFilter;
import app.auth.StateObserver;
import app.chat.room.RoomListingSet;
import app.chat.room.RoomPath;
import app.command.ServerRequests;
import app.db.Jid;

import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import im.twogo.godroid.activities.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import logging.ErrorLogger;

public final class DeepLinkHandler {

    /**
     * Shared instance; the class holds no other state.
     */
    public static final DeepLinkHandler INSTANCE = new DeepLinkHandler();

    public final void handleIntent(final Intent intent, final Activity activity, final DeepLinkCallback callback) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(callback, "callback");

        // Listeners registered with the activity are removed when it stops, so a result arriving
        // after that reaches no callback.
        final Task<PendingDynamicLinkData> task = FirebaseDynamicLinks.getInstance().getDynamicLink(intent)
                .addOnFailureListener(activity, it -> onFailure(callback, it));
        // The cast matches the task's result type; a null result is passed through and handled in
        // parseDeepLink.
        final Function1<Object, Unit> function = data -> parseDeepLink(callback, (PendingDynamicLinkData) data);
        task.addOnSuccessListener(activity, data -> deliverResult(function, data));
    }

    public final void openRoomChat(final OpenRoomAction action, final Activity activity) {
        Intrinsics.checkNotNullParameter(action, "action");
        Intrinsics.checkNotNullParameter(activity, "activity");
        final Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("launch_room_chat_2", action);
        // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing MainActivity in the task
        // instead of stacking another one on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    public final void openRobotChat(final OpenRobotAction action, final Activity activity) {
        Intrinsics.checkNotNullParameter(action, "action");
        Intrinsics.checkNotNullParameter(activity, "activity");
        final Intent intent = new Intent(activity, MainActivity.class);
        // Same launch as openRoomChat, but under a different extra key.
        intent.putExtra("launch_robot_chat", action);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    public static final void onFailure(DeepLinkCallback callback, Exception it) {
        Intrinsics.checkNotNullParameter(it, "it");
        // Any failure to resolve the link is reported as no deep link, and the exception is not
        // logged.
        callback.onNothing();
    }

    public static final Unit parseDeepLink(final DeepLinkCallback callback, PendingDynamicLinkData deepLinkData) {
        // Either a missing result or a result without a link means the intent carried no deep
        // link.
        if (deepLinkData == null) callback.onNothing();
        else {
	        if (deepLinkData.getLink() == null) callback.onNothing();
	        else {
		        final Uri uri = deepLinkData.getLink();
		        Intrinsics.checkNotNull(uri);
		        Intrinsics.checkNotNull(uri.getPath());
		        // The observer is created before the query parameters are read, so the attachment
		        // request is set up even when the link later parses to nothing or throws.
		        final StateFilter of = StateFilter.FACTORY.create(
	            		ConnectionManager.ConnectionState.CONNECTED, ConnectionManager.LoginState.LOGGED_IN);
		        // Hands the link to the server once connected and logged in
		        new StateObserver(of) {
	            	@Override
	            	public void onStateAchieved(AccountState accountState) {
	                	AccountState state = accountState;
		                Intrinsics.checkNotNullParameter(state, "state");
		                ServerRequests.sendCreateAttachmentRequest(uri);
	            	}
		        };
	        	try {
	        		// A missing parameter makes checkNotNull throw, and the catch below turns that
	        		// into onNothing; e.g. cid=0 without riid opens no room.
	        		String uriStringParameter2 = uri.getQueryParameter("cid");
	            	Intrinsics.checkNotNull(uriStringParameter2);
	            	if (Intrinsics.areEqual(uriStringParameter2, "0")) {
	            		String uriStringParameter3 = uri.getQueryParameter("rp");
			            Intrinsics.checkNotNull(uriStringParameter3);
			            RoomPath roomPath = new RoomPath(uriStringParameter3);
			            String uriStringParameter4 = uri.getQueryParameter("riid");
	                	Intrinsics.checkNotNull(uriStringParameter4);
	            		callback.onOpenRoomAction(new OpenRoomAction(roomPath, uriStringParameter4, new RoomListingSet(RoomListingSet.ListingType.APP_SHARE)));
	            	}
	            	else if (Intrinsics.areEqual(uriStringParameter2, "3")) {
		            	String uriStringParameter3 = uri.getQueryParameter("cjid");
		            	Intrinsics.checkNotNull(uriStringParameter3);
		            	Jid obj = new Jid(uriStringParameter3);
		            	String uriStringParameter4 = uri.getQueryParameter("ciid");
		            	Intrinsics.checkNotNull(uriStringParameter4);
		            	String uriStringParameter5 = uri.getQueryParameter("ctitle");
		            	Intrinsics.checkNotNull(uriStringParameter5);
		            	callback.onOpenRobotAction(new OpenRobotAction(obj, uriStringParameter4, uriStringParameter5));
	            	}
	            	else {
			            callback.onNothing();
	            	}
	        	} catch (Exception e1) {
	            	// Exception while parsing one of the links
	            	callback.onNothing();
	            	// The bare site link is not logged; every other link that fails to parse is
	            	// logged along with its exception.
	            	if (!Intrinsics.areEqual("https://www.chatapp.example", uri.toString())) {
	                	ErrorLogger.log("Exception on parsing Deep Link: " + uri);
	                	ErrorLogger.logException(e1);
	            	}
	        	}
	        }
        }
        // Returns Unit so the method fits the Function1 built in handleIntent.
        return Unit.INSTANCE;
    }

    public static final void deliverResult(Function1<Object, Unit> function, Object data) { function.invoke(data); }
}
