/*
 * Exposes the point of interest from a club id login result.
 */
package de.belvirel.events;

import de.lorletec.api.jobs.BaseEvent;
import de.lorletec.api.model.LoginFromClubId;
import de.lorletec.api.model.poi.Poi;

public class LoginClubIdEvent extends BaseEvent<LoginFromClubId> {
    /**
     * Throws NullPointerException when result has not been set.
     */
    public Poi getPoi() {
        return this.result.poi;
    }
}
