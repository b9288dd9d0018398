/*
 * Category mapped by Gson, whose JSON "playlists" array becomes a list of strings.
 */
package de.dravaro.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RoomCategory {

    @SerializedName("playlists")
    public List<String> playlists;
}
