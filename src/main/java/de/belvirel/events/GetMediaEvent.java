/*
 * Carries a fetched media item for an event id, either as a Media or as a stored MediaDB together
 * with its URL, or else the failure that stopped the fetch.
 */
package de.belvirel.events;

import de.belvirel.database.model.MediaDB;
import de.belvirel.model.Media;
import de.lorletec.api.jobs.BaseEvent;

public class GetMediaEvent extends BaseEvent {

    public Media media;
    public MediaDB mediaDB;
    public String mediaUrl;

    /**
     * Failure form: media, mediaDB and mediaUrl stay null.
     */
    public GetMediaEvent(String eventId, Throwable t) {
        super(eventId, t);
        this.eventId = eventId;
    }

    public GetMediaEvent(String eventId, String url, Media m) {
        super(eventId);
        this.media = m;
        this.mediaUrl = url;
    }

    public GetMediaEvent(String eventId, String url, MediaDB db) {
        super(eventId);
        this.mediaDB = db;
        this.mediaUrl = url;
    }
}
