/*
 * Gson request body for an access check: the constructor stores pin as Identifier, and the JSON
 * keys are capitalized through SerializedName.
 */
package de.lorletec.api.modelR8.lucy.model;

import com.google.gson.annotations.SerializedName;

public class CheckAccessBody {
    @SerializedName("OnlyCheck")
    public boolean onlyCheck;
    @SerializedName("Identifier")
    public String identifier;
    @SerializedName("DeviceUid")
    public String deviceUid;

    public CheckAccessBody(String pin, String deviceUid, boolean onlyCheck) {
        this.identifier = pin;
        this.deviceUid = deviceUid;
        this.onlyCheck = onlyCheck;
    }
}
