/*
 * Gson payload carrying an integer version number and a URL string.
 */
package de.lorletec.api.modelR8.pusher;

import com.google.gson.annotations.SerializedName;

public class EventNewAppVersion {
    @SerializedName("version")
    public int version;
    @SerializedName("url")
    public String url;
}
