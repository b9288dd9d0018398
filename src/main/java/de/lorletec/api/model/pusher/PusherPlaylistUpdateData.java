/*
 * Plain holder of playlist, media and own id strings, without logic.
 */
package de.lorletec.api.model.pusher;

public class PusherPlaylistUpdateData {
    public String playlistId;
    public String _id;
    public String mediaId;
}
