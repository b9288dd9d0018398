/*
 * Request body whose one value, setupId, Gson writes under the JSON key token.
 */
package de.lorletec.api.model.auth;

import com.google.gson.annotations.SerializedName;

public class LoginFromClubIdRequest {
    @SerializedName("token")
    public String setupId;

    public LoginFromClubIdRequest(String setupId)
    {
        this.setupId = setupId;
    }
}
