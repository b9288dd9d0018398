/*
 * Holds a boxed training heart rate, null when absent, and a gender string.
 */
package de.lorletec.api.model.hr;

public class HrPusherUserSettings {
    public Integer training_heart_rate;
    public String gender;
}
