/*
 * Gson-mapped service entry of a point of interest; its header image URL is built from the media's
 * Cloudinary name and id.
 */
package de.lorletec.api.modelR8.poi;

import com.google.gson.annotations.SerializedName;

import de.lorletec.api.modelR8.MediaSimple;
import de.lorletec.common.utils.Cloudinary;

public class PoiService {
    @SerializedName("_id")
    public String _id;
    @SerializedName("title")
    public String title;
    @SerializedName("desc")
    public String desc;
    @SerializedName("media")
    public MediaSimple media;

    public transient String header;

    public String getHeader() {
        if (media == null) {
            return null;
        }
        // The URL is built once and cached; with null media nothing is cached and null is
        // returned.
        if (header == null) {
            header = Cloudinary.getImageUrl(media.cloudinary_name, media.cloudinary_id);
        }
        return header;
    }
}
