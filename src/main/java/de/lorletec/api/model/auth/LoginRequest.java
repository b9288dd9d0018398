/*
 * Carries the username, password and tenant as three public, mutable fields, which the one
 * constructor sets together.
 */
package de.lorletec.api.model.auth;

/**
 * Body of the username/password login.
 */
public class LoginRequest {
    public String username;
    public String password;
    public String tenant;

    public LoginRequest(String username, String password, String tenant) {
        this.username = username;
        this.password = password;
        this.tenant = tenant;
    }
}
