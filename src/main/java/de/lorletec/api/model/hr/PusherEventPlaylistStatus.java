/*
 * Carries playlist, device and status strings plus a getReadyLeftTime long, all set through the
 * one constructor.
 */
package de.lorletec.api.model.hr;

public class PusherEventPlaylistStatus {
    public String playlist;
    public String device;
    public String status;
    public long getReadyLeftTime;

    public PusherEventPlaylistStatus(String playlist, String device, String status, long getReadyLeftTime) {
        this.playlist = playlist;
        this.device = device;
        this.status = status;
        this.getReadyLeftTime = getReadyLeftTime;
    }
}
