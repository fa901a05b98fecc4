/*
 * Keeps an in-memory list of room member invitations and publishes each new version as a read-only
 * snapshot. Every mutator takes the object lock, copies the current list out of the
 * BehaviorSubject, edits the copy and pushes it back with onNext. Readers of flow therefore never
 * see a list change under them, and concurrent edits cannot overwrite one another. The subject
 * starts with an empty list, and flow is a replayed view of it that is connected at construction.
 * completeAll ends the stream and drops that connection, and the other methods depend on the
 * subject still holding a value, so they belong before it.
 */
package chat.invitations;

import app.chat.room.ControlNick;
import app.contacts.RoomInvite;
import app.contacts.RoomInviteProfile;
import app.db.Jid;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import kotlin.collections.CollectionsKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.CollectionsKt;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

import io.reactivex.rxjava3.observables.ConnectableObservable;

import kotlin.jvm.internal.Intrinsics;


import io.reactivex.rxjava3.core.Observable;

public final class InvitationStore {
    public final Observable flow;
    public final BehaviorSubject invitationsSubject;
    /**
     * Holds the replay connection so that completeAll can disconnect it.
     */
    public final CompositeDisposable relay;

    public InvitationStore() {
        CompositeDisposable disposableSet = new CompositeDisposable();
        this.relay = disposableSet;
        BehaviorSubject subject = BehaviorSubject.create();
        Intrinsics.checkNotNullExpressionValue(subject, "create(...)");
        this.invitationsSubject = subject;
        // Seeding with an empty list makes getValue non-null from the start, so the checkNotNull
        // calls in the mutators pass and a first subscriber receives an empty list at once.
        subject.onNext(CollectionsKt.emptyList());
        // Replays the latest invitation list to every subscriber.
        ConnectableObservable replayed = subject.hide().replay(1);
        // connect subscribes the replay to the subject immediately, so it caches the latest list
        // before anyone subscribes to flow; hide stops subscribers from casting back to the
        // subject and emitting into it.
        disposableSet.add(replayed.connect());
        Intrinsics.checkNotNullExpressionValue(replayed, "apply(...)");
        this.flow = replayed;
    }

    public static final boolean matchesJid$lambda$2(Jid jid, RoomMemberInvitation it) {
        Intrinsics.checkNotNullParameter(it, "it");
        // Intrinsics.areEqual also treats two nulls as equal, so an invitation with no jid matches
        // a null argument.
        return Intrinsics.areEqual(it.getProfile().jid, jid);
    }

    public final void addInvitation(RoomMemberInvitation invitation) {
        Intrinsics.checkNotNullParameter(invitation, "invitation");
        synchronized (this) {
            BehaviorSubject behaviorRelay = this.invitationsSubject;
            Object value = behaviorRelay.getValue();
            Intrinsics.checkNotNull(value);
            // Copying first leaves the previously emitted list untouched for anyone holding it;
            // for example, a store of two invitations emits a new three-element list here.
            List invitations = CollectionsKt.toMutableList((Collection) value);
            invitations.add(invitation);
            behaviorRelay.onNext(CollectionsKt.toList(invitations));
        }
    }

    public final void completeAll() {
        synchronized (this) {
            // After completion the subject reports no value, so later reads fail their not-null
            // check.
            this.invitationsSubject.onComplete();
            this.relay.dispose();
        }
    }

    public final Observable getFlow() {
        return this.flow;
    }

    public final int invitationCount() {
        int size;
        synchronized (this) {
            Object value = this.invitationsSubject.getValue();
            Intrinsics.checkNotNull(value);
            // Reads under the same lock as the mutators, so the count reflects a finished update.
            size = ((List) value).size();
        }
        return size;
    }

    public final boolean mute(ControlNick controlNickname, String muteId) {
        Intrinsics.checkNotNullParameter(controlNickname, "controlNickname");
        Intrinsics.checkNotNullParameter(muteId, "muteId");
        synchronized (this) {
            BehaviorSubject behaviorRelay = this.invitationsSubject;
            boolean updated = false;
            Object value = behaviorRelay.getValue();
            Intrinsics.checkNotNull(value);
            List invitations = CollectionsKt.toMutableList((Collection) value);
            ListIterator listIterator = invitations.listIterator();
            while (true) {
                if (!listIterator.hasNext()) {
                    break;
                }
                RoomMemberInvitation roomMemberInvitation = (RoomMemberInvitation) listIterator.next();
                // Matches the invite's roomType against the nickname; only the first match is
                // changed and emitted, and with no match nothing is emitted and false is returned.
                if (Intrinsics.areEqual(roomMemberInvitation.getProfile().roomType, controlNickname)) {
                    RoomInvite profile = roomMemberInvitation.getProfile();
                    RoomInviteProfile profile2 = roomMemberInvitation.getProfile().getProfile();
                    // Mask 8191 keeps the first thirteen fields; only the mute flag and mute id change.
                    RoomInviteProfile mutedProfile = RoomInviteProfile.copy$default(profile2, null, null, null, null, null, null, null, 0, 0, null, null, null, null, true, muteId, 8191, null);
                    // RoomInvite.copy$default with mask 2 replaces only its first field with the
                    // muted profile; copyWithDefaults$default with mask 2 swaps in that invite and
                    // keeps the album.
                    RoomMemberInvitation updatedInvitation = RoomMemberInvitation.copyWithDefaults$default(roomMemberInvitation, RoomInvite.copy$default(profile, mutedProfile, null, 2, null), null, 2, null);
                    listIterator.set(updatedInvitation);
                    behaviorRelay.onNext(CollectionsKt.toList(invitations));
                    updated = true;
                    break;
                }
            }
            return updated;
        }
    }

    public final void removeInvitationsFor(Jid jid) {
        Intrinsics.checkNotNullParameter(jid, "jid");
        synchronized (this) {
            BehaviorSubject behaviorRelay = this.invitationsSubject;
            Object value = behaviorRelay.getValue();
            Intrinsics.checkNotNull(value);
            List invitations = CollectionsKt.toMutableList((Collection) value);
            // Every invitation with a matching jid is removed, and a new list is emitted even when
            // nothing was removed.
            CollectionsKt.removeAll(invitations, it -> matchesJid$lambda$2(jid, (RoomMemberInvitation) it));
            behaviorRelay.onNext(CollectionsKt.toList(invitations));
        }
    }

    public final boolean unmute(ControlNick controlNickname) {
        Intrinsics.checkNotNullParameter(controlNickname, "controlNickname");
        synchronized (this) {
            BehaviorSubject behaviorRelay = this.invitationsSubject;
            boolean updated = false;
            Object value = behaviorRelay.getValue();
            Intrinsics.checkNotNull(value);
            List invitations = CollectionsKt.toMutableList((Collection) value);
            ListIterator listIterator = invitations.listIterator();
            while (true) {
                if (!listIterator.hasNext()) {
                    break;
                }
                RoomMemberInvitation roomMemberInvitation = (RoomMemberInvitation) listIterator.next();
                // Same first-match rule as mute, here restoring an unmuted profile.
                if (Intrinsics.areEqual(roomMemberInvitation.getProfile().roomType, controlNickname)) {
                    RoomInvite profile = roomMemberInvitation.getProfile();
                    RoomInviteProfile profile2 = roomMemberInvitation.getProfile().getProfile();
                    // Mask 8191 keeps the first thirteen fields; the mute flag is cleared and the mute id dropped.
                    RoomInviteProfile unmutedProfile = RoomInviteProfile.copy$default(profile2, null, null, null, null, null, null, null, 0, 0, null, null, null, null, false, null, 8191, null);
                    RoomMemberInvitation updatedInvitation = RoomMemberInvitation.copyWithDefaults$default(roomMemberInvitation, RoomInvite.copy$default(profile, unmutedProfile, null, 2, null), null, 2, null);
                    listIterator.set(updatedInvitation);
                    behaviorRelay.onNext(CollectionsKt.toList(invitations));
                    updated = true;
                    break;
                }
            }
            return updated;
        }
    }
}
