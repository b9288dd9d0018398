/*
 * Holds Cloudinary name and id for audio and builds its URL on first request.
 */
package de.lorletec.api.model.playlist;

import de.lorletec.common.utils.Cloudinary;

import org.parceler.Parcel;

@Parcel
public class MusicStreamAudio {

    public String cloudinary_name;
    public String cloudinary_id;
    public transient String url;

    public MusicStreamAudio() {
    }

    public String getUrl() {
        // Cached after the first call; later changes to name or id do not refresh url.
        if (url == null) {
            url = Cloudinary.getAudioUrl(cloudinary_name, cloudinary_id);
        }
        return url;
    }
}
