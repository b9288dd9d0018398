package de.belvirel.events;

/**
 * Fired, if the rfid hardware is changed.
 *
 */
public class RfidHardwareSelected {

    public boolean status;
    public boolean isSerial;
    public String  port;

    /**
     * The argument order differs from the field order, so watch the positions of isSerial, port
     * and status.
     */
    public RfidHardwareSelected(boolean isSerial, String port, boolean status) {
        this.status = status;
        this.isSerial = isSerial;
        this.port = port;
    }
}
