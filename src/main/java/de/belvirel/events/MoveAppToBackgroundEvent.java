package de.belvirel.events;

/**
 * Fired if the app should be moved to background.
 *
 */
public class MoveAppToBackgroundEvent {
}
