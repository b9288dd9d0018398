/*
 * Carries the outcome of a device search, where a null device means nothing was found, which
 * isFound reports.
 */
package de.belvirel.events;

import de.belvirel.model.Device;
import de.lorletec.api.jobs.BaseEvent;

/**
 * dispatched if device search finished.
 *
 */
public class DeviceSearchResultEvent extends BaseEvent {

    public Device device;

    public DeviceSearchResultEvent(Device device) {
        this.device = device;
    }

    public boolean isFound() {
        return device != null;
    }
}
