/*
 * Pairs a media container with a project's digital signage settings.
 */
package de.belvirel.model;

import de.lorletec.api.model.common.MediaContainer;

public class News {
	public MediaContainer media;
	public DigitalSignage digital_signage;
}
