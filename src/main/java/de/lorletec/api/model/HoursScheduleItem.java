/*
 * One weekly class slot with a location, instructor, times, media, cancellation dates and a
 * replacement instructor tied to one date. HoursScheduleSimple.addDay checks these fields for a
 * given week and sets week_day on each item it keeps.
 */
package de.lorletec.api.model;

import de.lorletec.api.modelR8.MediaSimple;

import java.util.ArrayList;
import java.util.Date;

public class HoursScheduleItem {

    public String location;
    public String instructor;
    public Profile instructor_profile;
    public String start;
    public String stop;
    public MediaSimple media;
    public ArrayList<Date> cancellation_dates;
    public Date replacement_date;
    public Profile replacement_instructor;

    /**
     * Set by HoursScheduleSimple.addDay to 1 (monday) through 7 (sunday). Because it is transient,
     * Gson neither reads nor writes it.
     */
    transient public int week_day;

    /**
     * The hash covers location, the instructor string, start, stop and week_day, so the same slot
     * on two weekdays hashes differently. Profiles, media and dates do not count.
     */
    @Override
    public int hashCode() {
        int hash = (location != null ? location.hashCode() : 0);

        hash = 31 * hash + (instructor != null ? instructor.hashCode() : 0);
        hash = 31 * hash + (start != null ? start.hashCode() : 0);
        hash = 31 * hash + (stop != null ? stop.hashCode() : 0);
        hash = 31 * hash + week_day;
        return hash;
    }

}
