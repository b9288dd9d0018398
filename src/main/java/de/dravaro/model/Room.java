/*
 * Room as mapped by Gson, with its id, title, nested category and a list of pusher_channels
 * strings.
 */
package de.dravaro.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Room {
    @SerializedName("id")
    public String id;

    @SerializedName("title")
    public String title;

    @SerializedName("category")
    public RoomCategory category;

    @SerializedName("pusher_channels")
    public List<String> pusher_channels;

}
