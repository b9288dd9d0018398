/*
 * Gson-mapped facility check-in result carrying only a success flag.
 */
package de.lorletec.api.modelR8;

import com.google.gson.annotations.SerializedName;

public class FacilityCheckinResult {
    @SerializedName("success")
    public boolean success;
}
