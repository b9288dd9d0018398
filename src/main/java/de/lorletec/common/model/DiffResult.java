/*
 * Holds the result of comparing two DiffId collections: the added and the removed items, with
 * their id sets.
 */
package de.lorletec.common.model;

import de.lorletec.common.interfaces.DiffId;

import java.util.HashSet;

public class DiffResult<T1 extends DiffId, T2 extends DiffId> {

    public HashSet<T1> newItems;
    public HashSet<String> newItemsIds;

    public HashSet<T2> removedItems;
    public HashSet<String> removedItemsIds;
    public HashSet<String> changedItemsIds;

    /**
     * Only the new and removed id sets count, and both must be non-null.
     */
    public boolean hasChanges() {
        return !newItemsIds.isEmpty() || !removedItemsIds.isEmpty();
    }
}
