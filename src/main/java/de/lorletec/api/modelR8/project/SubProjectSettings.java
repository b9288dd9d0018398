/*
 * Per-level feature flags read from JSON by Gson; @Parcel lets the wrapper class carry them
 * through Android parcels. An absent key leaves its flag false.
 */
package de.lorletec.api.modelR8.project;

import com.google.gson.annotations.SerializedName;

import org.parceler.Parcel;

@Parcel
public class SubProjectSettings {

    @SerializedName("enableQueueFeature")
    public boolean enableQueueFeature;

    @SerializedName("enableLuci")
    public boolean enableLuci;

    @SerializedName("enableEsolution")
    public boolean enableEsolution;

    @SerializedName("enableEsolutionCheckin")
    public boolean enableEsolutionCheckin;
}
