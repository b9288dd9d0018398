/*
 * Gson-mapped news category with id, title, hide flag, order_number and section ids.
 */
package de.lorletec.api.modelR8.news;

import com.google.gson.annotations.SerializedName;

import de.lorletec.common.model.MediaItem;

import java.util.ArrayList;

public class Category {
    @SerializedName("_id")
    public String _id;
    @SerializedName("title")
    public String title;
    @SerializedName("hide")
    public boolean hide;
    @SerializedName("order_number")
    public int order_number;
    @SerializedName("sections")
    public ArrayList<String> sections;

    /**
     * Both are transient, so Gson skips them and parsing leaves them false and null.
     */
    public transient boolean selected;
    public transient MediaItem folder;

    public Category(String _id, String title) {
        this._id = _id;
        this.title = title;
    }
}
