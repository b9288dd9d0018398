/*
 * Top-level query body holding its list of QueryMediasQ entries in q.
 */
package de.lorletec.api.model.query;

import java.util.ArrayList;

public class QueryMedias {
    public ArrayList<QueryMediasQ> q;
}
