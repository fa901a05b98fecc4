/*
 * Declares the callbacks a room screen implements. They cover the join lifecycle: joining, joined,
 * failure with a title and message, or an internal client error with a numeric code. They also
 * cover later room events such as topic changes, toasts, kicks, ownership and moderation grants,
 * and tip information. Two queries report the current room path and whether the member drawer is
 * open.
 */
package app.chat.room;

import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;

import java.util.List;

import app.room.join.TipInformation;

import app.share.ShareLinkData;

public interface RoomViewListener {
	void onRoomJoining(RoomPath roomPath);
	void onRoomJoined(RoomPath roomPath, String roomTopic, VersionedRoomId roomId, ShareLinkData shareLinkData, TipInformation tipInformation, boolean followed);
	void onRoomJoiningFailed(RoomPath roomPath, String title, String errorMessage);
	void onRoomJoiningInternalClientError(RoomPath roomPath, int kalErrorCode,
                                          String screenTitle, String screenErrorMessage);
    void onRoomTopicReceived(RoomPath roomPath, String newTopic);
	void dismissWindow(RoomPath roomPath);
	boolean memberListDrawerOpen();
	RoomPath getRoomPath();
	void onOpenMemberList(RoomPath roomPath);
    void onRoomNotCurrentlyJoinable(RoomPath roomPath);
    /**
     * Supplies the dialog's texts together with its positive, negative and cancel listeners, so
     * the implementer only presents the choice and the supplied listeners carry the actions.
     */
    void onMaxActiveRoomsReached(RoomPath roomPath, final String title, final String errorMessage,
                                 final String positiveButtonTitle, final DialogInterface.OnClickListener positiveListener,
                                 final String negativeButtonTitle, final DialogInterface.OnClickListener negativeListener,
                                 final DialogInterface.OnCancelListener cancelListener);
    void onToasts(List<RoomToast> toasts);
    void onKickedFromRoom(RoomPath roomPath);
    void onIdleKickedFromRoom(RoomPath roomPath);
    void onPrivateRoomOwnershipGiven(RoomPath roomPath, Uri inviteRoomLink);
    /**
     * Unlike onMaxActiveRoomsReached, the invite prompt takes View click listeners rather than
     * dialog listeners.
     */
    void showPrivateRoomInvite(RoomPath roomPath, String title, String message, String positiveButtonTitle,
            View.OnClickListener positiveListener, String negativeButtonTitle, View.OnClickListener dismissHandler);
    void moderationPrivilegesGranted(RoomPath roomPath);
    void onPresentVipPackage(String roomId);
    void onTipInformationChanged(TipInformation tipInformation);
}
