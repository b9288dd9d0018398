package de.belvirel.events;

import de.lorletec.api.jobs.BaseEvent;
import de.lorletec.common.utils.Empty;

/**
 * dispatched if poi search finished.
 *
 */
public class PoiSearchResultEvent extends BaseEvent {

    public PoiSearchResultEvent(String poi) {
        this.poi = poi;
    }

    /**
     * Id of the poi.
     */
    public final String poi;

    /**
     * This is false when Empty.is treats the poi id as empty.
     */
    public boolean isFound() {
        return !Empty.is(poi);
    }
}
