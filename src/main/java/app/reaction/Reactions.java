/*
 * Holds a fixed set of seven reactions as static constants, a list of them in declaration order,
 * and a map from id to reaction, all built once in the static initializer. ReactionCount's codec
 * resolves stored ids through getById.
 */
package app.reaction;

import kotlin.collections.MapsKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.CollectionsKt;

import kotlin.ranges.RangesKt;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Reactions {
    public static final Reactions INSTANCE;
    public static final Reaction TEARS_OF_JOY;
    public static final Reaction ASTONISHED;
    public static final Reaction CRYING;
    public static final Reaction RED_HEART;
    public static final Reaction FIRE;
    public static final Reaction THUMB_UP;
    public static final Reaction EYES;
    public static final List ALL;
    public static final Map BY_ID;

    static {
        INSTANCE = new Reactions();
        // Each reaction uses the same value for its ordering key and its id, 0 through 6, so
        // ordering by id matches ordering by key.
        TEARS_OF_JOY = new Reaction(Emoji.FACE_WITH_TEARS_OF_JOY, 0, 0);
        ASTONISHED = new Reaction(Emoji.ASTONISHED, 1, 1);
        CRYING = new Reaction(Emoji.CRYING_FACE, 2, 2);
        RED_HEART = new Reaction(Emoji.RED_HEART, 3, 3);
        FIRE = new Reaction(Emoji.FIRE, 4, 4);
        THUMB_UP = new Reaction(Emoji.THUMB_UP, 5, 5);
        EYES = new Reaction(Emoji.EYES, 6, 6);
        ALL = CollectionsKt.toList(CollectionsKt.listOf(new Reaction[]{TEARS_OF_JOY, ASTONISHED, CRYING, RED_HEART, FIRE, THUMB_UP, EYES}));

        // Index the reactions by their id.
        Iterable iterable = ALL;
        // Capacity is forced to at least 16, which covers the seven entries. Keys are boxed
        // Integer ids, so a lookup with an int id autoboxes to a matching key.
        Map byId = new LinkedHashMap(RangesKt.coerceAtLeast(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(iterable, 10)), 16));
        for (Object element : iterable) {
            Reaction it = (Reaction) element;
            byId.put(it.getId(), it);
        }
        BY_ID = byId;
    }

    private Reactions() {
    }

    public static final Map getById() {
        return BY_ID;
    }

    public static final List getAll() {
        return ALL;
    }
}
