/*
 * Models one node of a path tree: each node holds its BrowserPath, a link to its parent, an
 * optional RoomListing payload and a lazily created child list. addChild builds the child's path
 * from this node's path plus one segment and links the two nodes both ways, while findChild
 * matches children by the last segment of their path. Identity is the path alone, so equals and
 * hashCode ignore parent, children and data.
 */
package app.chat.room;

import java.util.LinkedList;
import java.util.List;

public class BrowserNode {
    private final BrowserPath path;
    private final BrowserNode parent;
    /**
     * Stays null until the first attachChild, so getChildren returns null, not an empty list, for
     * a node that has no children.
     */
    private List<BrowserNode> children;
    /**
     * Starts true and turns false on the first non-null attachChild; nothing here sets it back to
     * true.
     */
    private boolean leaf;
    private RoomListing data;

    public BrowserNode(BrowserPath path, BrowserNode parent) {
        this.path = path;
        this.parent = parent;
        this.children = null;
        this.leaf = true;
        this.data = null;
    }

    public BrowserNode addChild(String segment) {
        BrowserPath newPath = new BrowserPath(this.path, segment);
        BrowserNode child = new BrowserNode(newPath, this);
        attachChild(child);
        return child;
    }

    public void attachChild(BrowserNode node) {
        if (node == null) {
            return;
        }
        if (this.children == null) {
            this.children = new LinkedList<BrowserNode>();
        }
        // There is no duplicate check: two children with the same name can coexist, and findChild
        // then returns the one added first.
        this.children.add(node);
        this.leaf = false;
    }

    public BrowserNode findChild(String segment) {
        if (this.children == null) {
            return null;
        }
        for (BrowserNode child : this.children) {
            if (segment.equals(child.getName())) {
                return child;
            }
        }
        return null;
    }

    public int getChildCount() {
        if (this.children == null) {
            return 0;
        }
        return this.children.size();
    }

    public List<BrowserNode> getChildren() {
        return this.children;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof BrowserNode)) {
            return false;
        }
        BrowserNode otherNode = (BrowserNode) other;
        return this.path.equals(otherNode.path);
    }

    public RoomListing getData() {
        return this.data;
    }

    public String getName() {
        return this.path.getLastSegment();
    }

    public BrowserNode getParent() {
        return this.parent;
    }

    @Override
    public int hashCode() {
        return this.path.hashCode();
    }

    public BrowserPath getPath() {
        return this.path;
    }

    public boolean isLeaf() {
        return this.leaf;
    }

    public void setData(RoomListing data) {
        this.data = data;
    }
}
