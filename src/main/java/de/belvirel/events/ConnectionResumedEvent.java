package de.belvirel.events;

/**
 * Called after internet connection has been resumed.
 *
 */
public class ConnectionResumedEvent {
}
