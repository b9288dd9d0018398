/*
 * Gson-mapped event; News.getDate reads start from the first one.
 */
package de.lorletec.api.modelR8.news;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class NewsEvent {
    @SerializedName("start")
    public Date start;
}
