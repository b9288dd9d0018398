/*
 * Job that finds this device's record on the server, creating it when absent, and posts it as a
 * DeviceSearchResultEvent. Offline, or on a network exception, it posts the device cached in
 * Preferences instead. The server path also saves the device's turnstile flag in Preferences.
 */
package de.belvirel.jobs;

import de.belvirel.api.RestClient;
import de.belvirel.events.DeviceSearchResultEvent;
import de.belvirel.helper.NetworkUtil;
import de.belvirel.helper.Preferences;
import de.belvirel.model.Device;
import de.lorletec.api.base.ApiException;
import de.lorletec.api.jobs.BaseJob;
import de.lorletec.common.utils.L;

import java.util.UUID;

public class GetDevicesQueryJob extends BaseJob {

    private static final String TAG = "DBG.GetDevicesQueryJob";
    private static final boolean DEBUG = true;

    private final UUID deviceUUID;

    public GetDevicesQueryJob(UUID deviceId, String eventId) {
        super(eventId);
        this.deviceUUID = deviceId;
    }

    @Override
    public void onRun() {
        // Offline with a cached device, the job posts the cache and stops; offline without one, it
        // still tries the server.
        if (NetworkUtil.isNetworkNotAvailable(getApplicationContext())) {
            // offline: use the cached data if there is any
            if (postCachedValue()) {
                return;
            }
        }

        RestClient rest = RestClient.getInstance();
        Device result = getAndCreateDevice(rest, deviceUUID);

        // A cancelled job posts nothing, even though the server calls already ran.
        if (isCancelled()) {
            return;
        }
        post(new DeviceSearchResultEvent(result));
    }

    /**
     * An existing device is updated only when addInstalledApp reports a change. A missing one is
     * created only if Preferences says no device was loaded before; otherwise null is returned.
     */
    public static Device getAndCreateDevice(RestClient rest, UUID deviceId) {
        Device result = rest.getDevicesQuery(deviceId.toString());
        if (result != null) {
            if (result.addInstalledApp()) {
                result = rest.updateDevice(result);
            }
        } else {
            if (!Preferences.getInstance().isDeviceLoaded()) {
                if (DEBUG) L.d(TAG, "device NOT found in the DB: " + deviceId.toString());
                result = rest.createDevice(Device.createDeviceObjectToInsert(deviceId));
            }
        }
        // The turnstile flag is saved only when a device came back.
        if (result != null) {
            Preferences pref = Preferences.getInstance();
            pref.putBool("key_is_turnstile", result.is_turnstile);
        }
        return result;
    }

    @Override
    protected void onNetworkException(ApiException t) {
        if (DEBUG) {
            L.d(TAG, t, "network exception, trying to use cached data");
        }
        if (isCancelled()) {
            return;
        }
        postCachedValue();
    }

    private boolean postCachedValue() {
        Device result = Preferences.getInstance().getCachedDevice();
        if (result != null) {
            post(new DeviceSearchResultEvent(result));
            return true;
        }
        return false;
    }
}
