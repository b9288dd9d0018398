package de.lorletec.api.model.poi;

import android.graphics.Color;

import com.google.gson.annotations.SerializedName;

import de.lorletec.common.utils.Cloudinary;
import de.lorletec.common.utils.Empty;

public class PoiDevice {
    @SerializedName("touch_app_settings")
    public TouchAppSettings touch_app_settings;

    /**
     * Returns true if the device has the modern template configured
     */
    public boolean isModernTemplate() {
        // The comparison is exact and case-sensitive, so "Modern" gives false.
        if (touch_app_settings == null || touch_app_settings.template == null) return false;
        return "modern".equals(touch_app_settings.template);
    }

    /**
     * Returns the cloudinary url of the configured thumb picture of the kiosk or null
     */
    public String getKioskThumb() {
        // Only cloudinary_id is required. cloudinary_name is passed on unchecked, and the thumb is
        // always asked for as png.
        if (touch_app_settings == null || touch_app_settings.imageThumb == null || Empty.is(touch_app_settings.imageThumb.cloudinary_id))
            return null;
        return Cloudinary.getImageUrl(touch_app_settings.imageThumb.cloudinary_name, touch_app_settings.imageThumb.cloudinary_id, "png");
    }

    /**
     * Returns the android color set for the kiosk or white as default
     */
    public int getKioskColor() {
        if (touch_app_settings == null || Empty.is(touch_app_settings.color))
            return Color.WHITE;
        // parseColor throws on an unknown format, so catching here keeps a bad server value from
        // breaking the kiosk.
        try {
            return Color.parseColor(touch_app_settings.color);
        } catch (Throwable t) {
            // Wrong format. Should be hex => return white instead
            return Color.WHITE;
        }
    }
}
