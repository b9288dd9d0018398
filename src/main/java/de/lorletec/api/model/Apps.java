/*
 * Plain data holder pairing an app title with its version string.
 */
package de.lorletec.api.model;

public class Apps {
    public String title;
    public String version;
}
