/*
 * Request body naming a facility type and, optionally, a poi, sent by Gson under the keys
 * facility_type and poi.
 */
package de.lorletec.api.model;

import com.google.gson.annotations.SerializedName;

public class FacilityCheckinBody {

    @SerializedName("facility_type")
    public String facility_type;

    @SerializedName("poi")
    public String poi;

    public static final String FACILITY_SOLARIUM = "solarium";

    public FacilityCheckinBody(String poi, String facility_type) {
        this.poi = poi;
        this.facility_type = facility_type;
    }

    /**
     * Leaves poi null, and Gson's default settings omit null fields from the JSON.
     */
    public FacilityCheckinBody(String facility_type) {
        this.facility_type = facility_type;
    }
}
