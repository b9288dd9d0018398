/*
 * Data holder for a course: text and media, a weekly hours schedule, and a list of holiday
 * schedule entries.
 */
package de.lorletec.api.model;

import de.lorletec.api.model.common.MediaContainer;

import java.util.ArrayList;

public class Course {
    public String _id;
    public HoursScheduleSimple hours_schedule;
    public String desc;
    public String title;
    public MediaContainer media;
    public ArrayList<HoursScheduleHolidaysItem> holiday_schedule;
}
