/*
 * Plain holder for a login's username, password, error text and the projects it allows.
 */
package de.belvirel.model;

import de.lorletec.api.model.Project;

import java.util.ArrayList;

/**
 * Daten decodiert bei Login
 */
public class LoginResult {
    public String username;
    public String pass;
    public String error;
    public ArrayList<Project> allowedProjects;
}
