package de.lorletec.api.model;

import com.google.gson.annotations.SerializedName;

import de.lorletec.api.model.poi.Poi;

/**
 * Adds the poi. pendingDownloads is transient, so Gson ignores it.
 */
public class LoginFromClubId extends Login {
    @SerializedName("poi")
    public Poi poi;

    /**
     * If we have to wait because we have additional downloads
     */
    public transient boolean pendingDownloads;
}
