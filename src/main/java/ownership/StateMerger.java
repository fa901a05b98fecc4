/*
 * Combines the state flags of several ownership entries into one, or gives null when they
 * conflict. mergeAll collects each entry's state, and mergeResults folds them left to right with
 * mergePriority and mergeFlag, stopping at the first conflict.
 */
package ownership;

import entry.OwnershipEntry;

import state.StateFlags;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public abstract class StateMerger {
    public static StateFlags mergeResults(List<StateFlags> list) {
        // An empty list, and so an empty set passed to mergeAll, gives null rather than a default.
        if (list.isEmpty()) {
            return null;
        }
        StateFlags stateFlags = list.get(0);
        Integer priority = stateFlags.getPriority();
        Integer flag = stateFlags.getFlag();
        for (int i = 1; i < list.size(); i++) {
            StateFlags stateFlags2 = list.get(i);
            priority = mergePriority(priority, stateFlags2.getPriority());
            flag = mergeFlag(flag, stateFlags2.getFlag());
            // One conflicting pair makes the whole merge null, not just that element.
            if (priority == null || flag == null) {
                return null;
            }
        }
        return new StateFlags(priority, flag);
    }

    // 0 accepts the other value; any other pair must match or the merge fails.
    public static Integer mergeFlag(Integer current, Integer next) {
        if (current.equals(0)) {
            return next;
        }
        if (!next.equals(0) && !current.equals(next)) {
            return null;
        }
        return current;
    }

    // 0 accepts the other value; 2 yields to anything but 1, and 1 wins over 2.
    public static Integer mergePriority(Integer current, Integer next) {
        if (current.equals(0)) {
            return next;
        }
        if (!next.equals(0)) {
            // Traced cases: (2,3) gives 3, (3,2) gives 3, (3,3) gives 3, while (1,2), (2,1) and
            // (3,4) give null.
            if (current.equals(2) && !next.equals(1)) {
                return next;
            }
            if ((!next.equals(2) || current.equals(1)) && !current.equals(next)) {
                return null;
            }
        }
        return current;
    }

    public static StateFlags mergeAll(Set<OwnershipEntry> set) {
        ArrayList arrayList = new ArrayList();
        for (OwnershipEntry ownershipEntry : set) {
            arrayList.add(ownershipEntry.getState());
        }
        return mergeResults(arrayList);
    }
}
