/*
 * Three media kinds, named in lowercase as audio, video and image.
 */
package de.lorletec.api.model.common;

public enum MediaTypeApi {
    audio,
    video,
    image
}
