/*
 * Gson-mapped news item. getDate prefers the first event's start over created, and the video URL,
 * header and video thumb are fetched from MediaContainer on the first call, then cached in
 * transient fields.
 */
package de.lorletec.api.modelR8.news;

import com.google.gson.annotations.SerializedName;

import de.lorletec.api.model.common.MediaContainer;
import de.lorletec.common.model.ImageSize;
import de.lorletec.common.utils.Empty;

import java.util.ArrayList;
import java.util.Date;

public class News {
    @SerializedName("_id")
    public String _id;
    @SerializedName("title")
    public String title;
    @SerializedName("desc_str")
    public String desc_str;
    @SerializedName("desc_html")
    public String desc_html;
    @SerializedName("sections")
    public ArrayList<String> sections;
    @SerializedName("category")
    public String category;
    @SerializedName("created")
    public Date created;
    @SerializedName("media")
    public MediaContainer media;
    @SerializedName("events")
    public ArrayList<NewsEvent> events;

    public transient String videoUrl;
    public transient String thumb;
    public transient String videoThumb;

    /**
     * When Empty.is reports events empty, created is returned; otherwise only the start of
     * events.get(0) counts.
     */
    public Date getDate() {
        if (Empty.is(events)) {
            return created;
        }
        return events.get(0).start;
    }

    public String getVideoUrl() {
        if (media == null) return null;
        // A null result is not cached, so media is asked again on each call until it returns a
        // value.
        return videoUrl == null ? (videoUrl = media.getVideoUrl()) : videoUrl;
    }

    public String getHeader() {
        if (media == null) return null;
        return thumb == null ? (thumb = media.getHeader()) : thumb;
    }

    public String getVideoThumb(ImageSize sizeToLoad) {
        if (media == null) return null;
        // The first non-null thumb is cached, so later calls return it whatever sizeToLoad they
        // pass.
        return videoThumb == null ? (videoThumb = media.getVideoThumb(sizeToLoad)) : videoThumb;
    }
}
