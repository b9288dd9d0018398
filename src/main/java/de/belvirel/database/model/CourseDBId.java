package de.belvirel.database.model;

import de.lorletec.common.interfaces.DiffId;

/**
 * Carries only an id string, exposed through DiffId.getId.
 */
public class CourseDBId implements DiffId {
    public String id;

    public CourseDBId(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }
}
