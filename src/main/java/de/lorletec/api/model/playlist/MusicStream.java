/*
 * Parceler-annotated holder of one stream string, copied by MusicStream$$Parcelable.
 */
package de.lorletec.api.model.playlist;

import org.parceler.Parcel;

@Parcel
public class MusicStream {
    public String stream;
}
