/*
 * Gson-mapped version response: an integer version number and its download_url.
 */
package de.lorletec.api.modelR8;

import com.google.gson.annotations.SerializedName;

public class AppVersionResponse {
    @SerializedName("version")
    public int version;
    @SerializedName("download_url")
    public String downloadUrl;
}
