/*
 * Announces the time slot now active for a playlist, and works out the slot itself when the caller
 * passes none.
 */
package de.belvirel.events;

import de.belvirel.model.playlist.Playlist;
import de.lorletec.api.model.playlist.PlaylistHoursScheduleItem;

import org.joda.time.LocalDateTime;

/**
 * Fired when a new time slot is loaded.
 *
 */
public class TimeslotChangedEvent {

    public Playlist playlist;
    public PlaylistHoursScheduleItem timeslot;

    public TimeslotChangedEvent(Playlist playlist, PlaylistHoursScheduleItem timeslot) {
        this.playlist = playlist;
        // When no slot is given, it looks one up for the current local time; if the playlist is
        // also null, timeslot stays null.
        if (timeslot == null && playlist != null) {
            this.timeslot = playlist.getTimeslot(LocalDateTime.now());
        } else {
            this.timeslot = timeslot;
        }
    }
}
