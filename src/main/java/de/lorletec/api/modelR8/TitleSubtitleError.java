/*
 * Gson-mapped error text split into a title and a sub_title.
 */
package de.lorletec.api.modelR8;

import com.google.gson.annotations.SerializedName;

public class TitleSubtitleError {
    @SerializedName("title")
    public String title;
    @SerializedName("sub_title")
    public String sub_title;
}
