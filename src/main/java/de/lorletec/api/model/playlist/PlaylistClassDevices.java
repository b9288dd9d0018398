/*
 * Parceler-annotated holder of a kiosk device string, a device list and a qlcp object.
 */
package de.lorletec.api.model.playlist;

import java.util.ArrayList;

import org.parceler.Parcel;

@Parcel
public class PlaylistClassDevices {
    public String kiosk_device;
    public ArrayList<String> devices;
    public PlaylistClassQlc qlcp;

    public PlaylistClassDevices() {
    }
}
