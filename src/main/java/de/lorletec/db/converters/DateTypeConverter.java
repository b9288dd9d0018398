package de.lorletec.db.converters;

import java.util.Date;

/**
 * Converts between Date and epoch milliseconds; null maps to null in both directions.
 */
public class DateTypeConverter {

    public static Date toType(Long value) {
        return value == null ? null : new Date(value);
    }

    public static Long toSource(Date value) {
        return value == null ? null : value.getTime();
    }
}
