/*
 * Plain data holder pairing a playlist id with a state string.
 */
package de.lorletec.api.model.pusher;

public class PlaylistSimpleData {
    public String playlistId;
    public String state;
}
