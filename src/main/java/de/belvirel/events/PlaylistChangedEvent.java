package de.belvirel.events;

/**
 * Fired, if a new playlist is available.
 *
 */
public class PlaylistChangedEvent {

}
