/*
 * Gson-mapped check-in result; is_out stays false when the key is absent.
 */
package de.lorletec.api.modelR8;

import com.google.gson.annotations.SerializedName;

public class CheckinResult {
    @SerializedName("is_out")
    public boolean is_out;
}
