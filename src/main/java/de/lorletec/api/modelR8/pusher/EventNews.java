/*
 * Gson payload identifying one news item by id, with its category and a list of section strings.
 */
package de.lorletec.api.modelR8.pusher;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class EventNews {
    @SerializedName("newsId")
    public String newsId;
    @SerializedName("newsCategory")
    public String newsCategory;
    @SerializedName("newsSections")
    public ArrayList<String> newsSections;
}
