/*
 * Loads the playlist for one device id and posts a PlaylistSearchResultEvent. The event's flag is
 * true after a successful request and false when a locally held playlist is used instead. An
 * offline run and a network exception both fall back to postCachedValue, which posts only if
 * PlaylistManager already returns a playlist.
 */
package de.belvirel.jobs;

import de.belvirel.api.RestClient;
import de.belvirel.events.PlaylistSearchResultEvent;
import de.belvirel.helper.NetworkUtil;
import de.belvirel.helper.PlaylistManager;
import de.lorletec.api.base.ApiException;
import de.lorletec.api.jobs.BaseJob;
import de.lorletec.common.utils.L;

/**
 * holt für "deviceId" die playlist
 */
public class GetPlaylistForDeviceJob extends BaseJob {
    private static final String TAG = "DBG.GetPlaylistForDeviceJob";
    private static final boolean DEBUG = false;

    private String deviceId;

    public GetPlaylistForDeviceJob(String deviceId, String eventId) {
        super(eventId);
        this.deviceId = deviceId;
    }

    @Override
    public void onRun() {
        // wir nehmen gleich den Cache, statt erst in der onNetworkException nachzuschauen
        if (NetworkUtil.isNetworkNotAvailable(getApplicationContext())
                && postCachedValue()) {
            return;
        }

        final RestClient c = RestClient.getInstance();
        // The return value is ignored, and the event posted below carries only the true flag.
        c.getPlaylistForDevice(deviceId);

        if (isCancelled()) {
            return;
        }

        post(new PlaylistSearchResultEvent(true));
    }

    @Override
    protected void onNetworkException(ApiException throwable) {
        L.d(TAG, throwable, "network exception, trying to use cached data");
        if (isCancelled()) {
            return;
        }

        postCachedValue();
    }

    /**
     * Returns true once a cached playlist has been found and posted, which lets onRun skip the
     * network call.
     */
    private boolean postCachedValue() {
        if (PlaylistManager.getInstance().getPlaylist(getApplicationContext(), false, null, true) != null) {
            post(new PlaylistSearchResultEvent(false));
            return true;
        }
        return false;
    }
}
