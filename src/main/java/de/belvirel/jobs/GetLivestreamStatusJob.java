/*
 * Fetches one livestream by id, asking only for its status and pusher_channels fields, and returns
 * it as the API result. createEvent wraps that result in a GetLivestreamStatusEvent that carries
 * the caller's event id. If the network is down, the job was cancelled or the server returned
 * nothing, publishResult is set to false and null is returned.
 */
package de.belvirel.jobs;

import de.belvirel.api.RestClient;
import de.belvirel.helper.NetworkUtil;
import de.lorletec.api.jobs.BaseEvent;
import de.lorletec.api.jobs.BaseJob;
import de.lorletec.api.model.playlist.Livestream;

public class GetLivestreamStatusJob extends BaseJob<Livestream, GetLivestreamStatusJob.GetLivestreamStatusEvent> {
    private final String id;

    public static class GetLivestreamStatusEvent extends BaseEvent<Livestream> {
        public GetLivestreamStatusEvent(String eventId) {
            super(eventId);
        }
    }

    public GetLivestreamStatusJob(String id, String eventId) {
        super(eventId);
        this.id = id;
    }

    @Override
    protected Livestream getApiResult() {
        if (NetworkUtil.isNetworkNotAvailable(getApplicationContext())) {
            publishResult = false;
            return null;
        }

        final RestClient cl = RestClient.getInstance();
        Livestream l = cl.getLivestreamById(id, "status,pusher_channels");

        if (isCancelled() || l == null) {
            publishResult = false;
        } else {
            return l;
        }

        return null;
    }

    @Override
    protected BaseEvent<Livestream> createEvent() {
        return new GetLivestreamStatusEvent(eventId);
    }
}
