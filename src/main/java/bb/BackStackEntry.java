package bb;

import java.io.File;
import java.io.Serializable;

/**
 * A folder the file explorer left by opening another, with the list's scroll position there, so
 * that Back returns to it. A null directory stands for the storage root list. Kept in the saved
 * instance state, hence Serializable.
 */
public class BackStackEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final File directory;
    private final int scrollPosition;
    private final int scrollOffset;

    public BackStackEntry(File directory, int scrollPosition, int scrollOffset) {
        this.directory = directory;
        this.scrollPosition = scrollPosition;
        this.scrollOffset = scrollOffset;
    }

    public File getDirectory() {
        return directory;
    }

    public int getScrollPosition() {
        return scrollPosition;
    }

    public int getScrollOffset() {
        return scrollOffset;
    }
}
