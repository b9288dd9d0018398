/*
 * Gson-mapped kiosk settings that PoiDevice reads for the template name, color string and
 * thumbnail image.
 */
package de.lorletec.api.model.poi;

import com.google.gson.annotations.SerializedName;

import de.lorletec.api.modelR8.MediaSimple;

public class TouchAppSettings {
    @SerializedName("template")
    public String template;
    @SerializedName("color")
    public String color;
    @SerializedName("imageThumb")
    public MediaSimple imageThumb;
}
