/*
 * Gson-mapped media reference (cloudinary name, id, duration); Gson skips the transient isVideo,
 * so parsing leaves it false.
 */
package de.lorletec.api.modelR8;

import com.google.gson.annotations.SerializedName;

public class MediaSimple {
    @SerializedName("cloudinary_name")
    public String cloudinary_name;
    @SerializedName("cloudinary_id")
    public String cloudinary_id;
    @SerializedName("duration")
    public float duration;

    public transient boolean isVideo;
}
