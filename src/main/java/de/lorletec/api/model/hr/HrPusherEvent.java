/*
 * Holds an hr float with station and seat numbers and a profile string.
 */
package de.lorletec.api.model.hr;

public class HrPusherEvent {

    public float hr;
    public int station;
    public int seat;
    public String profile;
}
