/*
 * Immutable pairing of a room event kind with the playlist id it concerns.
 */
package de.dravaro;

public class RoomsPlaylistEvent {
    public final RoomEventType eventType;
    public final String playlistId;

    public RoomsPlaylistEvent(RoomEventType eventType, String playlistId) {
        this.eventType = eventType;
        this.playlistId = playlistId;
    }
}
