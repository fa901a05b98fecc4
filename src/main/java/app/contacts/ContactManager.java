/*
 * Keeps the in-memory contact roster and its named groups, merges server syncs and single-field
 * profile changes into it, and mirrors each change to the chat database and to UI observers. The
 * contacts, groups and photos maps are shared state guarded by one private lock. Most mutators
 * follow the same order: change the maps under the lock, then notify the loader and listeners and
 * write the database outside it. Server-facing actions such as delete, reject, regroup and rename
 * send a request first and change local state only from the callback handed to that request. A
 * group left empty by a removal or move is folded into the default group by renaming it.
 */
package app.contacts;

import app.loader.BaseLoader;

import app.share.ShareLinkData;

import app.chat.list.ChatList;

import app.chat.room.DisplayNick;

import app.command.ServerRequests;

import app.contacts.ContactItem.ContactType;
import app.contacts.ContactItem.Presence;
import app.contacts.ContactUpdates.UpdateType;

import app.db.AppPrefs;
import app.db.ChatDatabase;
import app.db.ViewUtils;
import app.db.Jid;
import app.db.StarLevel;
import app.db.ThreadUtils;
import app.db.Triple;

import app.image.ImageCacheManager;

import app.model.vip.ProfileRepository;
import app.model.vip.VipStatus;

import androidx.core.util.Pair;

import app.resources.StringResources;

import adapters.ExpandableGroupAdapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.SparseArray;

import app.list.ContactListEntry;
import app.content.ContentChangeEvent;
import app.content.ContentChangeListener;

import im.twogo.godroid.GoApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import account.AccountManager;

import text.Strings;

/**
 * Eager singleton that also listens for content changes and chat room settings. Locking works at
 * two levels: the instance monitor serialises the full sync against a database reload, and the
 * private lock guards the maps. Java monitors are reentrant, so helpers that take the lock can be
 * called while it is already held.
 */
public class ContactManager extends BaseLoader<ExpandableGroupAdapter.GroupData> implements ContentChangeListener, ChatRoomSettings.ChatRoomSettingsListener {

    //// Constants ////

    public static final String defaultGroupName = GoApp.getInstance().getString(StringResources.contacts_default_contact_group);
    /**
     * Both group names are read from string resources once, when the class loads. Every pending or
     * default group lookup in this class compares against these exact strings.
     */
    public static final String pendingGroupName = GoApp.getInstance().getString(StringResources.contacts_pending_contact_group);

    //// Singleton ////

    private static final ContactManager instance = new ContactManager();

    /**
     * Always returns the one instance built at class load, so its constructor has already
     * registered with ChatRoomSettings before any caller sees it.
     */
    public static ContactManager getInstance() {
        return instance;
    }

    //// Fields ////

    private final Object lock = new Object();
    /**
     * Keyed by Jid; at most one item per contact. Every read and write of this map, groups and
     * photos happens under lock.
     */
    private final Map<Jid, ContactItem> contacts;
    /**
     * Keyed by group name. A group's key always equals its getName() because every put uses that
     * name.
     */
    private final Map<String, ContactGroup> groups;
    /**
     * Shared photo per sender. A database reload leaves this map alone; only clearAll empties it.
     */
    private final Map<Jid, ShareLinkData> photos;
    /**
     * Guarded by its own monitor rather than lock, so adding or removing a listener never waits on
     * roster work.
     */
    private final List<ContentChangeListener> listeners;
    /**
     * Volatile because the settings callback and setOfflineVisibility write it from outside lock,
     * while getGroupedContacts reads it under lock.
     */
    private volatile boolean hideOffline;

    //// Constructors ////

    private ContactManager() {
        // Only the settings listener is added here. ChatModel change events arrive only after
        // register() is called.
        ChatRoomSettings.addListener(this);
        contacts = new HashMap();
        groups = new HashMap();
        photos = new HashMap();
        listeners = new ArrayList();
    }

    //// Methods ////

    private void addContactInternal(ContactItem contact, boolean notifyListeners, boolean saveToDb) {
        // Merge rule: the new object replaces the stored one, but it takes over the stored item's
        // flags, so chat-state flags survive a profile refresh.
        synchronized (lock) {
            ContactItem existingContact = contacts.get(contact.getJid());
            if (existingContact != null) {
                contact.setFlags(existingContact.getFlags());
                // On a group change the old object is taken out of its former group, and that
                // group is dropped from the map at once when it becomes empty. Without this the
                // contact would show in two groups.
                if (!existingContact.getGroupName().equals(contact.getGroupName())) {
                    ContactGroup oldGroup = groups.get(existingContact.getGroupName());
                    if (oldGroup != null) {
                        oldGroup.removeContact(existingContact);
                        if (oldGroup.getContactCount() == 0) {
                            groups.remove(oldGroup.getName());
                        }
                    }
                }
            }

            // The target group is created on demand. replaceContact then puts the new object in
            // place of any older entry for the same contact.
            ContactGroup group = groups.get(contact.getGroupName());
            if (group == null) {
                group = new ContactGroup(contact.getGroupName());
                groups.put(group.getName(), group);
            }

            contacts.put(contact.getJid(), contact);
            group.replaceContact(contact);
        }

        // Notifications and the database write run after the lock is released, so listeners that
        // call back into this manager do not run while it is held.
        if (notifyListeners) {
            notifyDataChanged(-1, 6);
        }

        if (saveToDb) {
            ChatDatabase.insertContact(contact.getJid(), contact.getImageId(), contact.getNonEmptyName(), contact.getGroupName(), contact.getContactType(), contact.getStatusMessage(), contact.getStarLevel(), contact.getVip());
        }
    }

    public void removeContactAsync(Jid jid) {
        // The local removal runs only from the callback passed to the ping request. If that
        // callback is never invoked, the contact stays in memory and in the database.
        ServerRequests.sendPing(jid, () -> removeContact(jid), null);
    }

    public void removeContactDeferred(Jid jid) {
        // Follows exactly the same path as removeContactAsync.
        removeContactAsync(jid);
    }

    private void removeDeletedContact(Jid jid) {
        removeContactAsync(jid);
    }

    /**
     * Target of the deferred callbacks; it always notifies the loader.
     */
    private void removeContact(Jid jid) {
        removeContactLocal(jid, true);
    }

    /**
     * A full removal: the database row, its chat, the cached profile image and the album entry all
     * go. forgetContact only hides the row instead. If the jid is unknown, the method returns
     * before any side effect.
     */
    public void removeContactLocal(Jid jid, boolean notifyListeners) {
        String groupToClean = null;
        String imageId = null;

        synchronized (lock) {
            ContactItem removedContact = contacts.remove(jid);
            if (removedContact == null) {
                return;
            }

            imageId = removedContact.getImageId();
            ContactGroup group = groups.get(removedContact.getGroupName());
            if (group != null) {
                // Both branches remove the contact. The else branch, reached when this was the
                // group's last member, also records the name so the empty group can be folded into
                // the default group after the lock is released.
                if (group.getContactCount() > 1) {
                    group.removeContact(removedContact);
                } else {
                    groupToClean = group.getName();
                    group.removeContact(removedContact);
                }
            }
        }

        ChatDatabase.deleteContact(jid);

        if (notifyListeners) {
            notifyDataChanged(-1, 6);
        }

        // The listener event is sent even when notifyListeners is false. That flag only controls
        // the loader refresh.
        notifyListeners(new ContentChangeEvent(jid.toString(), ContentChangeEvent.Type.CONTACT));

        // moveGroupToDefault goes through renameGroup, which takes the lock itself and sends a
        // rename request. It must run here, outside the synchronized block. When the emptied group
        // is the default group, renameGroup returns early because the names match, so the empty
        // default group stays in the map.
        if (ViewUtils.hasLength(groupToClean)) {
            moveGroupToDefault(groupToClean);
        }

        // The chat and the image cache are cleaned up last, using the jid and the image id
        // captured while the lock was held.
        ChatList.getInstance().removeChat(jid.toString());
        ImageCacheManager.getInstance().deleteProfileImage(imageId);
        ImageCacheManager.scheduleAlbumRefreshOf(ImageCacheManager.getInstance(), jid);
    }

    /**
     * Drops the contact from memory and its group but only marks the database row hidden. No
     * loader or listener notification is sent here. Callers such as the sync methods send one
     * combined notification afterwards.
     */
    public void forgetContact(Jid jid) {
        String groupToClean = null;

        synchronized (lock) {
            ContactItem removedContact = contacts.remove(jid);
            if (removedContact == null) {
                return;
            }

            ContactGroup group = groups.get(removedContact.getGroupName());
            if (group != null) {
                // The count is checked before removal. A count of 1 means the group is about to
                // become empty.
                if (group.getContactCount() == 1) {
                    groupToClean = group.getName();
                }
                group.removeContact(removedContact);
            }
        }

        if (ViewUtils.hasLength(groupToClean)) {
            moveGroupToDefault(groupToClean);
        }

        ChatDatabase.setContactHidden(jid, true);
    }


    /**
     * Moves a contact between groups locally and in the database. It is reached only from the
     * callback in changeGroup.
     */
    private void updateGroupName(Jid jid, String toGroup, boolean fromUserAction) {
        String groupToClean = null;

        synchronized (lock) {
            ContactItem contact = contacts.get(jid);
            if (contact == null) {
                return;
            }

            ContactGroup destinationGroup = groups.get(toGroup);
            if (destinationGroup == null) {
                destinationGroup = new ContactGroup(toGroup);
                groups.put(toGroup, destinationGroup);
            }
            // A move started by a user action leaves the destination not expanded; otherwise it is
            // expanded. For example, a GROUP_NAME profile update passes true, so the target group
            // ends up not expanded.
            destinationGroup.setExpanded(!fromUserAction);

            ContactGroup previousGroup = groups.get(contact.getGroupName());
            if (previousGroup != null) {
                if (previousGroup.getContactCount() == 1) {
                    groupToClean = previousGroup.getName();
                }
                previousGroup.removeContact(contact);
            }

            // The name is set before replaceContact, so the item's group name matches the group
            // that now holds it.
            contact.setGroupName(toGroup);
            destinationGroup.replaceContact(contact);
        }

        notifyDataChanged(-1, 6);

        if (ViewUtils.hasLength(groupToClean)) {
            moveGroupToDefault(groupToClean);
        }

        // The database write happens even when the old group was folded into the default group.
        ChatDatabase.setContactGroup(jid, toGroup);
    }

    public void deleteContact(Jid jid) {
        // Unlike rejectContact, the callback goes through removeDeletedContact, but both end in
        // the same ping-then-remove chain.
        ServerRequests.sendRoomDetails(jid, () -> removeDeletedContact(jid), null);
    }

    public void rejectContact(Jid jid) {
        ServerRequests.sendRoomDetails(jid, () -> removeContactDeferred(jid), null);
    }

    /**
     * Mark and sweep over FULL contacts. They are flagged unselectable first, then the received
     * contacts are merged in. Presence and timestamps are applied after the merge so they land on
     * the merged objects. Runs under the instance lock, as reloadContacts does, so a reload can
     * not land between the merge and the store.
     */
    public synchronized void applyFullSync(List<ContactItem> receivedContacts, List<Triple<Jid, Presence, Long>> weights) {
        // Jids collected under the lock are forgotten only after it is released, because
        // forgetContact takes the lock and may rename groups.
        List<Jid> toDelete = new ArrayList<>();

        synchronized (lock) {
            for (ContactItem contact : contacts.values()) {
                if (contact.getContactType() == ContactType.FULL) {
                    // Mark phase. Any stored FULL item whose object is not replaced by the merge
                    // below keeps this false flag.
                    contact.setSelectable(false);
                }
            }

            for (ContactItem receivedContact : receivedContacts) {
                // Neither a per-contact notification nor a per-contact database write happens
                // here. A single notify and saveContacts at the end cover the whole batch.
                addContactInternal(receivedContact, false, false);
            }

            // Raw Triple, so the presence and the timestamp are cast back. A weight for a jid not
            // in the map is skipped.
            for (Triple weightTriple : weights) {
                ContactItem receivedContact = contacts.get(weightTriple.first);
                if (receivedContact != null) {
                    receivedContact.setPresence((Presence) weightTriple.second);
                    receivedContact.setTimestamp((long) weightTriple.third);
                }
            }

            // Full contacts missing from the received list are dropped
            for (ContactItem contact : contacts.values()) {
                // The test reads the flag on whatever object is now stored, so a received FULL
                // item that itself arrives unselectable is also collected here.
                if (contact.getContactType() == ContactType.FULL && !contact.isSelectable()) {
                    toDelete.add(contact.getJid());
                }
            }
        }

        for (Jid jid : toDelete) {
            forgetContact(jid);
        }

        notifyDataChanged(-1, 6);
        notifyListeners(new ContentChangeEvent("*", ContentChangeEvent.Type.CONTACT));
        // Saves only the received list. Forgotten contacts were already marked hidden by
        // forgetContact.
        ChatDatabase.saveContacts(receivedContacts);
    }

    /**
     * Incremental sync. An empty received list skips the pending-group sweep entirely, so pending
     * contacts survive a batch that carries no contacts. Weights, deletions and profile updates
     * are applied in every case, in that order.
     */
    public void applyBatchSync(List<ContactRequestQueue.ProfileUpdate> updates, List<ContactItem> receivedContacts, List<Jid> deletedContacts, List<Triple<Jid, Presence, Long>> weights) {
        if (receivedContacts.size() > 0) {
            List<Jid> toDelete = new ArrayList<>();

            synchronized (lock) {
                // Only members of the pending group are marked here, unlike the full sync, which
                // marks every FULL contact.
                ContactGroup pendingGroup = groups.get(pendingGroupName);
                if (pendingGroup != null) {
                    for (ContactItem contact : pendingGroup.getContacts()) {
                        contact.setSelectable(false);
                    }
                }

                for (ContactItem receivedContact : receivedContacts) {
                    addContactInternal(receivedContact, false, false);
                }

                // The group is looked up again because the merge may have moved every member out
                // and removed the old group object from the map.
                pendingGroup = groups.get(pendingGroupName);
                if (pendingGroup != null) {
                    for (ContactItem contact : pendingGroup.getContacts()) {
                        if (!contact.isSelectable()) {
                            toDelete.add(contact.getJid());
                        }
                    }
                }
            }

            for (Jid jid : toDelete) {
                // Pending entries absent from the batch are fully removed: database row, chat and
                // cached image. The false argument only suppresses the per-contact loader refresh;
                // listeners still get one event per contact.
                removeContactLocal(jid, false);
            }
        }

        synchronized (lock) {
            for (Triple weightTriple : weights) {
                ContactItem receivedContact = contacts.get(weightTriple.first);
                if (receivedContact != null) {
                    receivedContact.setPresence((Presence) weightTriple.second);
                    receivedContact.setTimestamp((long) weightTriple.third);
                }
            }
        }

        for (Jid jid : deletedContacts) {
            // Server-side deletions are hidden in the database rather than deleted, through
            // forgetContact.
            forgetContact(jid);
        }

        for (ContactRequestQueue.ProfileUpdate update : updates) {
            // Profile updates run last, so they apply to contacts merged from this same batch.
            applyContactUpdate(update);
        }

        notifyDataChanged(-1, 6);
        notifyListeners(new ContentChangeEvent("*", ContentChangeEvent.Type.CONTACT));
        ChatDatabase.saveContacts(receivedContacts);
    }

    /**
     * Dispatches one queued profile change to its setter. Types not named in the switch are
     * ignored.
     */
    public void applyContactUpdate(ContactRequestQueue.ProfileUpdate update) {
        switch (update.getType()) {
            case DISPLAY_NAME:
                setDisplayNameInternal(update.getUser(), update.getValue());
                break;
            case STAR_LEVEL:
                // A value that is not an integer makes parseInt throw NumberFormatException, which
                // propagates to the caller.
                int starValue = Integer.parseInt(update.getValue());
                setStarLevel(update.getUser(), StarLevel.Companion.of(starValue));
                break;
            case PROFILE_IMAGE_ID:
                applyProfileField(update.getUser(), UpdateType.PROFILE_PIC, update.getValue());
                break;
            case STATUS_TEXT:
                applyProfileField(update.getUser(), UpdateType.STATUS, update.getValue());
                break;
            case VIP:
                setVip(update.getUser(), VipStatus.fromCode(update.getValue()));
                break;
            case GROUP_NAME:
                // Passes true as fromUserAction and sends a server group request before the local
                // move.
                changeGroup(update.getUser(), update.getValue(), true);
                break;
        }
    }

    /**
     * The local user's own changes go to ProfileRepository, while other users update the roster
     * item. For the profile picture and the status, the database row is updated for every user.
     */
    public void applyProfileField(Jid user, UpdateType updateType, String value) {
        boolean shouldUpdateUi = false;
        switch (updateType) {
            case PROFILE_PIC:
                String previousImageId = null;

                if (!user.equals(AccountManager.getLocalUserId())) {
                    synchronized (lock) {
                        ContactItem contact = contacts.get(user);
                        if (contact != null) {
                            previousImageId = contact.getImageId();
                            // The UI is refreshed and the old cached image deleted only when the
                            // id actually changes. The same id arriving twice does nothing
                            // visible.
                            shouldUpdateUi = !previousImageId.equals(value);
                            if (shouldUpdateUi) {
                                contact.setImageId(value);
                            }
                        }
                    }
                } else {
                    ProfileRepository.INSTANCE.updateImageId(value);
                }

                if (shouldUpdateUi) {
                    notifyDataChanged(-1, 6);
                    notifyListeners(new ContentChangeEvent(user.toString(), ContentChangeEvent.Type.CONTACT));
                    // The previous image is deleted after listeners were told of the new id.
                    ImageCacheManager.getInstance().deleteProfileImage(previousImageId);

                }
                // Column positions follow ChatDatabase.updateContact. Null entries and -1 appear
                // to leave the other fields as they are.
                ChatDatabase.updateContact(user, value, null, null, null, null, -1, null);
                break;

            case STATUS:
                if (!user.equals(AccountManager.getLocalUserId())) {
                    synchronized (lock) {
                        ContactItem contact = contacts.get(user);
                        if (contact != null) {
                            shouldUpdateUi = !contact.getStatusMessage().equals(value);
                            if (shouldUpdateUi) {
                                contact.setStatusMessage(value);
                            }
                        }
                    }
                } else {
                    ProfileRepository.INSTANCE.updateStatusMessage(value);
                }

                if (shouldUpdateUi) {
                    notifyDataChanged(-1, 6);
                    notifyListeners(new ContentChangeEvent(user.toString(), ContentChangeEvent.Type.CONTACT));
                }
                // An empty status is written as a single space, so clearing a status sends " " to
                // the database while the in-memory item keeps the empty string.
                ChatDatabase.updateContact(user, null, null, null, null, (ViewUtils.hasLength(value)) ? value : " ", -1, null);
                break;
            case RELATIONSHIP:
                if (user.equals(AccountManager.getLocalUserId())) {
                    // Both of these cases parse the value as an integer and throw on anything
                    // else. The roster item is not touched.
                    ProfileRepository.INSTANCE.updateRelationshipStatus(Integer.parseInt(value));
                } else {
                    ChatDatabase.setContactRelationship(user, Integer.parseInt(value));
                }
                break;
            case LOOKING_FOR:
                if (user.equals(AccountManager.getLocalUserId())) {
                    ProfileRepository.INSTANCE.updateLookingForStatus(Integer.parseInt(value));
                } else {
                    ChatDatabase.setContactLookingFor(user, Integer.parseInt(value));
                }
                break;
        }
    }

    /**
     * Adds a contact and raises a friend-request notification only if the database has no row for
     * that jid yet. A contact already stored gets no notification and no database write here.
     */
    public void addContact(ContactItem newContact) {
        addContactInternal(newContact, true, false);

        Cursor cursor = null;

        try {
            cursor = ChatDatabase.queryByJid(newContact.getJid());
            if (!cursor.moveToFirst()) {
                // A newly seen contact is stored under the pending group, whatever group the
                // in-memory item names.
                ChatDatabase.insertContact(newContact.getJid(), newContact.getImageId(), newContact.getNonEmptyName(), pendingGroupName, newContact.getContactType(), null, newContact.getStarLevel(), newContact.getVip());
                NotificationHelper.getInstance().showFriendRequest(GoApp.getInstance(), newContact.getJid(), newContact.getNonEmptyName(), newContact.getImageId(), null);
            }
        } finally {
            // Closed in finally, so the cursor is released even when the insert or the
            // notification throws.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The one public path that merges, notifies and writes the full row to the database in a
     * single call.
     */
    public void addOrUpdateContact(ContactItem contact) {
        addContactInternal(contact, true, true);
    }

    public void refreshContact(Jid user) {
        boolean changed = false;

        synchronized (lock) {
            ContactItem contact = contacts.get(user);
            if (contact != null) {
                // commitPendingUpdate reports whether anything changed, and listeners are notified
                // only then.
                changed = contact.commitPendingUpdate();
            }
        }

        if (changed) {
            notifyDataChanged(-1, 6);
            notifyListeners(new ContentChangeEvent(user.toString(), ContentChangeEvent.Type.CONTACT));
        }

        // Updates are marked seen on every call, even for an unknown jid, and off the main thread
        // because it is a database write.
        ThreadUtils.runOffMainThread(() -> {
            ChatDatabase.markUpdatesSeen(user.toString());
        });
    }

    /**
     * Blank new names are rejected after trimming, and renaming to the same name does nothing. If
     * the target name already exists, the two groups merge into it.
     */
    public void renameGroup(String oldName, String newName) {
        if (!ViewUtils.hasLength(newName.trim())) {
            return;
        }

        if (oldName.equals(newName)) {
            return;
        }

        synchronized (lock) {
            ContactGroup oldGroup = groups.get(oldName);
            if (oldGroup == null) {
                return;
            }

            ContactGroup newGroup = groups.get(newName);
            if (newGroup == null) {
                newGroup = new ContactGroup(newName);
                groups.put(newName, newGroup);
            }

            // The old group leaves the map before its members are moved, so it can never be found
            // under either name afterwards.
            groups.remove(oldName);

            for (ContactItem contact : oldGroup.getContacts()) {
                contact.setGroupName(newName);
            }

            // The local merge is done before the server request. The database is rewritten only
            // from the request callback, so memory can lead the database until then.
            newGroup.addAll(oldGroup.getContacts());
        }

        notifyDataChanged(-1, 6);
        ServerRequests.sendRename(oldName, newName, () -> {
            ChatDatabase.setContactGroup(oldName, newName);
        }, null);
    }

    /**
     * Used when a group becomes empty. The group is merged into the default group under its
     * resource name.
     */
    public void moveGroupToDefault(String groupName) {
        renameGroup(groupName, defaultGroupName);
    }

    private void setDisplayNameInternal(Jid jid, String displayName) {
        // Blank names are ignored, and a name equal to the current non-empty name is not
        // re-announced. The database is still written for any non-blank name, even for a contact
        // not in memory.
        if (!ViewUtils.hasLength(displayName.trim())) {
            return;
        }
        boolean updated = false;

        synchronized (lock) {
            ContactItem contact = contacts.get(jid);
            if (contact != null && !contact.getNonEmptyName().equals(displayName)) {
                contact.setDisplayName(displayName);
                updated = true;
            }
        }

        if (updated) {
            notifyDataChanged(-1, 6);
            notifyListeners(new ContentChangeEvent(jid.toString(), ContentChangeEvent.Type.CONTACT));
        }

        ChatDatabase.setContactDisplayName(jid, displayName);
    }

    public void setPhoto(Jid sender, ShareLinkData photo) {
        synchronized (lock) {
            // Replaces any earlier photo from the same sender; only the latest is kept.
            photos.put(sender, photo);
        }

        notifyDataChanged(-1, 6);
        notifyListeners(new ContentChangeEvent(sender.toString(), ContentChangeEvent.Type.CONTACT));
    }

    public ShareLinkData getPhoto(Jid sender) {
        synchronized (lock) {
            return photos.get(sender);
        }
    }

    /**
     * Callers receive a copy, so changing it does not touch the roster. The local user, when
     * absent from the roster, is built on the fly as an online FULL contact.
     */
    public ContactItem getContact(Jid jid) {
        synchronized (lock) {
            ContactItem contact = contacts.get(jid);
            if (contact != null) {
                return contact.copy();
            }
        }

        if (jid.equals(AccountManager.getLocalUserId())) {
            // The display name falls back to the jid's local part when the preference is unset.
            String displayName = AppPrefs.getStringPref("displayName", jid.getLocalPart());
            return new ContactItem(jid, "", displayName, null, null, ContactType.FULL, ContactItem.Presence.ONLINE, true, -1, VipStatus.IS_NOT_VIP);
        }

        return null;
    }

    public List<ContactItem> getAllFriendInvites() {
        List<ContactItem> invites = new LinkedList();

        synchronized (lock) {
            for (ContactItem contact : contacts.values()) {
                if (contact.getContactType() == ContactType.INVITE) {
                    invites.add(contact.copy());
                }
            }
        }

        return invites;
    }

    public List<ContactItem> getOnlineContacts() {
        List<ContactItem> onlineContacts = new LinkedList();

        synchronized (lock) {
            for (ContactItem contact : contacts.values()) {
                // ONLINE, INACTIVE and AWAY all count as online; every other presence is left out.
                if (contact.getContactType() == ContactType.FULL && (contact.getPresence() == Presence.ONLINE || contact.getPresence() == Presence.INACTIVE || contact.getPresence() == Presence.AWAY)) {
                    onlineContacts.add(contact.copy());
                }
            }
        }

        return onlineContacts;
    }

    public List<SimpleContactEntry> getContactsExcept(Jid jid) {
        List<SimpleContactEntry> filteredContacts = new ArrayList();

        synchronized (lock) {
            for (ContactItem contact : contacts.values()) {
                // Only FULL contacts are listed, and the given jid is skipped. A null jid excludes
                // nothing, because equals(null) is false.
                if (contact.getContactType() != ContactType.FULL || contact.getJid().equals(jid)) {
                    continue;
                }
                filteredContacts.add(new SimpleContactEntry(contact.getJid(), contact.getNonEmptyName(), contact.getImageId()));
            }
        }
        return filteredContacts;
    }

    /**
     * Memory first, then the database. A row found in the database is cached in the contact map
     * only, with no group entry, so it does not show in the grouped list.
     */
    public ContactItem loadContact(Jid jid) {
        ContactItem cachedContact = null;

        synchronized (lock) {
            cachedContact = contacts.get(jid);
            if (cachedContact != null) {
                return cachedContact.copy();
            }
        }

        Cursor cursor = ChatDatabase.queryByJid(jid);
        if (cursor.moveToFirst()) {
            cachedContact = ContactItem.fromCursor(cursor);
        }

        // Closed on both paths, found or not.
        cursor.close();

        if (cachedContact != null) {
            synchronized (lock) {
                contacts.put(jid, cachedContact);
                return cachedContact.copy();
            }
        }

        return null;
    }

    /**
     * The list is new, but it holds the stored items themselves rather than copies, unlike
     * getContact.
     */
    public ArrayList<ContactItem> getContacts() {
        synchronized (lock) {
            return new ArrayList(contacts.values());
        }
    }

    public ArrayList<ContactListEntry> getContactItems() {
        synchronized (lock) {
            return new ArrayList(contacts.values());
        }
    }

    /**
     * Builds a snapshot for the loader. Groups are sorted, and each group's members are copied,
     * filtered and sorted. The SparseArray key is the group's position in the sorted list, so
     * index i pairs with sortedGroups.get(i).
     */
    public ExpandableGroupAdapter.GroupData getGroupedContacts() {
        SparseArray<List<ContactItem>> contactsByGroup = new SparseArray();
        List<ContactGroup> sortedGroups;

        synchronized (lock) {
            sortedGroups = new ArrayList(groups.values());
            Collections.sort(sortedGroups);
            int i = 0;

            while (i < sortedGroups.size()) {
                ContactGroup contactGroup = sortedGroups.get(i);
                List<ContactItem> contactsInGroup = new ArrayList(contactGroup.getContacts());

                // Filtering happens on the copy, so stored groups keep their offline members. A
                // group whose members are all offline still appears, with an empty list.
                if (hideOffline) {
                    Iterator<ContactItem> iter = contactsInGroup.iterator();
                    while (iter.hasNext()) {
                        if (iter.next().getPresence() == Presence.OFFLINE) {
                            iter.remove();
                        }
                    }
                }

                Collections.sort(contactsInGroup);
                contactsByGroup.append(i, contactsInGroup);
                ++i;
            }
        }

        return new ExpandableGroupAdapter.GroupData(sortedGroups, contactsByGroup);
    }

    public boolean hasContacts() {
        synchronized (lock) {
            return !contacts.isEmpty();
        }
    }

    /**
     * Listeners and the offline setting are kept. The stored group-name preference is also reset
     * to empty.
     */
    public void clearAll() {
        synchronized (lock) {
            groups.clear();
            contacts.clear();
            photos.clear();
        }

        AppPrefs.setStringPref("collapsed_groups", "");
    }

    /**
     * Must be called for ChatModel events to reach onContentChanged; the constructor does not do
     * this.
     */
    public void register() {
        ChatModel.getInstance().addChangeListener(this);
    }

    /**
     * Rebuilds contacts and groups from the database. Photos are kept. The presence cache and
     * unread chat states are applied after the rebuild so they land on the new objects. Runs
     * under the instance lock, so a roster merged but not yet stored is not replaced by an older
     * read of the database.
     */
    public synchronized void reloadContacts() {
        // The database is read before the lock is taken, so a slow query does not block readers of
        // the maps.
        List<ContactItem> loadedContacts = ChatDatabase.getContacts();

        synchronized (lock) {
            contacts.clear();
            groups.clear();

            for (ContactItem contact : loadedContacts) {
                contacts.put(contact.getJid(), contact);
                ContactGroup group = groups.get(contact.getGroupName());
                if (group == null) {
                    group = new ContactGroup(contact.getGroupName());
                    groups.put(group.getName(), group);
                }
                group.replaceContact(contact);
            }
        }

        // Cached presences are applied only after the rebuild, because they must land on the new
        // objects.
        loadPresenceCache();

        List<Pair<Jid, EmptyChatState>> unread = ChatModel.loadUnreadChatStates();
        for (Pair entry : unread) {
            Objects.toString(entry.first);
            entry.second.toString();
            synchronized (lock) {
                ContactItem jidContact = contacts.get(entry.first);
                if (jidContact != null) {
                    // Unread chat state is put back as flags, since the freshly loaded items carry
                    // none.
                    jidContact.setFlags((EmptyChatState) entry.second);
                }
            }
        }

        notifyDataChanged(-1, 6);
    }

    public void changeGroup(Jid jid, String toGroup, boolean fromUserAction) {
        // The local move happens only from the request callback, so the group list changes after
        // the server call returns.
        ServerRequests.sendRoomRemove(jid, toGroup, () -> {
            updateGroupName(jid, toGroup, fromUserAction);
        }, null);
    }

    public void addListener(ContentChangeListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(ContentChangeListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Listeners are called on a snapshot taken under the listeners monitor, so a listener can add
     * or remove listeners during the loop.
     */
    public void notifyListeners(ContentChangeEvent event) {
        List<ContentChangeListener> localListeners;
        synchronized (listeners) {
            localListeners = new ArrayList(listeners);
        }
        for (ContentChangeListener listener : localListeners) {
            listener.onContentChanged(event);
        }
    }

    public void setOfflineVisibility(boolean showOffline) {
        // Stores the inverse. Passing true shows offline contacts by clearing hideOffline.
        hideOffline = !showOffline;
        notifyDataChanged(-1, 6);
    }

    /**
     * The preference holds slash-separated group names. Each listed group that is currently not
     * expanded is set expanded, and the loader refreshes only if something changed. Names of
     * groups not in the map are skipped.
     */
    public void loadCollapsedGroups() {
        boolean changed = false;
        String collapsedPref = AppPrefs.getStringPref("collapsed_groups", "");

        synchronized (lock) {
            if (ViewUtils.hasLength(collapsedPref)) {
                String[] parts = collapsedPref.split("/");
                for (String part : parts) {
                    ContactGroup group = groups.get(part);
                    if (group != null && !group.isExpanded()) {
                        changed = true;
                        group.setExpanded(true);
                    }
                }
            }
        }

        if (changed) {
            notifyDataChanged(-1, 6);
        }
    }

    private void refreshContacts(String notification) {
        boolean updated = false;

        // The string "*" means every contact. Otherwise the string is parsed as a single jid.
        if ("*".equals(notification)) {
            List jids = null;
            synchronized (lock) {
                // The jid snapshot lets the per-jid ChatModel lookups run without holding the
                // lock. Contacts removed in the meantime are skipped by the null check below.
                jids = new ArrayList(contacts.keySet());
            }

            List chatStates = new ArrayList();
            for (Object jid : jids) {
                chatStates.add(ChatModel.getInstance().getNotificationState(((Jid) jid).toString()));
            }

            if (jids.size() != chatStates.size()) {
                return;
            }

            synchronized (lock) {
                for (int i = 0; i < jids.size(); ++i) {
                    ContactItem contact = contacts.get(jids.get(i));
                    if (contact != null) {
                        contact.setFlags((EmptyChatState) chatStates.get(i));
                    }
                }
            }

            // The bulk path always refreshes, whether or not any flags changed.
            updated = true;
        } else {
            EmptyChatState chatState = ChatModel.getInstance().getNotificationState(notification);
            synchronized (lock) {
                ContactItem contact = contacts.get(Jid.parse(notification));
                if (contact != null) {
                    // The single path refreshes only if setFlags reports a change.
                    updated = contact.setFlags(chatState);
                }
            }
        }

        if (updated) {
            notifyDataChanged(-1, 6);
        }
    }

    public void setPresence(Presence presence, Jid jid, long lastSeenMs) {
        updatePresence(jid, presence, lastSeenMs);
    }

    /**
     * A change in either presence or timestamp counts as a change. Identical repeats send no
     * notification.
     */
    private void updatePresence(Jid contactId, Presence newPresence, long lastSeenMs) {
        boolean changed = false;
        synchronized (lock) {
            ContactItem contact = contacts.get(contactId);
            if (contact != null) {
                Presence oldPresence = contact.getPresence();

                if (oldPresence != newPresence) {
                    changed = true;
                    contact.setPresence(newPresence);
                }

                if (contact.getTimestamp() != lastSeenMs) {
                    changed = true;
                    contact.setTimestamp(lastSeenMs);
                }

                // A contact marked as typing that goes offline has its typing state cleared in
                // ChatModel. This call is made while the lock is held.
                if (contact.isMarked() && newPresence == Presence.OFFLINE) {
                    ChatModel.getInstance().setTyping(contactId, false);
                }
            }
        }

        if (changed) {
            notifyDataChanged(-1, 6);
            notifyListeners(new ContentChangeEvent(contactId.toString(), ContentChangeEvent.Type.CONTACT));
        }
    }

    /**
     * The database is written even when the status is unchanged or the contact is unknown. The UI
     * is told only when the in-memory value differs.
     */
    private void setVip(Jid jid, VipStatus vipStatus) {
        boolean statusChanged = false;

        synchronized (lock) {
            ContactItem contact = contacts.get(jid);
            if (contact != null && contact.getVip() != vipStatus) {
                statusChanged = true;
                contact.setVip(vipStatus);
            }
        }

        if (statusChanged) {
            notifyDataChanged(-1, 6);
            notifyListeners(new ContentChangeEvent(jid.toString(), ContentChangeEvent.Type.CONTACT));
        }

        ChatDatabase.setContactVip(jid, vipStatus);
    }

    private void setStarLevel(Jid jid, StarLevel starLevel) {
        boolean updated = false;

        synchronized (lock) {
            ContactItem contact = contacts.get(jid);
            // Compared with equals, so an equal StarLevel value counts as no change.
            if (contact != null && !contact.getStarLevel().equals(starLevel)) {
                updated = true;
                contact.setStarLevel(starLevel);
            }
        }

        if (updated) {
            notifyDataChanged(-1, 6);
            notifyListeners(new ContentChangeEvent(jid.toString(), ContentChangeEvent.Type.CONTACT));
        }

        ChatDatabase.setContactStarLevel(jid, starLevel);
    }

    /**
     * Returns a new, modifiable list. The contact's own group and the pending group are removed
     * only when the jid is known; an unknown jid gets every group name.
     */
    public List<String> getGroupNamesExcluding(Jid jid) {
        synchronized (lock) {
            List<String> groupNames = new ArrayList(groups.keySet());
            ContactItem contact = contacts.get(jid);

            if (contact != null) {
                groupNames.remove(contact.getGroupName());
                groupNames.remove(Strings.getString(StringResources.contacts_pending_contact_group));
            }
            return groupNames;
        }
    }

    /**
     * Writes the names of the groups that are currently expanded, slash-separated, under the same
     * key that loadCollapsedGroups reads. For example, groups A expanded and B not give "A".
     */
    public void saveCollapsedGroups() {
        StringBuilder collapsedGroups = new StringBuilder();

        synchronized (lock) {
            for (ContactGroup group : groups.values()) {
                String groupName = group.getName();
                boolean isExpanded = group.isExpanded();

                if (isExpanded) {
                    if (collapsedGroups.length() != 0) {
                        collapsedGroups.append("/");
                    }
                    collapsedGroups.append(groupName);
                }
            }
        }

        AppPrefs.setStringPref("collapsed_groups", collapsedGroups.toString());
    }

    /**
     * Saves each non-offline presence as "<jid>:<code>", comma-separated, together with the save
     * time. Offline contacts are left out, so they keep their database presence on reload.
     */
    public void savePresences() {
        StringBuilder sb = new StringBuilder();

        synchronized (lock) {
            for (ContactItem c : contacts.values()) {
                Presence presence = c.getPresence();

                if (presence != Presence.OFFLINE) {
                    if (sb.length() > 0) {
                        sb.append(',');
                    }

                    sb.append(c.getJid().toString());
                    sb.append(':');
                    sb.append(presence.getCode());
                }
            }
        }

        SharedPreferences prefs = GoApp.getInstance().getSharedPreferences("presence_cache", Context.MODE_PRIVATE);

        // apply() writes in the background and does not report failure.
        prefs.edit()
                .putString("presences", sb.toString())
                .putLong("presences_saved_at", System.currentTimeMillis())
                .apply();
    }

    private void loadPresenceCache() {
        SharedPreferences prefs = GoApp.getInstance().getSharedPreferences("presence_cache", Context.MODE_PRIVATE);

        // Cached presences older than 15 minutes are ignored
        long savedAt = prefs.getLong("presences_saved_at", 0L);
        // A missing save time defaults to 0, so the difference is huge and the cache is ignored.
        // Saved at T and read at T plus 16 minutes gives 960000 ms, which is over the 900000 ms
        // limit, so nothing is applied.
        if (System.currentTimeMillis() - savedAt > 15 * 60_000L) return;

        String cached = prefs.getString("presences", "");
        if (cached == null || cached.isEmpty()) return;

        synchronized (lock) {
            String[] entries = cached.split(",");
            for (String entry : entries) {
                // The last colon is used, so a jid that itself contains colons still splits
                // correctly. An entry with no colon, or with one at the start, is skipped.
                int sep = entry.lastIndexOf(':');
                if (sep <= 0) continue;

                String jidStr = entry.substring(0, sep);
                String codeStr = entry.substring(sep + 1);

                Jid jid = Jid.parseOrNull(jidStr);
                if (jid == null) continue;

                ContactItem contact = contacts.get(jid);
                if (contact == null) continue;

                // An unknown presence code leaves that contact's loaded presence as it was, and
                // the loop continues.
                try {
                    contact.setPresence(Presence.fromCode(codeStr));
                } catch (IllegalArgumentException e) {
                }
            }
        }
    }

    public void updateTimestamp(Jid who, long timestamp) {
        boolean updated = false;
        synchronized (lock) {
            ContactItem contact = contacts.get(who);
            // Only a differing timestamp counts as a change and triggers notifications.
            if (contact != null && contact.getTimestamp() != timestamp) {
                updated = true;
                contact.setTimestamp(timestamp);
            }
        }
        if (updated) {
            notifyDataChanged(-1, 6);
            notifyListeners(new ContentChangeEvent(who.toString(), ContentChangeEvent.Type.CONTACT));
        }
    }

    public void sendInvite(Jid jid, String body, int mask) {
        // Only shows the accept notification; the body is passed through and the mask is not used.
        NotificationHelper.getInstance().showFriendAccept(GoApp.getInstance(), jid, body, null, null);
    }

    @Override
    public void onTextColourChanged(int color) {
    }

    @Override
    public void onOfflineContactsChanged(boolean enabled) {
        // Same effect as setOfflineVisibility(enabled), driven by the chat room settings.
        hideOffline = !enabled;
        notifyDataChanged(-1, 6);
    }

    @Override
    public void onContentChanged(ContentChangeEvent<?> notification) {
        // Private notification events refresh chat-state flags. Typing events set or clear the
        // marked flag that updatePresence checks. All other event types are ignored.
        switch (notification.getType()) {
            case NOTIFICATION_PRIVATE:
                refreshContacts((String) notification.getValue());
                break;
            case TYPING_START:
                Jid startJid = Jid.parse((String) notification.getValue());
                synchronized (lock) {
                    // Only contacts already in the roster are marked. Typing from unknown jids is
                    // dropped, and no loader refresh is sent.
                    if (contacts.containsKey(startJid)) {
                        contacts.get(startJid).setMarked(true);
                    }
                }
                break;
            case TYPING_STOP:
                Jid stopJid = Jid.parse((String) notification.getValue());
                synchronized (lock) {
                    if (contacts.containsKey(stopJid)) {
                        contacts.get(stopJid).setMarked(false);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onNickChanged(DisplayNick nick) {
    }

    @Override
    public void onListingPhotosChanged(boolean enabled) {
    }

    @Override
    public void onMessagePhotosChanged(boolean enabled) {
    }

    @Override
    public void onJoinPartPhotosChanged(boolean enabled) {
    }


}
