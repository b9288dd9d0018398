/*
 * Holiday schedule entry with a location, start and stop times, a date and instructor data.
 */
package de.lorletec.api.model;

import java.util.Date;

public class HoursScheduleHolidaysItem {
    public String location;
    public String start;
    public String stop;
    public Date date;
    public String instructorStr;
    public Profile instructor;

    /**
     * The hash combines the location, start, stop, date and instructorStr hashes with a multiplier
     * of 31, counting a null as 0. The instructor Profile is left out, so two entries differing
     * only in that profile hash alike.
     */
    @Override
    public int hashCode() {
        int hash = (location != null ? location.hashCode() : 0);

        hash = 31 * hash + (start != null ? start.hashCode() : 0);
        hash = 31 * hash + (stop != null ? stop.hashCode() : 0);
        hash = 31 * hash + (date != null ? date.hashCode() : 0);
        hash = 31 * hash + (instructorStr != null ? instructorStr.hashCode() : 0);
        return hash;
    }
}
