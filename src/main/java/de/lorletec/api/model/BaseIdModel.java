/*
 * Base data holder whose only field is the string identifier _id.
 */
package de.lorletec.api.model;

public class BaseIdModel {
    public String _id;
}
