/*
 * Gson request body carrying a single rfid string, set through the constructor.
 */
package de.lorletec.api.modelR8.lucy.model;

import com.google.gson.annotations.SerializedName;

public class ImportByRfidBody {
    @SerializedName("rfid")
    public String rfid;

    public ImportByRfidBody(String rfid) {
        this.rfid = rfid;
    }
}
