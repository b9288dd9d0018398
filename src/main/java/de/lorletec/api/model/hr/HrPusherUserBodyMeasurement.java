/*
 * Holds a weight boxed as Float, so an absent value stays null.
 */
package de.lorletec.api.model.hr;

public class HrPusherUserBodyMeasurement {
    public Float weight;
}
