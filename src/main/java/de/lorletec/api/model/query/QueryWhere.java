/*
 * Empty condition type, used as the element type of QueryMediasQ.where.
 */
package de.lorletec.api.model.query;

public class QueryWhere {
}
