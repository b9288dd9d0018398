/*
 * Maps each room event kind to the pusher event name it is sent or received under, and looks a
 * kind up from such a name.
 */
package de.dravaro;

public enum RoomEventType {
    playlist_start("client-room_playlist_start"),
    playlist_stop("client-room_playlist_stop"),
    playlist_pause("client-room_playlist_pause"),
    playlist_resume("client-room_playlist_resume"),
    order_status_change("client-order_status_change"),
    room_booking_created("client-room_booking_created"),
    room_booking_started("client-room_booking_started"),
    room_booking_changed("client-room_booking_changed");

    public String pusherEvent;

    RoomEventType(String pusherEvent) {
        this.pusherEvent = pusherEvent;
    }

    /**
     * Scans all constants in declaration order and compares their names with equals. It returns
     * null when nothing matches, which includes a null argument.
     */
    public static RoomEventType findByEvent(String event) {
        for (RoomEventType type : values()) {
            if (type.pusherEvent.equals(event)) {
                return type;
            }
        }
        return null;
    }
}
