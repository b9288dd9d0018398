/*
 * Supplies the string id by which items are tracked in DiffResult's id sets.
 */
package de.lorletec.common.interfaces;

public interface DiffId {
    String getId();
}
