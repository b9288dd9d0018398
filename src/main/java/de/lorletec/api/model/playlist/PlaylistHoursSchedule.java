/*
 * Holds one list of schedule items for each weekday, Monday through Sunday; a day's list stays
 * null until something assigns it.
 */
package de.lorletec.api.model.playlist;

import java.util.ArrayList;

public class PlaylistHoursSchedule {

    public ArrayList<PlaylistHoursScheduleItem> monday;
    public ArrayList<PlaylistHoursScheduleItem> tuesday;
    public ArrayList<PlaylistHoursScheduleItem> wednesday;
    public ArrayList<PlaylistHoursScheduleItem> thursday;
    public ArrayList<PlaylistHoursScheduleItem> friday;
    public ArrayList<PlaylistHoursScheduleItem> saturday;
    public ArrayList<PlaylistHoursScheduleItem> sunday;
}
