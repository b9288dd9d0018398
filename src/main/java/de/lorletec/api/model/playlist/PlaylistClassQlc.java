/*
 * Holds a class name and token; @Parcel marks it for parcel wrapping.
 */
package de.lorletec.api.model.playlist;

import org.parceler.Parcel;

@Parcel
public class PlaylistClassQlc {

    public String name;
    public String token;
}
