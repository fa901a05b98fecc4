package app.list;

import java.util.List;

/**
 * A row of the searchable contact list: a contact, a room or a section header. Its entry type
 * picks the row kind (0 full contact, 1 invite, 2 robot, 3 room, 4 header); search matches its
 * text and tags, by prefix where isPrefixMatch says so.
 */
public interface ContactListEntry {
    String getSearchText();

    int getEntryType();

    List<String> getSearchTags();

    boolean isPrefixMatch();

    CharSequence getTitle();
}
