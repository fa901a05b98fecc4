/*
 * Holds the one room window currently registered as a RoomViewListener and routes room events to
 * it. setListener replaces it under a private lock. Every notify or show method reads the current
 * listener once through getListener and forwards the event only if that listener's room path
 * equals the event's path. Events for any other room, or sent while no listener is set, are
 * dropped. The call to the listener happens outside the lock, so a window swapped in during a call
 * does not receive that event.
 */
package app.chat.room;

import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;

import app.share.ShareLinkData;

import app.room.join.TipInformation;

import java.util.List;

final class RoomWindowHolder
{
    /**
     * Guards only the listener reference. A null listener means no room window is registered.
     */
    private final Object lock;
    private RoomViewListener listener;

    public RoomWindowHolder()
    {
        lock = new Object();
    }

    /**
     * Matching uses RoomPath.equals, which compares raw path strings, so a versioned path and its
     * resolved form don't match.
     */
    public void dismissRoom(RoomPath roomPath)
    {
        RoomViewListener current = this.getListener();
        if (current != null && current.getRoomPath().equals(roomPath))
        {
            current.dismissWindow(roomPath);
        }

    }

    public RoomViewListener getListener()
    {
        Object lockObject = this.lock;
        synchronized (lockObject)
        {
            return this.listener;
        }
    }

    /**
     * Null when no window is registered.
     */
    public RoomPath getRoomPath()
    {
        RoomViewListener current = this.getListener();
        return current != null ? current.getRoomPath() : null;
    }

    public boolean hasListener()
    {
        Object lockObject = this.lock;
        synchronized (lockObject)
        {
            return this.listener != null;
        }
    }

    /**
     * Holds the lock across the whole check, including the drawer query, so setListener can't swap
     * the window part way through. The nested getListener locks the same monitor again, which
     * Java's re-entrant locks allow. Returns false for another room or when no window is
     * registered.
     */
    public boolean isMemberListOpen(RoomPath roomPath)
    {
        Object lockObject = this.lock;
        synchronized (lockObject)
        {
            RoomViewListener current = this.getListener();
            if (current != null && current.getRoomPath().equals(roomPath))
            {
                return current.memberListDrawerOpen();
            }
            else
            {
                return false;
            }
        }
    }

    public void notifyModerationPrivilegesGranted(RoomPath roomPath)
    {
        RoomViewListener current = this.getListener();
        if (current != null && current.getRoomPath().equals(roomPath))
        {
            current.moderationPrivilegesGranted(roomPath);
        }

    }

    public void notifyIdleKicked(RoomPath roomPath)
    {
        RoomViewListener current = this.getListener();
        if (current != null && current.getRoomPath().equals(roomPath))
        {
            current.onIdleKickedFromRoom(roomPath);
        }

    }

    public void notifyKicked(RoomPath roomPath)
    {
        RoomViewListener current = this.getListener();
        if (current != null && current.getRoomPath().equals(roomPath))
        {
            current.onKickedFromRoom(roomPath);
        }

    }

    /**
     * All dialog text and listeners pass through unchanged; nothing is shown if a different room's
     * window is registered.
     */
    public void notifyMaxActiveRoomsReached(RoomPath roomPath, String title, String message, String positiveText, DialogInterface.OnClickListener positiveListener, String negativeText, DialogInterface.OnClickListener negativeListener, DialogInterface.OnCancelListener cancelListener)
    {
        RoomViewListener current = this.getListener();
        if (current != null && current.getRoomPath().equals(roomPath))
        {
            current.onMaxActiveRoomsReached(roomPath, title, message, positiveText, positiveListener, negativeText, negativeListener, cancelListener);
        }

    }

    public void notifyOpenMemberList(RoomPath roomPath)
    {
        RoomViewListener current = this.getListener();
        if (current != null && current.getRoomPath().equals(roomPath))
        {
            current.onOpenMemberList(roomPath);
        }

    }

    /**
     * The path only selects the window; the listener receives just the package.
     */
    public void notifyPresentVipPackage(RoomPath roomPath, String vipPackage)
    {
        RoomViewListener current = this.getListener();
        if (current != null && current.getRoomPath().equals(roomPath))
        {
            current.onPresentVipPackage(vipPackage);
        }

    }

    public void notifyPrivateRoomOwnershipGiven(RoomPath roomPath, Uri uri)
    {
        RoomViewListener current = this.getListener();
        if (current != null && current.getRoomPath().equals(roomPath))
        {
            current.onPrivateRoomOwnershipGiven(roomPath, uri);
        }

    }

    /**
     * Every argument is forwarded unchanged to the matching window.
     */
    public void notifyRoomJoined(RoomPath roomPath, String text, VersionedRoomId versionedRoomId, ShareLinkData shareLinkData, TipInformation tipInformation, boolean value)
    {
        RoomViewListener current = this.getListener();
        if (current != null && current.getRoomPath().equals(roomPath))
        {
            current.onRoomJoined(roomPath, text, versionedRoomId, shareLinkData, tipInformation, value);
        }

    }

    public void notifyRoomJoining(RoomPath roomPath)
    {
        RoomViewListener current = this.getListener();
        if (current != null && current.getRoomPath().equals(roomPath))
        {
            current.onRoomJoining(roomPath);
        }

    }

    public void notifyRoomJoiningFailed(RoomPath roomPath, String title, String message)
    {
        RoomViewListener current = this.getListener();
        if (current != null && current.getRoomPath().equals(roomPath))
        {
            current.onRoomJoiningFailed(roomPath, title, message);
        }

    }

    public void notifyRoomJoiningInternalClientError(RoomPath roomPath, int errorCode, String title, String message)
    {
        RoomViewListener current = this.getListener();
        if (current != null && current.getRoomPath().equals(roomPath))
        {
            current.onRoomJoiningInternalClientError(roomPath, errorCode, title, message);
        }

    }

    public void notifyRoomNotCurrentlyJoinable(RoomPath roomPath)
    {
        RoomViewListener current = this.getListener();
        if (current != null && current.getRoomPath().equals(roomPath))
        {
            current.onRoomNotCurrentlyJoinable(roomPath);
        }

    }

    public void notifyRoomTopicReceived(RoomPath roomPath, String topic)
    {
        RoomViewListener current = this.getListener();
        if (current != null && current.getRoomPath().equals(roomPath))
        {
            current.onRoomTopicReceived(roomPath, topic);
        }

    }

    /**
     * As with the VIP package, the path only selects the window and the listener gets just the tip
     * information.
     */
    public void notifyTipInformationChanged(RoomPath roomPath, TipInformation tipInformation)
    {
        RoomViewListener current = this.getListener();
        if (current != null && current.getRoomPath().equals(roomPath))
        {
            current.onTipInformationChanged(tipInformation);
        }

    }

    /**
     * This is the only notify method that reports delivery. It returns true when the registered
     * window took the toasts and false when they were dropped.
     */
    public boolean notifyToasts(RoomPath roomPath, List<RoomToast> toasts)
    {
        RoomViewListener current = this.getListener();
        if (current != null && current.getRoomPath().equals(roomPath))
        {
            current.onToasts(toasts);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Passing null unregisters the window, and later events are dropped until another one is set.
     */
    public void setListener(RoomViewListener newListener)
    {
        Object lockObject = this.lock;
        synchronized (lockObject)
        {
            this.listener = newListener;
        }
    }

    /**
     * Both click listeners pass through unchanged, and the invite appears only in the window
     * showing this room.
     */
    public void showPrivateRoomInvite(RoomPath roomPath, String title, String message, String acceptText, View.OnClickListener acceptListener, String declineText, View.OnClickListener declineListener)
    {
        RoomViewListener current = this.getListener();
        if (current != null && current.getRoomPath().equals(roomPath))
        {
            current.showPrivateRoomInvite(roomPath, title, message, acceptText, acceptListener, declineText, declineListener);
        }

    }
}
