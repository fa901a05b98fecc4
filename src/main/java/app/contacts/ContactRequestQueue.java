package app.contacts;

import app.command.CommandQueue;
import app.contacts.ContactItem.ContactType;
import app.contacts.ContactItem.Presence;
import app.db.Jid;
import app.db.Triple;
import app.model.vip.VipStatus;
import app.share.ShareLinkData;
import app.share.ShareLinkRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Queues contact, presence and profile changes while they are deferred, and hands them to the
 * ContactManager once they are flushed.
 */
public abstract class ContactRequestQueue {
    /**
     * Queue for the presence requests while presence updates are deferred.
     */
    private static final List<Triple<Jid, Presence, Long>> pendingPresenceRequests = new ArrayList<>();
    /**
     * Contacts to add that are queued while roster requests or all updates are deferred.
     */
    private static final List<ContactItem> pendingRequests = new ArrayList<>();
    /**
     * List of contacts we've been asked to delete while all updates are deferred.
     */
    private static final List<Jid> pendingContacts = new ArrayList<>();
    /**
     * Profile updates queued while all updates are deferred.
     */
    private static final List<ProfileUpdate> pendingProfileUpdates = new ArrayList<>();
    /**
     * Should we defer processing of any changes from the server that may effect the roster.
     */
    private static volatile boolean deferAllUpdates;
    /**
     * Should we defer processing of contact requests, if we do any contact requests are added to
     * {@link #pendingRequests}
     */
    private static volatile boolean deferRosterRequests;
    /**
     * Should we defer processing of presence requests. If we do any presence requests are added
     * to {@link #pendingPresenceRequests}
     */
    private static volatile boolean deferPresence;

    /**
     * Clear all the queues.
     */
    public static synchronized void resetQueues() {
        // The flags are cleared too, so requests made after this apply at once instead of queuing.
        deferAllUpdates = deferRosterRequests = deferPresence = false;
        pendingPresenceRequests.clear();
        pendingContacts.clear();
        pendingProfileUpdates.clear();
        pendingRequests.clear();
    }

    /**
     * Add an online contact with the given details, or queue it while roster requests or all
     * updates are deferred.
     *
     * @param userId          Users id of the contact.
     * @param alias           User defined contact name.
     * @param desc            User defined description.
     * @param profileImageId  User defined profile image id.
     * @param type            Contact's type.
     * @param badgeValue      Badge value.
     * @param vipLevel        VIP level.
     */
    public static synchronized void sendOnlineRequest(final Jid userId, final String alias,
            final String desc, final String profileImageId, final ContactType type,
            final int badgeValue, final VipStatus vipLevel) {
        // Online contacts are always placed in ContactManager.pendingGroupName.
        final ContactItem contact = new ContactItem(userId, profileImageId, alias, ContactManager.pendingGroupName, desc,
                type, Presence.ONLINE, true, badgeValue, vipLevel);
        // Online contacts queue under either flag. Offline contacts queue only under
        // deferRosterRequests.
        if(deferRosterRequests || deferAllUpdates) {
            pendingRequests.add(contact);
        } else {
            // A roster sync is not occuring, so we can add it now.
            ContactManager.getInstance().addContact(contact);
        }
    }

    /**
     * Update a users presence, or queue it while presence updates are deferred.
     *
     * @param userId   Users id.
     * @param presence Users presence.
     * @param since    Time passed on with the presence.
     */
    public static synchronized void requestPresence(final Jid userId, final Presence presence,
            final long since) {
        // Queued presences keep their arrival order and are handed over together on flush.
        if(deferPresence) {
            final Triple<Jid, Presence, Long> request = Triple.of(userId, presence, since);
            pendingPresenceRequests.add(request);
        } else {
            ContactManager.getInstance().setPresence(presence, userId, since);
        }
    }

    /**
     * Pass a received chat message on to the chat model.
     *
     * @param userId           Sender id.
     * @param group            Contact group.
     * @param message          Sender message.
     * @param receivedAt       Time the message was received.
     * @param showOnLockScreen Should the message be shown on the lock screen.
     */
    public static synchronized void sendRequestToServer(final String userId,
            final String group, final String message, final long receivedAt,
            final boolean showOnLockScreen) {
        // This is never deferred. It goes straight to ChatModel whatever the flags are, with null
        // as the last argument.
        ChatModel.getInstance().receiveChatMessage(userId, group, message, receivedAt,
                showOnLockScreen, null);
    }

    /**
     * Robot contacts are never deferred. After adding or updating the contact, share link data is
     * requested: a result sets the photo, and a failure is ignored.
     */
    public static synchronized void addRobotContact(final Jid userId, final String alias,
            final String group, final String desc, final String profileImageId) {
        final ContactItem contact = new ContactItem(userId, profileImageId, alias, group, desc,
                ContactType.ROBOT, Presence.ONLINE, true, -1, VipStatus.IS_NOT_VIP);
        ContactManager.getInstance().addOrUpdateContact(contact);
        new ShareLinkRequest(CommandQueue.getInstance().defaultHandler,
                userId) {
            @Override
            public void onResult(final ShareLinkData data) {
                ContactManager.getInstance().setPhoto(userId, data);
            }

            @Override public void onFailure() { }
        }.execute();
    }

    /**
     * Delete a user from the roster.
     *
     * @param userId Users id.
     */
    public static synchronized void removeContact(final Jid userId) {
        // Removals are queued only under deferAllUpdates; deferRequests does not hold them back.
        if(deferAllUpdates) {
            pendingContacts.add(userId);
        } else {
            ContactManager.getInstance().removeContactLocal(userId, true);
        }
    }

    /**
     * Add an offline contact, or queue it while roster requests are deferred.
     *
     * @param userId         Users id.
     * @param profileImageId Profile image id.
     * @param alias          User defined contact name.
     * @param desc           User defined description.
     * @param status         User defined status text.
     * @param badgeValue     Badge level
     * @param vipLevel       VIP level.
     */
    public static synchronized void addOfflineContact(final Jid userId, final String profileImageId,
            final String alias, final String desc, final String status, final int badgeValue,
            final VipStatus vipLevel) {
        final ContactItem contact = new ContactItem(userId, profileImageId, alias, desc, status,
                ContactType.FULL, Presence.OFFLINE, true, badgeValue, vipLevel);
        // Under deferAllUpdates alone, offline contacts still go straight to ContactManager.
        if(deferRosterRequests) {
            pendingRequests.add(contact);
        } else {
            ContactManager.getInstance().addOrUpdateContact(contact);
        }
    }

    /**
     * Apply a profile update, or queue it while all updates are deferred.
     *
     * @param update Profile update. If queued it is applied once {@link #flushAll()} is called.
     */
    public static synchronized void updateProfile(final ProfileUpdate update) {
        if(deferAllUpdates) {
            pendingProfileUpdates.add(update);
        } else {
            ContactManager.getInstance().applyContactUpdate(update);
        }
    }

    /**
     * Defer processing of presence updates.
     */
    public static synchronized void deferPresenceUpdates() {
        // Starting a deferral drops anything queued by an earlier deferral that was never flushed.
        pendingPresenceRequests.clear();
        deferPresence = true;
    }

    /**
     * Defer processing of any contact requests.
     */
    public static synchronized void deferRequests() {
        // pendingRequests is shared with deferAll, so calling this during deferAll drops the
        // contacts that deferAll has queued.
        pendingRequests.clear();
        deferRosterRequests = true;
    }

    /**
     * Defer all ContactManager interactions.
     */
    public static synchronized void deferAll() {
        // Presence is not cleared or deferred here; deferPresenceUpdates has to be called
        // separately.
        pendingContacts.clear();
        pendingProfileUpdates.clear();
        pendingRequests.clear();
        deferAllUpdates = true;
    }

    /**
     * Flush all queued contact requests and process them. Executes a ContactManagers
     * {@link ContactManager#applyFullSync(List, List)} command.
     */
    public static synchronized void flushPresenceUpdates() {
        // deferAllUpdates is left set, so queued removals and profile updates stay pending until
        // flushAll.
        deferRosterRequests = deferPresence = false;
        // Copies are taken and the queues cleared before the hand-off, so ContactManager gets
        // lists that this class no longer changes. The call runs while the class lock is held.
        final List<Triple<Jid, Presence, Long>> copy = new ArrayList<>(pendingPresenceRequests);
        final List<ContactItem> addCopy = new ArrayList<>(pendingRequests);
        pendingPresenceRequests.clear();
        pendingRequests.clear();
        ContactManager.getInstance().applyFullSync(addCopy, copy);
    }

    /**
     * Flush all content manager related interactions.
     *
     * Executes a ContactManagers
     * {@link ContactManager#applyBatchSync(List, List, List, List)} command.
     */
    public static synchronized void flushAll() {
        // deferRosterRequests stays set, so later online and offline contacts keep queuing until
        // flushPresenceUpdates or resetQueues.
        deferAllUpdates = deferPresence = false;
        final List<Triple<Jid, Presence, Long>> presence = new ArrayList<>(pendingPresenceRequests);
        final List<ContactItem> requests = new ArrayList<>(pendingRequests);
        final List<ProfileUpdate> profileUpdates = new ArrayList<>(pendingProfileUpdates);
        final List<Jid> contacts = new ArrayList<>(pendingContacts);
        pendingPresenceRequests.clear();
        pendingRequests.clear();
        pendingProfileUpdates.clear();
        pendingContacts.clear();
        // The argument order differs from the order the queues are declared in; keep it matched to
        // applyBatchSync.
        ContactManager.getInstance().applyBatchSync(profileUpdates, requests, contacts, presence);
    }

    /**
     * Holder for all the users profile updates/changes.
     */
    public static class ProfileUpdate {

        /**
         * Users jid.
         */
        private final Jid user;
        /**
         * What kind of update does this repesent.
         */
        private final ProfileUpdateType type;
        /**
         * Updated value.
         */
        private final String value;

        /**
         * How value is read depends on type, for example a display name for DISPLAY_NAME.
         */
        public ProfileUpdate(final Jid user, final ProfileUpdateType type,
                final String value) {
            this.user = user;
            this.type = type;
            this.value = value;
        }

        public Jid getUser() {
            return user;
        }

        public ProfileUpdateType getType() {
            return type;
        }

        public String getValue() {
            return value;
        }

        public enum ProfileUpdateType {
            GROUP_NAME,
            DISPLAY_NAME,
            STATUS_TEXT,
            PROFILE_IMAGE_ID,
            STAR_LEVEL,
            VIP
        }
    }
}
