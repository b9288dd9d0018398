/*
 * One query entry: where conditions, an optional populate chain and a limit that may be null.
 */
package de.lorletec.api.model.query;

import java.util.ArrayList;

public class QueryMediasQ {
    public ArrayList<QueryWhere> where;
    public QueryPopulate populate;
    public Integer limit;
}
