/*
 * Lists the two class kinds, automatic and standard.
 */
package de.lorletec.api.model.playlist;

/**
 * class type
 */
public enum PlaylistClassType {

    automatic,
    standard
}
