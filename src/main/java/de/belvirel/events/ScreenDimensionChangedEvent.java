package de.belvirel.events;

/**
 * Fired, if the screen dimesions are changed, i.e. the user changed the resolution.
 *
 */
public class ScreenDimensionChangedEvent {
}
