/*
 * Pairs a Reaction with a positive count and converts it to and from JSON, where the reaction is
 * stored by its id only. The nested Codec, reached through the static Companion, parses single
 * objects or whole arrays by looking ids up in Reactions.getById, and serializes lists through
 * toJson. Instances are immutable: increment and decrement build new objects through copy$default,
 * and ordering follows the reaction's id.
 */
package app.reaction;

import kotlin.collections.CollectionsKt;
import kotlin.collections.CollectionsKt;

import kotlin.ranges.RangesKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ReactionCount implements Comparable {
    public final Reaction reaction;
    public final int count;
    public static final Codec Companion = new Codec(null);

    /**
     * The fields are assigned before the check, but a count of zero or below still makes
     * construction fail with IllegalArgumentException, so every instance that exists holds a count
     * of at least 1.
     */
    public ReactionCount(Reaction reaction, int count) {
        Intrinsics.checkNotNullParameter(reaction, "reaction");
        this.reaction = reaction;
        this.count = count;
        if (count <= 0) {
            throw new IllegalArgumentException("Failed requirement.");
        }
    }

    public final Reaction getReaction() {
        return reaction;
    }

    public final int getCount() {
        return count;
    }

    /**
     * Produces an object such as {"reaction":4,"count":3} for FIRE with count 3, because the
     * reaction is written as its id.
     */
    public final JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("reaction", reaction.getId());
            json.put("count", count);
            return json;
        } catch (Throwable thrown) {
            // JSONObject.put declares the checked JSONException, so it is rethrown unchanged but
            // unchecked, and toJson needs no throws clause.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    @Override
    public int compareTo(Object object) {
        return this.compareReaction((ReactionCount) object);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ReactionCount)) {
            return false;
        }
        ReactionCount reactionCount = (ReactionCount) other;
        if (!Intrinsics.areEqual(reaction, reactionCount.reaction)) {
            return false;
        }
        return count == reactionCount.count;
    }

    @Override
    public int hashCode() {
        return reaction.hashCode() * 31 + count;
    }

    @Override
    public String toString() {
        Reaction reaction = this.reaction;
        int count = this.count;
        return "ReactionCount(reaction=" + reaction + ", count=" + count + ")";
    }

    public int compareReaction(ReactionCount other) {
        Intrinsics.checkNotNullParameter(other, "other");
        return reaction.compareOrder(other.reaction);
    }

    public final ReactionCount increment() {
        int newCount = RangesKt.coerceAtMost(Integer.MAX_VALUE, count + 1);
        return ReactionCount.copy$default(this, null, newCount, 1, null);
    }

    public final ReactionCount decrement() {
        // The result never drops below 1: count 5 gives 4 and count 1 stays 1, which keeps the
        // constructor's positive-count rule.
        int newCount = RangesKt.coerceAtLeast(1, count - 1);
        return ReactionCount.copy$default(this, null, newCount, 1, null);
    }

    public final ReactionCount copy(Reaction reaction, int count) {
        Intrinsics.checkNotNullParameter(reaction, "reaction");
        return new ReactionCount(reaction, count);
    }

    /**
     * Bit 1 of mask takes the reaction from the receiver and bit 2 takes the count. Increment and
     * decrement pass mask 1, which keeps the reaction and supplies the new count.
     */
    public static ReactionCount copy$default(ReactionCount receiver, Reaction reaction, int count, int mask, Object thing) {
        if ((mask & 1) != 0) {
            reaction = receiver.reaction;
        }
        if ((mask & 2) != 0) {
            count = receiver.count;
        }

        return receiver.copy(reaction, count);
    }

    public static final class Codec {
        public Codec(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Throws JSONException when either key is missing or is not an int. Returns null when the
         * id matches no known reaction, and a count of zero or below makes the constructor throw.
         */
        public final ReactionCount parse(JSONObject json) throws JSONException {
            Intrinsics.checkNotNullParameter(json, "json");
            int reactionId = json.getInt("reaction");
            int count = json.getInt("count");
            Reaction reaction = (Reaction) Reactions.getById().get(reactionId);
            return reaction != null ? new ReactionCount(reaction, count) : null;
        }

        public final List parseList(JSONArray jsonArray) throws JSONException {
            Intrinsics.checkNotNullParameter(jsonArray, "jsonArray");
            ArrayList result = new ArrayList<>();
            int n = jsonArray.length();
            int i = 0;
            while (i < n) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Intrinsics.checkNotNullExpressionValue(jsonObject, "getJSONObject(...)");
                // Entries with unknown reaction ids are skipped, so the result can be shorter than
                // the array. An element that is not an object, or one with a bad count, aborts the
                // whole parse.
                ReactionCount reactionCount = this.parse(jsonObject);
                if (reactionCount != null) {
                    result.add(reactionCount);
                }
                ++i;
            }
            return CollectionsKt.toList(result);
        }

        public final JSONArray toJsonArray(List reactions) {
            Intrinsics.checkNotNullParameter(reactions, "reactions");
            JSONArray jsonArray = new JSONArray();

            Iterable items = reactions;
            // Each count is mapped to its JSON object first, in a list sized to the input, and the
            // objects are then appended to the array in the same order.
            ArrayList jsonObjects = new ArrayList(CollectionsKt.collectionSizeOrDefault(items, 10));
            for (Object item : items) {
                ReactionCount it = (ReactionCount) item;
                jsonObjects.add(it.toJson());
            }
            Iterable objects = jsonObjects;
            for (Object element : objects) {
                JSONObject it = (JSONObject) element;
                jsonArray.put(it);
            }
            return jsonArray;
        }

        public Codec() {
        }
    }
}
