/*
 * Groups a playlist and a device, both typed as Object, with a Poi.
 */
package de.lorletec.nonapi;

import de.lorletec.api.model.poi.Poi;

public class HotelLoadCmsResult {
    public Object playlist;
    public Object device;
    public Poi poi;
}
