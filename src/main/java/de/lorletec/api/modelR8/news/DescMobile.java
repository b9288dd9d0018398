/*
 * Gson-mapped wrapper holding the videos object of a mobile description.
 */
package de.lorletec.api.modelR8.news;

import com.google.gson.annotations.SerializedName;

public class DescMobile {
    @SerializedName("videos")
    public DescVideos videos;
}
