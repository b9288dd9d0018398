/*
 * Plain holder of pusher_channel_hr, device_id and _id strings, without logic.
 */
package de.lorletec.api.model.pusher;

public class PusherGroupPlaylistEvent {
    public String pusher_channel_hr;
    public String device_id;
    public String _id;
}
