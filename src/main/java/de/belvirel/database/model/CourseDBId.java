package de.belvirel.database.model;

import androidx.room.TypeConverter;

import de.lorletec.common.interfaces.DiffId;

/**
 * Carries only an id string, exposed through DiffId.getId.
 */
public class CourseDBId implements DiffId {
    public String id;

    public CourseDBId(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * Lets Room bind an id as its string, as in CoursesDao.deleteByIds.
     */
    @TypeConverter
    public static String toSource(CourseDBId value) {
        return value == null ? null : value.id;
    }
}
