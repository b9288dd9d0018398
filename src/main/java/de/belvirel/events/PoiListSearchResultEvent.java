/*
 * Carries the POI list found by a search, tied to an event id.
 */
package de.belvirel.events;

import de.lorletec.api.jobs.BaseEvent;
import de.lorletec.api.model.poi.Poi;

import java.util.ArrayList;

/**
 * Fired, if POI list search finished.
 */
public class PoiListSearchResultEvent extends BaseEvent<ArrayList<Poi>> {
    public PoiListSearchResultEvent(ArrayList<Poi> rs, String eventId) {
        super(eventId);
        // Sets the inherited result field directly after the id-only super call.
        result = rs;
    }
}
