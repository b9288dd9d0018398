/*
 * Gson payload naming a category id and a list of section strings.
 */
package de.lorletec.api.modelR8.pusher;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class EventCategory {
    @SerializedName("categoryId")
    public String categoryId;
    @SerializedName("categorySections")
    public ArrayList<String> categorySections;
}
