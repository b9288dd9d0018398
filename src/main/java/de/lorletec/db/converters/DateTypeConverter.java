/*
 * Converts between Date and its epoch-millisecond Long for Room database storage, passing null
 * through unchanged in both directions.
 */
package de.lorletec.db.converters;

import androidx.room.TypeConverter;

import java.util.Date;

public class DateTypeConverter {

    @TypeConverter
    public static Date toType(Long value) {
        return value == null ? null : new Date(value);
    }

    @TypeConverter
    public static Long toSource(Date value) {
        return value == null ? null : value.getTime();
    }
}
