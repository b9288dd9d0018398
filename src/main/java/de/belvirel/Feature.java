/*
 * Decides at runtime which optional platform and hardware features the app can use. It checks the
 * API level and overlay permission for Android 10 behaviour. It also loads an RFID module by class
 * name only when present, configuring its API helper from saved preferences before building it.
 * Callers get null whenever a feature is unavailable.
 */
package de.belvirel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import de.belvirel.compat.Android10Compat;
import de.belvirel.helper.Preferences;
import de.belvirel.helper.RfidApiImpl;
import de.belvirel.interfaces.Android10CompatInt;
import de.belvirel.interfaces.RfidApi;
import de.belvirel.interfaces.RfidManager;
import de.belvirel.model.Device;
import de.lorletec.common.utils.L;

import java.lang.reflect.Constructor;

public class Feature {
    private static final String TAG = "DBG.Feature";

    /**
     * Returns null below API 29, so callers must null-check before using the compat object.
     */
    public static Android10CompatInt createAndroid10Features() {
        if (Build.VERSION.SDK_INT >= 29) {
            return createInstance10();
        }
        return null;
    }

    /**
     * From API 29, starting activities from the background needs the overlay permission, so that
     * permission decides the answer; on older versions it is always allowed.
     */
    public static boolean isStartActivitiesFromBgAllowed(Context context) {
        if (Build.VERSION.SDK_INT >= 29) {
            return Settings.canDrawOverlays(context);
        }
        return true;
    }

    private static Android10CompatInt createInstance10() {
        return new Android10Compat();
    }

    @SuppressWarnings("unchecked")
    public static RfidManager createRfid(Context appContext, Preferences prefs) {
        // Hotel builds never get an RFID manager, and no class loading is attempted for them.
        if (BuildConfig.IS_HOTEL_APP) return null;
        try {
            // The RFID module is optional and loaded by reflection when present
            Class<RfidManager> mod = (Class<RfidManager>) Class.forName("com.rfid.RfidManagerImpl");
            // The module must expose a public constructor with exactly this parameter order and
            // types; any mismatch throws NoSuchMethodException, which is logged and leads to null.
            Constructor<RfidManager> c = mod.getConstructor(Context.class, RfidApi.class,
                    Lifecycle.class, SharedPreferences.class, boolean.class);
            RfidApiImpl api = new RfidApiImpl(appContext, prefs.allowOpenTurnstileWithoutInternet(),
                    prefs.getProjectId(), prefs.getPoiId());
            Device cachedDevice = prefs.getCachedDevice();
            // The e-solution check-in device is only set when a cached device exists and has that
            // check-in enabled; otherwise the API keeps its default.
            if (cachedDevice != null && cachedDevice.esolutionCheckinEnabled()) {
                api.setEsolutionCheckinDevice(cachedDevice._id);
            }
            api.setLucyProjectEnabled(prefs.isLucyProjectEnabled());
            api.setLucySettingsEnabled(prefs.isLucySettingsEnabled());
            api.setLucyServer(prefs.getLucyServer());
            api.setImportLucy(prefs.isLucyImportDataEnabled());
            api.setEsolutionProjectEnabled(prefs.isEsolutionProjectEnabled());
            // The process-wide lifecycle lets the module follow app foreground and background
            // state; the final flag is true in every build except the solarium build.
            return c.newInstance(appContext, api, ProcessLifecycleOwner.get().getLifecycle(),
                    prefs.getSharedPreferences(), !BuildConfig.IS_SOLARIUM_APP);
        } catch (ClassNotFoundException ignore) {
        } catch (ReflectiveOperationException e) {
            L.e(TAG, e, "createRfid:");
        }
        return null;
    }
}
