/*
 * Immutable event with two readiness flags, one for the playlist and one for the device, fixed at
 * construction and read through getters.
 */
package de.belvirel.events.show;

public class ReadynessEvent {
    private final boolean playlistReady;
    private final boolean deviceReady;

    public ReadynessEvent(boolean playlistReady, boolean deviceReady) {
        this.playlistReady = playlistReady;
        this.deviceReady = deviceReady;
    }

    public boolean isPlaylistReady() {
        return playlistReady;
    }

    public boolean isDeviceReady() {
        return deviceReady;
    }
}
