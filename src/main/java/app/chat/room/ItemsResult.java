/*
 * Pairs a list of reaction counts with a completeness flag. A null list marks the result as
 * unavailable: unavailable() builds such a result and isUnavailable() tests for it.
 */
package app.chat.room;

import java.util.List;

import app.reaction.ReactionCount;

public class ItemsResult {
    private final List<ReactionCount> items;
    private final boolean complete;

    public ItemsResult(List<ReactionCount> items, boolean complete) {
        this.items = items;
        this.complete = complete;
    }

    public static ItemsResult unavailable() {
        return new ItemsResult(null, false);
    }

    public static ItemsResult of(List<ReactionCount> items, boolean complete) {
        return new ItemsResult(items, complete);
    }

    public List<ReactionCount> getItems() {
        return items;
    }

    public boolean isUnavailable() {
        return items == null;
    }
}
