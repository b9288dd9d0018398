/*
 * Populate step naming a path, nestable through its own populate field for deeper levels.
 */
package de.lorletec.api.model.query;

public class QueryPopulate {
    public String path;
    public QueryPopulate populate;
}
