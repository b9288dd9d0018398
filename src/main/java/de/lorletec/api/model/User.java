/*
 * Response with private password, username and tenant fields, exposed through getters with no
 * setters or constructor.
 */
package de.lorletec.api.model;

import de.lorletec.api.model.common.BaseResponse;

public class User extends BaseResponse {
    private String password;
    private String username;
    private String tenant;

    public String getPassword() {
        return password;
    }

    public String getUsername() {
        return username;
    }

    public String getTenant() {
        return tenant;
    }
}
