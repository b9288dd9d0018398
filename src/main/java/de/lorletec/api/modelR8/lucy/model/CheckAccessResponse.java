/*
 * Gson-mapped access check reply; allowed stays false if Allowed is missing.
 */
package de.lorletec.api.modelR8.lucy.model;

import com.google.gson.annotations.SerializedName;

public class CheckAccessResponse {
    @SerializedName("Allowed")
    public boolean allowed;
}
