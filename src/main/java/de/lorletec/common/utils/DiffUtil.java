/*
 * Compares two lists of id-bearing items by id alone. Ids present in the first list but not the
 * second are reported as new, and ids only in the second are reported as removed, each with their
 * items. Items whose id appears in both lists are not reported. Both lists must be non-null,
 * because they are iterated directly.
 */
package de.lorletec.common.utils;

import de.lorletec.common.interfaces.DiffId;
import de.lorletec.common.model.DiffResult;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public class DiffUtil {

    public static <T1 extends DiffId, T2 extends DiffId> DiffResult<T1, T2> calculateDiff(List<T1> c1, List<T2> c2) {
        final Map<String, T1> c1Map = new HashMap<>();
        final Map<String, T2> c2Map = new HashMap<>();

        for (T1 t1 : c1) {
            // If several items share an id, the later one replaces the earlier in the map, and
            // only it can be reported.
            c1Map.put(t1.getId(), t1);
        }
        for (T2 t2 : c2) {
            c2Map.put(t2.getId(), t2);
        }

        final DiffResult<T1, T2> diffR = new DiffResult<>();

        diffR.newItemsIds = new HashSet<>(c1Map.keySet());
        diffR.newItemsIds.removeAll(c2Map.keySet());

        // The item sets are created only when at least one id exists; otherwise the result keeps
        // what DiffResult holds by default.
        if (!Empty.is(diffR.newItemsIds)) {
            diffR.newItems = new HashSet<>(diffR.newItemsIds.size());
            for (String fId : diffR.newItemsIds) diffR.newItems.add(c1Map.get(fId));
        }

        diffR.removedItemsIds = new HashSet<>(c2Map.keySet());
        diffR.removedItemsIds.removeAll(c1Map.keySet());

        if (!Empty.is(diffR.removedItemsIds)) {
            diffR.removedItems = new HashSet<>(diffR.removedItemsIds.size());
            for (String fId : diffR.removedItemsIds) diffR.removedItems.add(c2Map.get(fId));
        }

        return diffR;
    }

}
