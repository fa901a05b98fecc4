/*
 * Immutable value type that pairs an Emoji with an ordering key and an integer id. Equality and
 * hashing cover all three fields, but the Comparable ordering uses only the id, because compareTo
 * delegates to compareOrder.
 */
package app.reaction;

import kotlin.jvm.internal.Intrinsics;

public final class Reaction implements Comparable {
    public final Emoji emoji;
    public final int orderingKey;
    public final int id;

    public Reaction(Emoji emoji, int orderingKey, int id) {
        Intrinsics.checkNotNullParameter(emoji, "emoji");
        this.emoji = emoji;
        this.orderingKey = orderingKey;
        this.id = id;
    }

    public final Emoji getEmoji() {
        return emoji;
    }

    @Override
    public int compareTo(Object object) {
        // The argument is cast without a type check, so comparing against anything other than a
        // Reaction throws ClassCastException.
        return this.compareOrder((Reaction) object);
    }

    public final int getId() {
        return id;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Reaction)) {
            return false;
        }
        Reaction reaction = (Reaction) other;
        // Emoji values are compared by reference here, not with equals.
        if (emoji != reaction.emoji) {
            return false;
        }
        if (orderingKey != reaction.orderingKey) {
            return false;
        }
        return id == reaction.id;
    }

    @Override
    public int hashCode() {
        return (emoji.hashCode() * 31 + orderingKey) * 31 + id;
    }

    @Override
    public String toString() {
        Emoji emoji = this.emoji;
        int orderingKey = this.orderingKey;
        return "Reaction(emoji=" + emoji + ", orderingKey=" + orderingKey + ", id=" + this.id + ")";
    }

    public int compareOrder(Reaction other) {
        Intrinsics.checkNotNullParameter(other, "other");
        int id = this.id;
        int otherId = other.id;
        // Sorts ascending by id alone, so ids 2 and 5 give -1 and equal ids give 0; orderingKey
        // and emoji play no part.
        return id < otherId ? -1 : id > otherId ? 1 : 0;
    }
}
