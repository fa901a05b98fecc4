package app.contacts;

/**
 * One phone number picked from the device's contacts: the contact row id, the display name and
 * the number as the phone book holds it.
 */
public final class PhonebookContact {
    public final long id;
    public final String name;
    public final String number;

    public PhonebookContact(long id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    @Override
    public String toString() {
        return "PhonebookContact(id=" + id + ", name=" + name + ", number=" + number + ")";
    }
}
