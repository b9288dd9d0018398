/*
 * Immutable start and stop pair for one time slot, kept as strings and mapped by Gson from the
 * JSON keys start and stop.
 */
package de.lorletec.api.model;

import com.google.gson.annotations.SerializedName;

public class DaySchedule {
    @SerializedName(value = "stop")
    private String stop;
    @SerializedName(value = "start")
    private String start;

    public DaySchedule (String start, String stop) {
        this.stop = stop;
        this.start = start;
    }

    public String getStop () {
        return stop;
    }

    public String getStart () {
        return start;
    }
}
