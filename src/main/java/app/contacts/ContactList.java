package app.contacts;

import app.chat.room.RoomListingManager;
import app.list.ContactListEntry;
import app.content.ContentChangeEvent;
import app.content.ContentChangeListener;
import app.loader.BaseLoader;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;

/**
 * Loader for the contact entries that reloads when contacts or the room listing change.
 */
public final class ContactList extends BaseLoader<ArrayList<ContactListEntry>> implements ContentChangeListener, RoomListingManager.ListingStateListener {
    /**
     * Singleton instance of the contact list.
     */
    private static final ContactList INSTANCE = new ContactList();

    /**
     * Comparator to sort the contacts based on their names.
     */
    public static final Comparator<ContactListEntry> NAME_ORDER = new Comparator<ContactListEntry>() {
        @Override
        public int compare(ContactListEntry obj1, ContactListEntry obj2) {
            // Compares names lowercased in the default locale, so ordering can differ between
            // locales. A null name throws.
            return obj1.getSearchText().toLowerCase(Locale.getDefault()).compareTo(obj2.getSearchText().toLowerCase(Locale.getDefault()));
        }
    };

    /**
     * Get an instance of the contact list.
     *
     * @return Instance of the contact list.
     */
    public static ContactList getInstance() {
        return INSTANCE;
    }

    /**
     * Instantiate a new instance of the contact list.
     */
    private ContactList() {
        // Registered with RoomListingManager for the singleton's whole life. ContactManager
        // registration is separate and toggled by registerForUpdates and unregister.
        RoomListingManager.getInstance().addListener(this);
    }

    /**
     * Add the ContactList as a listener to the ContactManager.
     */
    public void registerForUpdates() {
        ContactManager.getInstance().addListener(this);
    }

    /**
     * Remove the ContactList as a listener from the ContactManager.
     */
    public void unregister() {
        ContactManager.getInstance().removeListener(this);
    }

    @Override
    public void onRoomListingStateChanged(final RoomListingManager.ListingState state) {
        // Room listing changes trigger the same notification as contact changes.
        notifyDataChanged(-2, 6);
    }

    @Override
    public void onContentChanged(final ContentChangeEvent<?> event) {
        // We're only interested in contacts.
        switch(event.getType()) {
            // Event types other than CONTACT are ignored.
            case CONTACT:
                notifyDataChanged(-2, 6);
                break;
        }
    }
}
