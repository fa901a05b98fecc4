/*
 * Maintains a single-rooted tree of BrowserNodes built from BrowserPaths, plus one selected path.
 * The root is created lazily from the first segment of whichever path arrives first through
 * addPath or setSelectedPath, and if nothing is selected yet the root becomes the selection.
 * Lookups walk a path from the root using segments 1 onward, so segment 0 of a path is never
 * compared with the root's name.
 */
package app.chat.room;

import java.util.LinkedList;
import java.util.List;

public class RoomTree {
    private BrowserNode root;
    private BrowserPath selected;

    private void ensureRoot(BrowserPath path) {
        if (this.root == null) {
            BrowserPath rootPath = new BrowserPath(new String[] { path.getSegments()[0] });
            this.root = new BrowserNode(rootPath, null);
            if (this.selected == null) {
                this.selected = this.root.getPath();
            }
        }
    }

    public BrowserNode addPath(BrowserPath path) {
        ensureRoot(path);
        // Adding the root's own path returns null rather than the root node.
        if (path.equals(this.root.getPath())) {
            return null;
        }
        String[] segments = path.getSegments();
        BrowserNode current = this.root;
        // Missing nodes are created on the way down. For example, with root a, adding the path a,
        // b, c after a, b reuses b, creates only c and returns c.
        for (int i = 1; i < segments.length; i++) {
            BrowserNode next = current.findChild(segments[i]);
            if (next != null) {
                current = next;
            } else {
                current = current.addChild(segments[i]);
            }
        }
        return current;
    }

    public List<BrowserNode> getChildrenOf(BrowserPath path) {
        List<BrowserNode> results = new LinkedList<>();
        if (path == null || this.root == null) {
            return results;
        }
        String[] segments = path.getSegments();
        BrowserNode current = this.root;
        // Collects the nodes along the path from the selected node downward. For example, with
        // root a, selection a, b and path a, b, c the result is [b, c]; with the root selected,
        // every node below it on the path is included. A missing segment returns whatever was
        // gathered up to that point.
        boolean inTarget = current.getPath().equals(this.selected);
        int i = 1;
        while (i < segments.length) {
            BrowserNode next = current.findChild(segments[i]);
            if (next == null) {
                return results;
            }
            if (next.getPath().equals(this.selected)) {
                inTarget = true;
            }
            if (inTarget) {
                results.add(next);
            }
            i++;
            current = next;
        }
        return results;
    }

    public BrowserNode findNode(BrowserPath path) {
        if (path == null) {
            return null;
        }
        if (this.root == null) {
            return null;
        }
        String[] segments = path.getSegments();
        BrowserNode current = this.root;
        int i = 1;
        while (i < segments.length) {
            BrowserNode next = current.findChild(segments[i]);
            if (next == null) {
                return null;
            }
            current = next;
            i++;
        }
        return current;
    }

    public BrowserNode getRoot() {
        return this.root;
    }

    public BrowserNode getSelectedNode() {
        return findNode(this.selected);
    }

    public boolean hasRoot() {
        return this.root != null;
    }

    public boolean isSelected() {
        // Throws a NullPointerException when no root exists yet.
        return this.root.getPath().equals(this.selected);
    }

    public void setSelectedPath(BrowserPath path) {
        this.selected = path;
        if (path != null) {
            ensureRoot(path);
        }
    }
}
