package de.belvirel.helper;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A random UUID made on first use and kept in its own preferences file, so it stays the same for
 * this installation (logoff does not touch it). The server knows the device by this UUID
 * (device_id) and by the short "ds setup id" derived from it (device_setup_id, see
 * Device.createDeviceObjectToInsert).
 */
public class DeviceUuidFactory {

    private static final String PREFS_FILE = "device_uuid";
    private static final String PREFS_DEVICE_UUID = "device_uuid";

    private static volatile UUID uuid;

    public static UUID getDeviceUuid(Context context) {
        if (uuid == null) {
            synchronized (DeviceUuidFactory.class) {
                if (uuid == null) {
                    SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
                    String id = prefs.getString(PREFS_DEVICE_UUID, null);
                    if (id == null) {
                        id = UUID.randomUUID().toString();
                        prefs.edit().putString(PREFS_DEVICE_UUID, id).commit();
                    }
                    uuid = UUID.fromString(id);
                }
            }
        }
        return uuid;
    }

    public static String getDeviceUuidStr(Context context) {
        return getDeviceUuid(context).toString();
    }

    public static String getDsSetupId(Context context) {
        return getDsSetupId(getDeviceUuid(context));
    }

    /**
     * Same form as the device_setup_id sent when the device is created: the upper-case hex of the
     * UUID's hashCode.
     */
    public static String getDsSetupId(UUID uuid) {
        if (uuid == null) return null;
        return Integer.toHexString(uuid.hashCode()).toUpperCase();
    }
}
