/*
 * Queue entry with a section, a patient number and a status string.
 */
package de.lorletec.api.model;

public class QueueItem {

    public QueueSection section;

    public String patient_number;

    public String status;

    /**
     * True only when status equals "hide" exactly; a null status gives false.
     */
    public boolean isHide() {
        return "hide".equals(status);
    }

    public static class QueueSection {
        public String _id;
        public String title;
    }
}
