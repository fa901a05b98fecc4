/*
 * Holds one fetched page of online members: the room it belongs to, the member list and the moment
 * the response arrived, which MembersPresenter uses to judge staleness. Pages are immutable and
 * are changed only by making copies, and equality and hashing cover those three fields.
 */
package app.members;

import app.chat.room.VersionedRoomId;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.Date;
import java.util.List;

public final class OnlineMembersPage {
    public final VersionedRoomId roomId;
    public final List members;
    public final Date responseReceived;
    /**
     * Computed once in the constructor from the list passed in; it is not part of equals, hashCode
     * or toString.
     */
    public final boolean membersEmpty;

    public final List getMembers() {
        return this.members;
    }

    public final Date getResponseReceived() {
        return this.responseReceived;
    }

    public OnlineMembersPage(VersionedRoomId roomId, List members, Date responseReceived) {
        Intrinsics.checkNotNullParameter(roomId, "roomId");
        Intrinsics.checkNotNullParameter(members, "members");
        Intrinsics.checkNotNullParameter(responseReceived, "responseReceived");
        this.roomId = roomId;
        this.members = members;
        this.responseReceived = responseReceived;
        this.membersEmpty = this.members.isEmpty();
    }

    // Bit 4 of the mask stamps the page with the current time
    public OnlineMembersPage(VersionedRoomId roomId, List members, Date responseReceived, int mask, DefaultConstructorMarker marker) {
        // The response parser calls this with mask 4 and a null date, so the page carries the time
        // it was built rather than a time taken from the response.
        this(roomId, members, (mask & 4) != 0 ? new Date() : responseReceived);
    }

    public final OnlineMembersPage copy(VersionedRoomId roomId, List members, Date responseReceived) {
        Intrinsics.checkNotNullParameter(roomId, "roomId");
        Intrinsics.checkNotNullParameter(members, "members");
        Intrinsics.checkNotNullParameter(responseReceived, "responseReceived");
        return new OnlineMembersPage(roomId, members, responseReceived);
    }

    // Each set bit of the mask keeps the page's own value instead of the argument
    public static OnlineMembersPage copy$default(OnlineMembersPage page, VersionedRoomId roomId, List members, Date responseReceived, int mask, Object marker) {
        // Example: MembersPresenter calls this with mask 5, bits 1 and 4, so roomId and
        // responseReceived come from page and only members comes from the arguments.
        if ((mask & 1) != 0) {
            roomId = page.roomId;
        }

        if ((mask & 2) != 0) {
            members = page.members;
        }

        if ((mask & 4) != 0) {
            responseReceived = page.responseReceived;
        }

        // Goes through copy, so the null checks still apply to every value, including any not
        // replaced by the mask.
        return page.copy(roomId, members, responseReceived);
    }

    public String toString() {
        return "OnlineMembersPage(roomId=" + this.roomId + ", members=" + this.members + ", responseReceived=" + this.responseReceived + ')';
    }

    public int hashCode() {
        // Combines the three fields with the usual multiply-by-31 scheme, matching the fields that
        // equals compares.
        int result = this.roomId.hashCode();
        result = result * 31 + this.members.hashCode();
        result = result * 31 + this.responseReceived.hashCode();
        return result;
    }

    public boolean equals(Object o) {
        if(this == o) {
            return true;
        } else if(!(o instanceof OnlineMembersPage)) {
            return false;
        } else {
            OnlineMembersPage other = (OnlineMembersPage)o;
            if(!Intrinsics.areEqual(this.roomId, other.roomId)) {
                return false;
            } else if(!Intrinsics.areEqual(this.members, other.members)) {
                return false;
            } else {
                return Intrinsics.areEqual(this.responseReceived, other.responseReceived);
            }
        }
    }
}
