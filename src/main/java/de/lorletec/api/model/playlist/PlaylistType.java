/*
 * Three playlist kinds; groupClass maps to "class", a reserved Java word.
 */
package de.lorletec.api.model.playlist;

import com.google.gson.annotations.SerializedName;

/**
 * Type of Playlist
 */
public enum PlaylistType {

    regular,

    schedule,

    /**
     * class
     */
    @SerializedName(value = "class")
    groupClass
}
