/*
 * Request body carrying a single RFID value under the JSON key rfid.
 */
package de.lorletec.api.model;

import com.google.gson.annotations.SerializedName;

public class RfidBody {

    @SerializedName("rfid")
    public String rfid;

    public RfidBody(String rfid) {
        this.rfid = rfid;
    }
}
