/*
 * Base for browser list entries: holds a display label and the browser path node it stands for,
 * both fixed at construction.
 */
package app.chat.room;

import app.list.ListEntry;

public abstract class AbstractBrowserItem implements ListEntry {
    protected final CharSequence label;
    protected final BrowserPath node;

    public AbstractBrowserItem(CharSequence label, BrowserPath node) {
        this.label = label;
        this.node = node;
    }

    public CharSequence getLabel() {
        return this.label;
    }

    public BrowserPath getNode() {
        return this.node;
    }
}
