/*
 * Sends the device's is_turnstile flag to the server. onRun builds a request body with the value
 * given to the constructor and passes it to RestClient.updateDevice with the device id from
 * preferences.
 */
package de.belvirel.jobs;

import de.belvirel.api.RestClient;
import de.belvirel.helper.NetworkUtil;
import de.belvirel.helper.Preferences;
import de.belvirel.model.PatchModel;
import de.lorletec.api.base.ApiException;
import de.lorletec.api.jobs.BaseJob;
import de.lorletec.common.utils.L;

import okhttp3.RequestBody;

/**
 * Job used to update the device
 */
public class UpdateDeviceJob extends BaseJob {
    private static final String TAG = "DBG.UpdateDeviJob";
    private static final boolean DEBUG = true;

    private final boolean is_turnstile;

    public UpdateDeviceJob(boolean is_turnstile) {
        super("");
        this.is_turnstile = is_turnstile;
    }

    @Override
    public void onRun() {
        // Offline runs return quietly, so the value is not sent on that run.
        if (NetworkUtil.isNetworkNotAvailable(getApplicationContext())) {
            return;
        }

        RequestBody req = PatchModel.update("is_turnstile", Boolean.valueOf(is_turnstile));
        // If no body is built, no request is sent.
        if (req == null) return;
        RestClient client = RestClient.getInstance();
        client.updateDevice(Preferences.getInstance().getDeviceId(), req);
    }

    @Override
    protected void onNetworkException(ApiException throwable) {
        if (DEBUG) L.d(TAG, throwable, "network exception");
    }
}
