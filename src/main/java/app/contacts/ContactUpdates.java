package app.contacts;

/**
 * Kinds of profile change a contact can have that the local user has not seen yet.
 */
public final class ContactUpdates {
    private ContactUpdates() {
    }

    public enum UpdateType {
        PROFILE_PIC, PROFILE_ALBUM, STATUS, RELATIONSHIP, LOOKING_FOR, SIMPLE_INFORMATIONAL, DISPLAY_NAME
    }
}
