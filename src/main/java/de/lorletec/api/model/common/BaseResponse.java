/*
 * Parceler-annotated base holding an id string and an updated date, with a getter for each.
 */
package de.lorletec.api.model.common;

import java.util.Date;

import org.parceler.Parcel;

@Parcel
public class BaseResponse {

    public Date updated;
    public String _id;

    public BaseResponse() {
    }

    public String getId() {
        return _id;
    }

    public Date getUpdated() {
        return updated;
    }
}
