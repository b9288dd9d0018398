/*
 * Room converters that store a MediaType as its upper-case name and read it back, turning null or
 * unrecognised text into UNKNOWN.
 */
package de.belvirel.database.converters;

import androidx.room.TypeConverter;

import de.belvirel.model.MediaType;

public class MediaTypeTypeConverter {

    @TypeConverter
    public static MediaType toType(String source) {
        if (source == null) {
            return MediaType.UNKNOWN;
        }

        try {
            // Upper-casing first lets stored text in any letter case match a constant.
            return MediaType.valueOf(source.toUpperCase());
        } catch (Exception e) {
            return MediaType.UNKNOWN;
        }
    }

    @TypeConverter
    public static String toSource(MediaType type) {
        return type == null ? null : type.toString().toUpperCase();
    }
}
