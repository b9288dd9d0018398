/*
 * Room entity for one course occurrence, built from an API course plus either a weekly schedule
 * item or a holiday item. Both constructors copy the course text and image ids and take location,
 * instructor and start from the item. Each then derives the primary key from the course id hash,
 * this object's hashCode and the item's hashCode, so the key depends on fields set earlier in the
 * constructor. Holiday rows also keep their concrete date and get an "h_" key prefix.
 */
package de.belvirel.database.model;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import de.lorletec.api.model.Course;
import de.lorletec.api.model.HoursScheduleHolidaysItem;
import de.lorletec.api.model.HoursScheduleItem;
import de.lorletec.common.interfaces.DiffId;
import de.lorletec.common.utils.DateUtils;
import de.lorletec.common.utils.Empty;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Objects;

@Entity(tableName = "course", indices = @Index({"course_id", "week_day", "start"}))
public class CourseDB implements DiffId {

    @PrimaryKey
    @NonNull
    private String id;

    private Date day;

    private String title;

    private String desc;

    private String cloudinary_name;

    private String cloudinary_id;

    private String location;

    private String instructor;

    // Not a column; it must be set before getOtherDaysStr, which iterates it.
    @Ignore
    public ArrayList<CourseDB> otherDays;

    private String course_id;

    // Read as a 1-based index into shortWeekDays by getDayRepresentation.
    private int week_day;

    private int start;

    public CourseDB() {
    }

    public CourseDB(@NonNull Course course, @NonNull HoursScheduleItem item) {
        course_id = course._id;
        title = course.title;
        desc = course.desc;

        // The image comes from the course thumbnail when that has a Cloudinary id, otherwise from
        // the item's media; with neither, both Cloudinary fields stay null.
        if (course.media != null && course.media.thumb != null && !Empty.is(course.media.thumb.cloudinary_id)) {
            cloudinary_id = course.media.thumb.cloudinary_id;
            cloudinary_name = course.media.thumb.cloudinary_name;
        } else if (item.media != null && !Empty.is(item.media.cloudinary_id)) {
            cloudinary_id = item.media.cloudinary_id;
            cloudinary_name = item.media.cloudinary_name;
        }

        location = item.location;

        // A profile overwrites item.instructor with the full name, so the passed item changes too.
        if (item.instructor_profile != null) {
            item.instructor = item.instructor_profile.getFullName();
        }
        instructor = item.instructor;

        week_day = item.week_day;
        start = DateUtils.getMinutesFromStr(item.start);

        // Must run last, because hashCode reads title, desc and the Cloudinary fields set above.
        // course._id must be non-null here.
        id = course_id.hashCode() + "_" + hashCode() + "_" + item.hashCode();
    }

    public CourseDB(@NonNull Course course, @NonNull HoursScheduleHolidaysItem item) {
        course_id = course._id;
        title = course.title;
        desc = course.desc;

        // Holiday items have no fallback to item media.
        if (course.media != null && course.media.thumb != null && !Empty.is(course.media.thumb.cloudinary_id)) {
            cloudinary_id = course.media.thumb.cloudinary_id;
            cloudinary_name = course.media.thumb.cloudinary_name;
        }

        location = item.location;

        if (item.instructor != null) {
            item.instructorStr = item.instructor.getFullName();
            instructor = item.instructorStr;
        }

        // With a null date, week_day stays 0 and day stays null.
        if (item.date != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(item.date);
            week_day = DateUtils.getWeekDay(calendar);
        }
        day = item.date;

        start = DateUtils.getMinutesFromStr(item.start);

        // holiday entries get an "h_" prefix
        id = "h_" + course_id.hashCode() + "_" + hashCode() + "_" + item.hashCode();
    }

    // Builds one label per otherDays entry, dropping repeats and keeping first-seen order; two
    // identical Monday entries plus a Wednesday entry give two labels.
    @Ignore
    public LinkedHashSet<String> getOtherDaysStr(String[] shortWeekDays) {
        // Ignore duplicate and keep previously inserted order
        LinkedHashSet<String> set = new LinkedHashSet<>(otherDays.size());
        for (CourseDB courseDB : otherDays) {
            set.add(courseDB.getDayRepresentation(shortWeekDays));
        }
        return set;
    }

    // week_day 2 selects shortWeekDays[1], followed by ": " and the getHhMm text for start.
    private String getDayRepresentation(String[] shortWeekDays) {
        return (shortWeekDays[week_day - 1] + ": " + DateUtils.getHhMm(start));
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCloudinary_name() {
        return cloudinary_name;
    }

    public void setCloudinary_name(String cloudinary_name) {
        this.cloudinary_name = cloudinary_name;
    }

    public String getCloudinary_id() {
        return cloudinary_id;
    }

    public void setCloudinary_id(String cloudinary_id) {
        this.cloudinary_id = cloudinary_id;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getInstructor() {
        return instructor;
    }

    public void setInstructor(String instructor) {
        this.instructor = instructor;
    }

    public int getWeek_day() {
        return week_day;
    }

    public void setWeek_day(int week_day) {
        this.week_day = week_day;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    @Override
    @NonNull
    public String getId() {
        return id;
    }

    public void setId(@NonNull String id) {
        this.id = id;
    }

    public String getCourse_id() {
        return course_id;
    }

    public void setCourse_id(String course_id) {
        this.course_id = course_id;
    }

    // Equality uses only the id key.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CourseDB)) return false;
        CourseDB courseDB = (CourseDB) o;
        return Objects.equals(id, courseDB.id);
    }

    // Combines title, desc, cloudinary_name and cloudinary_id with the usual multiplier of 31,
    // counting null as 0; the constructors embed this value in id.
    @Override
    public int hashCode() {

        int result = title != null ? title.hashCode() : 0;
        result = 31 * result + (desc != null ? desc.hashCode() : 0);
        result = 31 * result + (cloudinary_name != null ? cloudinary_name.hashCode() : 0);
        result = 31 * result + (cloudinary_id != null ? cloudinary_id.hashCode() : 0);
        return result;
    }

    public Date getDay() {
        return day;
    }

    public void setDay(Date day) {
        this.day = day;
    }
}
