/*
 * Wraps a single audio PlaylistMedia so it can travel through parcels.
 */
package de.lorletec.api.model.playlist;

import org.parceler.Parcel;

@Parcel
public class PlaylistMediaContainer {

    public PlaylistMedia audio;

}
