/*
 * Response holding a message and a success flag, both mapped by Gson from keys of the same name.
 */
package de.lorletec.api.model;

import com.google.gson.annotations.SerializedName;

public class RfidResponse {

    @SerializedName("message")
    public String message;

    @SerializedName("success")
    public boolean success;
}
