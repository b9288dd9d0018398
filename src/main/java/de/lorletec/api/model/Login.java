/*
 * Login response extending BaseResponse with the session token, the profile id and the User
 * record, each exposed through a plain getter.
 */
package de.lorletec.api.model;

import de.lorletec.api.model.common.BaseResponse;

public class Login extends BaseResponse {
    public String token;
    public String profileId;
    public User user;

    public String getToken() {
        return token;
    }

    public String getProfileId() {
        return profileId;
    }

    public User getUser() {
        return user;
    }

}
